package com.alibaba.fastsql.sql.dialect.mysql.visitor;

import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A visitor of the MySQL dialect's nodes. A MySQL query block is a query block, so by default it
 * is visited as one.
 */
public interface MySqlASTVisitor extends SQLASTVisitor {
    default boolean visit(MySqlSelectQueryBlock x) {
        return visit((SQLSelectQueryBlock) x);
    }
}
