package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A timestamp literal: TIMESTAMP '2016-07-07 10:30:00'.
 */
public class SQLTimestampExpr extends SQLExprImpl implements SQLLiteralExpr, SQLValuableExpr {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("TIMESTAMP");
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private String literal;

    public SQLTimestampExpr(String literal) {
        this.literal = literal;
    }

    /**
     * The time of date in the given zone (the JVM default zone when null), to the second.
     */
    public SQLTimestampExpr(Date date, TimeZone timeZone) {
        this.literal = SQLDateExpr.format(date, PATTERN, timeZone);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public Object getValue() {
        return literal;
    }

    /**
     * Moves the timestamp by delta days; false, with nothing changed, when the text is no date.
     */
    public boolean addDay(int delta) {
        return add(Calendar.DAY_OF_MONTH, delta);
    }

    /**
     * Moves the timestamp by delta months; false, with nothing changed, when the text is no date.
     */
    public boolean addMonth(int delta) {
        return add(Calendar.MONTH, delta);
    }

    private boolean add(int field, int delta) {
        String shifted = SQLDateExpr.shift(literal, PATTERN, field, delta);
        if (shifted == null) {
            return false;
        }
        literal = shifted;
        return true;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLTimestampExpr clone() {
        return new SQLTimestampExpr(literal);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLTimestampExpr && literal.equals(((SQLTimestampExpr) o).literal);
    }

    @Override
    public int hashCode() {
        return literal.hashCode();
    }
}
