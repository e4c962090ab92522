/*
 * Collapses an outer COUNT over a derived table into the inner query. The outer block qualifies
 * only with no WHERE or GROUP BY, a FROM, and a single non-windowed COUNT whose one argument is *,
 * the derived table's alias followed by .*, or 1; the FROM must also be a subquery holding a query
 * block. The inner block is cloned and reshaped. Without GROUP BY, the clone's select list becomes
 * the count. With a single GROUP BY item, it becomes COUNT(DISTINCT item). Otherwise only the
 * inner select list is trimmed. The first two paths put the clone in the outer block's place
 * through replaceInParent, and each successful rewrite adds to optimizedCount.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateOption;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.util.FnvHash;

import java.util.List;

/**
 * SELECT COUNT(*) FROM (SELECT DISTINCT brand FROM w1) a = > SELECT COUNT(DISTINCT brand) FROM w1
 */
public class PushDownCount extends OptimizerVisitor {
    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        if (x.getGroupBy() != null //
                || x.getWhere() != null //
                || x.getFrom() == null) {
            return super.visit(x);
        }

        List<SQLSelectItem> selectList = x.getSelectList();
        String alias = null;
        boolean count_match = false;

        if (selectList.size() == 1 //
                && selectList.get(0).getExpr() instanceof SQLAggregateExpr) {
            SQLAggregateExpr aggregateExpr = (SQLAggregateExpr) selectList.get(0).getExpr();
            if (aggregateExpr.getOver() != null) {
                return super.visit(x);
            }

            // Function names are compared by their FNV hash against the precomputed constant for
            // COUNT.
            if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.COUNT //
                    && aggregateExpr.getArguments().size() == 1) {
                SQLExpr arg0 = aggregateExpr.getArguments().get(0);
                if (arg0 instanceof SQLAllColumnExpr) {
                    count_match = true;
                } else if (arg0 instanceof SQLPropertyExpr) {
                    SQLPropertyExpr propertyExpr = (SQLPropertyExpr) arg0;
                    SQLExpr owner = propertyExpr.getOwner();
                    // t.* only counts when t is the derived table's alias; the alias is kept so
                    // the argument can later become a plain *.
                    long aliasHash = x.getFrom().aliasHashCode64();
                    if (propertyExpr.getName().equals("*") //
                            && (owner instanceof SQLIdentifierExpr) //
                            && ((SQLIdentifierExpr) owner).nameHashCode64() == aliasHash) {
                        alias = x.getFrom().getAlias();
                        count_match = true;
                    }
                } else if (arg0 instanceof SQLIntegerExpr && ((SQLIntegerExpr) arg0).getNumber().intValue() == 1) {
                    count_match = true;
                }
            }
        }

        if (!count_match) {
            return super.visit(x);
        }

        // Only a subquery whose select yields a query block is handled; for anything else
        // subQueryBlock stays null and the rule stops.
        SQLSelectQueryBlock subQueryBlock = null;
        SQLTableSource from = x.getFrom();
        if (from instanceof SQLSubqueryTableSource) {
            SQLSelect select = ((SQLSubqueryTableSource) from).getSelect();
            subQueryBlock = select.getQueryBlock();
        }

        if (subQueryBlock == null) {
            return super.visit(x);
        }

        SQLTableSource subQueryBlockFrom = subQueryBlock.getFrom();

        // Work happens on a clone with an emptied select list, so the inner block itself is
        // untouched on every path that gives up.
        SQLSelectQueryBlock subQueryBlock_cloned = subQueryBlock.clone();
        subQueryBlock_cloned.getSelectList().clear();

        SQLSelectGroupByClause subQueryGroupBy = subQueryBlock.getGroupBy();
        if (subQueryGroupBy == null) {
            for (SQLSelectItem subquerySelectItem : subQueryBlock.getSelectList()) {
                // An ungrouped aggregate makes the subquery a single row, so counting its rows is
                // not the same as counting the inner table's rows, and the rule stops.
                if (subquerySelectItem.getExpr() instanceof SQLAggregateExpr) {
                    return true;
                }
            }

            // A LIMIT on the subquery would move onto the single count row, so it stays.
            if (subQueryBlockFrom instanceof SQLJoinTableSource || subQueryBlock.getLimit() != null) {
                return super.visit(x);
            }

            SQLSelectItem selectItem = selectList.get(0).clone();
            SQLAggregateExpr aggregateExpr = (SQLAggregateExpr) selectItem.getExpr();

            // distion option 2: DISTINCT
            if (aggregateExpr.getOption() == SQLAggregateOption.DISTINCT
                    || subQueryBlock.getDistionOption() == 2) {
                // The inner column becomes the COUNT argument, so exactly one is needed. SELECT
                // COUNT(*) FROM (SELECT DISTINCT brand FROM w1) a gives COUNT(brand) with DISTINCT
                // added below, and the clone's DISTINCT is cleared because it has moved into the
                // COUNT.
                if (subQueryBlock.getSelectList().size() != 1) {
                    return super.visit(x);
                }

                aggregateExpr.getArguments().clear();
                aggregateExpr.addArgument(subQueryBlock.getSelectList().get(0).getExpr().clone());

                if (subQueryBlock.getDistionOption() == 2) {
                    aggregateExpr.setOption(SQLAggregateOption.DISTINCT);
                    subQueryBlock_cloned.setDistionOption(0);
                }
            } else {
                // A non-null alias means the argument was alias.*, and that alias is gone once the
                // outer block is replaced, so the argument becomes a bare *.
                if (alias != null) {
                    aggregateExpr.getArguments().clear();
                    aggregateExpr.addArgument(new SQLAllColumnExpr());
                }
            }

            subQueryBlock_cloned.addSelectItem(selectItem);
            // replaceInParent reports whether the outer block could be swapped in its parent; only
            // then is the rewrite counted.
            if (x.replaceInParent(subQueryBlock_cloned)) {
                this.optimizedCount++;
            }

            return super.visit(x);
        }

        // With one grouping key and no HAVING or LIMIT, the number of groups is the number of
        // distinct key values: SELECT COUNT(*) FROM (SELECT city FROM t GROUP BY city) a turns
        // into SELECT COUNT(DISTINCT city) FROM t.
        if (subQueryGroupBy.getItems().size() == 1
                && subQueryGroupBy.getHaving() == null
                && subQueryBlock.getLimit() == null) {
            SQLExpr groupByExpr = subQueryBlock_cloned.getGroupBy().getItems().get(0);
            if (groupByExpr instanceof SQLIdentifierExpr) {
                // A key that names a select alias is swapped for that item's expression, since the
                // alias no longer exists once the select list is replaced; if several items match,
                // the last one wins.
                for (SQLSelectItem selectItem : subQueryBlock.getSelectList()) {
                    if (selectItem.alias_hash() == ((SQLIdentifierExpr) groupByExpr).nameHashCode64()) {
                        groupByExpr = selectItem.getExpr().clone();
                    }
                }
            }

            // The grouping is dropped from the clone because the DISTINCT count takes its place.
            subQueryBlock_cloned.setGroupBy(null);
            SQLSelectItem selectItem = selectList.get(0).clone();
            selectItem.setExpr(new SQLAggregateExpr("COUNT", SQLAggregateOption.DISTINCT, groupByExpr));

            subQueryBlock_cloned.getSelectList().clear();
            subQueryBlock_cloned.addSelectItem(selectItem);

            if (x.replaceInParent(subQueryBlock_cloned)) {
                this.optimizedCount++;
                return super.visit(x);
            }
        }

        // The select list becomes 1 plus the items under an alias, which GROUP BY, HAVING or
        // ORDER BY may name.
        subQueryBlock_cloned.getSelectList().clear();
        // The outer COUNT stays, and the trimmed clone then replaces the inner query; from is
        // surely a subquery source here, since subQueryBlock is only set in that case.
        subQueryBlock_cloned.addSelectItem(new SQLSelectItem(1));
        for (SQLSelectItem selectItem : subQueryBlock.getSelectList()) {
            if (selectItem.getAlias() != null) {
                subQueryBlock_cloned.addSelectItem(selectItem.clone());
            }
        }
        ((SQLSubqueryTableSource) from).getSelect().setQuery(subQueryBlock_cloned);
        this.optimizedCount++;
        return super.visit(x);
    }
}
