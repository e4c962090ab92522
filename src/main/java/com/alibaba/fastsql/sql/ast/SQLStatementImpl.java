/*
 * Adds the afterSemi flag that every statement carries; it stays false until something sets it.
 */
package com.alibaba.fastsql.sql.ast;

/**
 * Base of the statements.
 */
public abstract class SQLStatementImpl extends SQLObjectImpl implements SQLStatement {
    protected boolean afterSemi;

    @Override
    public boolean isAfterSemi() {
        return afterSemi;
    }

    @Override
    public void setAfterSemi(boolean afterSemi) {
        this.afterSemi = afterSemi;
    }
}
