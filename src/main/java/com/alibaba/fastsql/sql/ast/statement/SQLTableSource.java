package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLObject;

/**
 * A source of rows in FROM: a table, a subquery, a join, VALUES or a WITH entry.
 */
public interface SQLTableSource extends SQLObject {
    String getAlias();

    void setAlias(String alias);

    /**
     * The name the source is known by: its alias, or for a plain table its name.
     */
    String computeAlias();

    /**
     * Hash of the alias, ignoring letter case and quotes; 0 when there is no alias.
     */
    long aliasHashCode64();

    /**
     * This source, or a source joined into it, whose computed alias is the given one; else null.
     */
    SQLTableSource findTableSource(String alias);

    SQLTableSource findTableSource(long aliasHash);

    SQLTableSource clone();
}
