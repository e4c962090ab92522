/*
 * Tests one expression against a written list of values, optionally negated. The tested expression
 * and each list value are adopted children, visited in that order. Replace tries the tested
 * expression first and then the list.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * expr [NOT] IN (target, ...).
 */
public class SQLInListExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr expr;
    /**
     * Set only at construction and copied by clone.
     */
    private boolean not;
    private final List<SQLExpr> targetList = new ArrayList<SQLExpr>();

    public SQLInListExpr(SQLExpr expr, boolean not) {
        setExpr(expr);
        this.not = not;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, expr);
            acceptChild(visitor, targetList);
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

    public List<SQLExpr> getTargetList() {
        return targetList;
    }

    public void addTarget(SQLExpr target) {
        targetList.add(adopt(target));
    }

    /**
     * A null target removes the value from the list.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // The tested expression can be swapped but never cleared: with a null target, the call
        // falls through to the list.
        if (this.expr == expr && target != null) {
            setExpr(target);
            return true;
        }
        return replaceInList(targetList, expr, target, true);
    }

    @Override
    public SQLInListExpr clone() {
        // The tested expression is cloned directly, so it must be set. The list values go through
        // cloneTo onto the new node.
        SQLInListExpr x = new SQLInListExpr(expr.clone(), not);
        cloneTo(targetList, x.targetList, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLInListExpr)) {
            return false;
        }
        SQLInListExpr other = (SQLInListExpr) o;
        // Values must match in list order, so x IN (1, 2) is not equal to x IN (2, 1).
        return not == other.not && expr.equals(other.expr) && targetList.equals(other.targetList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expr, not, targetList);
    }
}
