/*
 * Base for literals kept as raw text. Equality needs the same subclass and identical text, case
 * included, and text must be set before comparing or hashing.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExprImpl;

/**
 * A literal given by its text.
 */
public abstract class SQLTextLiteralExpr extends SQLExprImpl implements SQLLiteralExpr {
    protected String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && text.equals(((SQLTextLiteralExpr) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
