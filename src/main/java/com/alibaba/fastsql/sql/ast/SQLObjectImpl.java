package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every node: the parent link, named attributes and the comments around the node.
 * {@code toString()} prints the node as SQL.
 */
public abstract class SQLObjectImpl implements SQLObject {
    protected SQLObject parent;
    protected Map<String, Object> attributes;
    protected List<String> beforeComments;
    protected List<String> afterComments;

    @Override
    public final void accept(SQLASTVisitor visitor) {
        visitor.preVisit(this);
        accept0(visitor);
    }

    /**
     * Calls the visitor's visit method for this node and, when it returns true, walks the
     * children.
     */
    protected abstract void accept0(SQLASTVisitor visitor);

    protected final void acceptChild(SQLASTVisitor visitor, SQLObject child) {
        if (child != null) {
            child.accept(visitor);
        }
    }

    /**
     * Walks the children by index, so a visit that replaces its node in the list does not break
     * the walk.
     */
    protected final void acceptChild(SQLASTVisitor visitor, List<? extends SQLObject> children) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            acceptChild(visitor, children.get(i));
        }
    }

    @Override
    public abstract SQLObject clone();

    @Override
    public SQLObject getParent() {
        return parent;
    }

    @Override
    public void setParent(SQLObject parent) {
        this.parent = parent;
    }

    public void putAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new HashMap<String, Object>(4);
        }
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    @Override
    public List<String> getBeforeCommentsDirect() {
        return beforeComments;
    }

    @Override
    public List<String> getAfterCommentsDirect() {
        return afterComments;
    }

    @Override
    public void addBeforeComment(String comment) {
        if (beforeComments == null) {
            beforeComments = new ArrayList<String>(2);
        }
        beforeComments.add(comment);
    }

    @Override
    public void addAfterComment(String comment) {
        if (afterComments == null) {
            afterComments = new ArrayList<String>(2);
        }
        afterComments.add(comment);
    }

    /**
     * Sets this node as the parent of a child that is about to be stored, and returns it.
     */
    protected final <T extends SQLObject> T adopt(T child) {
        if (child != null) {
            child.setParent(this);
        }
        return child;
    }

    /**
     * Replaces the element that is expr itself (not merely an equal one) by target. A null target
     * removes the element when the list allows it; otherwise the call fails.
     */
    protected final boolean replaceInList(List<SQLExpr> list, SQLExpr expr, SQLExpr target, boolean removable) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != expr) {
                continue;
            }
            if (target != null) {
                list.set(i, adopt(target));
            } else if (removable) {
                list.remove(i);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Deep copies of the given nodes, each with the new owner as parent.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends SQLObject> void cloneTo(List<T> source, List<T> target, SQLObject owner) {
        for (T item : source) {
            T cloned = (T) item.clone();
            cloned.setParent(owner);
            target.add(cloned);
        }
    }

    @Override
    public String toString() {
        return SQLUtils.toSQLString(this);
    }
}
