/*
 * Syntax node for a bare COMMIT statement. It has no children, so visiting it only calls the
 * visitor once, and every instance equals and hashes like every other.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * COMMIT.
 */
public class SQLCommitStatement extends SQLStatementImpl {
    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public SQLCommitStatement clone() {
        return new SQLCommitStatement();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLCommitStatement;
    }

    @Override
    public int hashCode() {
        // Any constant works here because all instances are equal; the only rule is that it agrees
        // with equals.
        return 7;
    }
}
