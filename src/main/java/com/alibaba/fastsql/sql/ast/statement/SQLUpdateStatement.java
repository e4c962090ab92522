/*
 * Models an UPDATE as a table source, an ordered list of SET items and an optional WHERE; the
 * visitor walks them in that order. Only WHERE can be swapped through replace, and clone rebuilds
 * each part onto a fresh statement.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * UPDATE table_source SET column = value, ... [WHERE condition]. The table source may be a join,
 * as in UPDATE a, b x SET ....
 */
public class SQLUpdateStatement extends SQLStatementImpl implements SQLReplaceable {
    private SQLTableSource tableSource;
    /**
     * The list is final and getItems hands it out live. addItem is the path that runs each new
     * item through adopt.
     */
    private final List<SQLUpdateSetItem> items = new ArrayList<SQLUpdateSetItem>();
    private SQLExpr where;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, tableSource);
            acceptChild(visitor, items);
            acceptChild(visitor, where);
        }
    }

    public SQLTableSource getTableSource() {
        return tableSource;
    }

    public void setTableSource(SQLTableSource tableSource) {
        this.tableSource = adopt(tableSource);
    }

    public List<SQLUpdateSetItem> getItems() {
        return items;
    }

    public void addItem(SQLUpdateSetItem item) {
        items.add(adopt(item));
    }

    public SQLExpr getWhere() {
        return where;
    }

    public void setWhere(SQLExpr where) {
        this.where = adopt(where);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Only the WHERE node is matched, by identity; expressions inside SET items are not
        // searched. Unlike SQLUpdateSetItem, a null target is accepted here and clears the
        // condition.
        if (where != expr) {
            return false;
        }
        setWhere(target);
        return true;
    }

    @Override
    public SQLUpdateStatement clone() {
        SQLUpdateStatement x = new SQLUpdateStatement();
        // clone and equals need tableSource set, since both dereference it. where may be null
        // throughout, and hashCode tolerates either being null.
        x.setTableSource(tableSource.clone());
        cloneTo(items, x.items, x);
        if (where != null) {
            x.setWhere(where.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLUpdateStatement)) {
            return false;
        }
        SQLUpdateStatement other = (SQLUpdateStatement) o;
        return tableSource.equals(other.tableSource) && items.equals(other.items) && Objects.equals(where, other.where);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableSource, items, where);
    }
}
