/*
 * Holds an integer literal in any Number class and reports the shared BIGINT type. Comparison and
 * hashing first convert the number to a BigInteger.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.math.BigInteger;

/**
 * An integer literal. Literals compare by value, whatever the Number class that holds it.
 */
public class SQLIntegerExpr extends SQLNumericLiteralExpr {
    public static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("BIGINT");

    private final Number number;

    public SQLIntegerExpr(Number number) {
        this.number = number;
    }

    /**
     * An Integer literal when the value fits in an int, else a Long literal.
     */
    public static SQLIntegerExpr ofIntOrLong(long value) {
        // For example, 2147483647 becomes an Integer, while 2147483648 is above Integer.MAX_VALUE
        // and stays a Long.
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return new SQLIntegerExpr((int) value);
        }
        return new SQLIntegerExpr(value);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Number getNumber() {
        return number;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLIntegerExpr clone() {
        return new SQLIntegerExpr(number);
    }

    @Override
    public boolean equals(Object o) {
        // Integer 5 and Long 5 both become BigInteger 5, so they compare equal.
        return o instanceof SQLIntegerExpr && toBigInteger(number).equals(toBigInteger(((SQLIntegerExpr) o).number));
    }

    @Override
    public int hashCode() {
        // Hashes the same BigInteger that equals compares, so equal literals get equal hashes.
        return toBigInteger(number).hashCode();
    }

    private static BigInteger toBigInteger(Number number) {
        // Any Number other than a BigInteger is read through longValue, so a Double 5.0 converts
        // to the same BigInteger as Integer 5.
        return number instanceof BigInteger ? (BigInteger) number : BigInteger.valueOf(number.longValue());
    }
}
