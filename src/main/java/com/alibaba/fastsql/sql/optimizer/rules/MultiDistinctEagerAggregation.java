/*
 * Rewrites a MySQL query block grouped by one or two keys into an outer query over a derived
 * table. Its other select items must be COUNT(DISTINCT ...) or SUM aggregates, standing alone,
 * joined by a binary operator, or inside ROUND(expr, literal). The inner query groups by the keys
 * plus each COUNT DISTINCT argument and computes the SUMs per group; the outer query regroups by
 * the keys, counts the distinct argument columns and sums the partial sums. visit collects the
 * aggregates with extractBinaryOp and isCountDistinctOrSum and returns true to leave the block
 * alone on any unsupported shape, while buildExpr writes each outer aggregate. The alias counters
 * live on the instance, so aliases stay unique across every block one visitor rewrites.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateOption;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCastExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;

// rewrites several count(distinct x) / sum(x) aggregates into an outer query over a grouped subquery
public class MultiDistinctEagerAggregation extends OptimizerVisitor {
    /**
     * Next number for generated column aliases; never reset, so a second rewrite by the same
     * visitor continues where the first stopped.
     */
    private int columnAliasSeed = 1;
    private int tableAliasSeed = 1;

    /**
     * Post-increment returns the current seed, so a fresh visitor yields DEA_F_1_, then DEA_F_2_.
     */
    protected String genColumnAlias() {
        return "DEA_F_" + (columnAliasSeed++) + "_";
    }

    /**
     * Same scheme for derived table aliases: DEA_T_1_, then DEA_T_2_.
     */
    protected String genTableAlias() {
        return "DEA_T_" + (tableAliasSeed++) + "_";
    }

    @Override
    public boolean visit(MySqlSelectQueryBlock x) {
        // Returning true anywhere before the replacement leaves x unchanged and lets the visitor
        // continue into its children.
        SQLSelectGroupByClause groupBy = x.getGroupBy();
        // support only 1 or 2 dimension
        if (groupBy == null || !(groupBy.getItems().size() == 1 || groupBy.getItems().size() == 2)) {
            return true;
        }

        int groupByItemSize = groupBy.getItems().size();

        // HAVING is accepted only as a binary expression whose right side is a literal and whose
        // left side is an aggregate that also appears in the select list.
        SQLExpr having = groupBy.getHaving();
        if (having != null) {
            if (!(having instanceof SQLBinaryOpExpr)) {
                return true;
            }
            SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) having;
            SQLExpr left = binaryOpExpr.getLeft();
            SQLExpr right = binaryOpExpr.getRight();
            if (left instanceof SQLAggregateExpr) {
                boolean matched = false;
                for (SQLSelectItem selectItem : x.getSelectList()) {
                    // Matching uses expression equality, so HAVING COUNT(DISTINCT b) > 1 passes
                    // only when that same aggregate is selected.
                    if (selectItem.getExpr().equals(left)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return true;
                }

                SQLAggregateExpr leftAgg = (SQLAggregateExpr) left;
                if (leftAgg.getOver() != null && leftAgg.getArguments().size() != 1) {
                    return true;
                }
            } else {
                // Only an aggregate on the left is moved to the outer query below.
                return true;
            }

            if (!(right instanceof SQLLiteralExpr)) {
                return true;
            }
        }

        List<SQLSelectItem> selectList = x.getSelectList();
        // At least a key and one aggregate are required; the minimum of two distinct aggregates is
        // checked after collection.
        if (selectList.size() < 2) {
            return true;
        }

        // The first item stands for the first group key, so it must be a plain name or a function
        // call, not an aggregate.
        SQLExpr firstExpr = selectList.get(0).getExpr();
        if ((firstExpr instanceof SQLAggregateExpr)
                || !(firstExpr instanceof SQLMethodInvokeExpr || firstExpr instanceof SQLName)) {
            return true;
        }

        SQLExpr secondExpr = null;
        if (groupByItemSize == 2) {
            secondExpr = selectList.get(1).getExpr();
            if ((secondExpr instanceof SQLAggregateExpr)
                    || !(secondExpr instanceof SQLMethodInvokeExpr || secondExpr instanceof SQLName)) {
                return true;
            }
        }

        // contains compares by equality, so an aggregate used in several items, such as
        // COUNT(DISTINCT b) twice, is stored once and gets one subquery column.
        List<SQLAggregateExpr> countDistinctOrSumList = new ArrayList<SQLAggregateExpr>();
        // Items after the keys are scanned, and any item that is not a supported aggregate shape
        // ends the rewrite.
        for (int i = groupByItemSize; i < selectList.size(); ++i) {
            SQLExpr expr = selectList.get(i).getExpr();
            if (expr instanceof SQLBinaryOpExpr) {
                // extractBinaryOp returns true when the expression cannot be rewritten, so true
                // here means give up.
                if (extractBinaryOp(countDistinctOrSumList, (SQLBinaryOpExpr) expr)) {
                    return true;
                }
            } else if (expr instanceof SQLMethodInvokeExpr
                    && ((SQLMethodInvokeExpr) expr).methodNameHashCode64() == FnvHash.Constants.ROUND
                    && ((SQLMethodInvokeExpr) expr).getArguments().size() == 2
                    && ((SQLMethodInvokeExpr) expr).getArguments().get(1) instanceof SQLLiteralExpr) {
                // Only the first ROUND argument holds aggregates; the second is the literal
                // precision.
                SQLExpr arg0 = ((SQLMethodInvokeExpr) expr).getArguments().get(0);
                if (!(arg0 instanceof SQLBinaryOpExpr)) {
                    return true;
                }

                if (extractBinaryOp(countDistinctOrSumList, (SQLBinaryOpExpr) arg0)) {
                    return true;
                }
            } else {
                if (!isCountDistinctOrSum(expr)) {
                    return true;
                }
                if (!countDistinctOrSumList.contains(expr)) {
                    countDistinctOrSumList.add((SQLAggregateExpr) expr);
                }
            }
        }

        // With fewer than two distinct aggregates, e.g. only COUNT(DISTINCT b), the query is left
        // as is.
        if (countDistinctOrSumList.size() < 2) {
            return true;
        }

        // The subquery starts as a copy of x trimmed to its key columns. LIMIT, ORDER BY and
        // HAVING apply to final rows, so they are dropped here and moved to the outer query.
        MySqlSelectQueryBlock subQuery = x.clone();
        for (int i = subQuery.getSelectList().size() - 1; i >= groupByItemSize; --i) {
            subQuery.getSelectList().remove(i);
        }
        subQuery.setLimit(null);
        subQuery.setOrderBy(null);
        subQuery.getGroupBy().setHaving(null);

        // When the GROUP BY item repeats the first select expression, it becomes position 1, in
        // line with the positional items appended below.
        if (subQuery.getGroupBy().getItems().get(0).equals(subQuery.getSelectList().get(0).getExpr())
                && !(subQuery.getGroupBy().getItems().get(0) instanceof SQLIntegerExpr)) {
            SQLIntegerExpr one = new SQLIntegerExpr(1);
            one.setParent(subQuery);
            subQuery.getGroupBy().getItems().set(0, one);
        }
        // Key columns get generated aliases so the outer query can name them.
        subQuery.getSelectList().get(0).setAlias(genColumnAlias());

        if (groupByItemSize == 2) {
            if (subQuery.getGroupBy().getItems().get(1).equals(subQuery.getSelectList().get(1).getExpr())
                    && !(subQuery.getGroupBy().getItems().get(1) instanceof SQLIntegerExpr)) {
                SQLIntegerExpr two = new SQLIntegerExpr(2);
                two.setParent(subQuery);
                subQuery.getGroupBy().getItems().set(1, two);
            }
            subQuery.getSelectList().get(1).setAlias(genColumnAlias());
        }

        // A SUM is kept whole as a per-group partial sum, while a COUNT DISTINCT contributes only
        // its argument, whose position joins GROUP BY so each distinct value gets its own row. For
        // SELECT a, COUNT(DISTINCT b), SUM(c) FROM t GROUP BY a with a fresh visitor, the subquery
        // becomes SELECT a AS DEA_F_1_, b AS DEA_F_2_, SUM(c) AS DEA_F_3_ FROM t GROUP BY 1, 2.
        for (SQLAggregateExpr aggregateExpr : countDistinctOrSumList) {
            SQLExpr itemExpr;
            if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.SUM) {
                itemExpr = aggregateExpr.clone();
            } else {
                itemExpr = aggregateExpr.getArguments().get(0).clone();
            }

            subQuery.addSelectItem(itemExpr.clone(), genColumnAlias());
            if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.SUM) {
                continue;
            }
            // The list size right after the add is the new column's 1-based position.
            subQuery.getGroupBy().addItem(new SQLIntegerExpr(subQuery.getSelectList().size()));
        }

        MySqlSelectQueryBlock queryBlock = new MySqlSelectQueryBlock();
        queryBlock.setFrom(subQuery, genTableAlias());
        // Outer key columns read the subquery aliases but take the alias computed from the
        // original items, so the result keeps its column names.
        queryBlock.addSelectItem(new SQLIdentifierExpr(subQuery.getSelectList().get(0).getAlias()),
                x.getSelectList().get(0).computeAlias());

        if (groupByItemSize == 2) {
            queryBlock.addSelectItem(new SQLIdentifierExpr(subQuery.getSelectList().get(1).getAlias()),
                    x.getSelectList().get(1).computeAlias());
        }

        // Each aggregate item is rebuilt over subquery columns: a SUM is found by equality with
        // the whole aggregate, and a COUNT DISTINCT by equality with its argument. When several
        // columns match, the last one wins. In the example, the outer items become DEA_F_1_,
        // COUNT(DISTINCT DEA_F_2_) and SUM(DEA_F_3_).
        for (int i = groupByItemSize; i < x.getSelectList().size(); ++i) {
            SQLSelectItem item = x.getSelectList().get(i);
            SQLExpr itemExpr = item.getExpr();
            if (itemExpr instanceof SQLMethodInvokeExpr
                    && ((SQLMethodInvokeExpr) itemExpr).methodNameHashCode64() == FnvHash.Constants.ROUND
                    && ((SQLMethodInvokeExpr) itemExpr).getArguments().size() == 2
                    && ((SQLMethodInvokeExpr) itemExpr).getArguments().get(1) instanceof SQLLiteralExpr) {
                // The item is cloned and patched in place, so the literal precision and any CAST
                // carry over unchanged.
                SQLExpr newItem = itemExpr.clone();
                SQLBinaryOpExpr arg0 = (SQLBinaryOpExpr) ((SQLMethodInvokeExpr) newItem).getArguments().get(0);

                SQLAggregateExpr leftAgg = null, rightAgg = null;
                {
                    SQLExpr left = arg0.getLeft();
                    if (left instanceof SQLCastExpr) {
                        // These casts hold because the collection pass already required each side
                        // to be a COUNT DISTINCT or SUM, with a CAST allowed only on the left.
                        leftAgg = (SQLAggregateExpr) ((SQLCastExpr) left).getExpr();
                    } else {
                        leftAgg = (SQLAggregateExpr) left;
                    }
                    rightAgg = (SQLAggregateExpr) arg0.getRight();
                }

                String leftAlias = null, rightAlias = null;
                for (SQLSelectItem subItem : subQuery.getSelectList()) {
                    SQLExpr subItemExpr = subItem.getExpr();

                    if (leftAgg.methodNameHashCode64() == FnvHash.Constants.SUM) {
                        if (subItemExpr.equals(leftAgg)) {
                            leftAlias = subItem.getAlias();
                        }
                    } else {
                        if (subItemExpr.equals(leftAgg.getArguments().get(0))) {
                            leftAlias = subItem.getAlias();
                        }
                    }

                    if (rightAgg.methodNameHashCode64() == FnvHash.Constants.SUM) {
                        if (subItemExpr.equals(rightAgg)) {
                            rightAlias = subItem.getAlias();
                        }
                    } else {
                        if (subItemExpr.equals(rightAgg.getArguments().get(0))) {
                            rightAlias = subItem.getAlias();
                        }
                    }
                }

                // An unmatched side leaves x unchanged and ends the visit for this block.
                if (leftAlias == null || rightAlias == null) {
                    return true;
                }

                // With a CAST on the left, only the aggregate inside it is replaced.
                if (arg0.getLeft() instanceof SQLCastExpr) {
                    ((SQLCastExpr) arg0.getLeft()).setExpr(buildExpr(leftAgg, leftAlias));
                } else {
                    arg0.setLeft(buildExpr(leftAgg, leftAlias));
                }
                arg0.setRight(buildExpr(rightAgg, rightAlias));

                queryBlock.addSelectItem(newItem, item.getAlias());
            } else if (itemExpr instanceof SQLBinaryOpExpr) {
                SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) itemExpr.clone();
                String leftAlias = null, rightAlias = null;
                SQLExpr left = binaryOpExpr.getLeft();
                // As in ROUND above, a CAST around the left aggregate is kept.
                SQLAggregateExpr leftAgg = (SQLAggregateExpr) (left instanceof SQLCastExpr ? ((SQLCastExpr) left).getExpr() : left);
                SQLAggregateExpr rightAgg = (SQLAggregateExpr) binaryOpExpr.getRight();
                for (SQLSelectItem subItem : subQuery.getSelectList()) {
                    SQLExpr subItemExpr = subItem.getExpr();

                    if (leftAgg.methodNameHashCode64() == FnvHash.Constants.SUM) {
                        if (subItemExpr.equals(leftAgg)) {
                            leftAlias = subItem.getAlias();
                        }
                    } else {
                        if (subItemExpr.equals(leftAgg.getArguments().get(0))) {
                            leftAlias = subItem.getAlias();
                        }
                    }

                    if (rightAgg.methodNameHashCode64() == FnvHash.Constants.SUM) {
                        if (subItemExpr.equals(rightAgg)) {
                            rightAlias = subItem.getAlias();
                        }
                    } else {
                        if (subItemExpr.equals(rightAgg.getArguments().get(0))) {
                            rightAlias = subItem.getAlias();
                        }
                    }
                }

                if (leftAlias == null || rightAlias == null) {
                    return true;
                }

                if (left instanceof SQLCastExpr) {
                    ((SQLCastExpr) left).setExpr(buildExpr(leftAgg, leftAlias));
                } else {
                    binaryOpExpr.setLeft(buildExpr(leftAgg, leftAlias));
                }
                binaryOpExpr.setRight(buildExpr(rightAgg, rightAlias));
                queryBlock.addSelectItem(binaryOpExpr, item.getAlias());
            } else {
                // Any remaining item passed isCountDistinctOrSum in the collection pass, so it is
                // an aggregate.
                SQLAggregateExpr aggExpr = (SQLAggregateExpr) itemExpr;
                String alias = null;
                for (SQLSelectItem subItem : subQuery.getSelectList()) {
                    SQLExpr subItemExpr = subItem.getExpr();

                    if (aggExpr.methodNameHashCode64() == FnvHash.Constants.SUM) {
                        if (subItemExpr.equals(aggExpr)) {
                            alias = subItem.getAlias();
                        }
                    } else {
                        if (subItemExpr.equals(aggExpr.getArguments().get(0))) {
                            alias = subItem.getAlias();
                        }
                    }
                }

                SQLExpr builtItemExpr = buildExpr(aggExpr, alias);
                queryBlock.addSelectItem(builtItemExpr, item.getAlias());
            }
        }

        // The outer GROUP BY copies the original, HAVING included, with its keys replaced by
        // positions 1 and 2, which name the outer key columns.
        queryBlock.setGroupBy(groupBy.clone());
        {
            SQLIntegerExpr one = new SQLIntegerExpr(1);
            one.setParent(queryBlock);
            queryBlock.getGroupBy().getItems().set(0, one);

            if (groupByItemSize == 2) {
                SQLIntegerExpr two = new SQLIntegerExpr(2);
                two.setParent(queryBlock);
                queryBlock.getGroupBy().getItems().set(1, two);
            }
        }

        // LIMIT and ORDER BY, removed from the subquery, now apply to the outer result.
        if (x.getLimit() != null) {
            queryBlock.setLimit(x.getLimit().clone());
        }

        if (x.getOrderBy() != null) {
            queryBlock.setOrderBy(x.getOrderBy().clone());
        }

        // The copied HAVING still names the original aggregate, so its argument is pointed at the
        // subquery column holding that whole aggregate. SUM items are stored whole, so HAVING
        // SUM(c) > 10 becomes SUM(DEA_F_3_) > 10 in the example; when no column matches, x is left
        // unchanged.
        if (having != null) {
            SQLBinaryOpExpr havingExpr = (SQLBinaryOpExpr) queryBlock.getGroupBy().getHaving();
            SQLAggregateExpr havingLeft = (SQLAggregateExpr) havingExpr.getLeft();
            String subAlias = null;
            for (SQLSelectItem subItem : subQuery.getSelectList()) {
                if (subItem.getExpr().equals(havingLeft)) {
                    subAlias = subItem.getAlias();
                }
            }
            if (subAlias == null) {
                return true;
            }

            havingLeft.setArgument(0, new SQLIdentifierExpr(subAlias));
        }

        // replaceInParent swaps the new block in; when it cannot, true is returned and x stays in
        // place.
        if (SQLUtils.replaceInParent(x, queryBlock)) {
            return false;
        }
        return true;
    }

    /**
     * SUM over the partial sums gives each key group's total, and COUNT(DISTINCT) over the
     * argument column counts the distinct values the subquery kept per group.
     */
    private SQLExpr buildExpr(SQLAggregateExpr itemExpr, String alias) {
        return itemExpr.methodNameHashCode64() == FnvHash.Constants.SUM
                ? new SQLAggregateExpr("SUM", null, new SQLIdentifierExpr(alias))
                : new SQLAggregateExpr("COUNT", SQLAggregateOption.DISTINCT, new SQLIdentifierExpr(alias));
    }

    /**
     * Returns true when the expression cannot be rewritten, the reverse of a success flag. Both
     * sides must be COUNT DISTINCT or SUM; only the left may be wrapped in CAST, which is
     * unwrapped before checking and storing. A side already in the list is not added again.
     */
    private boolean extractBinaryOp(List<SQLAggregateExpr> countDistinctOrSumList, SQLBinaryOpExpr binaryOpExpr) {
        SQLExpr left = binaryOpExpr.getLeft();
        if (left instanceof SQLCastExpr) {
            left = ((SQLCastExpr) left).getExpr();
        }
        if (!isCountDistinctOrSum(left)) {
            return true;
        }

        SQLExpr right = binaryOpExpr.getRight();
        if (!isCountDistinctOrSum(right)) {
            return true;
        }

        if (!countDistinctOrSumList.contains(left)) {
            countDistinctOrSumList.add((SQLAggregateExpr) left);
        }
        if (!countDistinctOrSumList.contains(right)) {
            countDistinctOrSumList.add((SQLAggregateExpr) right);
        }
        return false;
    }

    /**
     * Accepts a one-argument aggregate without OVER that is either SUM or COUNT with DISTINCT;
     * COUNT without DISTINCT, any other function and any window aggregate are rejected.
     */
    private boolean isCountDistinctOrSum(SQLExpr expr) {
        if (!(expr instanceof SQLAggregateExpr)) {
            return false;
        }

        SQLAggregateExpr aggExpr = (SQLAggregateExpr) expr;
        if (aggExpr.getOver() != null) {
            return false;
        }

        if (aggExpr.getArguments().size() != 1) {
            return false;
        }

        if (aggExpr.methodNameHashCode64() == FnvHash.Constants.SUM) {
            return true;
        }

        if (aggExpr.methodNameHashCode64() != FnvHash.Constants.COUNT) {
            return false;
        }

        if (!aggExpr.isDistinct()) {
            return false;
        }

        return true;
    }

}
