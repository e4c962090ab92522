package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.MySqlUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date literal: DATE '2016-07-07'.
 */
public class SQLDateExpr extends SQLExprImpl implements SQLLiteralExpr, SQLValuableExpr {
    public static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("DATE");

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private String literal;

    public SQLDateExpr(String literal) {
        this.literal = literal;
    }

    /**
     * The day of date in the given zone (the JVM default zone when null).
     */
    public SQLDateExpr(Date date, TimeZone timeZone) {
        this.literal = format(date, "yyyy-MM-dd", timeZone);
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
     * Moves the date by delta days; false, with nothing changed, when the text is no date.
     */
    public boolean addDay(int delta) {
        return add(Calendar.DAY_OF_MONTH, delta);
    }

    /**
     * Moves the date by delta months, keeping the day where the month has it; false, with nothing
     * changed, when the text is no date.
     */
    public boolean addMonth(int delta) {
        return add(Calendar.MONTH, delta);
    }

    private boolean add(int field, int delta) {
        String shifted = shift(literal, "yyyy-MM-dd", field, delta);
        if (shifted == null) {
            return false;
        }
        literal = shifted;
        return true;
    }

    /**
     * Parses text as a date or timestamp, moves it and formats it with pattern; null when the text
     * does not parse. The arithmetic runs in UTC, so no daylight saving shift creeps in.
     */
    static String shift(String text, String pattern, int field, int delta) {
        Date date = MySqlUtils.parseDate(text, UTC);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.setTime(date);
        calendar.add(field, delta);
        return format(calendar.getTime(), pattern, UTC);
    }

    static String format(Date date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLDateExpr clone() {
        return new SQLDateExpr(literal);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLDateExpr && literal.equals(((SQLDateExpr) o).literal);
    }

    @Override
    public int hashCode() {
        return literal.hashCode();
    }
}
