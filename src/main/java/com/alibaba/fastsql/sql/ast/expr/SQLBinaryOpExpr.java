/*
 * Models an operator applied to two adopted operands, together with static helpers that build or
 * take apart such expressions. split flattens a chain of one operator, whether it is nested binary
 * nodes or a group, into its operands. and() joins conditions while tolerating a missing side.
 * replace works with SQLUtils.replaceInParent: removing one operand of AND or OR asks this node's
 * own parent to take the other operand in its place. Equality and the hash look only at the
 * operator and the two operands, never the bracket flag or the dialect.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;

/**
 * left operator right. The bracket flag asks the printer for parentheses around the expression;
 * it is not part of equality.
 */
public class SQLBinaryOpExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr left;
    private SQLBinaryOperator operator;
    private SQLExpr right;
    private boolean bracket;
    /**
     * The dialect is kept through clone but plays no part in equality or hashing.
     */
    private final DbType dbType;

    public SQLBinaryOpExpr(SQLExpr left, SQLBinaryOperator operator, SQLExpr right) {
        this(left, operator, right, null);
    }

    public SQLBinaryOpExpr(SQLExpr left, SQLBinaryOperator operator, SQLExpr right, DbType dbType) {
        setLeft(left);
        this.operator = operator;
        setRight(right);
        this.dbType = dbType;
    }

    /**
     * a AND b; when one side is null, the other alone.
     */
    public static SQLExpr and(SQLExpr a, SQLExpr b) {
        // Lets callers fold optional conditions: and(null, x) is x, and and(null, null) is null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new SQLBinaryOpExpr(a, SQLBinaryOperator.BooleanAnd, b);
    }

    public static SQLExpr eq(SQLExpr a, SQLExpr b) {
        return new SQLBinaryOpExpr(a, SQLBinaryOperator.Equality, b);
    }

    public static SQLBinaryOpExpr isNull(SQLExpr x) {
        return new SQLBinaryOpExpr(x, SQLBinaryOperator.Is, new SQLNullExpr());
    }

    public static SQLBinaryOpExpr isNotNull(SQLExpr x) {
        return new SQLBinaryOpExpr(x, SQLBinaryOperator.IsNot, new SQLNullExpr());
    }

    /**
     * The operands of a chain of the given operator, such as the terms of a AND b AND c, whether
     * the chain is nested binary expressions or a group. A null expression gives an empty list.
     */
    public static List<SQLExpr> split(SQLExpr x, SQLBinaryOperator operator) {
        List<SQLExpr> items = new ArrayList<SQLExpr>();
        if (x != null) {
            split(items, x, operator);
        }
        return items;
    }

    public static void split(List<SQLExpr> outList, SQLExpr x, SQLBinaryOperator operator) {
        // Recurses left before right, so the output keeps source order: a AND (b AND c) gives [a,
        // b, c].
        if (x instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) x).operator == operator) {
            split(outList, ((SQLBinaryOpExpr) x).left, operator);
            split(outList, ((SQLBinaryOpExpr) x).right, operator);
        } else if (x instanceof SQLBinaryOpExprGroup && ((SQLBinaryOpExprGroup) x).getOperator() == operator) {
            for (SQLExpr item : ((SQLBinaryOpExprGroup) x).getItems()) {
                split(outList, item, operator);
            }
        } else {
            // Anything that is not a chain of this operator stays whole: a AND (b OR c) split on
            // AND gives [a, b OR c].
            outList.add(x);
        }
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, left);
            acceptChild(visitor, right);
        }
    }

    public SQLExpr getLeft() {
        return left;
    }

    public void setLeft(SQLExpr left) {
        this.left = adopt(left);
    }

    public SQLBinaryOperator getOperator() {
        return operator;
    }

    public void setOperator(SQLBinaryOperator operator) {
        this.operator = operator;
    }

    public SQLExpr getRight() {
        return right;
    }

    public void setRight(SQLExpr right) {
        this.right = adopt(right);
    }

    public boolean isBracket() {
        return bracket;
    }

    public void setBracket(boolean bracket) {
        this.bracket = bracket;
    }

    public boolean isBothName() {
        return left instanceof SQLName && right instanceof SQLName;
    }

    public boolean isLeftNameAndRightLiteral() {
        return left instanceof SQLName && right instanceof SQLLiteralExpr;
    }

    /**
     * INTERVAL when the right operand is an interval, as in d + INTERVAL 1 DAY; otherwise null.
     */
    @Override
    public SQLDataType computeDataType() {
        SQLDataType rightType = right.computeDataType();
        if (rightType != null && rightType.nameHashCode64() == FnvHash.Constants.INTERVAL) {
            return rightType;
        }
        return null;
    }

    /**
     * A null target removes an operand of AND or OR: the other operand takes this expression's
     * place in its parent.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (target == null) {
            // Only AND and OR can lose an operand. For a = 1, removing either side would leave no
            // valid expression, so the call fails.
            if (operator != SQLBinaryOperator.BooleanAnd && operator != SQLBinaryOperator.BooleanOr) {
                return false;
            }
            if (left == expr) {
                // This node leaves the tree and its parent takes the right operand: removing a = 1
                // from WHERE a = 1 AND b = 2 leaves WHERE b = 2. If the parent refuses, the call
                // returns false.
                return SQLUtils.replaceInParent(this, right);
            }
            if (right == expr) {
                return SQLUtils.replaceInParent(this, left);
            }
            return false;
        }
        // Identity, not equality, picks the slot, so in a = a, passing the left node replaces only
        // the left side.
        if (left == expr) {
            setLeft(target);
            return true;
        }
        if (right == expr) {
            setRight(target);
            return true;
        }
        return false;
    }

    @Override
    public SQLBinaryOpExpr clone() {
        SQLBinaryOpExpr x = new SQLBinaryOpExpr(left.clone(), operator, right.clone(), dbType);
        // The bracket flag is copied by hand because the constructor does not take it.
        x.bracket = bracket;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLBinaryOpExpr)) {
            return false;
        }
        SQLBinaryOpExpr other = (SQLBinaryOpExpr) o;
        return operator == other.operator && left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal expressions always hash
        // alike.
        return (left.hashCode() * 31 + operator.hashCode()) * 31 + right.hashCode();
    }
}
