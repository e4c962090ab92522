package com.alibaba.fastsql.sql.visitor;

import com.alibaba.fastsql.DbType;

/**
 * A visitor that walks the whole tree and does nothing; subclasses override the visits they
 * need.
 */
public class SQLASTVisitorAdapter implements SQLASTVisitor {
    protected DbType dbType;
}
