package com.alibaba.fastsql.sql.ast;

/**
 * A node whose expression slots can be replaced; {@code SQLUtils.replaceInParent} goes through
 * it.
 */
public interface SQLReplaceable {
    /**
     * Puts target where expr stands and sets its parent. Returns false when no slot of this node
     * holds expr, or when the slot cannot be emptied and target is null.
     */
    boolean replace(SQLExpr expr, SQLExpr target);
}
