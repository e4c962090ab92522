package com.alibaba.fastsql.sql.repository;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateViewStatement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables and views of a schema, filled from DDL text. Names are looked up by their last part,
 * ignoring letter case and quotes: the table of CREATE TABLE db.t is found as t, db.t or `T`.
 */
public class SchemaRepository {
    private final DbType dbType;
    private final Map<String, SchemaObject> tables = new LinkedHashMap<String, SchemaObject>();
    private final Map<String, SchemaObject> views = new LinkedHashMap<String, SchemaObject>();

    public SchemaRepository(DbType dbType) {
        this.dbType = dbType;
    }

    /**
     * Keeps the CREATE TABLE and CREATE VIEW statements of the text; other statements are
     * ignored. A later definition of a name replaces an earlier one.
     */
    public void acceptDDL(String ddl) {
        for (SQLStatement stmt : SQLUtils.parseStatements(ddl, dbType)) {
            if (stmt instanceof SQLCreateTableStatement) {
                put(tables, (SQLName) ((SQLCreateTableStatement) stmt).getTableSource().getExpr(), stmt);
            } else if (stmt instanceof SQLCreateViewStatement) {
                put(views, ((SQLCreateViewStatement) stmt).getName(), stmt);
            }
        }
        // The views are resolved again, so that their columns see every table accepted so far.
        for (SchemaObject view : views.values()) {
            resolve(((SQLCreateViewStatement) view.getStatement()).getSubQuery());
        }
    }

    private static void put(Map<String, SchemaObject> map, SQLName name, SQLStatement stmt) {
        map.put(key(name.getSimpleName()), new SchemaObject(name.getSimpleName(), stmt));
    }

    private static String key(String name) {
        return SQLUtils.normalize(name.substring(name.lastIndexOf('.') + 1)).toLowerCase();
    }

    /**
     * The table of that name (plain, qualified or quoted, in any letter case), or null.
     */
    public SchemaObject findTable(String name) {
        return tables.get(key(name));
    }

    /**
     * The view of that name, or null.
     */
    public SchemaObject findView(String name) {
        return views.get(key(name));
    }

    /**
     * Binds the column names in x (a statement, a query block or any node) to their table sources
     * and, where this repository knows the table, to their column definitions.
     */
    public void resolve(SQLObject x) {
        x.accept(new SchemaResolveVisitor(this));
    }
}
