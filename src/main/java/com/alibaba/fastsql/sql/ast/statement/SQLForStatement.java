/*
 * Syntax node for a FOR loop over a range, holding the loop variable, the range expression and the
 * body statements in order. The constructor routes both required parts through their setters, so
 * they are adopted the same way as later additions. The body grows through addStatement. The
 * visitor walks the index, the range and then each statement, matching written order.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * FOR index IN range LOOP statement; ... END LOOP, where range is usually (query).
 */
public class SQLForStatement extends SQLStatementImpl {
    private SQLName index;
    private SQLExpr range;
    private final List<SQLStatement> statements = new ArrayList<SQLStatement>();

    public SQLForStatement(SQLName index, SQLExpr range) {
        // Going through the setters rather than assigning the fields makes the index and the range
        // children of this loop.
        setIndex(index);
        setRange(range);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, index);
            acceptChild(visitor, range);
            acceptChild(visitor, statements);
        }
    }

    public SQLName getIndex() {
        return index;
    }

    public void setIndex(SQLName index) {
        this.index = adopt(index);
    }

    public SQLExpr getRange() {
        return range;
    }

    public void setRange(SQLExpr range) {
        this.range = adopt(range);
    }

    public List<SQLStatement> getStatements() {
        return statements;
    }

    public void addStatement(SQLStatement statement) {
        statements.add(adopt(statement));
    }

    @Override
    public SQLForStatement clone() {
        // The copied index and range go in through the constructor. cloneTo then copies each body
        // statement into the new loop, with the loop as owner and the order kept.
        SQLForStatement x = new SQLForStatement((SQLName) index.clone(), range.clone());
        cloneTo(statements, x.statements, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLForStatement)) {
            return false;
        }
        SQLForStatement other = (SQLForStatement) o;
        return index.equals(other.index) && range.equals(other.range) && statements.equals(other.statements);
    }

    @Override
    public int hashCode() {
        // Combines the index, range and body hashes in the same order that equals compares them.
        return (index.hashCode() * 31 + range.hashCode()) * 31 + statements.hashCode();
    }
}
