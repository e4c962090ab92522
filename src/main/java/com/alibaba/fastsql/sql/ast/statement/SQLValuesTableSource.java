/*
 * Models an inline VALUES table: rows are SQLListExpr nodes and the optional column list names
 * their columns, with rows walked before columns. clone copies rows, columns and alias into a
 * fresh source.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.expr.SQLListExpr;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * (VALUES (row), (row) ...) alias (column, ...).
 */
public class SQLValuesTableSource extends SQLTableSourceImpl {
    private final List<SQLListExpr> values = new ArrayList<SQLListExpr>();
    private final List<SQLName> columns = new ArrayList<SQLName>();

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, values);
            acceptChild(visitor, columns);
        }
    }

    /**
     * The live list of rows; callers that add rows set their parents.
     */
    public List<SQLListExpr> getValues() {
        return values;
    }

    /**
     * Returns the live column list. addColumn runs each name it appends through adopt.
     */
    public List<SQLName> getColumns() {
        return columns;
    }

    public void addColumn(SQLName column) {
        columns.add(adopt(column));
    }

    @Override
    public SQLValuesTableSource clone() {
        SQLValuesTableSource x = new SQLValuesTableSource();
        cloneTo(values, x.values, x);
        cloneTo(columns, x.columns, x);
        x.alias = alias;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLValuesTableSource)) {
            return false;
        }
        SQLValuesTableSource other = (SQLValuesTableSource) o;
        // equals also checks the alias hash, but hashCode uses only rows and columns. Equal
        // objects therefore still hash alike, and sources that differ only in alias share a hash.
        return values.equals(other.values) && columns.equals(other.columns) && aliasEquals(other);
    }

    @Override
    public int hashCode() {
        return values.hashCode() * 31 + columns.hashCode();
    }
}
