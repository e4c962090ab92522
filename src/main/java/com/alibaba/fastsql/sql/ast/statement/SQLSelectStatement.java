/*
 * Wraps one SELECT as a statement. The visitor descends into the select only when its visit
 * returns true, and clone, equals and hashCode all defer to that select.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLStatementImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

public class SQLSelectStatement extends SQLStatementImpl {
    private SQLSelect select;

    public SQLSelectStatement(SQLSelect select) {
        setSelect(select);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, select);
        }
    }

    public SQLSelect getSelect() {
        return select;
    }

    public void setSelect(SQLSelect select) {
        this.select = adopt(select);
    }

    @Override
    public SQLSelectStatement clone() {
        return new SQLSelectStatement(select.clone());
    }

    @Override
    public boolean equals(Object o) {
        // Only the selects are compared. The select must be non-null here, in clone and in
        // hashCode, since each of them dereferences it.
        return o instanceof SQLSelectStatement && select.equals(((SQLSelectStatement) o).select);
    }

    @Override
    public int hashCode() {
        return select.hashCode();
    }
}
