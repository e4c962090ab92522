/*
 * Models a WITH clause as an ordered list of entries; each entry is a table source whose alias is
 * its name and whose subquery is its body. Because Entry extends SQLTableSourceImpl, an entry can
 * be found through the same alias-hash lookup as any other source. The clause walks its entries in
 * order, and clone, equals and hashCode defer to the entry list.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * WITH name AS (query), ... before a query.
 */
public class SQLWithSubqueryClause extends SQLObjectImpl {
    private final List<Entry> entries = new ArrayList<Entry>();

    /**
     * One name AS (query); the name is the entry's alias.
     */
    public static class Entry extends SQLTableSourceImpl {
        private SQLSelect subQuery;

        /**
         * Sets the alias before the subquery. clone reuses this constructor and passes the same
         * alias string along.
         */
        public Entry(String alias, SQLSelect subQuery) {
            this.alias = alias;
            setSubQuery(subQuery);
        }

        @Override
        protected void accept0(SQLASTVisitor visitor) {
            if (visitor.visit(this)) {
                acceptChild(visitor, subQuery);
            }
        }

        public SQLSelect getSubQuery() {
            return subQuery;
        }

        public void setSubQuery(SQLSelect subQuery) {
            this.subQuery = adopt(subQuery);
        }

        @Override
        public Entry clone() {
            return new Entry(alias, subQuery.clone());
        }

        @Override
        public boolean equals(Object o) {
            // Entries match by alias hash and equal subqueries. The subquery must be non-null for
            // clone, equals and hashCode.
            return o instanceof Entry && aliasEquals((Entry) o) && subQuery.equals(((Entry) o).subQuery);
        }

        @Override
        public int hashCode() {
            return subQuery.hashCode() * 31 + (int) aliasHashCode64();
        }
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, entries);
        }
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void addEntry(Entry entry) {
        entries.add(adopt(entry));
    }

    @Override
    public SQLWithSubqueryClause clone() {
        SQLWithSubqueryClause x = new SQLWithSubqueryClause();
        cloneTo(entries, x.entries, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        // List equality depends on order, so the same entries in a different order are unequal.
        return o instanceof SQLWithSubqueryClause && entries.equals(((SQLWithSubqueryClause) o).entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
