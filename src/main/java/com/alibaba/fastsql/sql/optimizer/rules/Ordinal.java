/*
 * Rewrites GROUP BY and ORDER BY items of each SELECT block into the 1-based position of the
 * select item they match, either by structural equality or, for a bare identifier, by the item's
 * alias hash. Blocks with a star in their select list, and clauses under WITH CUBE or WITH ROLLUP,
 * are left unchanged. After the ORDER BY rewrite, later duplicates of an earlier ORDER BY item are
 * removed. INSERT, UPDATE and DELETE statements are not descended into. For example SELECT a, b AS
 * c FROM t GROUP BY a, c ORDER BY a becomes GROUP BY 1, 2 ORDER BY 1.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLInsertStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateStatement;

import java.util.List;

/**
 * GROUP BY / ORDER BY 中与select项相同的表达式或别名替换为序号
 */
public class Ordinal extends OptimizerVisitor {
    @Override
    public boolean visit(SQLSelectQueryBlock x) {

        List<SQLSelectItem> selectItems = x.getSelectList();

        for (SQLSelectItem item : selectItems) {
            SQLExpr expr = item.getExpr();

            // A star expands to an unknown number of columns, so list positions would not name
            // columns; the whole block is left as is while its children are still visited.
            if (expr instanceof SQLAllColumnExpr) {
                return true;
            }

            if (expr instanceof SQLPropertyExpr) {
                if (((SQLPropertyExpr) expr).getName().equals("*")) {
                    return true;
                }
            }
        }

        SQLSelectGroupByClause groupBy = x.getGroupBy();

        if (groupBy != null
                && !groupBy.isWithCube()
                && !groupBy.isWithRollUp()
        ) {
            for (int i = 0; i < groupBy.getItems().size(); i++) {
                SQLExpr expr = groupBy.getItems().get(i);

                // An integer item already is a position and is kept as written.
                if (expr instanceof SQLIntegerExpr) {
                    continue;
                }

                for (int j = 0; j < selectItems.size(); j++) {
                    SQLSelectItem selectItem = selectItems.get(j);
                    SQLExpr selectItemExpr = selectItem.getExpr();

                    String alias = selectItem.getAlias();

                    // The position is j + 1 because SQL ordinals start at 1: GROUP BY a over
                    // SELECT x, a gives 2. Each replacement adds to optimizedCount.
                    if (expr.equals(selectItemExpr)) {
                        SQLExpr indexExpr = new SQLIntegerExpr(j + 1);
                        indexExpr.setParent(x);
                        groupBy.getItems().set(i, indexExpr);
                        this.optimizedCount++;
                        break;
                    } else if (
                            alias != null
                                    && expr instanceof SQLIdentifierExpr
                                    && !(selectItem.getExpr() instanceof SQLAggregateExpr)
                                    && selectItem.alias_hash() == ((SQLIdentifierExpr) expr).nameHashCode64()) {
                        // Reached when a bare name equals the alias of a non-aggregate item, e.g.
                        // GROUP BY c with SELECT b AS c; the alias of an aggregate such as
                        // COUNT(*) AS n is never turned into a position.
                        SQLExpr indexExpr = new SQLIntegerExpr(j + 1);
                        indexExpr.setParent(x);
                        groupBy.getItems().set(i, indexExpr);
                        this.optimizedCount++;
                    }
                }
            }
        }

        SQLOrderBy orderBy = x.getOrderBy();

        if (orderBy != null //
                && (groupBy == null
                || (!groupBy.isWithCube()
                && !groupBy.isWithRollUp()))
        ) {
            List<SQLSelectOrderByItem> orderByItems = orderBy.getItems();
            for (int i = 0; i < orderByItems.size(); i++) {
                SQLSelectOrderByItem orderByItem = orderByItems.get(i);
                SQLExpr expr = orderByItem.getExpr();

                // Any literal is skipped, including an integer that already is a position.
                if (expr instanceof SQLLiteralExpr) {
                    continue;
                }

                for (int j = 0; j < selectItems.size(); j++) {
                    SQLSelectItem selectItem = selectItems.get(j);
                    SQLExpr selectItemExpr = selectItem.getExpr();

                    String alias = selectItem.getAlias();

                    if (expr.equals(selectItemExpr)) {
                        orderByItem.setExpr(new SQLIntegerExpr(j + 1));
                        this.optimizedCount++;
                        break;
                    } else if (alias != null && expr instanceof SQLIdentifierExpr && selectItem.alias_hash() == ((SQLIdentifierExpr) expr).nameHashCode64()) {
                        orderByItem.setExpr(new SQLIntegerExpr(j + 1));
                        this.optimizedCount++;
                        break;
                    }
                }
            }

            // Walks backwards so removing index i leaves the indices still to visit unchanged; an
            // item is dropped when indexOf finds an equal item earlier, so ORDER BY a, 1 over a
            // first select item a becomes 1, 1 and then just 1.
            for (int i = orderByItems.size() - 1; i >= 0; i--) {
                SQLSelectOrderByItem orderByItem = orderByItems.get(i);
                int index = orderByItems.indexOf(orderByItem);
                if (index != i) {
                    orderByItems.remove(i);
                }
            }
        }

        return true;
    }

    /**
     * These three overrides return false, which keeps the visitor out of the statement's children,
     * so no query block inside INSERT, UPDATE or DELETE is rewritten.
     */
    @Override
    public boolean visit(SQLInsertStatement x) {
        return false;
    }

    @Override
    public boolean visit(SQLUpdateStatement x) {
        return false;
    }

    @Override
    public boolean visit(SQLDeleteStatement x) {
        return false;
    }
}
