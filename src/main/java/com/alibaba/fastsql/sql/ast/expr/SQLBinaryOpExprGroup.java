package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat chain of one operator, a AND b AND c, held as a list of items.
 */
public class SQLBinaryOpExprGroup extends SQLExprImpl implements SQLReplaceable {
    private final SQLBinaryOperator operator;
    private final List<SQLExpr> items = new ArrayList<SQLExpr>();

    public SQLBinaryOpExprGroup(SQLBinaryOperator operator) {
        this.operator = operator;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, items);
        }
    }

    public SQLBinaryOperator getOperator() {
        return operator;
    }

    public List<SQLExpr> getItems() {
        return items;
    }

    public void addItem(SQLExpr item) {
        items.add(adopt(item));
    }

    /**
     * Splices in items that are themselves chains of this operator and drops repeated items, so a
     * OR (b OR a) becomes a OR b.
     */
    public void optimize() {
        List<SQLExpr> flat = new ArrayList<SQLExpr>();
        for (SQLExpr item : items) {
            SQLBinaryOpExpr.split(flat, item, operator);
        }
        items.clear();
        for (SQLExpr item : flat) {
            if (!items.contains(item)) {
                addItem(item);
            }
        }
    }

    /**
     * A null target removes the item from the group.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        return replaceInList(items, expr, target, true);
    }

    @Override
    public SQLBinaryOpExprGroup clone() {
        SQLBinaryOpExprGroup x = new SQLBinaryOpExprGroup(operator);
        cloneTo(items, x.items, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLBinaryOpExprGroup)) {
            return false;
        }
        SQLBinaryOpExprGroup other = (SQLBinaryOpExprGroup) o;
        return operator == other.operator && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return operator.hashCode() * 31 + items.hashCode();
    }
}
