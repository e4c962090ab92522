package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLObject;

/**
 * A query: a query block or a union of queries.
 */
public interface SQLSelectQuery extends SQLObject {
    /**
     * True when the query is written in parentheses.
     */
    boolean isBracket();

    void setBracket(boolean bracket);

    SQLSelectQuery clone();
}
