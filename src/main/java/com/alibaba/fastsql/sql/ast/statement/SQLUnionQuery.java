/*
 * Models a set operation over queries. relations holds the operands in order, with left at index 0
 * and right at index 1, and setRelation either overwrites a slot or appends. The constructor sets
 * left before right so that each lands in its own slot. The visitor walks relations, then ORDER
 * BY, then LIMIT. clone builds an empty copy through the private constructor and fills in every
 * part, while equals and hashCode ignore the bracket flag.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Queries joined by one set operator, with an optional ORDER BY and LIMIT on the whole. The parser
 * builds two relations, left-deep: A UNION B UNION C is (A UNION B) UNION C.
 */
public class SQLUnionQuery extends SQLObjectImpl implements SQLSelectQuery {
    private final List<SQLSelectQuery> relations = new ArrayList<SQLSelectQuery>();
    private SQLUnionOperator operator;
    private SQLOrderBy orderBy;
    private SQLLimit limit;
    private boolean bracket;

    public SQLUnionQuery(SQLSelectQuery left, SQLUnionOperator operator, SQLSelectQuery right) {
        setLeft(left);
        this.operator = operator;
        setRight(right);
    }

    /**
     * Leaves relations empty. Only clone calls this constructor, and it fills relations through
     * cloneTo.
     */
    private SQLUnionQuery(SQLUnionOperator operator) {
        this.operator = operator;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, relations);
            acceptChild(visitor, orderBy);
            acceptChild(visitor, limit);
        }
    }

    /**
     * The live list of relations; callers that put queries into it set their parents.
     */
    public List<SQLSelectQuery> getRelations() {
        return relations;
    }

    public SQLSelectQuery getLeft() {
        return relations.isEmpty() ? null : relations.get(0);
    }

    public void setLeft(SQLSelectQuery left) {
        setRelation(0, left);
    }

    public SQLSelectQuery getRight() {
        // Returns null rather than throwing when fewer than two relations exist.
        return relations.size() < 2 ? null : relations.get(1);
    }

    public void setRight(SQLSelectQuery right) {
        setRelation(1, right);
    }

    /**
     * An index at or past the end appends instead of setting. So on an empty list setRight(q) puts
     * q at index 0, and getLeft() then returns q while getRight() returns null.
     */
    private void setRelation(int index, SQLSelectQuery query) {
        adopt(query);
        if (index < relations.size()) {
            relations.set(index, query);
        } else {
            relations.add(query);
        }
    }

    public SQLUnionOperator getOperator() {
        return operator;
    }

    public void setOperator(SQLUnionOperator operator) {
        this.operator = operator;
    }

    public SQLOrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(SQLOrderBy orderBy) {
        this.orderBy = adopt(orderBy);
    }

    public SQLLimit getLimit() {
        return limit;
    }

    public void setLimit(SQLLimit limit) {
        this.limit = adopt(limit);
    }

    @Override
    public boolean isBracket() {
        return bracket;
    }

    @Override
    public void setBracket(boolean bracket) {
        this.bracket = bracket;
    }

    /**
     * Puts target where the relation source stands.
     */
    public boolean replace(SQLSelectQuery source, SQLSelectQuery target) {
        // Compares by identity, not equals, so only that exact node instance is swapped; the first
        // match wins and any later one is left alone.
        for (int i = 0; i < relations.size(); i++) {
            if (relations.get(i) == source) {
                setRelation(i, target);
                return true;
            }
        }
        return false;
    }

    @Override
    public SQLUnionQuery clone() {
        SQLUnionQuery x = new SQLUnionQuery(operator);
        cloneTo(relations, x.relations, x);
        if (orderBy != null) {
            x.setOrderBy(orderBy.clone());
        }
        if (limit != null) {
            x.setLimit(limit.clone());
        }
        // bracket is copied here even though equals and hashCode never look at it.
        x.bracket = bracket;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLUnionQuery)) {
            return false;
        }
        SQLUnionQuery other = (SQLUnionQuery) o;
        // Because bracket plays no part in equality or the hash, (A UNION B) and A UNION B built
        // from equal parts compare equal.
        return operator == other.operator && relations.equals(other.relations)
                && Objects.equals(orderBy, other.orderBy) && Objects.equals(limit, other.limit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(relations, operator, orderBy, limit);
    }
}
