/*
 * Holds a fractional number literal as a boxed Number and reports DOUBLE as its data type,
 * whatever the stored Number class is. Equality and hashing come from the numeric base class.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A number literal with a fraction. Parsed text gives a BigDecimal; rewrites may store a double.
 */
public class SQLNumberExpr extends SQLNumericLiteralExpr {
    public static final SQLDataType DATA_TYPE_DOUBLE = new SQLDataTypeImpl("DOUBLE");

    private Number number;

    public SQLNumberExpr(Number number) {
        this.number = number;
    }

    /**
     * The double is boxed into a Double, so a node built this way never equals one holding a
     * BigDecimal of the same value.
     */
    public SQLNumberExpr(double number) {
        this.number = number;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Number getNumber() {
        return number;
    }

    public void setNumber(Number number) {
        this.number = number;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE_DOUBLE;
    }

    @Override
    public SQLNumberExpr clone() {
        return new SQLNumberExpr(number);
    }
}
