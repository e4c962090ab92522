/*
 * Holds the subquery of ANY through the inherited field. The visitor reaches that subquery only
 * when its visit returns true, and a clone wraps a deep copy of it.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * ANY (query), the right operand of a comparison.
 */
public class SQLAnyExpr extends SQLQuantifiedExpr {
    public SQLAnyExpr(SQLSelect subQuery) {
        setSubQuery(subQuery);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, subQuery);
        }
    }

    @Override
    public SQLAnyExpr clone() {
        return new SQLAnyExpr(subQuery.clone());
    }
}
