/*
 * Keeps the ORDER BY items in source order. addItem adopts each item so its parent is this clause,
 * and visiting walks the items by index. Copies clone each item under the new clause, and two
 * clauses are equal when their item lists are equal in order.
 */
package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * ORDER BY item, item...
 */
public class SQLOrderBy extends SQLObjectImpl {
    private final List<SQLSelectOrderByItem> items = new ArrayList<SQLSelectOrderByItem>();

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, items);
        }
    }

    public List<SQLSelectOrderByItem> getItems() {
        return items;
    }

    public void addItem(SQLSelectOrderByItem item) {
        items.add(adopt(item));
    }

    @Override
    public SQLOrderBy clone() {
        SQLOrderBy x = new SQLOrderBy();
        cloneTo(items, x.items, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLOrderBy && items.equals(((SQLOrderBy) o).items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
