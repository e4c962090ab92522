/*
 * Models a CASE expression as an optional operand, an ordered list of WHEN/THEN pairs and an
 * optional ELSE value. Each child is stored through adopt, both when it is set and when a pair is
 * added. Visiting walks the operand, then the pairs, then ELSE, in the order they are written.
 * Cloning copies each part deeply, and equality and hashing cover all three parts, with a null
 * operand or ELSE allowed.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CASE [value] WHEN condition THEN value ... [ELSE value] END.
 */
public class SQLCaseExpr extends SQLExprImpl implements SQLReplaceable {
    /**
     * The operand of the simple form CASE x WHEN ...; it is null for the searched form, where each
     * WHEN holds a full condition.
     */
    private SQLExpr valueExpr;
    private final List<Item> items = new ArrayList<Item>();
    /**
     * Null when there is no ELSE branch.
     */
    private SQLExpr elseExpr;

    /**
     * One WHEN condition THEN value pair.
     */
    public static class Item extends SQLObjectImpl implements SQLReplaceable {
        private SQLExpr conditionExpr;
        private SQLExpr valueExpr;

        public Item(SQLExpr conditionExpr, SQLExpr valueExpr) {
            setConditionExpr(conditionExpr);
            setValueExpr(valueExpr);
        }

        @Override
        protected void accept0(SQLASTVisitor visitor) {
            if (visitor.visit(this)) {
                acceptChild(visitor, conditionExpr);
                acceptChild(visitor, valueExpr);
            }
        }

        public SQLExpr getConditionExpr() {
            return conditionExpr;
        }

        public void setConditionExpr(SQLExpr conditionExpr) {
            this.conditionExpr = adopt(conditionExpr);
        }

        public SQLExpr getValueExpr() {
            return valueExpr;
        }

        public void setValueExpr(SQLExpr valueExpr) {
            this.valueExpr = adopt(valueExpr);
        }

        @Override
        public boolean replace(SQLExpr expr, SQLExpr target) {
            // Matches by reference, not by equals, and refuses a null target, so a pair can be
            // rewritten but never emptied. When the condition and the value are the same object,
            // only the condition is replaced.
            if (target != null && conditionExpr == expr) {
                setConditionExpr(target);
                return true;
            }
            if (target != null && valueExpr == expr) {
                setValueExpr(target);
                return true;
            }
            return false;
        }

        @Override
        public Item clone() {
            // Both parts are cloned without a null check, so a pair needs a non-null condition and
            // value before it can be cloned.
            return new Item(conditionExpr.clone(), valueExpr.clone());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Item)) {
                return false;
            }
            Item other = (Item) o;
            return conditionExpr.equals(other.conditionExpr) && valueExpr.equals(other.valueExpr);
        }

        @Override
        public int hashCode() {
            return conditionExpr.hashCode() * 31 + valueExpr.hashCode();
        }
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, valueExpr);
            // The pairs are visited in list order, which is the order of the WHEN branches.
            acceptChild(visitor, items);
            acceptChild(visitor, elseExpr);
        }
    }

    public SQLExpr getValueExpr() {
        return valueExpr;
    }

    public void setValueExpr(SQLExpr valueExpr) {
        this.valueExpr = adopt(valueExpr);
    }

    public List<Item> getItems() {
        return items;
    }

    public void addItem(SQLExpr conditionExpr, SQLExpr valueExpr) {
        items.add(adopt(new Item(conditionExpr, valueExpr)));
    }

    public SQLExpr getElseExpr() {
        return elseExpr;
    }

    public void setElseExpr(SQLExpr elseExpr) {
        this.elseExpr = adopt(elseExpr);
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Looks only at the operand and ELSE, by reference, and refuses a null target. The pairs
        // have their own replace in Item.
        if (target != null && valueExpr == expr) {
            setValueExpr(target);
            return true;
        }
        if (target != null && elseExpr == expr) {
            setElseExpr(target);
            return true;
        }
        return false;
    }

    @Override
    public SQLCaseExpr clone() {
        SQLCaseExpr x = new SQLCaseExpr();
        // The operand and ELSE are optional, so they are cloned only when present. The pairs go
        // through cloneTo, with the new CASE passed along.
        if (valueExpr != null) {
            x.setValueExpr(valueExpr.clone());
        }
        cloneTo(items, x.items, x);
        if (elseExpr != null) {
            x.setElseExpr(elseExpr.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLCaseExpr)) {
            return false;
        }
        SQLCaseExpr other = (SQLCaseExpr) o;
        // Objects.equals lets a missing operand or ELSE match only another missing one, and the
        // pair lists must match in order.
        return Objects.equals(valueExpr, other.valueExpr) && items.equals(other.items)
                && Objects.equals(elseExpr, other.elseExpr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valueExpr, items, elseExpr);
    }
}
