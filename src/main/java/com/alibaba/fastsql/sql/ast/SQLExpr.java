package com.alibaba.fastsql.sql.ast;

/**
 * An expression.
 */
public interface SQLExpr extends SQLObject {
    SQLExpr clone();

    /**
     * The type of the expression's value, or null when it is not known.
     */
    SQLDataType computeDataType();
}
