/*
 * Applies one prefix operator to a single operand child. The operator is fixed at construction,
 * while the operand can be swapped through setExpr or replace. Cloning deep-copies the operand,
 * and equality needs the same operator and an equal operand.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * operator expr: -x, +x, ~x, NOT x.
 */
public class SQLUnaryExpr extends SQLExprImpl implements SQLReplaceable {
    private final SQLUnaryOperator operator;
    private SQLExpr expr;

    public SQLUnaryExpr(SQLUnaryOperator operator, SQLExpr expr) {
        this.operator = operator;
        setExpr(expr);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, expr);
        }
    }

    public SQLUnaryOperator getOperator() {
        return operator;
    }

    public SQLExpr getExpr() {
        return expr;
    }

    public void setExpr(SQLExpr expr) {
        this.expr = adopt(expr);
    }

    /**
     * Only the direct operand matches, by identity; a null target or any deeper node leaves the
     * tree unchanged and returns false.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (this.expr != expr || target == null) {
            return false;
        }
        setExpr(target);
        return true;
    }

    @Override
    public SQLUnaryExpr clone() {
        return new SQLUnaryExpr(operator, expr.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLUnaryExpr)) {
            return false;
        }
        SQLUnaryExpr other = (SQLUnaryExpr) o;
        return operator == other.operator && expr.equals(other.expr);
    }

    @Override
    public int hashCode() {
        // expr must be non-null here, and in equals and clone as well.
        return operator.hashCode() * 31 + expr.hashCode();
    }
}
