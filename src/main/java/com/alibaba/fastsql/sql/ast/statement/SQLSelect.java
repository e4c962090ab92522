/*
 * Syntax node for a complete query: an optional WITH clause, the query proper (a single block or a
 * union), and the hint comments that come before it. The visitor walks the WITH clause before the
 * query, so the named subqueries are seen before the body. Hints are plain strings and are not
 * visited. getQueryBlock gives callers a shortcut when the query is a single block.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A whole query: optional WITH entries and the query itself. Hint comments written before the
 * SELECT keyword belong to it.
 */
public class SQLSelect extends SQLObjectImpl {
    private SQLWithSubqueryClause withSubQuery;
    private SQLSelectQuery query;
    /**
     * These are plain strings, not child nodes, so they are neither adopted nor visited.
     */
    private final List<String> hints = new ArrayList<String>();

    public SQLSelect() {
    }

    public SQLSelect(SQLSelectQuery query) {
        // Going through the setter makes the query a child of this select.
        setQuery(query);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, withSubQuery);
            acceptChild(visitor, query);
        }
    }

    public SQLWithSubqueryClause getWithSubQuery() {
        return withSubQuery;
    }

    public void setWithSubQuery(SQLWithSubqueryClause withSubQuery) {
        this.withSubQuery = adopt(withSubQuery);
    }

    public SQLSelectQuery getQuery() {
        return query;
    }

    public void setQuery(SQLSelectQuery query) {
        this.query = adopt(query);
    }

    /**
     * The query when it is a single query block, else null.
     */
    public SQLSelectQueryBlock getQueryBlock() {
        // Returns null rather than throwing for a union or any other query kind, so callers must
        // check the result before using block-only methods.
        return query instanceof SQLSelectQueryBlock ? (SQLSelectQueryBlock) query : null;
    }

    /**
     * The hint comments as written, each with its delimiters.
     */
    public List<String> getHints() {
        return hints;
    }

    public int getHintsSize() {
        return hints.size();
    }

    @Override
    public SQLSelect clone() {
        // The query is cloned unconditionally, so clone needs a query to be set. Hints are strings
        // and are simply added to the new list.
        SQLSelect x = new SQLSelect(query.clone());
        if (withSubQuery != null) {
            x.setWithSubQuery(withSubQuery.clone());
        }
        x.hints.addAll(hints);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLSelect)) {
            return false;
        }
        SQLSelect other = (SQLSelect) o;
        // Compares the required query directly and uses Objects.equals for the optional WITH
        // clause.
        return query.equals(other.query) && Objects.equals(withSubQuery, other.withSubQuery) && hints.equals(other.hints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(withSubQuery, query, hints);
    }
}
