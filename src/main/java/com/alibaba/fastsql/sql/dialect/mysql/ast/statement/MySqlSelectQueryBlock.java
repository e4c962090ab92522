package com.alibaba.fastsql.sql.dialect.mysql.ast.statement;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.dialect.mysql.visitor.MySqlASTVisitor;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A query block of the MySQL dialect; the parser gives one for every SELECT. A MySQL visitor
 * visits it as such, any other visitor as a plain query block.
 */
public class MySqlSelectQueryBlock extends SQLSelectQueryBlock {
    public MySqlSelectQueryBlock() {
        super(DbType.mysql);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        boolean walk = visitor instanceof MySqlASTVisitor
                ? ((MySqlASTVisitor) visitor).visit(this)
                : visitor.visit((SQLSelectQueryBlock) this);
        if (walk) {
            acceptChildren(visitor);
        }
    }

    @Override
    public MySqlSelectQueryBlock clone() {
        MySqlSelectQueryBlock x = new MySqlSelectQueryBlock();
        cloneTo(x);
        return x;
    }
}
