/*
 * Represents a subquery used as a FROM source with an optional alias. The constructors that take a
 * query wrap it in a new SQLSelect first, and the visitor walks only the select, not the alias.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * (query) [alias] in FROM.
 */
public class SQLSubqueryTableSource extends SQLTableSourceImpl {
    private SQLSelect select;

    public SQLSubqueryTableSource(SQLSelect select) {
        setSelect(select);
    }

    public SQLSubqueryTableSource(SQLSelect select, String alias) {
        setSelect(select);
        // The alias is stored exactly as given; comparisons later go through the alias hash rather
        // than this string.
        this.alias = alias;
    }

    public SQLSubqueryTableSource(SQLSelectQuery query) {
        this(new SQLSelect(query));
    }

    public SQLSubqueryTableSource(SQLSelectQuery query, String alias) {
        this(new SQLSelect(query), alias);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, select);
        }
    }

    public SQLSelect getSelect() {
        return select;
    }

    public void setSelect(SQLSelect select) {
        this.select = adopt(select);
    }

    @Override
    public SQLSubqueryTableSource clone() {
        return new SQLSubqueryTableSource(select.clone(), alias);
    }

    @Override
    public boolean equals(Object o) {
        // Two sources are equal when their alias hashes match and their selects are equal.
        // hashCode mixes the same two parts, so equal sources hash alike.
        return o instanceof SQLSubqueryTableSource && aliasEquals((SQLSubqueryTableSource) o)
                && select.equals(((SQLSubqueryTableSource) o).select);
    }

    @Override
    public int hashCode() {
        // For example, the select hash is multiplied by 31 and then the low 32 bits of the 64-bit
        // alias hash are added; with no alias that second term is 0.
        return select.hashCode() * 31 + (int) aliasHashCode64();
    }
}
