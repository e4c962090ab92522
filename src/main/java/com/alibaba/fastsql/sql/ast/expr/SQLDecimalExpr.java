/*
 * Holds a decimal literal as a BigDecimal and reports the shared DECIMAL type.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.math.BigDecimal;

/**
 * A typed decimal literal: DECIMAL '1.5'.
 */
public class SQLDecimalExpr extends SQLNumericLiteralExpr {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("DECIMAL");

    private final BigDecimal value;

    public SQLDecimalExpr(BigDecimal value) {
        this.value = value;
    }

    public SQLDecimalExpr(String text) {
        // Parsing goes through BigDecimal, so '1.50' keeps its scale of 2, and text that is not a
        // number throws NumberFormatException.
        this(new BigDecimal(text));
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BigDecimal getNumber() {
        return value;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLDecimalExpr clone() {
        // BigDecimal is immutable, so the copy shares the value.
        return new SQLDecimalExpr(value);
    }
}
