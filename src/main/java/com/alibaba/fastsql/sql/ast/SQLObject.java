package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.List;

/**
 * A node of the SQL syntax tree.
 */
public interface SQLObject {
    /**
     * Calls {@code visitor.preVisit(this)} and then the visitor's visit method for this node; the
     * children are walked, in source order, only when that visit returns true.
     */
    void accept(SQLASTVisitor visitor);

    /**
     * A deep copy of the node, with no parent.
     */
    SQLObject clone();

    SQLObject getParent();

    void setParent(SQLObject parent);

    /**
     * The live list of comments written before this node, or null when there are none.
     */
    List<String> getBeforeCommentsDirect();

    /**
     * The live list of comments written after this node, or null when there are none.
     */
    List<String> getAfterCommentsDirect();

    void addBeforeComment(String comment);

    void addAfterComment(String comment);
}
