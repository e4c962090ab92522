/*
 * Tests one expression against the rows of a subquery, optionally negated. Both the expression and
 * the subquery are adopted children, visited expression first. Replace can change only the
 * expression; the subquery changes through setSubQuery.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * expr [NOT] IN (query).
 */
public class SQLInSubQueryExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr expr;
    /**
     * Final, so the negation is fixed once the node is built.
     */
    private final boolean not;
    private SQLSelect subQuery;

    public SQLInSubQueryExpr(SQLExpr expr, boolean not, SQLSelect subQuery) {
        setExpr(expr);
        this.not = not;
        setSubQuery(subQuery);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, expr);
            acceptChild(visitor, subQuery);
        }
    }

    public SQLExpr getExpr() {
        return expr;
    }

    public void setExpr(SQLExpr expr) {
        this.expr = adopt(expr);
    }

    public boolean isNot() {
        return not;
    }

    public SQLSelect getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SQLSelect subQuery) {
        this.subQuery = adopt(subQuery);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Matches only the tested expression, by reference; a null target or a different node
        // returns false.
        if (this.expr != expr || target == null) {
            return false;
        }
        setExpr(target);
        return true;
    }

    @Override
    public SQLInSubQueryExpr clone() {
        // A deep copy: both the expression and the subquery are cloned, so both must be set.
        return new SQLInSubQueryExpr(expr.clone(), not, subQuery.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLInSubQueryExpr)) {
            return false;
        }
        SQLInSubQueryExpr other = (SQLInSubQueryExpr) o;
        // The negation, the expression and the subquery must all match.
        return not == other.not && expr.equals(other.expr) && subQuery.equals(other.subQuery);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expr, not, subQuery);
    }
}
