/*
 * Models a full-text MATCH ... AGAINST test. The matched columns are a child list, the search
 * expression is a single child, and the modifier is plain text kept outside the tree. Visitors
 * walk the columns before the search expression, and the modifier is never visited. Cloning,
 * equality and hashing cover all three parts.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * MATCH (column, ...) AGAINST (against [IN BOOLEAN MODE]).
 */
public class SQLMatchAgainstExpr extends SQLExprImpl implements SQLReplaceable {
    private final List<SQLExpr> columns = new ArrayList<SQLExpr>();
    private SQLExpr against;
    private String searchModifier;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, columns);
            acceptChild(visitor, against);
        }
    }

    public List<SQLExpr> getColumns() {
        return columns;
    }

    public void addColumn(SQLExpr column) {
        columns.add(adopt(column));
    }

    public SQLExpr getAgainst() {
        return against;
    }

    public void setAgainst(SQLExpr against) {
        this.against = adopt(against);
    }

    /**
     * The modifier after the search text, such as IN BOOLEAN MODE, or null.
     */
    public String getSearchModifier() {
        return searchModifier;
    }

    public void setSearchModifier(String searchModifier) {
        this.searchModifier = searchModifier;
    }

    /**
     * The search expression is checked first, by identity. A null target never replaces it, and
     * any other node falls through to the column list.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (against == expr && target != null) {
            setAgainst(target);
            return true;
        }
        return replaceInList(columns, expr, target, false);
    }

    /**
     * against must be set before cloning, since it is cloned without a check; the modifier string
     * is shared with the copy.
     */
    @Override
    public SQLMatchAgainstExpr clone() {
        SQLMatchAgainstExpr x = new SQLMatchAgainstExpr();
        cloneTo(columns, x.columns, x);
        x.setAgainst(against.clone());
        x.searchModifier = searchModifier;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLMatchAgainstExpr)) {
            return false;
        }
        SQLMatchAgainstExpr other = (SQLMatchAgainstExpr) o;
        // Columns compare in order, and the modifier may be null on either side.
        return columns.equals(other.columns) && against.equals(other.against)
                && Objects.equals(searchModifier, other.searchModifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columns, against, searchModifier);
    }
}
