/*
 * Holds a REAL literal as a primitive float and reports the fixed REAL data type; the value is
 * final and is boxed on each getNumber call.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A single precision literal: REAL '0.1'.
 */
public class SQLRealExpr extends SQLNumericLiteralExpr {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("REAL");

    private final float value;

    public SQLRealExpr(float value) {
        this.value = value;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Boxed as Float, whose equals compares bits, so 0.0f and -0.0f differ while NaN equals NaN.
     */
    @Override
    public Float getNumber() {
        return value;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLRealExpr clone() {
        return new SQLRealExpr(value);
    }
}
