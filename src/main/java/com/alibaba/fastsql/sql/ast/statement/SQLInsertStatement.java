/*
 * Syntax node for INSERT that holds the target table, an optional column list, and the rows given
 * either by VALUES or by a source query. Each row is one list expression added with addValues. The
 * class does not choose between rows and a query; both may be filled. The visitor walks table,
 * columns, rows and query in that order, and every child is adopted so it is parented to this
 * statement.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.ast.expr.SQLListExpr;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * INSERT INTO table [(columns)] VALUES (row), ... or INSERT INTO table [(columns)] query.
 */
public class SQLInsertStatement extends SQLStatementImpl {
    private SQLExprTableSource tableSource;
    private final List<SQLExpr> columns = new ArrayList<SQLExpr>();
    private final List<SQLListExpr> values = new ArrayList<SQLListExpr>();
    private SQLSelect query;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, tableSource);
            acceptChild(visitor, columns);
            acceptChild(visitor, values);
            acceptChild(visitor, query);
        }
    }

    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    public void setTableSource(SQLExprTableSource tableSource) {
        this.tableSource = adopt(tableSource);
    }

    public List<SQLExpr> getColumns() {
        return columns;
    }

    public void addColumn(SQLExpr column) {
        columns.add(adopt(column));
    }

    public List<SQLListExpr> getValues() {
        return values;
    }

    /**
     * Each call appends one row. For VALUES (1,2),(3,4) it is called twice, and getValues then has
     * size 2.
     */
    public void addValues(SQLListExpr row) {
        values.add(adopt(row));
    }

    public SQLSelect getQuery() {
        return query;
    }

    public void setQuery(SQLSelect query) {
        this.query = adopt(query);
    }

    @Override
    public SQLInsertStatement clone() {
        SQLInsertStatement x = new SQLInsertStatement();
        // The table is required and is always cloned. The column and row copies get the new
        // statement as owner, and the query is copied only when present.
        x.setTableSource(tableSource.clone());
        cloneTo(columns, x.columns, x);
        cloneTo(values, x.values, x);
        if (query != null) {
            x.setQuery(query.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLInsertStatement)) {
            return false;
        }
        SQLInsertStatement other = (SQLInsertStatement) o;
        return tableSource.equals(other.tableSource) && columns.equals(other.columns)
                && values.equals(other.values) && Objects.equals(query, other.query);
    }

    @Override
    public int hashCode() {
        // Hashes the same four parts that equals compares; Objects.hash accepts a null query.
        return Objects.hash(tableSource, columns, values, query);
    }
}
