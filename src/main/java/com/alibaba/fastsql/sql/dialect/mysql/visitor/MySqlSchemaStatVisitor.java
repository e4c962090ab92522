package com.alibaba.fastsql.sql.dialect.mysql.visitor;

import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import com.alibaba.fastsql.stat.TableStat;

import java.util.Collection;

/**
 * Records the columns a statement references.
 */
public class MySqlSchemaStatVisitor extends MySqlASTVisitorAdapter {
    private final SchemaRepository repository;

    public MySqlSchemaStatVisitor(SchemaRepository repository) {
        this.repository = repository;
    }

    public Collection<TableStat.Column> getColumns() {
        throw new UnsupportedOperationException("stat visitor not written yet");
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        throw new UnsupportedOperationException("stat visitor not written yet");
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        throw new UnsupportedOperationException("stat visitor not written yet");
    }
}
