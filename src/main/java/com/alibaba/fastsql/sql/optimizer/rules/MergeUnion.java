/*
 * Merges the branches of a plain UNION that select the same shape into one query block whose WHERE
 * ORs the branch conditions together. Two layouts are handled. In a flattened union with more than
 * two relations, matching later relations are folded into a clone of the first and then removed.
 * In a binary union, children are visited first so inner unions are merged bottom-up, and the
 * merged block then replaces the union in its parent.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQueryTableSource;

import java.util.ArrayList;
import java.util.List;

/**
 * (a, b, c) union (select a, b, c) union (select a, b, c)
 * to
 * a, b, c
 */
public class MergeUnion
        extends OptimizerVisitor {
    @Override
    public boolean visit(SQLUnionQuery x) {
        // Only UNION is rewritten; every other operator returns true, so the visitor descends into
        // its children as usual.
        switch (x.getOperator()) {
            case UNION:
                if (x.getRelations().size() > 2) {
                    // like (a,b,c,d,e)
                    for (SQLSelectQuery relation : x.getRelations()) {
                        // Relations are visited before merging so that unions nested inside them
                        // are merged first.
                        relation.accept(this);
                    }

                    if (x.getRelations().get(0) instanceof SQLSelectQueryBlock) {
                        // The first relation is cloned so its WHERE can collect OR terms without
                        // touching the original until the final set; later relations are compared
                        // against this growing clone.
                        SQLSelectQueryBlock first = (SQLSelectQueryBlock) x.getRelations().get(0).clone();

                        List<Integer> indices = new ArrayList<Integer>();
                        for (int i = 1; i < x.getRelations().size(); i++) {
                            SQLSelectQuery item = x.getRelations().get(i);
                            if (item instanceof SQLSelectQueryBlock) {
                                SQLSelectQueryBlock right = (SQLSelectQueryBlock) item;
                                if (first.equalsForMergeJoin(right)) {
                                    // A matching relation without WHERE, or any match while the
                                    // first has none, is skipped here and not added to indices, so
                                    // it stays in the union.
                                    if (right.getWhere() == null || first.getWhere() == null) {
                                        continue;
                                    }
                                    // The right WHERE is cloned because the right block leaves the
                                    // union while its condition lives on in the merged block.
                                    SQLExpr rightWhere = right.getWhere().clone();
                                    if (rightWhere instanceof SQLBinaryOpExpr) {
                                        // An AND condition is marked bracketed so it prints in
                                        // parentheses inside the OR, e.g. a = 1 OR (b = 2 AND c =
                                        // 3).
                                        if (((SQLBinaryOpExpr) rightWhere).getOperator() == SQLBinaryOperator.BooleanAnd) {
                                            ((SQLBinaryOpExpr) rightWhere).setBracket(true);
                                        }
                                    }

                                    first.whereOr(rightWhere);
                                    // whereOr can yield an OR group, which optimize() may then
                                    // simplify.
                                    if (first.getWhere() instanceof SQLBinaryOpExprGroup) {
                                        ((SQLBinaryOpExprGroup) first.getWhere()).optimize();
                                    }

                                    indices.add(i);
                                }
                            }
                        }

                        if (indices.size() > 0) {
                            // Removal runs from the highest index down so earlier positions stay
                            // valid; with indices [2, 4], removing 2 first would shift the
                            // relation at 4 to 3.
                            for (int i = indices.size() - 1; i >= 0; i--) {
                                x.getRelations().remove(indices.get(i).intValue());
                            }
                            // Relation 0 is replaced by the merged clone, and its parent link is
                            // reset so it belongs to this union.
                            x.getRelations().set(0, first);
                            first.setParent(x);
                        }
                    }
                    // Returns false because every relation was already visited above.
                    return false;
                }

                // Both sides are visited first. A side that is itself a union of matching blocks
                // replaces itself in x with its merged block, so the check below can see two query
                // blocks.
                x.getLeft().accept(this);
                x.getRight().accept(this);

                if (x.getLeft() instanceof SQLSelectQueryBlock && x.getRight() instanceof SQLSelectQueryBlock) {
                    SQLSelectQueryBlock left = (SQLSelectQueryBlock) x.getLeft();
                    SQLSelectQueryBlock right = (SQLSelectQueryBlock) x.getRight();

                    if (left.equalsForMergeJoin(right)) {
                        // The merged block is a fresh clone of the left side; only its WHERE is
                        // changed.
                        SQLSelectQueryBlock queryBlock = left.clone();
                        if (right.getWhere() == null || left.getWhere() == null) {
                            // A side without WHERE keeps every row, so the merged block has none.
                            queryBlock.setWhere(null);
                        } else {
                            SQLExpr rightWhere = right.getWhere().clone();
                            if (rightWhere instanceof SQLBinaryOpExpr) {
                                if (((SQLBinaryOpExpr) rightWhere).getOperator() == SQLBinaryOperator.BooleanAnd) {
                                    ((SQLBinaryOpExpr) rightWhere).setBracket(true);
                                }
                            }

                            queryBlock.whereOr(rightWhere);
                            if (queryBlock.getWhere() instanceof SQLBinaryOpExprGroup) {
                                ((SQLBinaryOpExprGroup) queryBlock.getWhere()).optimize();
                            }
                        }

                        // The merged block takes x's place in its parent. When the parent is
                        // neither a union nor the FROM of a query block, nothing is replaced and
                        // the merge is dropped.
                        SQLObject parent = x.getParent();

                        if (parent instanceof SQLUnionQuery) {
                            SQLUnionQuery union = (SQLUnionQuery) parent;
                            // Identity comparison finds which side of the parent union x occupies.
                            if (union.getLeft() == x) {
                                union.setLeft(queryBlock);
                            } else {
                                union.setRight(queryBlock);
                            }
                            return false;
                        } else if (parent instanceof SQLUnionQueryTableSource) {
                            if (parent.getParent() instanceof SQLSelectQueryBlock) {
                                SQLSelectQueryBlock parentParent = (SQLSelectQueryBlock) parent.getParent();
                                if (parentParent.getFrom() == parent) {
                                    // The merged block is a single query, not a union, so it gets
                                    // a plain subquery source under the same alias.
                                    parentParent.setFrom(new SQLSubqueryTableSource(queryBlock, ((SQLUnionQueryTableSource) parent).getAlias()));
                                    return false;
                                }
                            }
                        }
                    }
                }
                // Returns false on every UNION path because both children were already visited.
                return false;
            default:
                return true;
        }
    }

}
