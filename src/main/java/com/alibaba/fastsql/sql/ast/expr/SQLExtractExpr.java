/*
 * Takes one date-time field out of a value expression. The unit is fixed at construction, while
 * the value is an adopted child that is visited and can be replaced.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * EXTRACT(unit FROM value).
 */
public class SQLExtractExpr extends SQLExprImpl implements SQLReplaceable {
    /**
     * Not a child node, so visiting skips it; equals compares it by identity, as enum constants
     * allow.
     */
    private final SQLIntervalUnit unit;
    private SQLExpr value;

    public SQLExtractExpr(SQLIntervalUnit unit, SQLExpr value) {
        this.unit = unit;
        setValue(value);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, value);
        }
    }

    public SQLIntervalUnit getUnit() {
        return unit;
    }

    public SQLExpr getValue() {
        return value;
    }

    public void setValue(SQLExpr value) {
        this.value = adopt(value);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Swaps the value only when expr is that very node and the target is non-null; otherwise
        // it returns false and changes nothing.
        if (value != expr || target == null) {
            return false;
        }
        setValue(target);
        return true;
    }

    @Override
    public SQLExtractExpr clone() {
        // The unit is shared and the value is cloned deeply.
        return new SQLExtractExpr(unit, value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLExtractExpr && ((SQLExtractExpr) o).unit == unit && value.equals(((SQLExtractExpr) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unit, value);
    }
}
