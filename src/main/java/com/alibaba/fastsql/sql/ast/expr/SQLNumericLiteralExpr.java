/*
 * Base for number literals: getValue exposes getNumber, and equality demands the same node class
 * plus Number.equals, so a SQLTinyIntExpr of 1 and a SQLSmallIntExpr of 1 differ.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;

/**
 * A number literal.
 */
public abstract class SQLNumericLiteralExpr extends SQLExprImpl implements SQLLiteralExpr, SQLValuableExpr {
    public abstract Number getNumber();

    @Override
    public Object getValue() {
        return getNumber();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getNumber().equals(((SQLNumericLiteralExpr) o).getNumber());
    }

    @Override
    public int hashCode() {
        return getNumber().hashCode();
    }
}
