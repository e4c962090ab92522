/*
 * Models a window as a list of partition expressions plus an optional ORDER BY, both adopted as
 * children and visited partitions first. Only the partition expressions can be swapped through
 * replace; the ORDER BY is changed through its setter.
 */
package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The window of an aggregate: OVER (PARTITION BY ... ORDER BY ...).
 */
public class SQLOver extends SQLObjectImpl implements SQLReplaceable {
    private final List<SQLExpr> partitionBy = new ArrayList<SQLExpr>();
    private SQLOrderBy orderBy;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, partitionBy);
            acceptChild(visitor, orderBy);
        }
    }

    public List<SQLExpr> getPartitionBy() {
        return partitionBy;
    }

    public void addPartitionBy(SQLExpr expr) {
        partitionBy.add(adopt(expr));
    }

    public SQLOrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(SQLOrderBy orderBy) {
        this.orderBy = adopt(orderBy);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Matches by identity. Because removable is false, a null target never shrinks the
        // partition list; the call returns false instead.
        return replaceInList(partitionBy, expr, target, false);
    }

    @Override
    public SQLOver clone() {
        SQLOver x = new SQLOver();
        cloneTo(partitionBy, x.partitionBy, x);
        if (orderBy != null) {
            x.setOrderBy(orderBy.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLOver)) {
            return false;
        }
        SQLOver other = (SQLOver) o;
        // Order counts: PARTITION BY a, b differs from PARTITION BY b, a.
        return partitionBy.equals(other.partitionBy) && Objects.equals(orderBy, other.orderBy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partitionBy, orderBy);
    }
}
