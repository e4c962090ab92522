/*
 * Wraps a quoted text literal, keeping its text in the inherited text field and reporting the
 * shared CHAR character type.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.statement.SQLCharacterDataType;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A string literal: 'text'.
 */
public class SQLCharExpr extends SQLTextLiteralExpr implements SQLValuableExpr {
    public static final SQLDataType DATA_TYPE = new SQLCharacterDataType("CHAR");

    public SQLCharExpr(String text) {
        this.text = text;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Object getValue() {
        // The value is the stored text as is, with no further conversion.
        return text;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public SQLCharExpr clone() {
        // Strings are immutable, so the copy can share the text.
        return new SQLCharExpr(text);
    }
}
