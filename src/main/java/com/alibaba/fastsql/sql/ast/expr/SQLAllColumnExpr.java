/*
 * A leaf with no state: visiting calls only the visitor's visit method, and every instance equals
 * every other.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * The bare star: SELECT * or COUNT(*).
 */
public class SQLAllColumnExpr extends SQLExprImpl {
    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public SQLAllColumnExpr clone() {
        return new SQLAllColumnExpr();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLAllColumnExpr;
    }

    @Override
    public int hashCode() {
        // A fixed value, since all instances are equal and must share one hash.
        return 42;
    }
}
