package com.alibaba.fastsql.sql.ast.expr;

public enum SQLUnaryOperator {
    Plus("+"),
    Negative("-"),
    Not("NOT"),
    Compl("~");

    /**
     * The operator as written in SQL.
     */
    public final String name;

    SQLUnaryOperator(String name) {
        this.name = name;
    }
}
