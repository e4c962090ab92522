/*
 * Declares the callbacks a tree walk makes: one visit overload per node type, plus a preVisit
 * hook. Every default returns true and does nothing else, so an implementation overrides only the
 * node types it cares about and still descends through the rest. SQLASTOutputVisitor overrides
 * every visit declared here and returns false from each, printing children itself. It leaves
 * preVisit as the empty default.
 */
package com.alibaba.fastsql.sql.visitor;

import com.alibaba.fastsql.sql.ast.SQLAnnIndex;
import com.alibaba.fastsql.sql.ast.SQLCurrentTimeExpr;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.SQLOver;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAnyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.fastsql.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCaseExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCastExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCharExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLDateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLDecimalExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLExistsExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLExtractExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntervalExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMatchAgainstExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNullExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNumberExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQueryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLRealExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLSmallIntExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLSomeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTinyIntExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLBlockStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.fastsql.sql.ast.statement.SQLCommitStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateViewStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLForStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLInsertStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLValuesTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLWithSubqueryClause;

/**
 * Visits the nodes of the syntax tree. Each visit returns true to have the node's children walked
 * next; the defaults walk everything. preVisit runs before the visit of every node.
 */
public interface SQLASTVisitor {
    /**
     * Empty by default. Override it for work that applies to every node alike, so that no single
     * visit has to repeat it.
     */
    default void preVisit(SQLObject x) {
    }

    /**
     * This is separate from visit(SQLMethodInvokeExpr), even though SQLASTOutputVisitor hands
     * aggregates to printCall as method calls. Code that must handle both has to override both.
     */
    default boolean visit(SQLAggregateExpr x) {
        return true;
    }

    default boolean visit(SQLAllColumnExpr x) {
        return true;
    }

    default boolean visit(SQLAllExpr x) {
        return true;
    }

    /**
     * In SQLASTOutputVisitor this is reached only through a column's ANN index inside CREATE
     * TABLE.
     */
    default boolean visit(SQLAnnIndex x) {
        return true;
    }

    default boolean visit(SQLAnyExpr x) {
        return true;
    }

    default boolean visit(SQLBetweenExpr x) {
        return true;
    }

    default boolean visit(SQLBinaryOpExpr x) {
        return true;
    }

    /**
     * The flat operator chain is kept apart from the nested binary form; both overloads are needed
     * to see every binary operator.
     */
    default boolean visit(SQLBinaryOpExprGroup x) {
        return true;
    }

    default boolean visit(SQLBlockStatement x) {
        return true;
    }

    default boolean visit(SQLBooleanExpr x) {
        return true;
    }

    default boolean visit(SQLCaseExpr x) {
        return true;
    }

    /**
     * The nested item type has its own callback; SQLASTOutputVisitor prints each WHEN ... THEN
     * pair here.
     */
    default boolean visit(SQLCaseExpr.Item x) {
        return true;
    }

    default boolean visit(SQLCastExpr x) {
        return true;
    }

    default boolean visit(SQLCharExpr x) {
        return true;
    }

    default boolean visit(SQLColumnDefinition x) {
        return true;
    }

    default boolean visit(SQLCommitStatement x) {
        return true;
    }

    default boolean visit(SQLCreateTableStatement x) {
        return true;
    }

    default boolean visit(SQLCreateViewStatement x) {
        return true;
    }

    default boolean visit(SQLCurrentTimeExpr x) {
        return true;
    }

    /**
     * Both CAST targets and column types reach SQLASTOutputVisitor through this overload.
     */
    default boolean visit(SQLDataTypeImpl x) {
        return true;
    }

    default boolean visit(SQLDateExpr x) {
        return true;
    }

    default boolean visit(SQLDecimalExpr x) {
        return true;
    }

    default boolean visit(SQLDeleteStatement x) {
        return true;
    }

    default boolean visit(SQLExistsExpr x) {
        return true;
    }

    default boolean visit(SQLExprTableSource x) {
        return true;
    }

    default boolean visit(SQLExtractExpr x) {
        return true;
    }

    default boolean visit(SQLForStatement x) {
        return true;
    }

    default boolean visit(SQLIdentifierExpr x) {
        return true;
    }

    default boolean visit(SQLInListExpr x) {
        return true;
    }

    default boolean visit(SQLInSubQueryExpr x) {
        return true;
    }

    default boolean visit(SQLInsertStatement x) {
        return true;
    }

    default boolean visit(SQLIntegerExpr x) {
        return true;
    }

    default boolean visit(SQLIntervalExpr x) {
        return true;
    }

    /**
     * One callback covers comma joins and keyword joins alike; the join type tells them apart.
     */
    default boolean visit(SQLJoinTableSource x) {
        return true;
    }

    default boolean visit(SQLLimit x) {
        return true;
    }

    default boolean visit(SQLListExpr x) {
        return true;
    }

    default boolean visit(SQLMatchAgainstExpr x) {
        return true;
    }

    default boolean visit(SQLMethodInvokeExpr x) {
        return true;
    }

    default boolean visit(SQLNullExpr x) {
        return true;
    }

    default boolean visit(SQLNumberExpr x) {
        return true;
    }

    /**
     * The ORDER BY clause and each of its items have separate callbacks, and so do GROUP BY and
     * select items.
     */
    default boolean visit(SQLOrderBy x) {
        return true;
    }

    default boolean visit(SQLOver x) {
        return true;
    }

    default boolean visit(SQLPropertyExpr x) {
        return true;
    }

    default boolean visit(SQLQueryExpr x) {
        return true;
    }

    default boolean visit(SQLRealExpr x) {
        return true;
    }

    default boolean visit(SQLSelect x) {
        return true;
    }

    /**
     * A single callback covers both GROUP BY and HAVING, since both live in this clause.
     */
    default boolean visit(SQLSelectGroupByClause x) {
        return true;
    }

    default boolean visit(SQLSelectItem x) {
        return true;
    }

    default boolean visit(SQLSelectOrderByItem x) {
        return true;
    }

    /**
     * Query blocks and unions are different query kinds, so a visitor that handles queries needs
     * both overrides.
     */
    default boolean visit(SQLSelectQueryBlock x) {
        return true;
    }

    default boolean visit(SQLSelectStatement x) {
        return true;
    }

    default boolean visit(SQLSmallIntExpr x) {
        return true;
    }

    default boolean visit(SQLSomeExpr x) {
        return true;
    }

    default boolean visit(SQLSubqueryTableSource x) {
        return true;
    }

    default boolean visit(SQLTimeExpr x) {
        return true;
    }

    default boolean visit(SQLTimestampExpr x) {
        return true;
    }

    default boolean visit(SQLTinyIntExpr x) {
        return true;
    }

    default boolean visit(SQLUnaryExpr x) {
        return true;
    }

    default boolean visit(SQLUnionQuery x) {
        return true;
    }

    /**
     * A union used as a FROM source has its own callback, distinct from SQLUnionQuery. The output
     * visitor uses it to skip the union's bracket flag.
     */
    default boolean visit(SQLUnionQueryTableSource x) {
        return true;
    }

    default boolean visit(SQLUpdateSetItem x) {
        return true;
    }

    default boolean visit(SQLUpdateStatement x) {
        return true;
    }

    default boolean visit(SQLValuesTableSource x) {
        return true;
    }

    default boolean visit(SQLWithSubqueryClause x) {
        return true;
    }

    /**
     * WITH entries get their own callback. SQLASTOutputVisitor visits the clause first and then
     * each entry through printList.
     */
    default boolean visit(SQLWithSubqueryClause.Entry x) {
        return true;
    }
}
