/*
 * Syntax node for DELETE with a required table source and an optional WHERE expression. Visitors
 * see the table before the condition. replace lets a rewriter swap the WHERE node in place.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * DELETE FROM table [WHERE condition].
 */
public class SQLDeleteStatement extends SQLStatementImpl implements SQLReplaceable {
    private SQLTableSource tableSource;
    private SQLExpr where;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, tableSource);
            acceptChild(visitor, where);
        }
    }

    public SQLTableSource getTableSource() {
        return tableSource;
    }

    public void setTableSource(SQLTableSource tableSource) {
        this.tableSource = adopt(tableSource);
    }

    public SQLExpr getWhere() {
        return where;
    }

    public void setWhere(SQLExpr where) {
        this.where = adopt(where);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Matching is by identity, not by equals, so only the exact node held as WHERE is swapped.
        // A null target drops the condition and leaves a DELETE without a filter.
        if (where != expr) {
            return false;
        }
        setWhere(target);
        return true;
    }

    @Override
    public SQLDeleteStatement clone() {
        SQLDeleteStatement x = new SQLDeleteStatement();
        x.setTableSource(tableSource.clone());
        // WHERE is optional, so it is cloned only when present, while the table source is always
        // cloned.
        if (where != null) {
            x.setWhere(where.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLDeleteStatement && tableSource.equals(((SQLDeleteStatement) o).tableSource)
                && Objects.equals(where, ((SQLDeleteStatement) o).where);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null WHERE, in line with the Objects.equals check that equals
        // makes on it.
        return Objects.hash(tableSource, where);
    }
}
