package com.alibaba.fastsql.sql.repository;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.ast.SQLObject;

/**
 * The tables and views of a schema, filled from DDL text.
 */
public class SchemaRepository {
    private final DbType dbType;

    public SchemaRepository(DbType dbType) {
        this.dbType = dbType;
    }

    public void acceptDDL(String ddl) {
        throw new UnsupportedOperationException("schema repository not written yet");
    }

    public SchemaObject findTable(String name) {
        throw new UnsupportedOperationException("schema repository not written yet");
    }

    public SchemaObject findView(String name) {
        throw new UnsupportedOperationException("schema repository not written yet");
    }

    public void resolve(SQLObject x) {
        throw new UnsupportedOperationException("schema repository not written yet");
    }
}
