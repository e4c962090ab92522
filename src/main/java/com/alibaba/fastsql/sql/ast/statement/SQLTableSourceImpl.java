/*
 * Holds the alias shared by the table-source classes and answers lookups by comparing 64-bit
 * hashes of names. A string lookup is hashed first and then matched against the hash of this
 * node's computeAlias.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.util.FnvHash;

/**
 * Base of the table sources: the alias and the lookups by alias.
 */
public abstract class SQLTableSourceImpl extends SQLObjectImpl implements SQLTableSource {
    protected String alias;

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String computeAlias() {
        return alias;
    }

    @Override
    public long aliasHashCode64() {
        // A null alias hashes to 0, so two sources without an alias pass aliasEquals.
        return alias == null ? 0 : hash(alias);
    }

    @Override
    public SQLTableSource findTableSource(String alias) {
        return alias == null ? null : findTableSource(hash(alias));
    }

    @Override
    public SQLTableSource findTableSource(long aliasHash) {
        String computed = computeAlias();
        // Matches on computeAlias rather than the raw field, so a subclass that overrides
        // computeAlias is found by its computed name. A null computed name never matches.
        return computed != null && hash(computed) == aliasHash ? this : null;
    }

    static long hash(String name) {
        return FnvHash.hashCode64(name);
    }

    @Override
    public abstract SQLTableSource clone();

    /**
     * Aliases compare ignoring letter case and quotes.
     */
    protected final boolean aliasEquals(SQLTableSourceImpl other) {
        return aliasHashCode64() == other.aliasHashCode64();
    }
}
