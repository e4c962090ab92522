/*
 * Rewrites a grouped query that has one COUNT(DISTINCT col) into a two-level query; the query may
 * also hold COUNT(DISTINCT IF(cond, col, NULL)), plain COUNT, SUM, MAX and MIN items. visit first
 * rejects any block whose clauses, group keys or select items fall outside the shapes it handles.
 * It then builds an inner block over the original FROM and WHERE that groups by the original keys
 * plus the distinct column and each IF condition, and computes partial results under generated
 * aliases. The outer block reads that inner block and re-aggregates the aliases, with plain COUNT
 * turned into SUM. The alias counters belong to the visitor instance, so generated names do not
 * repeat across the blocks one instance rewrites.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCaseExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNullExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;

public class DistinctEagerAggregation extends OptimizerVisitor {

    /**
     * Next number for generated column aliases; it only grows, so it is shared by every block this
     * instance rewrites.
     */
    private int columnAliasSeed = 1;

    /**
     * Next number for generated table aliases, with the same lifetime as columnAliasSeed.
     */
    private int tableAliasSeed = 1;

    /**
     * Post-increment uses the current seed, so the first call yields DEA_F_1_ and the next
     * DEA_F_2_.
     */
    protected String genColumnAlias() {
        return "DEA_F_" + (columnAliasSeed++) + "_";
    }

    protected String genTableAlias() {
        return "DEA_T_" + (tableAliasSeed++) + "_";
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        // The base visitor runs first, whether or not this block is later rewritten.
        super.visit(x);

        SQLSelectGroupByClause groupBy = x.getGroupBy();
        if (groupBy == null) {
            return false;
        }

        // HAVING is carried into neither level of the rewrite, so such blocks are skipped.
        if (groupBy.getHaving() != null) {
            return false;
        }

        // Group keys must be column names or positional integers, because the key rewrite near the
        // end casts every non-integer key to SQLName.
        for (SQLExpr item : groupBy.getItems()) {
            if (item instanceof SQLIntegerExpr) {
                continue;
            }

            if (!(item instanceof SQLName)) {
                return false;
            }
        }

        // Hierarchical queries, DISTRIBUTE/SORT/CLUSTER BY and named windows all leave the block
        // unchanged.
        if (x.getStartWith() != null || x.getConnectBy() != null) {
            return false;
        }

        if (x.getDistributeByDirect() != null && x.getDistributeByDirect().size() > 0) {
            return false;
        }

        if (x.getSortByDirect() != null && x.getSortByDirect().size() > 0) {
            return false;
        }

        if (x.getClusterByDirect() != null && x.getClusterByDirect().size() > 0) {
            return false;
        }

        if (x.getWindows() != null && x.getWindows().size() > 0) {
            return false;
        }

        // check select list
        List<SQLSelectItem> selectList = x.getSelectList();
        // countDistinctItems collects the COUNT items that reach the distinct checks;
        // distinctColumn keeps the argument of the last bare COUNT(DISTINCT name) seen.
        List<SQLSelectItem> countDistinctItems = new ArrayList<SQLSelectItem>();
        SQLName distinctColumn = null;
        for (SQLSelectItem selectItem : selectList) {
            SQLExpr expr = selectItem.getExpr();
            if (expr instanceof SQLName) {
                continue;
            }

            if (!(expr instanceof SQLAggregateExpr)) {
                return false;
            }

            SQLAggregateExpr aggregateExpr = (SQLAggregateExpr) expr;
            if (aggregateExpr.getOver() != null) {
                return false;
            }

            List<SQLExpr> arguments = aggregateExpr.getArguments();
            if (arguments.size() != 1) {
                return false;
            }

            SQLExpr arg0 = arguments.get(0);
            // A searched CASE with one WHEN, a name result and ELSE NULL is replaced in the tree
            // by IF(cond, name, NULL) before the later checks, so the IF form stays even if the
            // block is rejected afterwards.
            if (arg0 instanceof SQLCaseExpr) {
                SQLCaseExpr caseExpr = (SQLCaseExpr) arg0;
                if (caseExpr.getValueExpr() != null
                        || !(caseExpr.getElseExpr() instanceof SQLNullExpr)
                        || caseExpr.getItems().size() != 1
                        || !(caseExpr.getItems().get(0).getValueExpr() instanceof SQLName)) {
                    return false;
                }

                SQLMethodInvokeExpr ifExpr = new SQLMethodInvokeExpr("IF", null,
                        caseExpr.getItems().get(0).getConditionExpr().clone(),
                        caseExpr.getItems().get(0).getValueExpr().clone(),
                        new SQLNullExpr());

                arg0 = ifExpr;
                aggregateExpr.setArgument(0, ifExpr);
            }

            // A non-distinct COUNT of a name or integer needs no distinct handling and is
            // re-aggregated as SUM below; COUNT(*) stops the rewrite.
            if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.COUNT) {
                if (!aggregateExpr.isDistinct()) {
                    if (arg0 instanceof SQLName || arg0 instanceof SQLIntegerExpr) {
                        // expr : count(id)
                        // expr : count(1)
                        continue;
                    } else if (arg0 instanceof SQLAllColumnExpr) {
                        // expr : count(*)
                        return false;
                    } else if (arg0 instanceof SQLMethodInvokeExpr) {
                        SQLMethodInvokeExpr methodInvokeExpr = (SQLMethodInvokeExpr) arg0;
                        if (methodInvokeExpr.methodNameHashCode64() != FnvHash.Constants.IF
                                || methodInvokeExpr.getArguments().size() != 3
                                || !(methodInvokeExpr.getArguments().get(1) instanceof SQLName)
                                || !(methodInvokeExpr.getArguments().get(2) instanceof SQLNullExpr)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

                if (arguments.size() != 1) {
                    return false;
                }

                SQLExpr distinctExpr = arguments.get(0);
                // Only two distinct arguments are accepted, IF(cond, name, NULL) or a bare name,
                // and only the bare name sets distinctColumn.
                if (distinctExpr instanceof SQLMethodInvokeExpr) {
                    SQLMethodInvokeExpr methodInvokeExpr = (SQLMethodInvokeExpr) distinctExpr;
                    if (methodInvokeExpr.methodNameHashCode64() != FnvHash.Constants.IF
                            || methodInvokeExpr.getArguments().size() != 3
                            || !(methodInvokeExpr.getArguments().get(1) instanceof SQLName)
                            || !(methodInvokeExpr.getArguments().get(2) instanceof SQLNullExpr)) {
                        return false;
                    }
                } else if (distinctExpr instanceof SQLName) {
                    distinctColumn = (SQLName) distinctExpr;
                } else {
                    return false;
                }

                countDistinctItems.add(selectItem);
            } else if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.SUM
                    || aggregateExpr.methodNameHashCode64() == FnvHash.Constants.MAX
                    || aggregateExpr.methodNameHashCode64() == FnvHash.Constants.MIN) {
                // expr : sum|max|min
                if (arg0 instanceof SQLName) {

                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Without a bare COUNT(DISTINCT name) the block is left as it is and true is returned.
        if (distinctColumn == null) {
            return true;
        }

        // support sql like
        //  select count(distinct c1) f1
        //  from table1
        //
        // support sql like
        //  select d: count(distinct c1)
        //       , amount2: sum(fee2)
        //       , amount3: count(distinct if(b1 = 100, c1, null))
        //       , amount4: count(distinct if(b1 = 101, c1, null))
        //  from table1
        //  group by
        //        c_a
        //      , c_b

        String distinctColumnAlias = genColumnAlias();

        // Each IF condition becomes an extra inner group key, so every inner row has one value for
        // it.
        List<SQLExpr> filters = new ArrayList<SQLExpr>();

        // Every distinct item must target distinctColumn, compared through nameEquals.
        for (SQLSelectItem item : countDistinctItems) {
            SQLAggregateExpr aggregateExpr = (SQLAggregateExpr) item.getExpr();
            SQLExpr expr = aggregateExpr.getArguments().get(0);
            if (expr instanceof SQLName) {
                if (!nameEquals(expr, distinctColumn)) {
                    return false;
                }
                continue;
            }

            if (expr instanceof SQLMethodInvokeExpr) {
                SQLMethodInvokeExpr ifExpr = (SQLMethodInvokeExpr) expr;
                SQLExpr arg1 = ifExpr.getArguments().get(1);
                if (!nameEquals(arg1, distinctColumn)) {
                    return false;
                }
                filters.add(ifExpr.getArguments().get(0));

                continue;
            }

            return false;
        }

        // Exactly one bare item is allowed: count(distinct c1) with two IF items gives 3 items and
        // 2 filters and passes, while two bare count(distinct c1) give 2 items and 0 filters and
        // fail.
        if (filters.size() != countDistinctItems.size() - 1) {
            return false;
        }

        // do SQL transformation
        SQLSelectQueryBlock subquery = new SQLSelectQueryBlock(dbType);
        // The inner block takes the original FROM; this must happen before x.setFrom below
        // replaces it.
        subquery.setFrom(x.getFrom());
        // For example, group by c_a with filter b1 = 100 and column c1 gives inner keys c_a, c1,
        // b1 = 100.
        SQLSelectGroupByClause subGroupBy = groupBy.clone();
        subGroupBy.addItem(distinctColumn.clone());
        for (SQLExpr filter : filters) {
            subGroupBy.addItem(filter.clone());
        }
        subquery.setGroupBy(subGroupBy);

        for (SQLSelectItem selectItem : selectList) {
            SQLExpr selectItemExpr = selectItem.getExpr();

            // A plain column passes through the inner select, and the outer item reads it by its
            // computed alias, so the outer alias is cleared.
            if (selectItemExpr instanceof SQLName) {
                subquery.addSelectItem(selectItem.clone());

                selectItem.setExpr(new SQLIdentifierExpr(selectItem.computeAlias()));
                selectItem.setAlias(null);
                continue;
            }

            SQLAggregateExpr aggregateExpr = (SQLAggregateExpr) selectItemExpr;
            SQLExpr arg0 = aggregateExpr.getArguments().get(0);

            if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.COUNT && aggregateExpr.isDistinct()) {
                if (aggregateExpr.isDistinct()) {
                    if (arg0 instanceof SQLName) {
                        SQLName name = (SQLName) arg0;
                        // The single bare item exports the distinct column under
                        // distinctColumnAlias, which the IF items also read; outer count(distinct
                        // c1) becomes count(distinct DEA_F_1_).
                        subquery.addSelectItem(new SQLSelectItem(name, distinctColumnAlias));
                        aggregateExpr.setArgument(0, new SQLIdentifierExpr(distinctColumnAlias));
                    } else if (arg0 instanceof SQLMethodInvokeExpr) {
                        SQLMethodInvokeExpr ifExpr = (SQLMethodInvokeExpr) arg0;
                        SQLExpr filter = ifExpr.getArguments().get(0);

                        String subSelectItemAlias = genColumnAlias();
                        // For an IF item the inner block exports the condition as a column, so
                        // count(distinct if(b1 = 100, c1, null)) becomes count(distinct
                        // if(DEA_F_3_, DEA_F_1_, null)) outside.
                        subquery.addSelectItem(filter, subSelectItemAlias);

                        ifExpr.setArgument(0, new SQLIdentifierExpr(subSelectItemAlias));
                        ifExpr.setArgument(1, new SQLIdentifierExpr(distinctColumnAlias));
                    } else {
                        throw new IllegalStateException();
                    }
                } else {
                    throw new UnsupportedOperationException();
                }

                continue;
            }

            // Other aggregates are computed inside and re-aggregated outside: sum(fee2) becomes
            // inner sum(fee2) DEA_F_2_ and outer sum(DEA_F_2_).
            String subItemAlias = genColumnAlias();
            subquery.addSelectItem(new SQLSelectItem(aggregateExpr.clone(), subItemAlias));
            aggregateExpr.setArgument(0, new SQLIdentifierExpr(subItemAlias));

            // Counting partial counts would count inner rows, so the outer step adds them with SUM
            // instead.
            if (aggregateExpr.methodNameHashCode64() == FnvHash.Constants.COUNT) {
                aggregateExpr.setMethodName("SUM");
            }
        }

        // The outer block can no longer see the original table's columns, so each key becomes the
        // alias of the inner select item with the same name; a key absent from the select list is
        // left as written.
        for (int i = groupBy.getItems().size() - 1; i >= 0; i--) {
            SQLExpr item = groupBy.getItems().get(i);
            if (item instanceof SQLIntegerExpr) {
                continue;
            }

            SQLName name = (SQLName) item;

            for (SQLSelectItem selectItem : subquery.getSelectList()) {
                SQLExpr selectItemExpr = selectItem.getExpr();
                if (nameEquals(selectItemExpr, name)) {
                    String alias = selectItem.computeAlias();
                    groupBy.getItems().set(i, new SQLIdentifierExpr(alias));
                }
            }
        }

        // The outer block now reads from the inner block under a generated alias such as DEA_T_1_.
        x.setFrom(subquery, genTableAlias());

        SQLExpr where = x.getWhere();
        // WHERE refers to the original columns, so it moves into the inner block and filters rows
        // before the partial aggregation.
        if (where != null) {
            subquery.setWhere(where.clone());
            x.setWhere(null);
        }

        optimizedCount++;
        return false;
    }

    /**
     * Names match only if both are qualified or both are unqualified with equal hashCode64, so
     * t.c1 against c1 gives false.
     */
    private static boolean nameEquals(SQLExpr a, SQLExpr b) {
        if (a instanceof SQLPropertyExpr && b instanceof SQLPropertyExpr) {
            return ((SQLPropertyExpr) a).hashCode64() == ((SQLPropertyExpr) b).hashCode64();
        }

        if (a instanceof SQLIdentifierExpr && b instanceof SQLIdentifierExpr) {
            return ((SQLIdentifierExpr) a).hashCode64() == ((SQLIdentifierExpr) b).hashCode64();
        }

        return false;
    }
}
