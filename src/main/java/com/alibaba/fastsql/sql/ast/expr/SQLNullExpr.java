/*
 * The SQL NULL literal: a leaf whose Java value is null and whose instances are all equal to one
 * another.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * NULL.
 */
public class SQLNullExpr extends SQLExprImpl implements SQLLiteralExpr, SQLValuableExpr {
    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public SQLNullExpr clone() {
        return new SQLNullExpr();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLNullExpr;
    }

    /**
     * A constant hash matches equals, under which every instance is the same.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
