/*
 * Date and time units that INTERVAL and EXTRACT may name, each with its SQL spelling.
 */
package com.alibaba.fastsql.sql.ast.expr;

/**
 * Units of INTERVAL and EXTRACT.
 */
public enum SQLIntervalUnit {
    YEAR("YEAR"),
    QUARTER("QUARTER"),
    MONTH("MONTH"),
    WEEK("WEEK"),
    DAY("DAY"),
    HOUR("HOUR"),
    MINUTE("MINUTE"),
    SECOND("SECOND"),
    DAY_OF_MONTH("DAY_OF_MONTH"),
    DAY_OF_WEEK("DAY_OF_WEEK"),
    DAY_OF_YEAR("DAY_OF_YEAR"),
    DOW("DOW"),
    DOY("DOY"),
    YEAR_OF_WEEK("YEAR_OF_WEEK"),
    YOW("YOW"),
    TIMEZONE_HOUR("TIMEZONE_HOUR"),
    TIMEZONE_MINUTE("TIMEZONE_MINUTE");

    /**
     * The unit as written in SQL.
     */
    public final String name;

    /**
     * Each constant passes its own identifier, so name always equals name(); DOW, DOY and YOW are
     * distinct constants, not aliases.
     */
    SQLIntervalUnit(String name) {
        this.name = name;
    }
}
