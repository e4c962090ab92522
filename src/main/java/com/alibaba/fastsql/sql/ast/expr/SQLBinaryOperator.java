/*
 * Lists the binary operators the expression tree uses, each with the text written for it and a
 * precedence number. Operators that share a number bind equally, as every comparison does at 50,
 * and two predicates pick out the arithmetic and the logical groups.
 */
package com.alibaba.fastsql.sql.ast.expr;

/**
 * Binary operators with their SQL text and precedence; a higher priority binds tighter.
 */
public enum SQLBinaryOperator {
    BooleanOr("OR", 10),
    BooleanXor("XOR", 20),
    BooleanAnd("AND", 30),

    Equality("=", 50),
    NotEqual("!=", 50),
    LessThanOrGreater("<>", 50),
    LessThan("<", 50),
    LessThanOrEqual("<=", 50),
    GreaterThan(">", 50),
    GreaterThanOrEqual(">=", 50),
    LessThanOrEqualOrGreaterThan("<=>", 50),
    Is("IS", 50),
    IsNot("IS NOT", 50),
    Like("LIKE", 50),
    NotLike("NOT LIKE", 50),

    BitwiseOr("|", 60),
    BitwiseAnd("&", 70),
    LeftShift("<<", 80),
    RightShift(">>", 80),
    Add("+", 90),
    Subtract("-", 90),
    Multiply("*", 100),
    Divide("/", 100),
    DIV("DIV", 100),
    Modulus("%", 100),
    BitwiseXor("^", 110);

    /**
     * The operator as written in SQL.
     */
    public final String name;
    /**
     * For a OR b AND c, AND at 30 outranks OR at 10, so b AND c groups first.
     */
    public final int priority;

    SQLBinaryOperator(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    /**
     * Covers only the six operators +, -, *, /, DIV and %; bitwise and shift operators do not
     * count as arithmetic here.
     */
    public boolean isArithmetic() {
        return this == Add || this == Subtract || this == Multiply || this == Divide || this == DIV || this == Modulus;
    }

    public boolean isLogical() {
        return this == BooleanAnd || this == BooleanOr || this == BooleanXor;
    }
}
