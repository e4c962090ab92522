/*
 * Pairs an amount expression with a time unit to form an interval value that reports the shared
 * INTERVAL type. Only the amount is a child: it is adopted, visited and can be replaced, while the
 * unit is a plain enum field.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * INTERVAL value unit.
 */
public class SQLIntervalExpr extends SQLExprImpl implements SQLReplaceable {
    private static final SQLDataType DATA_TYPE = new SQLDataTypeImpl("INTERVAL");

    private SQLExpr value;
    private SQLIntervalUnit unit;

    /**
     * The unit has no setter, so it is fixed at construction.
     */
    public SQLIntervalExpr(SQLExpr value, SQLIntervalUnit unit) {
        setValue(value);
        this.unit = unit;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, value);
        }
    }

    public SQLExpr getValue() {
        return value;
    }

    public void setValue(SQLExpr value) {
        this.value = adopt(value);
    }

    public SQLIntervalUnit getUnit() {
        return unit;
    }

    @Override
    public SQLDataType computeDataType() {
        return DATA_TYPE;
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // A null target, or a node other than the current amount, leaves the interval unchanged
        // and returns false.
        if (value != expr || target == null) {
            return false;
        }
        setValue(target);
        return true;
    }

    @Override
    public SQLIntervalExpr clone() {
        // The amount is cloned deeply and the enum unit is shared.
        return new SQLIntervalExpr(value.clone(), unit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLIntervalExpr && ((SQLIntervalExpr) o).unit == unit && value.equals(((SQLIntervalExpr) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, unit);
    }
}
