/*
 * Syntax node for GROUP BY: the grouping expressions in order, an optional HAVING condition, and
 * three flags that only change how the clause is written. The visitor walks the items and then
 * HAVING. replace lets a rewriter swap HAVING or one item in place. clone copies the items, HAVING
 * and all three flags.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * GROUP BY items [WITH ROLLUP | WITH CUBE] [HAVING condition]. With paren set, a rollup or cube
 * prints as ROLLUP (items) or CUBE (items).
 */
public class SQLSelectGroupByClause extends SQLObjectImpl implements SQLReplaceable {
    private final List<SQLExpr> items = new ArrayList<SQLExpr>();
    private SQLExpr having;
    /**
     * WITH ROLLUP and WITH CUBE are independent flags; nothing here stops both from being set.
     */
    private boolean withRollUp;
    private boolean withCube;
    /**
     * A plain field that clone copies and equals compares, but that hashCode leaves out.
     */
    private boolean paren;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, items);
            acceptChild(visitor, having);
        }
    }

    /**
     * The live list of items; callers that put nodes into it set their parents.
     */
    public List<SQLExpr> getItems() {
        return items;
    }

    public void addItem(SQLExpr item) {
        items.add(adopt(item));
    }

    public void addItem(int index, SQLExpr item) {
        // Inserts at index and shifts later items right. The index must be from 0 to the current
        // size, or the list throws IndexOutOfBoundsException.
        items.add(index, adopt(item));
    }

    public SQLExpr getHaving() {
        return having;
    }

    public void setHaving(SQLExpr having) {
        this.having = adopt(having);
    }

    public boolean isWithRollUp() {
        return withRollUp;
    }

    public void setWithRollUp(boolean withRollUp) {
        this.withRollUp = withRollUp;
    }

    public boolean isWithCube() {
        return withCube;
    }

    public void setWithCube(boolean withCube) {
        this.withCube = withCube;
    }

    public boolean isParen() {
        return paren;
    }

    public void setParen(boolean paren) {
        this.paren = paren;
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // HAVING is checked first, by identity. If the node is not HAVING, the search moves on to
        // the item list.
        if (having == expr) {
            setHaving(target);
            return true;
        }
        // The search of the item list is handed to replaceInList from the base class.
        return replaceInList(items, expr, target, false);
    }

    @Override
    public SQLSelectGroupByClause clone() {
        SQLSelectGroupByClause x = new SQLSelectGroupByClause();
        cloneTo(items, x.items, x);
        if (having != null) {
            x.setHaving(having.clone());
        }
        x.withRollUp = withRollUp;
        x.withCube = withCube;
        x.paren = paren;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLSelectGroupByClause)) {
            return false;
        }
        SQLSelectGroupByClause other = (SQLSelectGroupByClause) o;
        return items.equals(other.items) && Objects.equals(having, other.having) && withRollUp == other.withRollUp
                && withCube == other.withCube && paren == other.paren;
    }

    @Override
    public int hashCode() {
        // paren is not hashed. This stays consistent with equals, because equal clauses agree on
        // every field that is hashed.
        return Objects.hash(items, having, withRollUp, withCube);
    }
}
