/*
 * Holds a TINYINT literal already narrowed to a Java byte, so only -128 to 127 fit, and reports
 * the fixed TINYINT type.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A typed literal: TINYINT '12'.
 */
public class SQLTinyIntExpr extends SQLNumericLiteralExpr {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("TINYINT");

    private final byte value;

    public SQLTinyIntExpr(byte value) {
        this.value = value;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Boxed as Byte: '12' gives Byte 12, which equals another TINYINT 12 but never a Short 12.
     */
    @Override
    public Byte getNumber() {
        return value;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLTinyIntExpr clone() {
        return new SQLTinyIntExpr(value);
    }
}
