/*
 * Syntax node for one ORDER BY entry: a replaceable expression and a fixed sort direction. The
 * direction is final and set only by the constructor, so clone copies it over while cloning the
 * expression.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLOrderingSpecification;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * expr [ASC|DESC] in ORDER BY.
 */
public class SQLSelectOrderByItem extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr expr;
    /**
     * A null value means no direction is written. equals and hashCode treat it as its own value,
     * distinct from ASC.
     */
    private final SQLOrderingSpecification type;

    public SQLSelectOrderByItem(SQLExpr expr, SQLOrderingSpecification type) {
        setExpr(expr);
        this.type = type;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, expr);
        }
    }

    public SQLExpr getExpr() {
        return expr;
    }

    public void setExpr(SQLExpr expr) {
        this.expr = adopt(expr);
    }

    /**
     * ASC, DESC, or null when the direction is not written.
     */
    public SQLOrderingSpecification getType() {
        return type;
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Only the held node itself is replaced, and never with null, because an item needs an
        // expression.
        if (this.expr != expr || target == null) {
            return false;
        }
        setExpr(target);
        return true;
    }

    @Override
    public SQLSelectOrderByItem clone() {
        return new SQLSelectOrderByItem(expr.clone(), type);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the direction by identity, which is exact for enum values and for null, before
        // the deeper comparison of the expressions.
        return o instanceof SQLSelectOrderByItem && type == ((SQLSelectOrderByItem) o).type
                && expr.equals(((SQLSelectOrderByItem) o).expr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expr, type);
    }
}
