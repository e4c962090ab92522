/*
 * Keeps a TIME literal's text exactly as given, without parsing it, and reports the fixed TIME
 * type.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A time literal: TIME '10:00:00'.
 */
public class SQLTimeExpr extends SQLExprImpl implements SQLLiteralExpr, SQLValuableExpr {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("TIME");

    /**
     * Final, so a changed time needs a new node.
     */
    private final String literal;

    public SQLTimeExpr(String literal) {
        this.literal = literal;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    public String getLiteral() {
        return literal;
    }

    /**
     * Returns the raw string rather than a time object.
     */
    @Override
    public Object getValue() {
        return literal;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLTimeExpr clone() {
        return new SQLTimeExpr(literal);
    }

    /**
     * Text comparison is exact, so '10:00' and '10:00:00' are different nodes.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SQLTimeExpr && literal.equals(((SQLTimeExpr) o).literal);
    }

    @Override
    public int hashCode() {
        return literal.hashCode();
    }
}
