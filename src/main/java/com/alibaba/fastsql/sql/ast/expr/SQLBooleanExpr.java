/*
 * Holds a fixed TRUE or FALSE literal that reports the shared BOOLEAN type, has no children to
 * visit and compares by its value alone.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * TRUE or FALSE.
 */
public class SQLBooleanExpr extends SQLExprImpl implements SQLLiteralExpr, SQLValuableExpr {
    public static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("BOOLEAN");

    private final boolean value;

    public SQLBooleanExpr(boolean value) {
        this.value = value;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    public boolean getBooleanValue() {
        return value;
    }

    @Override
    public Object getValue() {
        // Boxes the flag into a Boolean.
        return value;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLBooleanExpr clone() {
        return new SQLBooleanExpr(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLBooleanExpr && ((SQLBooleanExpr) o).value == value;
    }

    /**
     * Gives 1 for true and 2 for false, so literals that equals judges equal by value always hash
     * alike.
     */
    @Override
    public int hashCode() {
        return value ? 1 : 2;
    }
}
