/*
 * Rewrites a non-negated EXISTS over a single-table GROUP BY subquery, correlated to one outer
 * table only through equalities between qualified columns, into an inner join with a derived
 * table. The visit first collects the correlation pairs, keeping subquery-side columns in
 * selectArray and outer-side columns in array at matching indexes, and returns with no change on
 * any shape it cannot handle. It then builds a DISTINCT copy of the outer table's correlated
 * columns, joins it into a clone of the subquery, groups and selects by those columns, and joins
 * that derived table to the outer FROM on the same columns. Removing the EXISTS and swapping the
 * outer FROM are the last steps.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.fastsql.sql.ast.expr.SQLExistsExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;

import java.util.ArrayList;
import java.util.List;

public class DecorticateExistsWithAGG extends OptimizerVisitor {
    /**
     * Shared by every visit on this instance, so each generated alias is distinct: the first call
     * gives SM_T_1_, the next SM_T_2_, and each full rewrite uses three.
     */
    private int tableAliasSeed = 1;

    protected String genTableAlias() {
        return "SM_T_" + (tableAliasSeed++) + "_";
    }

    /**
     * Worked case: outer FROM t1 a WHERE a.k > 0 AND EXISTS (SELECT 1 FROM t2 b WHERE b.id = a.id
     * AND b.v > 1 GROUP BY b.g) gives FROM t1 a INNER JOIN (SELECT DISTINCT SM_T_2_.id FROM t2 b
     * INNER JOIN (SELECT DISTINCT id FROM t1 SM_T_1_ WHERE SM_T_1_.k > 0) SM_T_2_ ON b.id =
     * SM_T_2_.id WHERE b.v > 1 GROUP BY SM_T_2_.id, b.g) SM_T_3_ ON a.id = SM_T_3_.id, with the
     * EXISTS gone from the outer WHERE.
     */
    public boolean visit(SQLExistsExpr x) {
        SQLSelect select = x.getSubQuery();
        SQLSelectQueryBlock queryBlock = select.getQueryBlock();
        if (queryBlock == null) {
            return true;
        }

        SQLSelectGroupByClause groupBy = queryBlock.getGroupBy();
        if (groupBy == null || groupBy.getItems().size() == 0) {
            return true;
        }

        SQLTableSource from = queryBlock.getFrom();
        if (from instanceof SQLJoinTableSource) {
            return true;
        }

        SQLExpr where = queryBlock.getWhere();
        if (where == null) {
            return true;
        }

        if (x.isNot()) {
            return true;
        }

        // Hash of the subquery's single table alias, used to tell which side of each equality
        // belongs to the subquery; b in the example.
        long aliasHashCode64 = from.aliasHashCode64();

        List<SQLExpr> items = SQLBinaryOpExpr.split(where, SQLBinaryOperator.BooleanAnd);

        List<SQLBinaryOpExpr> joinConditions = new ArrayList<SQLBinaryOpExpr>();
        for (SQLExpr item : items) {
            if (item instanceof SQLBinaryOpExpr) {
                SQLBinaryOpExpr binaryOpItem = (SQLBinaryOpExpr) item;
                // Only column-to-column conjuncts are correlation candidates; b.v > 1 is not, and
                // stays as a filter. Such a conjunct must be an equality with both sides
                // qualified, because a bare column cannot be tied to a table.
                if (binaryOpItem.isBothName()) {
                    if (binaryOpItem.getOperator() != SQLBinaryOperator.Equality) {
                        return true;
                    }

                    SQLExpr left = binaryOpItem.getLeft();
                    if (left instanceof SQLIdentifierExpr) {
                        return true;
                    }

                    SQLExpr right = binaryOpItem.getRight();
                    if (right instanceof SQLIdentifierExpr) {
                        return true;
                    }
                    joinConditions.add(binaryOpItem);
                }
            }
        }

        List<SQLExpr> array = new ArrayList<SQLExpr>();
        SQLListExpr selectArray = new SQLListExpr();

        List<SQLBinaryOpExpr> replacedConditions = new ArrayList<SQLBinaryOpExpr>();
        for (SQLBinaryOpExpr condition : joinConditions) {
            SQLPropertyExpr left = (SQLPropertyExpr) condition.getLeft();
            SQLPropertyExpr right = (SQLPropertyExpr) condition.getRight();

            // Owners must be plain identifiers such as b in b.id so their hash can be compared
            // with the alias hash.
            if (!(left.getOwner() instanceof SQLIdentifierExpr)) {
                return true;
            }

            if (!(right.getOwner() instanceof SQLIdentifierExpr)) {
                return true;
            }

            SQLIdentifierExpr leftOwner = (SQLIdentifierExpr) left.getOwner();
            SQLIdentifierExpr rightOwner = (SQLIdentifierExpr) right.getOwner();

            // A pair on the subquery table alone, or on outer tables alone, is not a correlation
            // this rewrite can turn into a join, so the visit gives up.
            if (leftOwner.nameHashCode64() == aliasHashCode64
                    && rightOwner.nameHashCode64() == aliasHashCode64) {
                return true;
            }

            if (leftOwner.nameHashCode64() != aliasHashCode64
                    && rightOwner.nameHashCode64() != aliasHashCode64) {
                return true;
            }

            // Index i of selectArray and of array always describe the same condition; later loops
            // rely on that pairing.
            if (leftOwner.nameHashCode64() == aliasHashCode64
                    && rightOwner.nameHashCode64() != aliasHashCode64) {
                selectArray.addItem(left.clone());
                array.add(right);

                replacedConditions.add(condition);
            } else if (leftOwner.nameHashCode64() != aliasHashCode64
                    && rightOwner.nameHashCode64() == aliasHashCode64){
                array.add(left);
                selectArray.addItem(right.clone());

                replacedConditions.add(condition);
            }
        }

        SQLIdentifierExpr parentTable = null;
        // All outer-side columns must share one owner, compared with equals; a.id = b.id AND c.x =
        // b.x would stop here at c.
        for (SQLExpr item : array) {
            SQLPropertyExpr propertyItem = (SQLPropertyExpr) item;
            if (parentTable == null) {
                parentTable = (SQLIdentifierExpr) propertyItem.getOwner();
                continue;
            }

            if (!parentTable.equals(propertyItem.getOwner())) {
                return true;
            }
        }

        // uncorrelated subquery: nothing to join on
        if (parentTable == null) {
            return true;
        }

        // Working on a clone leaves the subquery inside x as it is while the replacement is
        // assembled, so the early returns below leave the statement unchanged.
        SQLSelectQueryBlock inQuery = queryBlock.clone();
        inQuery.getSelectList().clear();
        // Each column-to-column conjunct of the cloned WHERE is passed to replaceInParent with
        // null.
        for (SQLExpr item : SQLBinaryOpExpr.split(inQuery.getWhere(), SQLBinaryOperator.BooleanAnd)) {
            if (item instanceof SQLBinaryOpExpr) {
                if (((SQLBinaryOpExpr) item).isBothName()) {
                    replaceInParent(item, null);
                }
            }
        }

        inQuery.setDistinct();

        SQLObject parent = x.getParent();
        if (parent == null) {
            return true;
        }

        SQLSelectQueryBlock parentQuery = null;
        // The EXISTS's parent node must itself sit directly under a query block, which becomes the
        // outer query to rewrite.
        if (parent.getParent() instanceof SQLSelectQueryBlock) {
            parentQuery = (SQLSelectQueryBlock) parent.getParent();
        }

        if (parentQuery == null) {
            return true;
        }

        SQLTableSource parentFrom = parentQuery.getFrom();
        SQLExpr parentWhere = parentQuery.getWhere();

        // The outer table source is looked up by the hash of the owner name found in the
        // correlations, a in the example.
        SQLTableSource parentTableSource = parentFrom.findTableSource(parentTable.nameHashCode64());
        if (parentTableSource == null) {
            return true;
        }

        // Outer filters that tie a column of that table to literals are collected so the DISTINCT
        // copy of the table can be filtered the same way; a.k > 0 matches, and a literal on the
        // left such as 5 < a.k is accepted too.
        List<SQLExpr> matchParentFilters = new ArrayList<SQLExpr>();
        List<SQLExpr> parentFilters = SQLBinaryOpExpr.split(parentWhere, SQLBinaryOperator.BooleanAnd);
        for (SQLExpr item : parentFilters) {
            if (item instanceof SQLBinaryOpExpr) {
                SQLBinaryOpExpr parentFilter = (SQLBinaryOpExpr) item;
                SQLExpr left = parentFilter.getLeft();
                SQLExpr right = parentFilter.getRight();

                SQLPropertyExpr name = null;
                SQLLiteralExpr value = null;

                if (left instanceof SQLPropertyExpr
                        && right instanceof SQLLiteralExpr) {
                    name = (SQLPropertyExpr) left;
                    value = (SQLLiteralExpr) right;
                } else if (right instanceof SQLPropertyExpr
                        && left instanceof SQLLiteralExpr) {
                    name = (SQLPropertyExpr) right;
                    value = (SQLLiteralExpr) left;
                }

                if (name != null && value != null) {
                    if (name.getOwner().equals(parentTable)) {
                        matchParentFilters.add(parentFilter);
                    }
                }
                continue;
            }

            if (item instanceof SQLBetweenExpr) {
                SQLBetweenExpr betweenExpr = (SQLBetweenExpr) item;
                if (betweenExpr.getTestExpr() instanceof SQLPropertyExpr
                        && betweenExpr.getBeginExpr() instanceof SQLLiteralExpr
                        && betweenExpr.getEndExpr() instanceof SQLLiteralExpr) {
                    SQLPropertyExpr name = (SQLPropertyExpr) betweenExpr.getTestExpr();
                    if (name.getOwner().equals(parentTable)) {
                        matchParentFilters.add(item);
                    }
                }
                continue;
            }

            if (item instanceof SQLInListExpr) {
                SQLInListExpr in = (SQLInListExpr) item;
                if (in.getExpr() instanceof SQLPropertyExpr) {
                    SQLPropertyExpr name = (SQLPropertyExpr) in.getExpr();
                    if (name.getOwner().equals(parentTable)) {
                        matchParentFilters.add(item);
                    }
                }
                continue;
            }
        }

        String subQueryJoinToAlias = genTableAlias();
        // A cloned table source under a fresh alias, so it does not clash with the outer reference
        // to the same table.
        SQLTableSource subQueryJoinTo = parentTableSource.clone();
        subQueryJoinTo.setAlias(subQueryJoinToAlias);

        String subQueryJoinToSubQueryAlias = genTableAlias();
        MySqlSelectQueryBlock subQueryJoinToSubQuery = new MySqlSelectQueryBlock();
        subQueryJoinToSubQuery.setDistinct();
        subQueryJoinToSubQuery.setFrom(subQueryJoinTo);
        // Selects the bare outer column names, a.id becoming id, because the derived table exposes
        // them under its own alias.
        for (SQLExpr item : array) {
            if (item instanceof SQLPropertyExpr) {
                subQueryJoinToSubQuery.addSelectItem(new SQLIdentifierExpr(((SQLPropertyExpr) item).getName()));
            } else if (item instanceof SQLIdentifierExpr) {
                subQueryJoinToSubQuery.addSelectItem(item.clone());
            } else {
                return false;
            }
        }

        SQLJoinTableSource join = new SQLJoinTableSource(inQuery.getFrom(),
                SQLJoinTableSource.JoinType.INNER_JOIN,
                new SQLSubqueryTableSource(subQueryJoinToSubQuery, subQueryJoinToSubQueryAlias),
                null);

        // Read before the FROM is replaced at the setFrom call below; after that the FROM is the
        // join and would give a different alias. In the example this is b.
        String leftAlias = inQuery.getFrom().computeAlias();
        for (int i = 0; i < array.size(); ++i) {
            // Each subquery-side column is cloned and re-owned so every ON condition gets its own
            // node, e.g. b.id = SM_T_2_.id.
            SQLExpr arrayItem = selectArray.getItems().get(i).clone();

            if (arrayItem instanceof SQLPropertyExpr) {
                ((SQLPropertyExpr) arrayItem).setOwner(leftAlias);
            } else if (arrayItem instanceof SQLIdentifierExpr) {
                arrayItem = new SQLPropertyExpr(leftAlias, ((SQLIdentifierExpr) arrayItem).getName());
            } else {
                return false;
            }

            SQLPropertyExpr subQueryColumn = new SQLPropertyExpr(subQueryJoinToSubQueryAlias,
                    ((SQLName) array.get(i)).getSimpleName());
            join.addCondition(new SQLBinaryOpExpr(
                    arrayItem,
                    SQLBinaryOperator.Equality,
                    subQueryColumn
            ));
            // Inserting at index i puts the correlated columns first, in order, ahead of the
            // original GROUP BY items.
            inQuery.getGroupBy().addItem(i, subQueryColumn.clone());
            inQuery.addSelectItem(subQueryColumn.clone());
        }

        inQuery.setFrom(join);

        // The collection step only kept filters whose column is a SQLPropertyExpr, in one of the
        // three shapes below, so these casts hold; the copy is re-owned to the cloned table's
        // alias, a.k > 0 becoming SM_T_1_.k > 0.
        for (SQLExpr item : matchParentFilters) {
            SQLExpr subQueryJoinToFilter = item.clone();

            SQLPropertyExpr name = null;
            if (item instanceof SQLBinaryOpExpr) {
                SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) subQueryJoinToFilter;
                SQLExpr left = binaryOpExpr.getLeft();
                SQLExpr right = binaryOpExpr.getRight();
                if (left instanceof SQLPropertyExpr) {
                    name = (SQLPropertyExpr) left;
                } else if (right instanceof SQLPropertyExpr) {
                    name = (SQLPropertyExpr) right;
                }
            } else if (item instanceof SQLBetweenExpr) {
                name = (SQLPropertyExpr) ((SQLBetweenExpr) subQueryJoinToFilter).getTestExpr();
            } else if (item instanceof SQLInListExpr) {
                name = (SQLPropertyExpr) ((SQLInListExpr) subQueryJoinToFilter).getExpr();
            } else {
                throw new IllegalStateException();
            }

            name.setOwner(subQueryJoinToAlias);
            subQueryJoinToSubQuery.addWhere(subQueryJoinToFilter);
        }

        // The rewritten subquery becomes the derived table joined to the whole outer FROM.
        SQLSubqueryTableSource tableSource = new SQLSubqueryTableSource(inQuery);
        String tableSourceAlias = genTableAlias();
        tableSource.setAlias(tableSourceAlias);

        SQLJoinTableSource join1 = new SQLJoinTableSource(parentFrom,
                SQLJoinTableSource.JoinType.INNER_JOIN,
                tableSource,
                null);
        // Each outer column is joined to the derived table column of the same simple name, a.id =
        // SM_T_3_.id in the example.
        for (int i = 0 ; i < array.size(); ++i) {
            SQLPropertyExpr subQueryColumn = new SQLPropertyExpr(tableSourceAlias,
                    ((SQLName) array.get(i)).getSimpleName());
            join1.addCondition(new SQLBinaryOpExpr(
                    array.get(i).clone(),
                    SQLBinaryOperator.Equality,
                    subQueryColumn
            ));
        }

        // Removes the correlation equalities from the rewritten subquery, since the joins now
        // carry them.
        for (SQLBinaryOpExpr item : joinConditions) {
            inQuery.removeCondition(item);
        }

        // The outer FROM is swapped only once the EXISTS has been replaced in its parent;
        // otherwise the built join is dropped and the outer query keeps its FROM.
        boolean replaced = replaceInParent(x, null);
        if (!replaced) {
            return true;
        }

        parentQuery.setFrom(join1);
        return true;
    }
}
