/*
 * Syntax node for one entry of a select list: an expression and an optional alias. computeAlias
 * supplies the output name when no alias is written. alias_hash gives the key that equals,
 * hashCode and the select-item lookups compare, so two items whose aliases differ only in case or
 * quoting count as equal.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

import java.util.Objects;

/**
 * expr [AS alias] in a select list. The alias is stored as written, quotes included.
 */
public class SQLSelectItem extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr expr;
    private String alias;

    public SQLSelectItem(SQLExpr expr) {
        setExpr(expr);
    }

    public SQLSelectItem(SQLExpr expr, String alias) {
        setExpr(expr);
        this.alias = alias;
    }

    public SQLSelectItem(int value) {
        // Shortcut for a numeric literal item such as SELECT 1. It goes through the main
        // constructor, so the literal is adopted.
        this(new SQLIntegerExpr(value));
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The alias, or for a plain or qualified column its name; null for other expressions.
     */
    public String computeAlias() {
        if (alias != null) {
            return alias;
        }
        if (expr instanceof SQLIdentifierExpr) {
            // For a plain column c, the result is c.
            return ((SQLIdentifierExpr) expr).getName();
        }
        if (expr instanceof SQLPropertyExpr) {
            // For a qualified column t.c, the name part is used, so both c and t.c give c.
            return ((SQLPropertyExpr) expr).getName();
        }
        return null;
    }

    /**
     * Hash of the alias, ignoring letter case and quotes; 0 when there is none.
     */
    public long alias_hash() {
        return alias == null ? 0 : FnvHash.hashCode64(alias);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // A null target is refused because an item always needs an expression. Matching is by
        // identity, so an equal but distinct node is not replaced.
        if (this.expr != expr || target == null) {
            return false;
        }
        setExpr(target);
        return true;
    }

    @Override
    public SQLSelectItem clone() {
        return new SQLSelectItem(expr.clone(), alias);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLSelectItem)) {
            return false;
        }
        SQLSelectItem other = (SQLSelectItem) o;
        // Aliases are compared by hash, not by string, so an alias written `A` matches one written
        // a. Two items without an alias both hash to 0 and are compared on their expressions
        // alone.
        return expr.equals(other.expr) && alias_hash() == other.alias_hash();
    }

    @Override
    public int hashCode() {
        return Objects.hash(expr, alias_hash());
    }
}
