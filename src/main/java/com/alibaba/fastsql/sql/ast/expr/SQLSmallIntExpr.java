/*
 * Holds a SMALLINT literal already narrowed to a Java short, so the value lies between -32768 and
 * 32767, and reports the fixed SMALLINT type.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A typed literal: SMALLINT '300'.
 */
public class SQLSmallIntExpr extends SQLNumericLiteralExpr {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("SMALLINT");

    private final short value;

    public SQLSmallIntExpr(short value) {
        this.value = value;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Boxed as Short, which never equals an Integer or a Byte of the same number.
     */
    @Override
    public Short getNumber() {
        return value;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLSmallIntExpr clone() {
        return new SQLSmallIntExpr(value);
    }
}
