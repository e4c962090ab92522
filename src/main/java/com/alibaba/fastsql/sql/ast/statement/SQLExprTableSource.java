package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * A table given by an expression: a name such as db.t, or a table function call such as
 * ANN(t, col, 'v', 10).
 */
public class SQLExprTableSource extends SQLTableSourceImpl implements SQLReplaceable {
    private SQLExpr expr;

    public SQLExprTableSource(SQLExpr expr) {
        setExpr(expr);
    }

    public SQLExprTableSource(SQLExpr expr, String alias) {
        setExpr(expr);
        this.alias = alias;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, expr);
        }
    }

    public SQLExpr getExpr() {
        return expr;
    }

    public void setExpr(SQLExpr expr) {
        this.expr = adopt(expr);
    }

    /**
     * The alias, or for a table written without one the last part of its name.
     */
    @Override
    public String computeAlias() {
        if (alias == null && expr instanceof SQLName) {
            return ((SQLName) expr).getSimpleName();
        }
        return alias;
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (this.expr != expr || target == null) {
            return false;
        }
        setExpr(target);
        return true;
    }

    @Override
    public SQLExprTableSource clone() {
        return new SQLExprTableSource(expr.clone(), alias);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLExprTableSource && aliasEquals((SQLExprTableSource) o)
                && expr.equals(((SQLExprTableSource) o).expr);
    }

    @Override
    public int hashCode() {
        return expr.hashCode() * 31 + (int) aliasHashCode64();
    }
}
