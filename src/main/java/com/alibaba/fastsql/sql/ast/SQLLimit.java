/*
 * Holds the optional offset and the row count of a LIMIT clause as adopted child expressions,
 * visited offset first as they appear in the SQL. Replacement lets the offset be removed but
 * requires the row count to stay present.
 */
package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * LIMIT rowCount, or LIMIT offset, rowCount.
 */
public class SQLLimit extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr offset;
    private SQLExpr rowCount;

    public SQLLimit() {
    }

    /**
     * Wraps the number in an integer literal, so new SQLLimit(10) means LIMIT 10 with no offset.
     */
    public SQLLimit(int rowCount) {
        this(new SQLIntegerExpr(rowCount));
    }

    public SQLLimit(SQLExpr rowCount) {
        setRowCount(rowCount);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, offset);
            acceptChild(visitor, rowCount);
        }
    }

    public SQLExpr getOffset() {
        return offset;
    }

    public void setOffset(SQLExpr offset) {
        this.offset = adopt(offset);
    }

    public SQLExpr getRowCount() {
        return rowCount;
    }

    public void setRowCount(SQLExpr rowCount) {
        this.rowCount = adopt(rowCount);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // The offset is checked first; a null target clears it, turning LIMIT 5, 10 into LIMIT 10.
        if (offset == expr) {
            setOffset(target);
            return true;
        }
        // The row count cannot be emptied, so a null target falls through and the call returns
        // false.
        if (rowCount == expr && target != null) {
            setRowCount(target);
            return true;
        }
        return false;
    }

    @Override
    public SQLLimit clone() {
        SQLLimit x = new SQLLimit();
        if (offset != null) {
            x.setOffset(offset.clone());
        }
        if (rowCount != null) {
            x.setRowCount(rowCount.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLLimit)) {
            return false;
        }
        SQLLimit other = (SQLLimit) o;
        return Objects.equals(offset, other.offset) && Objects.equals(rowCount, other.rowCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(offset, rowCount);
    }
}
