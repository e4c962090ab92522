/*
 * Holds three adopted operands and a NOT flag, visited in the order test, begin, end. The flag is
 * fixed at construction, since no setter exists. replace swaps one operand for another but never
 * empties one. Equality and the hash cover all three operands and the flag.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * test [NOT] BETWEEN begin AND end.
 */
public class SQLBetweenExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr testExpr;
    private boolean not;
    private SQLExpr beginExpr;
    private SQLExpr endExpr;

    public SQLBetweenExpr(SQLExpr testExpr, boolean not, SQLExpr beginExpr, SQLExpr endExpr) {
        setTestExpr(testExpr);
        this.not = not;
        setBeginExpr(beginExpr);
        setEndExpr(endExpr);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, testExpr);
            acceptChild(visitor, beginExpr);
            acceptChild(visitor, endExpr);
        }
    }

    public SQLExpr getTestExpr() {
        return testExpr;
    }

    public void setTestExpr(SQLExpr testExpr) {
        this.testExpr = adopt(testExpr);
    }

    public boolean isNot() {
        return not;
    }

    public SQLExpr getBeginExpr() {
        return beginExpr;
    }

    public void setBeginExpr(SQLExpr beginExpr) {
        this.beginExpr = adopt(beginExpr);
    }

    public SQLExpr getEndExpr() {
        return endExpr;
    }

    public void setEndExpr(SQLExpr endExpr) {
        this.endExpr = adopt(endExpr);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Every operand is required, so removal is refused up front rather than leaving a BETWEEN
        // with a missing bound.
        if (target == null) {
            return false;
        }
        // Operands are compared by identity, in the order test, begin, end. In x BETWEEN a AND b,
        // passing the node a replaces only the begin operand, even when x is structurally equal to
        // a.
        if (testExpr == expr) {
            setTestExpr(target);
        } else if (beginExpr == expr) {
            setBeginExpr(target);
        } else if (endExpr == expr) {
            setEndExpr(target);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public SQLBetweenExpr clone() {
        // Each operand is cloned, and the constructor adopts the copies under the new node.
        return new SQLBetweenExpr(testExpr.clone(), not, beginExpr.clone(), endExpr.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLBetweenExpr)) {
            return false;
        }
        SQLBetweenExpr other = (SQLBetweenExpr) o;
        return not == other.not && testExpr.equals(other.testExpr) && beginExpr.equals(other.beginExpr)
                && endExpr.equals(other.endExpr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(testExpr, not, beginExpr, endExpr);
    }
}
