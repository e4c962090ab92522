/*
 * Base for quantified operands that wraps one subquery as a child. Equality needs the exact same
 * subclass and an equal subquery, so instances of different subclasses never match, even over
 * equal subqueries.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;

/**
 * Base of the quantified comparison operands ANY (query), ALL (query) and SOME (query).
 */
public abstract class SQLQuantifiedExpr extends SQLExprImpl {
    protected SQLSelect subQuery;

    public SQLSelect getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SQLSelect subQuery) {
        this.subQuery = adopt(subQuery);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && subQuery.equals(((SQLQuantifiedExpr) o).subQuery);
    }

    @Override
    public int hashCode() {
        return subQuery.hashCode();
    }
}
