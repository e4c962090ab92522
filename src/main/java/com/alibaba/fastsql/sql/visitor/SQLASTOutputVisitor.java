/*
 * Turns a parsed SQL tree back into SQL text by appending to one caller-supplied StringBuilder.
 * Each visit method writes its node's keywords and prints its children itself through print,
 * printList and printOperand, so no child is walked a second time. Expressions go through priority
 * and printOperand, which compare binding strength to decide where parentheses are needed. Unions
 * and joins follow their own bracketing rules. printStatement wraps a statement with its comments
 * and semicolon. The buffer is only ever appended to, so several statements can be printed into it
 * one after another.
 */
package com.alibaba.fastsql.sql.visitor;

import com.alibaba.fastsql.sql.ast.SQLAnnIndex;
import com.alibaba.fastsql.sql.ast.SQLCurrentTimeExpr;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.SQLOver;
import com.alibaba.fastsql.sql.ast.SQLStatement;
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
import com.alibaba.fastsql.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQuantifiedExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQueryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLRealExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLSmallIntExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLSomeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTinyIntExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLUnaryOperator;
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
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLValuesTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLWithSubqueryClause;

import java.math.BigDecimal;
import java.util.List;

/**
 * Prints a tree as SQL on one line: keywords in upper case, single spaces, names as stored.
 * Parentheses come from the bracket flags and from operator precedence, so that the text parses
 * back to the same tree. Every visit prints its node and returns false.
 */
public class SQLASTOutputVisitor implements SQLASTVisitor {
    /**
     * Priority of anything that never needs parentheses: literals, names, calls, subqueries and
     * bracketed binary expressions. Used plus one as a minimum, it puts parentheses round any
     * operand whose priority is at most PRIMARY.
     */
    private static final int PRIMARY = 1000;
    /**
     * NOT binds looser than BETWEEN and IN at 50, so NOT a BETWEEN 1 AND 2 prints with no inner
     * parentheses.
     */
    private static final int NOT_PRIORITY = 40;
    private static final int COMPARISON_PRIORITY = 50;
    /**
     * Minimum for BETWEEN bounds. A bound that binds looser than 60, such as a nested BETWEEN or
     * IN at 50, is bracketed so its keywords cannot run into the surrounding BETWEEN ... AND.
     */
    private static final int BITWISE_OR_PRIORITY = 60;
    /**
     * Priority of every unary operator except NOT. Its operand is printed with a minimum of 121,
     * so a binary operand whose operator priority is 120 or less gets parentheses.
     */
    private static final int UNARY_PRIORITY = 120;

    /**
     * Owned by the caller. The visitor only appends, and reads back nothing but the length, which
     * printCall uses to place blanks.
     */
    private final StringBuilder out;

    public SQLASTOutputVisitor(StringBuilder out) {
        this.out = out;
    }

    /**
     * Prints a statement with the comments around it, and its semicolon when it has one and
     * withSemi is set.
     */
    public void printStatement(SQLStatement x, boolean withSemi) {
        // Before-comments go out verbatim, each ending in a newline, so the statement itself
        // starts on a fresh line.
        printComments(x.getBeforeCommentsDirect());
        x.accept(this);
        // The semicolon needs both the caller's flag and the statement's own flag; if either is
        // false, nothing is added.
        if (withSemi && x.isAfterSemi()) {
            out.append(';');
        }
        // After-comments follow the semicolon, each starting on a new line; a null list prints
        // nothing, as in printComments.
        List<String> afterComments = x.getAfterCommentsDirect();
        if (afterComments != null) {
            for (String comment : afterComments) {
                out.append('\n').append(comment);
            }
        }
    }

    private void printComments(List<String> comments) {
        if (comments != null) {
            for (String comment : comments) {
                out.append(comment).append('\n');
            }
        }
    }

    private void print(String text) {
        out.append(text);
    }

    private void print(SQLObject x) {
        x.accept(this);
    }

    /**
     * Items are separated by ", " with nothing before the first; an empty list prints nothing at
     * all.
     */
    private void printList(List<? extends SQLObject> items) {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            items.get(i).accept(this);
        }
    }

    /**
     * An empty list still prints "()".
     */
    private void printParenList(List<? extends SQLObject> items) {
        out.append('(');
        printList(items);
        out.append(')');
    }

    /**
     * Higher numbers bind tighter. A bracketed binary expression counts as PRIMARY because its own
     * visit prints the parentheses, so printOperand must not add a second pair. A binary group is
     * not checked for a bracket flag, and its visit prints none.
     */
    private static int priority(SQLExpr x) {
        if (x instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binary = (SQLBinaryOpExpr) x;
            return binary.isBracket() ? PRIMARY : binary.getOperator().priority;
        }
        if (x instanceof SQLBinaryOpExprGroup) {
            return ((SQLBinaryOpExprGroup) x).getOperator().priority;
        }
        if (x instanceof SQLUnaryExpr) {
            // NOT gets 40 and every other unary operator gets 120.
            return ((SQLUnaryExpr) x).getOperator() == SQLUnaryOperator.Not ? NOT_PRIORITY : UNARY_PRIORITY;
        }
        // BETWEEN and both IN forms share level 50. Everything else counts as PRIMARY, so it is
        // never wrapped unless the minimum is above PRIMARY.
        if (x instanceof SQLBetweenExpr || x instanceof SQLInListExpr || x instanceof SQLInSubQueryExpr) {
            return COMPARISON_PRIORITY;
        }
        return PRIMARY;
    }

    /**
     * Prints an operand, in parentheses when it binds looser than minPriority.
     */
    private void printOperand(SQLExpr x, int minPriority) {
        // The test is strictly less than, so an operand at exactly minPriority is printed bare.
        // For example, the left child of a - b - c has the parent's own operator priority p, and p
        // < p is false.
        boolean paren = priority(x) < minPriority;
        if (paren) {
            out.append('(');
        }
        x.accept(this);
        if (paren) {
            out.append(')');
        }
    }

    /**
     * Doubles every embedded single quote, so it's becomes 'it''s'; all other characters are
     * copied unchanged.
     */
    private static String quote(String text) {
        return '\'' + text.replace("'", "''") + '\'';
    }

    /**
     * Typed literal form: the type keyword, a blank, then the quoted text, e.g. TINYINT '5'.
     */
    private void printTyped(String type, String text) {
        out.append(type).append(' ').append(quote(text));
    }

    // ---------------------------------------------------------------- expressions

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        print(x.getName());
        return false;
    }

    @Override
    public boolean visit(SQLPropertyExpr x) {
        // The owner goes through the visitor, so it can itself be a property, giving a.b.c. The
        // name after the dot is appended as stored.
        print(x.getOwner());
        out.append('.').append(x.getName());
        return false;
    }

    @Override
    public boolean visit(SQLAllColumnExpr x) {
        print("*");
        return false;
    }

    @Override
    public boolean visit(SQLCharExpr x) {
        print(quote(x.getText()));
        return false;
    }

    @Override
    public boolean visit(SQLIntegerExpr x) {
        // Uses the number's own toString, unlike SQLNumberExpr, which forces plain notation.
        print(x.getNumber().toString());
        return false;
    }

    @Override
    public boolean visit(SQLNumberExpr x) {
        Number number = x.getNumber();
        // A number that is not a BigDecimal is parsed from its toString so that toPlainString can
        // drop exponent notation. For example, a Double 1.0E10 prints as 10000000000.
        BigDecimal decimal = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
        print(decimal.toPlainString());
        return false;
    }

    @Override
    public boolean visit(SQLDecimalExpr x) {
        // toPlainString keeps the literal out of exponent form, so a value of 1E+3 prints as
        // DECIMAL '1000'.
        printTyped("DECIMAL", x.getNumber().toPlainString());
        return false;
    }

    @Override
    public boolean visit(SQLRealExpr x) {
        printTyped("REAL", x.getNumber().toString());
        return false;
    }

    @Override
    public boolean visit(SQLTinyIntExpr x) {
        printTyped("TINYINT", x.getNumber().toString());
        return false;
    }

    @Override
    public boolean visit(SQLSmallIntExpr x) {
        printTyped("SMALLINT", x.getNumber().toString());
        return false;
    }

    @Override
    public boolean visit(SQLDateExpr x) {
        printTyped("DATE", x.getLiteral());
        return false;
    }

    @Override
    public boolean visit(SQLTimeExpr x) {
        printTyped("TIME", x.getLiteral());
        return false;
    }

    @Override
    public boolean visit(SQLTimestampExpr x) {
        printTyped("TIMESTAMP", x.getLiteral());
        return false;
    }

    @Override
    public boolean visit(SQLBooleanExpr x) {
        print(x.getBooleanValue() ? "TRUE" : "FALSE");
        return false;
    }

    @Override
    public boolean visit(SQLNullExpr x) {
        print("NULL");
        return false;
    }

    @Override
    public boolean visit(SQLCurrentTimeExpr x) {
        // The keyword comes from the type's name field, not from Enum.name().
        print(x.getType().name);
        return false;
    }

    @Override
    public boolean visit(SQLBinaryOpExpr x) {
        // Parentheses here come only from the node's flag. priority() reports a bracketed node as
        // PRIMARY, so the parent adds no second pair.
        if (x.isBracket()) {
            out.append('(');
        }
        // The left operand is allowed at the same priority and the right needs one higher, so
        // chains read left to right. For a - (b - c), the right child has p < p + 1 and keeps its
        // parentheses, while (a - b) - c prints as a - b - c.
        int priority = x.getOperator().priority;
        printOperand(x.getLeft(), priority);
        out.append(' ').append(x.getOperator().name).append(' ');
        printOperand(x.getRight(), priority + 1);
        if (x.isBracket()) {
            out.append(')');
        }
        return false;
    }

    @Override
    public boolean visit(SQLBinaryOpExprGroup x) {
        // Prints item0 op item1 op item2. The first item may sit at the group's own priority and
        // later items need one higher, the same left-to-right rule as visit(SQLBinaryOpExpr). The
        // group prints no parentheses of its own.
        int priority = x.getOperator().priority;
        List<SQLExpr> items = x.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.append(' ').append(x.getOperator().name).append(' ');
            }
            printOperand(items.get(i), i == 0 ? priority : priority + 1);
        }
        return false;
    }

    @Override
    public boolean visit(SQLUnaryExpr x) {
        SQLExpr expr = x.getExpr();
        // The operand is printed with a minimum of 41. BETWEEN and IN (50) stay bare, but a nested
        // NOT (40) is bracketed, giving NOT (NOT x).
        if (x.getOperator() == SQLUnaryOperator.Not) {
            print("NOT ");
            printOperand(expr, NOT_PRIORITY + 1);
            return false;
        }
        print(x.getOperator().name);
        // A negative operand keeps its own sign apart, so that no "--" starts a comment.
        boolean signed = expr instanceof SQLUnaryExpr
                || (expr instanceof SQLNumericLiteralExpr && expr.toString().startsWith("-"));
        // PRIMARY + 1 brackets every operand that priority() rates at PRIMARY or below, including
        // any nested unary. So the sign and the operand's own leading minus are always separated
        // by a parenthesis.
        printOperand(expr, signed ? PRIMARY + 1 : UNARY_PRIORITY + 1);
        return false;
    }

    @Override
    public boolean visit(SQLBetweenExpr x) {
        // The tested expression is printed with a minimum of 51, so a nested BETWEEN or IN is
        // bracketed. The bounds use the minimum of 60 described at BITWISE_OR_PRIORITY.
        printOperand(x.getTestExpr(), COMPARISON_PRIORITY + 1);
        print(x.isNot() ? " NOT BETWEEN " : " BETWEEN ");
        printOperand(x.getBeginExpr(), BITWISE_OR_PRIORITY);
        print(" AND ");
        printOperand(x.getEndExpr(), BITWISE_OR_PRIORITY);
        return false;
    }

    @Override
    public boolean visit(SQLInListExpr x) {
        // Uses the same test-side rule as BETWEEN. The target list is always printed in
        // parentheses, even when it is empty.
        printOperand(x.getExpr(), COMPARISON_PRIORITY + 1);
        print(x.isNot() ? " NOT IN " : " IN ");
        printParenList(x.getTargetList());
        return false;
    }

    @Override
    public boolean visit(SQLInSubQueryExpr x) {
        printOperand(x.getExpr(), COMPARISON_PRIORITY + 1);
        print(x.isNot() ? " NOT IN (" : " IN (");
        print(x.getSubQuery());
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLExistsExpr x) {
        // EXISTS has no left operand, only the keyword, with NOT when set, and the bracketed
        // subquery.
        print(x.isNot() ? "NOT EXISTS (" : "EXISTS (");
        print(x.getSubQuery());
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLQueryExpr x) {
        // A scalar subquery is always wrapped here, whatever bracket flag the query itself
        // carries.
        print("(");
        print(x.getSubQuery());
        print(")");
        return false;
    }

    /**
     * The comparison operator before ALL, ANY or SOME belongs to the enclosing binary expression;
     * this prints only the keyword and the bracketed subquery. It returns false for the visits
     * that delegate to it.
     */
    private boolean printQuantified(String keyword, SQLQuantifiedExpr x) {
        print(keyword);
        print(" (");
        print(x.getSubQuery());
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLAllExpr x) {
        return printQuantified("ALL", x);
    }

    @Override
    public boolean visit(SQLAnyExpr x) {
        return printQuantified("ANY", x);
    }

    @Override
    public boolean visit(SQLSomeExpr x) {
        return printQuantified("SOME", x);
    }

    @Override
    public boolean visit(SQLListExpr x) {
        // A parenthesised expression list such as the row value (1, 2).
        printParenList(x.getItems());
        return false;
    }

    @Override
    public boolean visit(SQLCaseExpr x) {
        // A simple CASE prints its value expression right after CASE; a searched CASE has none.
        // Each item prints as WHEN ... THEN ... through visit(SQLCaseExpr.Item) with a leading
        // blank, and ELSE appears only when set.
        print("CASE");
        if (x.getValueExpr() != null) {
            print(" ");
            print(x.getValueExpr());
        }
        for (SQLCaseExpr.Item item : x.getItems()) {
            print(" ");
            print(item);
        }
        if (x.getElseExpr() != null) {
            print(" ELSE ");
            print(x.getElseExpr());
        }
        print(" END");
        return false;
    }

    @Override
    public boolean visit(SQLCaseExpr.Item x) {
        print("WHEN ");
        print(x.getConditionExpr());
        print(" THEN ");
        print(x.getValueExpr());
        return false;
    }

    @Override
    public boolean visit(SQLCastExpr x) {
        // TRY_CAST and CAST share the rest of the layout, e.g. CAST(x AS INT).
        print(x.isTry() ? "TRY_CAST(" : "CAST(");
        print(x.getExpr());
        print(" AS ");
        print(x.getDataType());
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLDataTypeImpl x) {
        // Arguments appear in parentheses only when present, so VARCHAR(10) prints with them and
        // INT prints with no empty pair.
        print(x.getName());
        if (!x.getArguments().isEmpty()) {
            printParenList(x.getArguments());
        }
        return false;
    }

    @Override
    public boolean visit(SQLIntervalExpr x) {
        print("INTERVAL ");
        print(x.getValue());
        // The unit's name field is appended after the value, e.g. INTERVAL 3 DAY.
        out.append(' ').append(x.getUnit().name);
        return false;
    }

    @Override
    public boolean visit(SQLExtractExpr x) {
        // Prints the unit first, then FROM and the value, e.g. EXTRACT(YEAR FROM d).
        out.append("EXTRACT(").append(x.getUnit().name).append(" FROM ");
        print(x.getValue());
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLMatchAgainstExpr x) {
        // Prints as MATCH (a, b) AGAINST ('text' modifier). The modifier is appended verbatim, and
        // only when set.
        print("MATCH ");
        printParenList(x.getColumns());
        print(" AGAINST (");
        print(x.getAgainst());
        if (x.getSearchModifier() != null) {
            out.append(' ').append(x.getSearchModifier());
        }
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLMethodInvokeExpr x) {
        // Plain calls never print DISTINCT; only aggregates pass that flag on.
        printCall(x, false);
        return false;
    }

    @Override
    public boolean visit(SQLAggregateExpr x) {
        printCall(x, x.isDistinct());
        // The window clause follows the call's closing parenthesis, e.g. SUM(a) OVER (PARTITION BY
        // b).
        if (x.getOver() != null) {
            print(" ");
            print(x.getOver());
        }
        return false;
    }

    /**
     * name(args), with the special forms TRIM(BOTH x FROM s) and SUBSTRING(s FROM a FOR b).
     */
    private void printCall(SQLMethodInvokeExpr x, boolean distinct) {
        // An owner turns the call into a qualified one, such as s.f(x).
        if (x.getOwner() != null) {
            print(x.getOwner());
            print(".");
        }
        if (x.getMethodName() != null) {
            print(x.getMethodName());
        }
        print("(");
        // Records where the argument area starts. space(start) then adds a blank only if something
        // has already been written inside the parentheses. So COUNT(DISTINCT a) has no blank after
        // the opening parenthesis but one between DISTINCT and a.
        int start = out.length();
        // TRIM's option comes first, giving TRIM(BOTH x FROM s): option, then argument, then FROM.
        if (x.getTrimOption() != null) {
            print(x.getTrimOption());
        }
        if (distinct) {
            space(start);
            print("DISTINCT");
        }
        if (!x.getArguments().isEmpty()) {
            space(start);
            printList(x.getArguments());
        }
        // FROM and FOR give SUBSTRING(s FROM a FOR b). FROM gets its blank through space(), while
        // FOR always gets a leading blank.
        if (x.getFrom() != null) {
            space(start);
            print("FROM ");
            print(x.getFrom());
        }
        if (x.getFor() != null) {
            print(" FOR ");
            print(x.getFor());
        }
        print(")");
    }

    private void space(int start) {
        if (out.length() > start) {
            out.append(' ');
        }
    }

    @Override
    public boolean visit(SQLOver x) {
        print("OVER (");
        // PARTITION BY and ORDER BY are each optional. The blank between them is printed only when
        // both are present, and with neither the result is OVER ().
        if (!x.getPartitionBy().isEmpty()) {
            print("PARTITION BY ");
            printList(x.getPartitionBy());
        }
        if (x.getOrderBy() != null) {
            if (!x.getPartitionBy().isEmpty()) {
                print(" ");
            }
            print(x.getOrderBy());
        }
        print(")");
        return false;
    }

    // ---------------------------------------------------------------- queries

    @Override
    public boolean visit(SQLSelectStatement x) {
        print(x.getSelect());
        return false;
    }

    @Override
    public boolean visit(SQLSelect x) {
        // Hints are copied verbatim, each followed by a blank, before WITH and the query.
        for (String hint : x.getHints()) {
            out.append(hint).append(' ');
        }
        if (x.getWithSubQuery() != null) {
            print(x.getWithSubQuery());
            print(" ");
        }
        print(x.getQuery());
        return false;
    }

    @Override
    public boolean visit(SQLWithSubqueryClause x) {
        // Entries print as alias AS (query), separated by commas, after a single WITH.
        print("WITH ");
        printList(x.getEntries());
        return false;
    }

    @Override
    public boolean visit(SQLWithSubqueryClause.Entry x) {
        print(x.getAlias());
        print(" AS (");
        print(x.getSubQuery());
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        // The block prints its own parentheses from its flag, and they enclose ORDER BY and LIMIT
        // as well.
        if (x.isBracket()) {
            print("(");
        }
        print("SELECT");
        for (String hint : x.getHints()) {
            out.append(' ').append(hint);
        }
        // Option 2 prints DISTINCT, 1 prints ALL, and any other value prints neither.
        if (x.getDistionOption() == 2) {
            print(" DISTINCT");
        } else if (x.getDistionOption() == 1) {
            print(" ALL");
        }
        print(" ");
        printList(x.getSelectList());
        if (x.getFrom() != null) {
            print(" FROM ");
            print(x.getFrom());
        }
        if (x.getWhere() != null) {
            print(" WHERE ");
            print(x.getWhere());
        }
        // The clause writes its own leading blanks, unlike FROM and WHERE, and it also carries
        // HAVING.
        if (x.getGroupBy() != null) {
            print(x.getGroupBy());
        }
        printOrderByAndLimit(x.getOrderBy(), x.getLimit());
        if (x.isBracket()) {
            print(")");
        }
        return false;
    }

    /**
     * Shared by query blocks and unions. Each clause gets a leading blank and is skipped when
     * null.
     */
    private void printOrderByAndLimit(SQLOrderBy orderBy, SQLLimit limit) {
        if (orderBy != null) {
            print(" ");
            print(orderBy);
        }
        if (limit != null) {
            print(" ");
            print(limit);
        }
    }

    @Override
    public boolean visit(SQLSelectItem x) {
        print(x.getExpr());
        // The alias is always introduced by AS, unlike table aliases in printAlias.
        if (x.getAlias() != null) {
            print(" AS ");
            print(x.getAlias());
        }
        return false;
    }

    /**
     * Prints " GROUP BY ..." and " HAVING ..." after the WHERE of a query block.
     */
    @Override
    public boolean visit(SQLSelectGroupByClause x) {
        if (!x.getItems().isEmpty()) {
            print(" GROUP BY ");
            // ROLLUP or CUBE takes the function form ROLLUP (a, b) only when the clause is marked
            // parenthesised; otherwise the list is followed by WITH ROLLUP or WITH CUBE. When both
            // flags are set, ROLLUP wins in either form.
            if (x.isParen() && (x.isWithRollUp() || x.isWithCube())) {
                print(x.isWithRollUp() ? "ROLLUP " : "CUBE ");
                printParenList(x.getItems());
            } else {
                printList(x.getItems());
                if (x.isWithRollUp()) {
                    print(" WITH ROLLUP");
                } else if (x.isWithCube()) {
                    print(" WITH CUBE");
                }
            }
        }
        // HAVING is printed even when there are no GROUP BY items.
        if (x.getHaving() != null) {
            print(" HAVING ");
            print(x.getHaving());
        }
        return false;
    }

    @Override
    public boolean visit(SQLOrderBy x) {
        print("ORDER BY ");
        printList(x.getItems());
        return false;
    }

    @Override
    public boolean visit(SQLSelectOrderByItem x) {
        print(x.getExpr());
        if (x.getType() != null) {
            // The sort type prints as its enum constant's name(); a null type prints nothing after
            // the expression.
            out.append(' ').append(x.getType().name());
        }
        return false;
    }

    @Override
    public boolean visit(SQLLimit x) {
        print("LIMIT ");
        // The offset comes first in the comma form, so an offset of 10 and a row count of 20 print
        // as LIMIT 10, 20.
        if (x.getOffset() != null) {
            print(x.getOffset());
            print(", ");
        }
        print(x.getRowCount());
        return false;
    }

    @Override
    public boolean visit(SQLUnionQuery x) {
        // A union prints parentheses only from its own flag; printUnionBody never adds an outer
        // pair.
        if (x.isBracket()) {
            print("(");
        }
        printUnionBody(x);
        if (x.isBracket()) {
            print(")");
        }
        return false;
    }

    /**
     * Relations are joined by the operator's name field. A later relation that is an unbracketed
     * union is wrapped, giving A op (B op C), while an unbracketed union in first place prints
     * bare. ORDER BY and LIMIT follow the last relation.
     */
    private void printUnionBody(SQLUnionQuery x) {
        List<SQLSelectQuery> relations = x.getRelations();
        for (int i = 0; i < relations.size(); i++) {
            SQLSelectQuery relation = relations.get(i);
            if (i > 0) {
                out.append(' ').append(x.getOperator().name).append(' ');
            }
            boolean paren = i > 0 && relation instanceof SQLUnionQuery && !relation.isBracket();
            if (paren) {
                print("(");
            }
            print(relation);
            if (paren) {
                print(")");
            }
        }
        printOrderByAndLimit(x.getOrderBy(), x.getLimit());
    }

    // ---------------------------------------------------------------- table sources

    private void printAlias(SQLTableSource x) {
        // The alias follows a single blank with no AS, unlike select items.
        if (x.getAlias() != null) {
            out.append(' ').append(x.getAlias());
        }
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        print(x.getExpr());
        printAlias(x);
        return false;
    }

    /**
     * A join as the right operand is bracketed, and so is a comma join as the left operand of
     * another join, since a comma binds looser than JOIN.
     */
    @Override
    public boolean visit(SQLJoinTableSource x) {
        boolean comma = x.getJoinType() == SQLJoinTableSource.JoinType.COMMA;
        SQLTableSource left = x.getLeft();
        // The left side is bracketed only when a comma join sits under a keyword join: (a, b) JOIN
        // c.
        printJoinOperand(left, !comma && left instanceof SQLJoinTableSource
                && ((SQLJoinTableSource) left).getJoinType() == SQLJoinTableSource.JoinType.COMMA);
        if (comma) {
            print(", ");
        } else {
            // A keyword join prints the join type's name field between blanks.
            out.append(' ').append(x.getJoinType().name).append(' ');
        }
        SQLTableSource right = x.getRight();
        // Under a keyword join, any join on the right is bracketed. Under a comma, only a comma
        // join is: a, (b, c) is bracketed, while a, b JOIN c stays bare.
        printJoinOperand(right, right instanceof SQLJoinTableSource
                && (!comma || ((SQLJoinTableSource) right).getJoinType() == SQLJoinTableSource.JoinType.COMMA));
        // ON follows the right operand, so it belongs to this join and not to a bracketed inner
        // one.
        if (x.getCondition() != null) {
            print(" ON ");
            print(x.getCondition());
        }
        return false;
    }

    private void printJoinOperand(SQLTableSource x, boolean paren) {
        if (paren) {
            print("(");
        }
        print(x);
        if (paren) {
            print(")");
        }
    }

    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        // The alias goes after the closing parenthesis: (SELECT ...) t.
        print("(");
        print(x.getSelect());
        print(")");
        printAlias(x);
        return false;
    }

    @Override
    public boolean visit(SQLUnionQueryTableSource x) {
        print("(");
        // Calls printUnionBody directly, so the union's own bracket flag is ignored and these are
        // the only parentheses.
        printUnionBody(x.getUnion());
        print(")");
        printAlias(x);
        return false;
    }

    @Override
    public boolean visit(SQLValuesTableSource x) {
        // Prints the rows, then the alias, then the optional column list: (VALUES ...) t (c1, c2).
        print("(VALUES ");
        printList(x.getValues());
        print(")");
        printAlias(x);
        if (!x.getColumns().isEmpty()) {
            print(" ");
            printParenList(x.getColumns());
        }
        return false;
    }

    // ---------------------------------------------------------------- other statements

    @Override
    public boolean visit(SQLInsertStatement x) {
        print("INSERT INTO ");
        print(x.getTableSource());
        // The column list is printed only when there are columns. A query source takes precedence
        // over VALUES rows.
        if (!x.getColumns().isEmpty()) {
            print(" ");
            printParenList(x.getColumns());
        }
        if (x.getQuery() != null) {
            print(" ");
            print(x.getQuery());
        } else {
            print(" VALUES ");
            printList(x.getValues());
        }
        return false;
    }

    @Override
    public boolean visit(SQLUpdateStatement x) {
        print("UPDATE ");
        print(x.getTableSource());
        print(" SET ");
        printList(x.getItems());
        // WHERE is left out when null, so an UPDATE without it covers every row.
        printWhere(x.getWhere());
        return false;
    }

    private void printWhere(SQLExpr where) {
        if (where != null) {
            print(" WHERE ");
            print(where);
        }
    }

    @Override
    public boolean visit(SQLUpdateSetItem x) {
        // Prints column = value; visit(SQLUpdateStatement) separates several items with commas.
        print(x.getColumn());
        print(" = ");
        print(x.getValue());
        return false;
    }

    @Override
    public boolean visit(SQLDeleteStatement x) {
        print("DELETE FROM ");
        print(x.getTableSource());
        printWhere(x.getWhere());
        return false;
    }

    @Override
    public boolean visit(SQLCreateTableStatement x) {
        print("CREATE TABLE ");
        print(x.getTableSource());
        print(" (");
        printList(x.getColumns());
        // ANN indexes are gathered after all column definitions, in column order, inside the same
        // parentheses, e.g. (a INT, b VARCHAR(8), ANN INDEX i (b)).
        for (SQLColumnDefinition column : x.getColumns()) {
            if (column.getAnnIndex() != null) {
                print(", ");
                print(column.getAnnIndex());
            }
        }
        print(")");
        return false;
    }

    @Override
    public boolean visit(SQLColumnDefinition x) {
        print(x.getName());
        print(" ");
        print(x.getDataType());
        // NOT NULL is printed before DEFAULT.
        if (x.isNotNull()) {
            print(" NOT NULL");
        }
        if (x.getDefaultExpr() != null) {
            print(" DEFAULT ");
            print(x.getDefaultExpr());
        }
        return false;
    }

    @Override
    public boolean visit(SQLAnnIndex x) {
        print("ANN INDEX ");
        // The index name is optional. The distance enum's name() is quoted like a string literal,
        // giving DISTANCE = 'NAME'.
        if (x.getName() != null) {
            print(x.getName());
            print(" ");
        }
        print("(");
        print(x.getColumn());
        print(")");
        if (x.getDistance() != null) {
            print(" DISTANCE = ");
            print(quote(x.getDistance().name()));
        }
        return false;
    }

    @Override
    public boolean visit(SQLCreateViewStatement x) {
        print("CREATE VIEW ");
        print(x.getName());
        // The view's column list is printed only when there are columns.
        if (!x.getColumns().isEmpty()) {
            print(" ");
            printParenList(x.getColumns());
        }
        print(" AS ");
        print(x.getSubQuery());
        return false;
    }

    @Override
    public boolean visit(SQLCommitStatement x) {
        print("COMMIT");
        return false;
    }

    /**
     * Every statement, the last one included, is followed by "; ", so a one-statement block prints
     * BEGIN COMMIT; END.
     */
    private void printStatements(List<SQLStatement> statements) {
        for (SQLStatement statement : statements) {
            print(statement);
            print("; ");
        }
    }

    @Override
    public boolean visit(SQLBlockStatement x) {
        print("BEGIN ");
        printStatements(x.getStatementList());
        print("END");
        return false;
    }

    @Override
    public boolean visit(SQLForStatement x) {
        // Prints FOR i IN range LOOP, then the body in the same form as a block, then END LOOP.
        print("FOR ");
        print(x.getIndex());
        print(" IN ");
        print(x.getRange());
        print(" LOOP ");
        printStatements(x.getStatements());
        print("END LOOP");
        return false;
    }
}
