/*
 * Represents a dotted name as an owner expression plus a final name part, where the owner may
 * itself be a dotted name. Name resolution can attach the table source and column the name refers
 * to, and the column then supplies the computed data type. There are two hashes: nameHashCode64
 * covers only the last part and drives equals and hashCode, while hashCode64 covers the whole
 * normalised path.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

/**
 * A qualified name owner.name, such as t.c, db.t or t.*.
 */
public class SQLPropertyExpr extends SQLExprImpl implements SQLName, SQLReplaceable {
    private SQLExpr owner;
    private String name;
    /**
     * Both resolved fields are null until their setters run, and neither plays a part in equality.
     */
    private SQLTableSource resolvedTableSource;
    private SQLColumnDefinition resolvedColumn;

    public SQLPropertyExpr(SQLExpr owner, String name) {
        setOwner(owner);
        this.name = name;
    }

    /**
     * A string owner is wrapped whole as a single identifier, so passing "db.t" gives one
     * identifier with that text, not a nested property.
     */
    public SQLPropertyExpr(String owner, String name) {
        this(new SQLIdentifierExpr(owner), name);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, owner);
        }
    }

    public SQLExpr getOwner() {
        return owner;
    }

    public void setOwner(SQLExpr owner) {
        this.owner = adopt(owner);
    }

    public void setOwner(String owner) {
        setOwner(new SQLIdentifierExpr(owner));
    }

    /**
     * Replaces the owner, as when a table name is renamed to its alias.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (owner != expr || target == null) {
            return false;
        }
        setOwner(target);
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSimpleName() {
        return name;
    }

    public long nameHashCode64() {
        return FnvHash.hashCode64(name);
    }

    /**
     * Hash of the whole name, such as information_schema.views.
     */
    @Override
    public long hashCode64() {
        return FnvHash.hashCode64(normalizedName(this));
    }

    /**
     * Recurses down the owner chain: for a.b.c the inner call gives a.b and then .c is appended,
     * each part passed through SQLUtils.normalize. Owners that are neither kind fall back to their
     * toString text.
     */
    private static String normalizedName(SQLExpr x) {
        if (x instanceof SQLPropertyExpr) {
            SQLPropertyExpr property = (SQLPropertyExpr) x;
            return normalizedName(property.owner) + '.' + SQLUtils.normalize(property.name);
        }
        if (x instanceof SQLIdentifierExpr) {
            return SQLUtils.normalize(((SQLIdentifierExpr) x).getName());
        }
        return x.toString();
    }

    public SQLTableSource getResolvedTableSource() {
        return resolvedTableSource;
    }

    public void setResolvedTableSource(SQLTableSource resolvedTableSource) {
        this.resolvedTableSource = resolvedTableSource;
    }

    public SQLColumnDefinition getResolvedColumn() {
        return resolvedColumn;
    }

    public void setResolvedColumn(SQLColumnDefinition resolvedColumn) {
        this.resolvedColumn = resolvedColumn;
    }

    @Override
    public SQLDataType computeDataType() {
        return resolvedColumn == null ? null : resolvedColumn.getDataType();
    }

    /**
     * owner must be non-null. The resolved table source and column are the same objects in the
     * copy, not copies.
     */
    @Override
    public SQLPropertyExpr clone() {
        SQLPropertyExpr x = new SQLPropertyExpr(owner.clone(), name);
        x.resolvedTableSource = resolvedTableSource;
        x.resolvedColumn = resolvedColumn;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLPropertyExpr)) {
            return false;
        }
        SQLPropertyExpr other = (SQLPropertyExpr) o;
        // Only the last name part is compared, through its hash; the owner chain is compared with
        // the owners' own equals.
        return nameHashCode64() == other.nameHashCode64() && owner.equals(other.owner);
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of the 64-bit name hash, which are mixed with the owner
        // hash by the usual 31 multiplier.
        return owner.hashCode() * 31 + (int) nameHashCode64();
    }
}
