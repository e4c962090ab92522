/*
 * Holds the subquery of ALL through the inherited field. The visitor reaches that subquery only
 * when its visit returns true, and a clone wraps a deep copy of it.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * ALL (query), the right operand of a comparison.
 */
public class SQLAllExpr extends SQLQuantifiedExpr {
    public SQLAllExpr(SQLSelect subQuery) {
        setSubQuery(subQuery);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, subQuery);
        }
    }

    @Override
    public SQLAllExpr clone() {
        return new SQLAllExpr(subQuery.clone());
    }
}
