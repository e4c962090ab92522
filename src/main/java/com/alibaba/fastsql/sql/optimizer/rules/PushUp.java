/*
 * Flattens a derived table in FROM into the enclosing query. This applies when the subquery
 * selects only column names (optionally cast) from named tables, with no DISTINCT, GROUP BY, ORDER
 * BY or LIMIT. Its FROM then takes the subquery's place, and its WHERE moves into the outer block
 * or into the join's condition. Names in that WHERE are requalified with the subquery's alias, and
 * replaceAlias rewrites outer references to renamed columns. The subquery's own query is visited
 * first, so nested derived tables are flattened from the inside out. optimize parses SQL, runs one
 * visitor over every statement and prints the result in the same dialect.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAnyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCastExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLExistsExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLSomeExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitorAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * select id, name from (select id, name from cat where id = 5) x => select id, name from cat x where x.id = 5
 */
public class PushUp extends OptimizerVisitor {
    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        SQLSelectQueryBlock queryBlock = x.getSelect().getQueryBlock();
        SQLObject parent = x.getParent();

        // Under an outer join, moving the subquery's WHERE into the ON condition would change
        // which rows the join keeps, so such a subquery is left in place while its children are
        // still visited.
        if (parent instanceof SQLJoinTableSource) {
            SQLJoinTableSource join = (SQLJoinTableSource) parent;
            if (queryBlock != null && queryBlock.getWhere() != null) {
                if (join.getJoinType() != SQLJoinTableSource.JoinType.INNER_JOIN) {
                    return true;
                }
            }
        }

        SQLSelect select = x.getSelect();
        SQLSelectQueryBlock parentQuery = null;

        // 向上找到SQLSelectQueryBlock
        SQLObject enclosing = x.getParent();
        // Nested joins are climbed past so that, for FROM a JOIN (b JOIN (subquery) y), the owning
        // block is still found.
        while (enclosing instanceof SQLJoinTableSource) {
            enclosing = enclosing.getParent();
        }
        if (enclosing instanceof SQLSelectQueryBlock) {
            parentQuery = (SQLSelectQueryBlock) enclosing;

            // A star in the outer list, whether bare, qualified or an aggregate argument, would
            // expand to the pulled-up table's columns rather than the subquery's, so any star
            // stops the flattening.
            for (SQLSelectItem selectItem : parentQuery.getSelectList()) {
                SQLExpr expr = selectItem.getExpr();
                if (expr instanceof SQLAllColumnExpr) {
                    return super.visit(x);
                }
                if (expr instanceof SQLPropertyExpr
                        && ((SQLPropertyExpr) expr).getSimpleName().equalsIgnoreCase("*")) {
                    return super.visit(x);
                }
                if (expr instanceof SQLAggregateExpr) {
                    SQLAggregateExpr agg = (SQLAggregateExpr) expr;
                    for (SQLExpr arg : agg.getArguments()) {
                        if (arg instanceof SQLAllColumnExpr) {
                            return super.visit(x);
                        }
                        if (arg instanceof SQLPropertyExpr
                                && ((SQLPropertyExpr) arg).getSimpleName().equalsIgnoreCase("*")) {
                            return super.visit(x);
                        }
                    }
                }
            }
        }

        SQLObject directParent = x.getParent();
        SQLSelectQuery query = select.getQuery();
        // Visiting the inner query first flattens its own derived tables before this one is
        // judged.
        query.accept(this);

        final String alias = x.getAlias();

        if (query instanceof SQLSelectQueryBlock) {
            SQLSelectQueryBlock subQueryBlock = (SQLSelectQueryBlock) query;

            // A subquery without FROM has no table to pull up.
            if (subQueryBlock.getFrom() == null) {
                return true;
            }

            // The FROM, and below the WHERE, are cloned so the subquery stays intact if a later
            // check gives up.
            SQLTableSource clonedFrom = subQueryBlock.getFrom().clone();
            SQLExpr where = subQueryBlock.getWhere();

            if (alias != null && where != null) {
                where = where.clone();
                final SQLExpr fromTable;
                // fromTable is the table's name expression, so references such as cat.id can be
                // matched; for other sources it stays null and only the table alias is matched.
                if (clonedFrom instanceof SQLExprTableSource) {
                    fromTable = ((SQLExprTableSource) clonedFrom).getExpr();
                } else {
                    fromTable = null;
                }
                // The table's own alias gives way to the subquery's alias too.
                final String fromAlias = clonedFrom.getAlias();

                SQLASTVisitorAdapter visitor = new SQLASTVisitorAdapter() {
                    // Nested subqueries have their own scope, so the rewrite does not enter them;
                    // for IN, only the tested expression on the left is rewritten.
                    @Override
                    public boolean visit(SQLSubqueryTableSource x) {
                        return false;
                    }

                    @Override
                    public boolean visit(SQLInSubQueryExpr x) {
                        x.getExpr().accept(this);
                        return false;
                    }

                    @Override
                    public boolean visit(SQLExistsExpr x) {
                        return false;
                    }

                    @Override
                    public boolean visit(SQLAnyExpr x) {
                        return false;
                    }

                    @Override
                    public boolean visit(SQLAllExpr x) {
                        return false;
                    }

                    @Override
                    public boolean visit(SQLSomeExpr x) {
                        return false;
                    }

                    @Override
                    public boolean visit(SQLIdentifierExpr x) {
                        // A table name, or the table's alias used as a qualifier, becomes the
                        // subquery alias: for (SELECT id FROM cat c WHERE c.id = 5 AND name = 'a')
                        // x the WHERE becomes x.id = 5 AND x.name = 'a'.
                        if (x.equals(fromTable)
                                || x.getParent() instanceof SQLPropertyExpr && x.getName().equals(fromAlias)) {
                            SQLUtils.replaceInParent(x, new SQLIdentifierExpr(alias));
                            return false;
                        }

                        // Any other qualifier, such as another table's alias, is left alone.
                        if (x.getParent() instanceof SQLPropertyExpr) {
                            return false;
                        }

                        // A bare column is qualified with the subquery alias so it stays bound to
                        // the pulled-up table.
                        SQLUtils.replaceInParent(x, new SQLPropertyExpr(alias, x.getName()));
                        return false;
                    }

                    @Override
                    public boolean visit(SQLPropertyExpr x) {
                        // A qualified table name such as db.cat equals the table expression and is
                        // replaced whole; other property expressions are descended so their owner
                        // is checked.
                        if (x.equals(fromTable)) {
                            SQLUtils.replaceInParent(x, new SQLIdentifierExpr(alias));
                            return false;
                        }
                        return true;
                    }
                };
                // A join keeps its tables' own names after it is pulled up, so its WHERE stays.
                if (!(clonedFrom instanceof SQLJoinTableSource)) {
                    where.accept(visitor);
                }
            }

            if (isSimpleQueryBlock(subQueryBlock)) {
                final AtomicBoolean aliasUsed = new AtomicBoolean();
                // A join keeps its tables' names, so any alias.column left in the enclosing block
                // would lose its table; if one exists, the subquery stays.
                if (clonedFrom instanceof SQLJoinTableSource && x.getAlias() != null) {
                    SQLASTVisitorAdapter visitor = new SQLASTVisitorAdapter() {
                        @Override
                        public boolean visit(SQLIdentifierExpr x) {
                            if (x.getName().equals(alias) //
                                    && x.getParent() instanceof SQLPropertyExpr) {
                                aliasUsed.set(true);
                            }
                            return false;
                        }
                    };
                    enclosing.accept(visitor);

                    if (aliasUsed.get()) {
                        return super.visit(x);
                    }
                }

                // A join directly inside another join stays a subquery; a single table takes over
                // the subquery's alias, so outer references like x.id keep working.
                String xAlias = x.getAlias();
                if (clonedFrom instanceof SQLJoinTableSource) {
                    if (x.getParent() instanceof SQLJoinTableSource) {
                        // 如：((SELECT j_s_attnum as attnum, j_t_oid FROM jz_information_schema.jz_attS ) p JOIN ( SELECT j_oid FROM jz_information_schema.jz_class WHERE j_relkind = 'r' ) r ON (j_attrelid = j_oid))
                        return super.visit(x);
                    }
                } else {
                    clonedFrom.setAlias(xAlias);
                }

                if (directParent instanceof SQLJoinTableSource) {
                    SQLJoinTableSource join = (SQLJoinTableSource) directParent;

                    // Outer names are not rewritten here, so a renamed column keeps the subquery.
                    for (SQLSelectItem item : subQueryBlock.getSelectList()) {
                        if (item.getAlias() != null && !item.getAlias().equals(item.getExpr().toString())) {
                            return super.visit(x);
                        }
                    }

                    // join.replace swaps the subquery for its FROM, and the subquery's WHERE is
                    // then added to the join's condition.
                    if (join.replace(x, clonedFrom)) {
                        this.optimizedCount++;
                        join.addCondition(where);

                        // Only for INNER JOIN, whose result does not depend on operand order, do
                        // the plain table and the nested join trade places, so that the join
                        // stands on the left.
                        if (join.getJoinType() == SQLJoinTableSource.JoinType.INNER_JOIN //
                                && join.getLeft() instanceof SQLExprTableSource //
                                && join.getRight() instanceof SQLJoinTableSource) {
                            // swap tables
                            SQLTableSource tmp = join.getLeft();
                            join.setLeft(join.getRight());
                            join.setRight(tmp);
                        }
                    }
                } else if (directParent instanceof SQLSelectQueryBlock) {
                    // Here the subquery is the FROM of a block. The outer select list must match
                    // the inner one item for item, either as an equal item or as a bare name equal
                    // to the inner item's computed alias, and a CAST around the outer expression
                    // is ignored. For select id, name from (select id, name from cat where id = 5)
                    // x this holds, giving select id, name from cat x where x.id = 5.
                    SQLSelectQueryBlock parentQueryBlock = (SQLSelectQueryBlock) directParent;

                    {
                        boolean allMatch = true;
                        if (parentQueryBlock.getSelectList().size()
                                == subQueryBlock.getSelectList().size()) {
                            for (int i = 0; i < parentQueryBlock.getSelectList().size(); ++i) {
                                SQLSelectItem pItem = parentQueryBlock.getSelectList().get(i);
                                SQLExpr pExpr = pItem.getExpr();
                                SQLSelectItem item = subQueryBlock.getSelectList().get(i);

                                if (pExpr instanceof SQLCastExpr) {
                                    pExpr = ((SQLCastExpr) pExpr).getExpr();
                                }

                                if (!pItem.equals(item)
                                        && !(pExpr instanceof SQLIdentifierExpr
                                        && ((SQLIdentifierExpr) pExpr).getName().equals(item.computeAlias()))) {
                                    allMatch = false;
                                    break;
                                }
                            }
                        } else {
                            allMatch = false;
                        }

                        // The identity check requires the subquery to be the block's FROM itself;
                        // renamed columns are then rewritten and the requalified WHERE is added to
                        // the block's condition.
                        if (allMatch && parentQuery.getFrom() == x) {
                            parentQuery.setFrom(clonedFrom);
                            optimizedCount++;
                            replaceAlias(subQueryBlock, parentQuery, alias);
                            parentQuery.addCondition(where);
                        }
                    }
                } else {
                    return super.visit(x);
                }
            }
        }
        return super.visit(x);
    }

    /**
     * Rewrites references in parent to columns the subquery renamed. Each inner item whose alias
     * differs from its name is recorded, keyed by alias hash, as a clone of its expression with
     * names qualified by tabSrcAlias, unless the FROM is a join whose names stay as written. Every
     * identifier in parent whose name hash is a key is then replaced with a fresh clone. So with
     * select name as n from cat under alias x, an outer n becomes x.name.
     */
    private void replaceAlias(SQLSelectQueryBlock queryBlock, SQLSelectQueryBlock parent, final String tabSrcAlias) {
        final Map<Long, SQLExpr> map = new HashMap<Long, SQLExpr>();

        // 将表tb的名称都改成别名,并保存到map集合中
        for (SQLSelectItem selectItem : queryBlock.getSelectList()) {
            String alias = selectItem.getAlias();

            SQLExpr expr = selectItem.getExpr().clone();

            boolean changed = false;
            if (alias != null) {
                if (expr instanceof SQLName) {
                    if (!alias.equals(expr.toString())) {
                        changed = true;
                    }
                } else {
                    changed = true;
                }
            }

            if (changed) {
                SQLASTVisitorAdapter visitor = new SQLASTVisitorAdapter() {
                    @Override
                    public boolean visit(SQLIdentifierExpr x) {
                        SQLUtils.replaceInParent(x, new SQLPropertyExpr(tabSrcAlias, x.getName()));
                        return false;
                    }

                    @Override
                    public boolean visit(SQLPropertyExpr x) {
                        // The table now stands under the subquery's alias.
                        x.setOwner(tabSrcAlias);
                        return false;
                    }
                };
                // As with WHERE, a join's names stay as written.
                if (!(queryBlock.getFrom() instanceof SQLJoinTableSource)) {
                    expr.accept(visitor);
                }
                map.put(selectItem.alias_hash(), expr);
            }
        }

        // No renamed column means there is nothing in the parent to rewrite.
        if (map.size() == 0) {
            return;
        }

        SQLASTVisitorAdapter visitor = new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLIdentifierExpr x) {
                Long hash = x.nameHashCode64();
                SQLExpr expr = map.get(hash);
                if (expr != null) {
                    // Each replacement gets its own clone, so no node is shared between two places
                    // in the tree.
                    SQLUtils.replaceInParent(x, expr.clone());
                }
                return false;
            }
        };

        parent.accept(visitor);
    }

    /**
     * Accepts a block only with no DISTINCT, LIMIT, ORDER BY or GROUP BY, every select item a name
     * (a CAST around one is unwrapped), and a FROM of plain named tables or joins of them. WHERE
     * is allowed because it is moved, and an empty select list passes the loop.
     */
    private static boolean isSimpleQueryBlock(SQLSelectQueryBlock x) {
        if (x.getDistionOption() != 0) {
            return false;
        }
        if (x.getLimit() != null || x.getOrderBy() != null) {
            return false;
        }
        if (x.getGroupBy() != null) {
            return false;
        }
        for (SQLSelectItem selectItem : x.getSelectList()) {
            SQLExpr expr = selectItem.getExpr();
            if (expr instanceof SQLCastExpr) {
                expr = ((SQLCastExpr) expr).getExpr();
            }
            if (!(expr instanceof SQLName)) {
                return false;
            }
        }

        return isSimple(x.getFrom());
    }

    /**
     * Recurses through joins. A leaf passes only when it is a table source whose expression is a
     * name, so a subquery, a source with a non-name expression, or null fails.
     */
    private static boolean isSimple(SQLTableSource tableSource) {
        if (tableSource instanceof SQLExprTableSource
                && ((SQLExprTableSource) tableSource).getExpr() instanceof SQLName) {
            return true;
        }

        if (tableSource instanceof SQLJoinTableSource) {
            SQLJoinTableSource join = (SQLJoinTableSource) tableSource;
            return isSimple(join.getLeft()) && isSimple(join.getRight());
        }

        return false;
    }

    /**
     * One visitor is shared by every statement, so its optimizedCount totals all rewrites; the
     * statements are then printed back in the given dialect.
     */
    public static String optimize(String sql, DbType dbType) {
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, dbType);

        PushUp visitor = new PushUp();

        for (int i = 0; i < stmtList.size(); ++i) {
            SQLStatement stmt = stmtList.get(i);
            stmt.accept(visitor);
        }

        return SQLUtils.toSQLString(stmtList, dbType);
    }
}
