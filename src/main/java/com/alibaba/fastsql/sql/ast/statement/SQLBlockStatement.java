/*
 * Keeps the statements of a BEGIN ... END block in order as child nodes. addStatement attaches
 * each one through adopt, visitors walk the list in order, clone copies each statement into a new
 * block, and equality compares the lists element by element.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * BEGIN statement; ... END.
 */
public class SQLBlockStatement extends SQLStatementImpl {
    private final List<SQLStatement> statementList = new ArrayList<SQLStatement>();

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, statementList);
        }
    }

    /**
     * The live list of statements; callers that put statements into it set their parents.
     */
    public List<SQLStatement> getStatementList() {
        return statementList;
    }

    public void addStatement(SQLStatement statement) {
        statementList.add(adopt(statement));
    }

    /**
     * Starts from an empty block so that cloneTo fills its list.
     */
    @Override
    public SQLBlockStatement clone() {
        SQLBlockStatement x = new SQLBlockStatement();
        cloneTo(statementList, x.statementList, x);
        return x;
    }

    /**
     * Order matters: a block holding the same statements in another sequence is not equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SQLBlockStatement && statementList.equals(((SQLBlockStatement) o).statementList);
    }

    @Override
    public int hashCode() {
        return statementList.hashCode();
    }
}
