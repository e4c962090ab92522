/*
 * Holds the ordered items of a parenthesised row value as child nodes. Construction, addItem and
 * clone all route items through adopt, replace swaps an item in place, and equality follows the
 * list.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * A row value: (a, b, c).
 */
public class SQLListExpr extends SQLExprImpl implements SQLReplaceable {
    private final List<SQLExpr> items = new ArrayList<SQLExpr>();

    /**
     * With no arguments the list starts empty, which clone relies on before copying items in.
     */
    public SQLListExpr(SQLExpr... items) {
        for (SQLExpr item : items) {
            addItem(item);
        }
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, items);
        }
    }

    public List<SQLExpr> getItems() {
        return items;
    }

    public void addItem(SQLExpr item) {
        items.add(adopt(item));
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        return replaceInList(items, expr, target, false);
    }

    @Override
    public SQLListExpr clone() {
        SQLListExpr x = new SQLListExpr();
        cloneTo(items, x.items, x);
        return x;
    }

    /**
     * Equality is order-sensitive and element-wise, so (a, b) differs from (b, a); hashCode uses
     * the same list, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SQLListExpr && items.equals(((SQLListExpr) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
