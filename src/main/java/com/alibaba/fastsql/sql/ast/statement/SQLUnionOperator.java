/*
 * Lists the set operators allowed between queries, each carrying the keyword text it is written
 * as.
 */
package com.alibaba.fastsql.sql.ast.statement;

public enum SQLUnionOperator {
    UNION("UNION"),
    UNION_ALL("UNION ALL"),
    INTERSECT("INTERSECT"),
    EXCEPT("EXCEPT"),
    MINUS("MINUS");

    /**
     * The operator as written in SQL.
     */
    public final String name;

    SQLUnionOperator(String name) {
        this.name = name;
    }
}
