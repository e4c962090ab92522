/*
 * Syntax node for CREATE VIEW with a view name, an optional list of column names and the defining
 * query. The column list stays empty when no columns are written. The visitor walks the name, then
 * the columns, then the query, which is the written order. Each child enters through adopt, so it
 * is parented to this statement.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE VIEW name [(column, ...)] AS query.
 */
public class SQLCreateViewStatement extends SQLStatementImpl {
    private SQLName name;
    private final List<SQLName> columns = new ArrayList<SQLName>();
    private SQLSelect subQuery;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, name);
            acceptChild(visitor, columns);
            acceptChild(visitor, subQuery);
        }
    }

    public SQLName getName() {
        return name;
    }

    public void setName(SQLName name) {
        this.name = adopt(name);
    }

    public List<SQLName> getColumns() {
        return columns;
    }

    public void addColumn(SQLName column) {
        columns.add(adopt(column));
    }

    public SQLSelect getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SQLSelect subQuery) {
        this.subQuery = adopt(subQuery);
    }

    @Override
    public SQLCreateViewStatement clone() {
        SQLCreateViewStatement x = new SQLCreateViewStatement();
        // clone, equals and hashCode all dereference name and subQuery, so both must be set before
        // any of them is used; only the column list may be empty.
        x.setName((SQLName) name.clone());
        cloneTo(columns, x.columns, x);
        x.setSubQuery(subQuery.clone());
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLCreateViewStatement)) {
            return false;
        }
        SQLCreateViewStatement other = (SQLCreateViewStatement) o;
        return name.equals(other.name) && columns.equals(other.columns) && subQuery.equals(other.subQuery);
    }

    @Override
    public int hashCode() {
        // With name hash n, column list hash c and query hash q, the result is (n*31 + c)*31 + q,
        // computed in int arithmetic that may wrap.
        return (name.hashCode() * 31 + columns.hashCode()) * 31 + subQuery.hashCode();
    }
}
