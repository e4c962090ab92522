/*
 * Syntax node for a join between two table sources, with a fixed join kind, an optional ON
 * condition and an inherited alias. Either side may itself be a join, so a lookup recurses through
 * nested joins. Both replace methods and addCondition rewrite children in place through the
 * setters, so new nodes are adopted. findTableSource checks this join's own alias first and then
 * searches its sides by alias hash.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * left join right [ON condition].
 */
public class SQLJoinTableSource extends SQLTableSourceImpl implements SQLReplaceable {
    public enum JoinType {
        /**
         * COMMA stands for the FROM a, b list form, which the enum treats as one more join kind.
         */
        COMMA(","),
        INNER_JOIN("INNER JOIN"),
        LEFT_OUTER_JOIN("LEFT JOIN"),
        RIGHT_OUTER_JOIN("RIGHT JOIN"),
        CROSS_JOIN("CROSS JOIN");

        /**
         * The join as written in SQL.
         */
        public final String name;

        JoinType(String name) {
            this.name = name;
        }
    }

    private SQLTableSource left;
    /**
     * The join kind is final and set only by the constructor, so changing it means building a new
     * node.
     */
    private final JoinType joinType;
    private SQLTableSource right;
    private SQLExpr condition;

    public SQLJoinTableSource(SQLTableSource left, JoinType joinType, SQLTableSource right, SQLExpr condition) {
        setLeft(left);
        this.joinType = joinType;
        setRight(right);
        setCondition(condition);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, left);
            acceptChild(visitor, right);
            acceptChild(visitor, condition);
        }
    }

    public SQLTableSource getLeft() {
        return left;
    }

    public void setLeft(SQLTableSource left) {
        this.left = adopt(left);
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public SQLTableSource getRight() {
        return right;
    }

    public void setRight(SQLTableSource right) {
        this.right = adopt(right);
    }

    public SQLExpr getCondition() {
        return condition;
    }

    public void setCondition(SQLExpr condition) {
        this.condition = adopt(condition);
    }

    /**
     * ANDs condition onto the ON condition; a null condition changes nothing.
     */
    public void addCondition(SQLExpr condition) {
        // The merging is done by SQLBinaryOpExpr.and and the result is adopted through
        // setCondition. For an existing a=1 and a new b=2, the ON condition becomes a=1 AND b=2.
        setCondition(SQLBinaryOpExpr.and(this.condition, condition));
    }

    /**
     * Puts target where source stands as the left or right operand.
     */
    public boolean replace(SQLTableSource source, SQLTableSource target) {
        // Identity checks, left side first: if the same node stood on both sides, only the left
        // one would be swapped.
        if (left == source) {
            setLeft(target);
            return true;
        }
        if (right == source) {
            setRight(target);
            return true;
        }
        return false;
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Matching is by identity, and a null target removes the ON condition.
        if (condition != expr) {
            return false;
        }
        setCondition(target);
        return true;
    }

    @Override
    public SQLTableSource findTableSource(long aliasHash) {
        // A join without an alias never matches itself, so the search goes straight into its
        // sides. The left side is searched fully before the right, so when alias t appears on both
        // sides, the left one is returned.
        if (alias != null && aliasHashCode64() == aliasHash) {
            return this;
        }
        SQLTableSource found = left.findTableSource(aliasHash);
        return found != null ? found : right.findTableSource(aliasHash);
    }

    @Override
    public SQLJoinTableSource clone() {
        SQLJoinTableSource x = new SQLJoinTableSource(left.clone(), joinType, right.clone(),
                condition == null ? null : condition.clone());
        // The alias is not a constructor argument, so it is copied by hand after the copy is
        // built.
        x.alias = alias;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLJoinTableSource)) {
            return false;
        }
        SQLJoinTableSource other = (SQLJoinTableSource) o;
        return joinType == other.joinType && left.equals(other.left) && right.equals(other.right)
                && Objects.equals(condition, other.condition) && aliasEquals(other);
    }

    @Override
    public int hashCode() {
        // The alias is left out of the hash. Equal joins still hash the same, because equals
        // requires every hashed field to match.
        return Objects.hash(left, joinType, right, condition);
    }
}
