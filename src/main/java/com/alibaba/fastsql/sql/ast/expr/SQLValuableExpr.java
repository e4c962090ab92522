package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;

/**
 * A constant whose Java value is known without running the query.
 */
public interface SQLValuableExpr extends SQLExpr {
    /**
     * The Java value: a String, Number or Boolean, or null for NULL.
     */
    Object getValue();
}
