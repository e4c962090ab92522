package com.alibaba.fastsql.sql.ast;

import java.util.List;

/**
 * A data type: a name and its arguments, as in VARCHAR(10) or DECIMAL(10, 2).
 */
public interface SQLDataType extends SQLObject {
    String getName();

    void setName(String name);

    List<SQLExpr> getArguments();

    /**
     * Hash of the bare name, ignoring letter case.
     */
    long nameHashCode64();

    /**
     * TINYINT, SMALLINT, INT, INTEGER or BIGINT.
     */
    boolean isInt();

    /**
     * DECIMAL, NUMERIC, NUMBER, FLOAT, DOUBLE or REAL.
     */
    boolean isNumberic();

    /**
     * CHAR, VARCHAR, TEXT, STRING or CLOB.
     */
    boolean isString();

    SQLDataType clone();
}
