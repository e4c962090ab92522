/*
 * Represents one of five fixed time keywords as an immutable leaf expression whose type is set
 * once in the constructor and never changes. It has no children, so visiting only calls the
 * visitor's visit method, and two instances are equal exactly when their types match.
 */
package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A bare current-time keyword such as CURRENT_TIMESTAMP, written without parentheses.
 */
public class SQLCurrentTimeExpr extends SQLExprImpl {
    public enum Type {
        CURRENT_DATE("CURRENT_DATE"),
        CURRENT_TIME("CURRENT_TIME"),
        CURRENT_TIMESTAMP("CURRENT_TIMESTAMP"),
        LOCALTIME("LOCALTIME"),
        LOCALTIMESTAMP("LOCALTIMESTAMP");

        /**
         * The keyword as written in SQL.
         */
        public final String name;

        Type(String name) {
            this.name = name;
        }
    }

    /**
     * This is the only state and it is final, so a clone is just a new node with the same type.
     */
    private final Type type;

    public SQLCurrentTimeExpr(Type type) {
        this.type = type;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    public Type getType() {
        return type;
    }

    @Override
    public SQLCurrentTimeExpr clone() {
        return new SQLCurrentTimeExpr(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLCurrentTimeExpr && ((SQLCurrentTimeExpr) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
