/*
 * Represents a function or method call as a node whose owner, argument list and SUBSTRING/TRIM
 * operands are children, attached through adopt by the setters and constructors. Visitors see the
 * owner, arguments, FROM and FOR in that order through acceptChildren, which subclasses can reuse.
 * A return type can be recorded from outside and then becomes the node's computed data type.
 * Equality, hashing and cloning cover every syntactic part, with the name compared through its
 * 64-bit hash.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A function call [owner.]name(arguments). The special forms SUBSTRING(s FROM a FOR b) and
 * TRIM([BOTH|LEADING|TRAILING] [x] FROM s) keep their FROM and FOR operands and the trim option
 * apart from the arguments.
 */
public class SQLMethodInvokeExpr extends SQLExprImpl implements SQLReplaceable {
    protected String methodName;
    protected SQLExpr owner;
    protected final List<SQLExpr> arguments = new ArrayList<SQLExpr>();
    protected SQLExpr from;
    protected SQLExpr forExpr;
    protected String trimOption;
    /**
     * Set by setResolvedReturnDataType and returned by computeDataType. It plays no part in
     * equality or hashing, and clones share the same instance.
     */
    protected SQLDataType resolvedReturnDataType;

    /**
     * Leaves owner and arguments empty; clone starts from this form.
     */
    public SQLMethodInvokeExpr(String methodName) {
        this.methodName = methodName;
    }

    public SQLMethodInvokeExpr(String methodName, SQLExpr owner, SQLExpr... arguments) {
        this.methodName = methodName;
        setOwner(owner);
        for (SQLExpr argument : arguments) {
            addArgument(argument);
        }
    }

    /**
     * The arguments are copied into the call's own list, and each gets the call as parent.
     */
    public SQLMethodInvokeExpr(String methodName, SQLExpr owner, List<SQLExpr> arguments) {
        this.methodName = methodName;
        setOwner(owner);
        for (SQLExpr argument : arguments) {
            addArgument(argument);
        }
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChildren(visitor);
        }
    }

    protected void acceptChildren(SQLASTVisitor visitor) {
        acceptChild(visitor, owner);
        acceptChild(visitor, arguments);
        acceptChild(visitor, from);
        acceptChild(visitor, forExpr);
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Hash of the name, ignoring letter case and surrounding quotes; 0 for a call with no name.
     */
    public long methodNameHashCode64() {
        return FnvHash.hashCode64(methodName);
    }

    public SQLExpr getOwner() {
        return owner;
    }

    public void setOwner(SQLExpr owner) {
        this.owner = adopt(owner);
    }

    /**
     * The live argument list; callers that put nodes into it set their parents.
     */
    public List<SQLExpr> getArguments() {
        return arguments;
    }

    public void addArgument(SQLExpr argument) {
        arguments.add(adopt(argument));
    }

    /**
     * index must already exist in the list, because List.set throws IndexOutOfBoundsException
     * otherwise; the new node goes through adopt, as in addArgument.
     */
    public void setArgument(int index, SQLExpr argument) {
        arguments.set(index, adopt(argument));
    }

    public SQLExpr getFrom() {
        return from;
    }

    public void setFrom(SQLExpr from) {
        this.from = adopt(from);
    }

    public SQLExpr getFor() {
        return forExpr;
    }

    public void setFor(SQLExpr forExpr) {
        this.forExpr = adopt(forExpr);
    }

    /**
     * BOTH, LEADING or TRAILING in TRIM, else null.
     */
    public String getTrimOption() {
        return trimOption;
    }

    public void setTrimOption(String trimOption) {
        this.trimOption = trimOption;
    }

    public void setResolvedReturnDataType(SQLDataType resolvedReturnDataType) {
        this.resolvedReturnDataType = resolvedReturnDataType;
    }

    @Override
    public SQLDataType computeDataType() {
        return resolvedReturnDataType;
    }

    /**
     * Slots are tried in the order owner, from, for, then arguments, and only the first identity
     * match is replaced. A null target is refused for the three single slots and handed on to
     * replaceInList for the list.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (target != null && owner == expr) {
            setOwner(target);
            return true;
        }
        if (target != null && from == expr) {
            setFrom(target);
            return true;
        }
        if (target != null && forExpr == expr) {
            setFor(target);
            return true;
        }
        return replaceInList(arguments, expr, target, false);
    }

    @Override
    public SQLMethodInvokeExpr clone() {
        SQLMethodInvokeExpr x = new SQLMethodInvokeExpr(methodName);
        cloneTo(x);
        return x;
    }

    /**
     * Protected so subclasses can copy the shared parts after creating their own instance. Each
     * present child is cloned and adopted by the copy through its setter, while trimOption and the
     * resolved type are copied by reference.
     */
    protected void cloneTo(SQLMethodInvokeExpr x) {
        if (owner != null) {
            x.setOwner(owner.clone());
        }
        cloneTo(arguments, x.arguments, x);
        if (from != null) {
            x.setFrom(from.clone());
        }
        if (forExpr != null) {
            x.setFor(forExpr.clone());
        }
        x.trimOption = trimOption;
        x.resolvedReturnDataType = resolvedReturnDataType;
    }

    /**
     * The exact-class check keeps a subclass from equalling a plain call. Names match when their
     * hashes match, so per methodNameHashCode64, FOO(x) equals foo(x).
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SQLMethodInvokeExpr other = (SQLMethodInvokeExpr) o;
        return methodNameHashCode64() == other.methodNameHashCode64()
                && Objects.equals(owner, other.owner)
                && arguments.equals(other.arguments)
                && Objects.equals(from, other.from)
                && Objects.equals(forExpr, other.forExpr)
                && Objects.equals(trimOption, other.trimOption);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, using the name hash rather than the raw text, so
        // names that equals treats as the same also hash alike.
        return Objects.hash(methodNameHashCode64(), owner, arguments, from, forExpr, trimOption);
    }
}
