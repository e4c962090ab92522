/*
 * Holds a single name and, once resolved, links to the table source, column definition and select
 * item it refers to. Equality and hashCode both go through FnvHash.hashCode64 of the name, so two
 * identifiers are equal when those hashes match. The resolved links play no part in comparison.
 * The expression's type is taken from the linked column.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

/**
 * A plain name, stored as written (quotes included). Names compare ignoring letter case and
 * quotes. The resolved links are set by {@code SchemaRepository.resolve} and kept by clone.
 */
public class SQLIdentifierExpr extends SQLExprImpl implements SQLName {
    private String name;
    /**
     * The links are plain references, not adopted children, and they are never visited.
     */
    private SQLTableSource resolvedTableSource;
    private SQLColumnDefinition resolvedColumn;
    private SQLSelectItem resolvedSelectItem;

    public SQLIdentifierExpr(String name) {
        this.name = name;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        visitor.visit(this);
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

    /**
     * Computed afresh on each call with nothing cached, so a setName call takes effect at once.
     */
    public long nameHashCode64() {
        return FnvHash.hashCode64(name);
    }

    @Override
    public long hashCode64() {
        return nameHashCode64();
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

    public SQLSelectItem getResolvedSelectItem() {
        return resolvedSelectItem;
    }

    public void setResolvedSelectItem(SQLSelectItem resolvedSelectItem) {
        this.resolvedSelectItem = resolvedSelectItem;
    }

    /**
     * The declared type of the resolved column, or null when the name is not resolved to one.
     */
    @Override
    public SQLDataType computeDataType() {
        return resolvedColumn == null ? null : resolvedColumn.getDataType();
    }

    @Override
    public SQLIdentifierExpr clone() {
        // The copy shares the same resolved links rather than copies of them, so it points to the
        // same table, column and select item.
        SQLIdentifierExpr x = new SQLIdentifierExpr(name);
        x.resolvedTableSource = resolvedTableSource;
        x.resolvedColumn = resolvedColumn;
        x.resolvedSelectItem = resolvedSelectItem;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLIdentifierExpr && ((SQLIdentifierExpr) o).nameHashCode64() == nameHashCode64();
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the 64-bit hash, so identifiers that equals judges equal always
        // share a hash code.
        return (int) nameHashCode64();
    }
}
