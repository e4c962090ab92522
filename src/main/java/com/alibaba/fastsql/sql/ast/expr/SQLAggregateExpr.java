/*
 * Extends a method call with an aggregate option and an optional window. Visiting walks the
 * inherited call parts first and then the window, and only when the visitor's visit returns true.
 * Copies and equality build on the inherited ones and add the option and the window.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLOver;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * An aggregate call such as COUNT(DISTINCT a) or SUM(x) OVER (PARTITION BY y).
 */
public class SQLAggregateExpr extends SQLMethodInvokeExpr {
    /**
     * Null means no option was set; DISTINCT is the only non-null value.
     */
    private SQLAggregateOption option;
    private SQLOver over;

    public SQLAggregateExpr(String methodName) {
        super(methodName);
    }

    public SQLAggregateExpr(String methodName, SQLAggregateOption option, SQLExpr... arguments) {
        super(methodName, null, arguments);
        this.option = option;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChildren(visitor);
            acceptChild(visitor, over);
        }
    }

    public SQLAggregateOption getOption() {
        return option;
    }

    public void setOption(SQLAggregateOption option) {
        this.option = option;
    }

    public boolean isDistinct() {
        return option == SQLAggregateOption.DISTINCT;
    }

    public SQLOver getOver() {
        return over;
    }

    public void setOver(SQLOver over) {
        this.over = adopt(over);
    }

    @Override
    public SQLAggregateExpr clone() {
        // The option travels through the constructor, while the window is cloned and adopted by
        // the copy.
        SQLAggregateExpr x = new SQLAggregateExpr(methodName, option);
        cloneTo(x);
        if (over != null) {
            x.setOver(over.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        SQLAggregateExpr other = (SQLAggregateExpr) o;
        // Both sides must also agree on the option and on the window; a null window only equals
        // another null window.
        return option == other.option && Objects.equals(over, other.over);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hash(option, over);
    }
}
