/*
 * Option written before an aggregate's arguments; DISTINCT is the only one.
 */
package com.alibaba.fastsql.sql.ast.expr;

public enum SQLAggregateOption {
    DISTINCT
}
