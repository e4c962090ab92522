/*
 * Syntax node for CREATE TABLE that holds the target table and the column definitions in written
 * order. The setter and addColumn pass each child through adopt, so the node gets this statement
 * as its parent. The visitor walks the table first and then each column in order. findColumn looks
 * up a column by comparing 64-bit name hashes rather than strings.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE name (column definition, ... [, ANN INDEX ...]). An ANN index is kept on the
 * definition of its column.
 */
public class SQLCreateTableStatement extends SQLStatementImpl {
    private SQLExprTableSource tableSource;
    private final List<SQLColumnDefinition> columns = new ArrayList<SQLColumnDefinition>();

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, tableSource);
            acceptChild(visitor, columns);
        }
    }

    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    public void setTableSource(SQLExprTableSource tableSource) {
        this.tableSource = adopt(tableSource);
    }

    public List<SQLColumnDefinition> getColumns() {
        return columns;
    }

    public void addColumn(SQLColumnDefinition column) {
        columns.add(adopt(column));
    }

    /**
     * The definition of the named column, ignoring letter case and quotes; else null.
     */
    public SQLColumnDefinition findColumn(String name) {
        // The name is hashed once and then compared with each column's hash. The first match in
        // declaration order wins, so with a duplicate column name the earlier definition is
        // returned.
        long hash = FnvHash.hashCode64(name);
        for (SQLColumnDefinition column : columns) {
            if (column.nameHashCode64() == hash) {
                return column;
            }
        }
        return null;
    }

    @Override
    public SQLCreateTableStatement clone() {
        SQLCreateTableStatement x = new SQLCreateTableStatement();
        // clone, equals and hashCode all dereference the table source, so it must be set before
        // they are used. cloneTo copies each column into the new list with x passed as the owner.
        x.setTableSource(tableSource.clone());
        cloneTo(columns, x.columns, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLCreateTableStatement && tableSource.equals(((SQLCreateTableStatement) o).tableSource)
                && columns.equals(((SQLCreateTableStatement) o).columns);
    }

    @Override
    public int hashCode() {
        // Combines the table hash and the list hash with the usual multiplier of 31, over the same
        // two fields that equals compares.
        return tableSource.hashCode() * 31 + columns.hashCode();
    }
}
