package com.alibaba.fastsql.sql.ast;

/**
 * Base of the expressions. Every expression compares by structure: its own fields, not its
 * parent.
 */
public abstract class SQLExprImpl extends SQLObjectImpl implements SQLExpr {
    @Override
    public abstract SQLExpr clone();

    @Override
    public SQLDataType computeDataType() {
        return null;
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
