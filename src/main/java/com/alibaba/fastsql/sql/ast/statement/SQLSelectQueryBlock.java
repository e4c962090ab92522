package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.SQLOrderingSpecification;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitorAdapter;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * SELECT [hints] [ALL|DISTINCT] items [FROM ...] [WHERE ...] [GROUP BY ...] [ORDER BY ...]
 * [LIMIT ...]. The WHERE expression has the block as parent.
 */
public class SQLSelectQueryBlock extends SQLObjectImpl implements SQLSelectQuery, SQLReplaceable {
    protected DbType dbType;
    protected boolean bracket;
    /**
     * 0 when nothing is written, 1 for ALL, 2 for DISTINCT.
     */
    protected int distionOption;
    protected final List<String> hints = new ArrayList<String>();
    protected final List<SQLSelectItem> selectList = new ArrayList<SQLSelectItem>();
    protected SQLTableSource from;
    protected SQLExpr where;
    protected SQLSelectGroupByClause groupBy;
    protected SQLOrderBy orderBy;
    protected SQLLimit limit;

    public SQLSelectQueryBlock() {
    }

    public SQLSelectQueryBlock(DbType dbType) {
        this.dbType = dbType;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChildren(visitor);
        }
    }

    protected void acceptChildren(SQLASTVisitor visitor) {
        acceptChild(visitor, selectList);
        acceptChild(visitor, from);
        acceptChild(visitor, where);
        acceptChild(visitor, groupBy);
        acceptChild(visitor, orderBy);
        acceptChild(visitor, limit);
    }

    @Override
    public boolean isBracket() {
        return bracket;
    }

    @Override
    public void setBracket(boolean bracket) {
        this.bracket = bracket;
    }

    public int getDistionOption() {
        return distionOption;
    }

    public void setDistionOption(int distionOption) {
        this.distionOption = distionOption;
    }

    public void setDistinct() {
        this.distionOption = 2;
    }

    /**
     * The hint comments written right after SELECT, each with its delimiters.
     */
    public List<String> getHints() {
        return hints;
    }

    public int getHintsSize() {
        return hints.size();
    }

    public List<SQLSelectItem> getSelectList() {
        return selectList;
    }

    public void addSelectItem(SQLSelectItem item) {
        selectList.add(adopt(item));
    }

    public void addSelectItem(SQLExpr expr) {
        addSelectItem(new SQLSelectItem(expr));
    }

    public void addSelectItem(SQLExpr expr, String alias) {
        addSelectItem(new SQLSelectItem(expr, alias));
    }

    /**
     * The select item whose alias is the given one, ignoring letter case and quotes; else null.
     */
    public SQLSelectItem findSelectItem(String alias) {
        return alias == null ? null : findSelectItem(FnvHash.hashCode64(alias));
    }

    public SQLSelectItem findSelectItem(long aliasHash) {
        for (SQLSelectItem item : selectList) {
            if (item.getAlias() != null && item.alias_hash() == aliasHash) {
                return item;
            }
        }
        return null;
    }

    /**
     * True when a select item holds an aggregate of this block; aggregates with OVER and those
     * of subqueries do not count.
     */
    public boolean hasSelectAggregation() {
        final boolean[] found = new boolean[1];
        SQLASTVisitorAdapter visitor = new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLAggregateExpr x) {
                found[0] |= x.getOver() == null;
                return true;
            }

            @Override
            public boolean visit(SQLSelect x) {
                return false;
            }
        };
        for (SQLSelectItem item : selectList) {
            item.accept(visitor);
        }
        return found[0];
    }

    public SQLTableSource getFrom() {
        return from;
    }

    public void setFrom(SQLTableSource from) {
        this.from = adopt(from);
    }

    /**
     * FROM (query) alias.
     */
    public void setFrom(SQLSelectQuery query, String alias) {
        setFrom(new SQLSubqueryTableSource(query, alias));
    }

    public SQLExpr getWhere() {
        return where;
    }

    public void setWhere(SQLExpr where) {
        this.where = adopt(where);
    }

    /**
     * ANDs condition onto WHERE; a null condition changes nothing.
     */
    public void addWhere(SQLExpr condition) {
        setWhere(SQLBinaryOpExpr.and(where, condition));
    }

    public void addCondition(SQLExpr condition) {
        addWhere(condition);
    }

    /**
     * ORs condition onto WHERE. A WHERE that is already an OR group takes it as one more item.
     */
    public void whereOr(SQLExpr condition) {
        if (where == null) {
            setWhere(condition);
        } else if (where instanceof SQLBinaryOpExprGroup
                && ((SQLBinaryOpExprGroup) where).getOperator() == SQLBinaryOperator.BooleanOr) {
            ((SQLBinaryOpExprGroup) where).addItem(condition);
        } else {
            setWhere(new SQLBinaryOpExpr(where, SQLBinaryOperator.BooleanOr, condition));
        }
    }

    /**
     * Removes the AND term of WHERE that equals condition; false when there is none.
     */
    public boolean removeCondition(SQLExpr condition) {
        for (SQLExpr item : SQLBinaryOpExpr.split(where, SQLBinaryOperator.BooleanAnd)) {
            if (item.equals(condition)) {
                return SQLUtils.replaceInParent(item, null);
            }
        }
        return false;
    }

    public SQLSelectGroupByClause getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(SQLSelectGroupByClause groupBy) {
        this.groupBy = adopt(groupBy);
    }

    public SQLOrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(SQLOrderBy orderBy) {
        this.orderBy = adopt(orderBy);
    }

    public void addOrderBy(SQLExpr expr, SQLOrderingSpecification type) {
        if (orderBy == null) {
            setOrderBy(new SQLOrderBy());
        }
        orderBy.addItem(new SQLSelectOrderByItem(expr, type));
    }

    public SQLLimit getLimit() {
        return limit;
    }

    public void setLimit(SQLLimit limit) {
        this.limit = adopt(limit);
    }

    /**
     * SELECT ... INTO is not part of the SQL this library reads, so there is never a target.
     */
    public SQLExprTableSource getInto() {
        return null;
    }

    /**
     * The hierarchical, distribution and wait clauses below belong to other dialects than MySQL;
     * a MySQL query block never has them.
     */
    public SQLExpr getStartWith() {
        return null;
    }

    public SQLExpr getConnectBy() {
        return null;
    }

    public List<SQLSelectOrderByItem> getDistributeByDirect() {
        return null;
    }

    public List<SQLSelectOrderByItem> getSortByDirect() {
        return null;
    }

    public List<SQLSelectOrderByItem> getClusterByDirect() {
        return null;
    }

    public SQLExpr getWaitTime() {
        return null;
    }

    /**
     * Named windows (WINDOW w AS ...) are not part of the SQL this library reads.
     */
    public List<SQLObject> getWindows() {
        return null;
    }

    /**
     * Puts target where this block stands in its parent.
     */
    public boolean replaceInParent(SQLSelectQuery target) {
        return SQLUtils.replaceInParent(this, target);
    }

    /**
     * A null target empties WHERE.
     */
    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (where != expr) {
            return false;
        }
        setWhere(target);
        return true;
    }

    @Override
    public SQLSelectQueryBlock clone() {
        SQLSelectQueryBlock x = new SQLSelectQueryBlock(dbType);
        cloneTo(x);
        return x;
    }

    protected void cloneTo(SQLSelectQueryBlock x) {
        x.bracket = bracket;
        x.distionOption = distionOption;
        x.hints.addAll(hints);
        cloneTo(selectList, x.selectList, x);
        if (from != null) {
            x.setFrom(from.clone());
        }
        if (where != null) {
            x.setWhere(where.clone());
        }
        if (groupBy != null) {
            x.setGroupBy(groupBy.clone());
        }
        if (orderBy != null) {
            x.setOrderBy(orderBy.clone());
        }
        if (limit != null) {
            x.setLimit(limit.clone());
        }
    }

    /**
     * True when the two blocks are equal but for their WHERE, so that they can be merged into
     * one block whose WHERE ORs both.
     */
    public boolean equalsForMergeJoin(SQLSelectQueryBlock x) {
        return x != null
                && distionOption == x.distionOption
                && selectList.equals(x.selectList)
                && Objects.equals(from, x.from)
                && Objects.equals(groupBy, x.groupBy)
                && Objects.equals(orderBy, x.orderBy)
                && Objects.equals(limit, x.limit);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLSelectQueryBlock)) {
            return false;
        }
        SQLSelectQueryBlock other = (SQLSelectQueryBlock) o;
        return equalsForMergeJoin(other) && Objects.equals(where, other.where) && hints.equals(other.hints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(distionOption, selectList, from, where, groupBy, orderBy, limit);
    }
}
