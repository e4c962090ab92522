/*
 * Concrete SOME operand: the constructor adopts the subquery, visitors descend into it, and clone
 * deep-copies it, leaving equality to the quantified base class.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * SOME (query), the right operand of a comparison.
 */
public class SQLSomeExpr extends SQLQuantifiedExpr {
    public SQLSomeExpr(SQLSelect subQuery) {
        setSubQuery(subQuery);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, subQuery);
        }
    }

    @Override
    public SQLSomeExpr clone() {
        return new SQLSomeExpr(subQuery.clone());
    }
}
