/*
 * Wraps a subquery in an existence test that can be negated; the subquery is the only child and
 * the only thing visited.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * [NOT] EXISTS (query).
 */
public class SQLExistsExpr extends SQLExprImpl {
    /**
     * Fixed at construction and carried over by clone.
     */
    private final boolean not;
    private SQLSelect subQuery;

    public SQLExistsExpr(SQLSelect subQuery, boolean not) {
        setSubQuery(subQuery);
        this.not = not;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, subQuery);
        }
    }

    public boolean isNot() {
        return not;
    }

    public SQLSelect getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SQLSelect subQuery) {
        this.subQuery = adopt(subQuery);
    }

    @Override
    public SQLExistsExpr clone() {
        return new SQLExistsExpr(subQuery.clone(), not);
    }

    @Override
    public boolean equals(Object o) {
        // Both the negation and the subquery must match, so EXISTS q and NOT EXISTS q are not
        // equal.
        return o instanceof SQLExistsExpr && ((SQLExistsExpr) o).not == not && subQuery.equals(((SQLExistsExpr) o).subQuery);
    }

    @Override
    public int hashCode() {
        // Adds 1 for NOT, so the two forms over the same query get different hashes.
        return subQuery.hashCode() + (not ? 1 : 0);
    }
}
