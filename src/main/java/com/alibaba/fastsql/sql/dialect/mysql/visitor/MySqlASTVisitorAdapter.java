/*
 * Gives MySQL visitors the defaults of the generic adapter, and sets dbType to MySQL when one is
 * constructed.
 */
package com.alibaba.fastsql.sql.dialect.mysql.visitor;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitorAdapter;

public class MySqlASTVisitorAdapter extends SQLASTVisitorAdapter implements MySqlASTVisitor {
    public MySqlASTVisitorAdapter() {
        this.dbType = DbType.mysql;
    }
}
