package com.alibaba.fastsql.sql.repository;

import com.alibaba.fastsql.sql.ast.SQLStatement;

/**
 * A table or view of a schema, kept as the statement that defines it.
 */
public class SchemaObject {
    private final String name;
    private final SQLStatement statement;

    public SchemaObject(String name, SQLStatement statement) {
        this.name = name;
        this.statement = statement;
    }

    public String getName() {
        return name;
    }

    /**
     * The CREATE TABLE or CREATE VIEW statement.
     */
    public SQLStatement getStatement() {
        return statement;
    }
}
