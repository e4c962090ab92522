/*
 * Wraps a SELECT used as an expression, with the query adopted as its only child; visiting,
 * cloning, equality and hashing all delegate to that subquery.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A query used as an expression: (SELECT ...).
 */
public class SQLQueryExpr extends SQLExprImpl {
    private SQLSelect subQuery;

    public SQLQueryExpr(SQLSelect subQuery) {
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

    /**
     * The copy gets a deep clone of the query through the constructor, so the new node adopts it;
     * subQuery must be non-null.
     */
    @Override
    public SQLQueryExpr clone() {
        return new SQLQueryExpr(subQuery.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLQueryExpr && subQuery.equals(((SQLQueryExpr) o).subQuery);
    }

    @Override
    public int hashCode() {
        return subQuery.hashCode();
    }
}
