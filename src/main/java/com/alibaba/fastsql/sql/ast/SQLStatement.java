package com.alibaba.fastsql.sql.ast;

/**
 * A statement.
 */
public interface SQLStatement extends SQLObject {
    /**
     * True when the statement was followed by a semicolon, which is then printed too.
     */
    boolean isAfterSemi();

    void setAfterSemi(boolean afterSemi);
}
