/*
 * Holds one assignment of an UPDATE SET list, visited column first and then value. replace lets
 * either child expression be swapped by identity.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * column = value in UPDATE ... SET.
 */
public class SQLUpdateSetItem extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr column;
    private SQLExpr value;

    public SQLUpdateSetItem(SQLExpr column, SQLExpr value) {
        setColumn(column);
        setValue(value);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, column);
            acceptChild(visitor, value);
        }
    }

    public SQLExpr getColumn() {
        return column;
    }

    public void setColumn(SQLExpr column) {
        this.column = adopt(column);
    }

    public SQLExpr getValue() {
        return value;
    }

    public void setValue(SQLExpr value) {
        this.value = adopt(value);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // A null target is refused, so replace never clears a side. Column is checked before
        // value, so if the same node sits in both, only column changes and value keeps the old
        // node.
        if (target != null && column == expr) {
            setColumn(target);
            return true;
        }
        if (target != null && value == expr) {
            setValue(target);
            return true;
        }
        return false;
    }

    @Override
    public SQLUpdateSetItem clone() {
        // Column and value must both be non-null here, in equals and in hashCode, because each of
        // them dereferences both without a check.
        return new SQLUpdateSetItem(column.clone(), value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLUpdateSetItem && column.equals(((SQLUpdateSetItem) o).column)
                && value.equals(((SQLUpdateSetItem) o).value);
    }

    @Override
    public int hashCode() {
        // Hashes the column hash times 31 plus the value hash, so swapping column and value
        // usually gives a different hash.
        return column.hashCode() * 31 + value.hashCode();
    }
}
