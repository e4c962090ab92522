/*
 * Walks SELECT statements top-down: the WITH entries, each query block and its clauses, subqueries
 * and expression operands. It also provides handleNameLiteral, which coerces a literal compared
 * against a column to that column's computed data type. Each visit method walks its children
 * explicitly and returns false. AND/OR chains of three or more operands are gathered into an
 * SQLBinaryOpExprGroup, which takes the original node's place before its items are visited.
 * handleNameLiteral is not called by the traversal here; it rewrites the tree in place through
 * replaceInParent, which updates the two counters, and the timeZone set through setTimeZone feeds
 * the static repalceToTimestamp parser.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.fastsql.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCastExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCharExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLDateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNullExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNumberExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQueryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTinyIntExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLWithSubqueryClause;
import com.alibaba.fastsql.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.fastsql.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.fastsql.util.FnvHash;
import com.alibaba.fastsql.util.MySqlUtils;
import com.alibaba.fastsql.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OptimizerVisitor extends MySqlASTVisitorAdapter {

    /**
     * Zone passed to repalceToTimestamp; while it is null, the SimpleDateFormat instances there
     * keep the JVM default zone because their setTimeZone call is skipped.
     */
    protected TimeZone timeZone;
    /**
     * Incremented on successful rewrites, both inside replaceInParent and at call sites in
     * handleNameLiteral; read through getReplaceCount.
     */
    protected int optimizedCount = 0;
    /**
     * Counts replacements that SQLUtils.replaceInParent reported as failed when made through the
     * instance replaceInParent; the static timestamp path never changes it.
     */
    protected int repalceFailCount = 0;

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Only the SELECT body is walked; returning false keeps the framework from descending again
     * into children that this method has already handled.
     */
    @Override
    public boolean visit(SQLSelectStatement x) {
        x.getSelect().accept(this);
        return false;
    }

    @Override
    public boolean visit(SQLSelect x) {
        // The WITH entries are walked before the main query; a select without WITH goes straight
        // to the query.
        SQLWithSubqueryClause with = x.getWithSubQuery();
        if (with != null) {
            with.accept(this);
        }
        x.getQuery().accept(this);
        return false;
    }

    @Override
    public boolean visit(SQLSelectItem x) {
        SQLExpr expr = x.getExpr();
        // Bare and qualified column references are dispatched directly to this visitor's own
        // overloads; any other select expression goes through its accept.
        if (expr instanceof SQLIdentifierExpr) {
            visit((SQLIdentifierExpr) expr);
        } else if (expr instanceof SQLPropertyExpr) {
            visit((SQLPropertyExpr) expr);
        } else {
            expr.accept(this);
        }
        return false;
    }

    @Override
    public boolean visit(SQLWithSubqueryClause x) {
        List<SQLWithSubqueryClause.Entry> entries = x.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).accept(this);
        }
        return false;
    }

    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        // Derived tables reuse the SQLSelect walk, so a WITH clause inside the subquery is walked
        // as well.
        visit(x.getSelect());
        return false;
    }

    @Override
    public boolean visit(SQLPropertyExpr x) {
        // Only the owner is visited: for t.col that is t, and the property name itself is not
        // walked.
        x.getOwner().accept(this);
        return false;
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        SQLExpr expr = x.getExpr();
        // A table named by an identifier or produced by a function call is dispatched to the
        // matching overload; other table expressions use accept.
        if (expr instanceof SQLIdentifierExpr) {
            visit((SQLIdentifierExpr) expr);
        } else if (expr instanceof SQLMethodInvokeExpr) {
            visit((SQLMethodInvokeExpr) expr);
        } else {
            expr.accept(this);
        }
        return false;
    }

    @Override
    public boolean visit(SQLMethodInvokeExpr x) {
        // Only the arguments are walked, in order; the method name is not visited.
        for (SQLExpr arg : x.getArguments()) {
            arg.accept(this);
        }
        return false;
    }

    @Override
    public boolean visit(SQLQueryExpr x) {
        // Scalar and IN subqueries take the same SQLSelect walk as top-level selects.
        visit(x.getSubQuery());
        return false;
    }

    @Override
    public boolean visit(MySqlSelectQueryBlock x) {
        // MySQL query blocks are handed to the generic block walk, so both kinds get the same
        // clause traversal.
        return visit((SQLSelectQueryBlock) x);
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        // Select list first, then every clause that can hold expressions: FROM, INTO, WHERE, START
        // WITH, CONNECT BY, GROUP BY, ORDER BY, DISTRIBUTE BY, SORT BY, wait time and LIMIT; each
        // absent clause is null and skipped.
        for (SQLSelectItem selectItem : x.getSelectList()) {
            visit(selectItem);
        }

        SQLTableSource from = x.getFrom();
        if (from != null) {
            from.accept(this);
        }
        SQLExprTableSource into = x.getInto();
        if (into != null) {
            into.accept(this);
        }

        SQLExpr where = x.getWhere();
        if (where != null) {
            where.accept(this);
        }

        SQLExpr startWith = x.getStartWith();
        if (startWith != null) {
            startWith.accept(this);
        }

        SQLExpr connectBy = x.getConnectBy();
        if (connectBy != null) {
            connectBy.accept(this);
        }

        SQLSelectGroupByClause groupBy = x.getGroupBy();
        if (groupBy != null) {
            groupBy.accept(this);
        }

        SQLOrderBy orderBy = x.getOrderBy();
        if (orderBy != null) {
            orderBy.accept(this);
        }

        // These list getters can return null, so each is checked before iterating.
        List<SQLSelectOrderByItem> distributeBy = x.getDistributeByDirect();
        if (distributeBy != null) {
            for (SQLSelectOrderByItem item : distributeBy) {
                item.accept(this);
            }
        }

        List<SQLSelectOrderByItem> sortBy = x.getSortByDirect();
        if (sortBy != null) {
            for (SQLSelectOrderByItem item : sortBy) {
                item.accept(this);
            }
        }

        SQLExpr waitTime = x.getWaitTime();
        if (waitTime != null) {
            waitTime.accept(this);
        }

        SQLLimit limit = x.getLimit();
        if (limit != null) {
            limit.accept(this);
        }

        return false;
    }

    /**
     * True only for an AND/OR node whose left or right child has that same operator, meaning the
     * chain has at least three operands: a AND b AND c, parsed as (a AND b) AND c, qualifies,
     * while a AND b or a AND (b OR c) does not.
     */
    protected boolean isGroup(SQLBinaryOpExpr x) {
        SQLBinaryOperator operator = x.getOperator();

        if (operator == SQLBinaryOperator.BooleanAnd || operator == SQLBinaryOperator.BooleanOr) {
            SQLExpr left = x.getLeft();
            if (left instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) left).getOperator() == operator) {
                return true;
            }

            SQLExpr right = x.getRight();
            if (right instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) right).getOperator() == operator) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean visit(SQLBinaryOpExpr x) {
        if (isGroup(x)) {
            SQLBinaryOpExprGroup group = new SQLBinaryOpExprGroup(x.getOperator());

            // split is given x and its operator to fill the new group's item list.
            SQLBinaryOpExpr.split(group.getItems(), x, x.getOperator());

            for (SQLExpr item : group.getItems()) {
                // Items are re-parented to the group before the swap, so a later replaceInParent
                // on an item finds the group as its parent.
                item.setParent(group);
            }

            // SQLUtils is called directly here, so the grouping is not counted; the group is
            // visited only when the swap succeeds, otherwise the original left and right are
            // walked below.
            if (SQLUtils.replaceInParent(x, group)) {
                group.accept(this);
                return false;
            }
        }

        x.getLeft().accept(this);
        x.getRight().accept(this);
        return false;
    }

    @Override
    public boolean visit(SQLBinaryOpExprGroup x) {
        // Indexed iteration with the size re-read each pass tolerates a visit that changes this
        // list, where a for-each iterator would throw.
        for (int i = 0; i < x.getItems().size(); i++) {
            x.getItems().get(i).accept(this);
        }
        return false;
    }

    @Override
    public boolean visit(SQLOrderBy x) {
        // Items are walked last to first, so if a visit removes the current item, the indices
        // still to be visited stay valid.
        for (int i = x.getItems().size() - 1; i >= 0; i--) {
            SQLSelectOrderByItem item = x.getItems().get(i);
            item.accept(this);
        }

        return false;
    }

    @Override
    public boolean visit(SQLSelectOrderByItem x) {
        x.getExpr().accept(this);
        return false;
    }

    @Override
    public boolean visit(SQLLimit x) {
        SQLExpr offset = x.getOffset();
        if (offset != null) {
            offset.accept(this);
        }

        SQLExpr rowCount = x.getRowCount();
        if (rowCount != null) {
            rowCount.accept(this);
        }

        return false;
    }

    /**
     * Returns optimizedCount, the number of recorded successful rewrites; failures are kept
     * separately in repalceFailCount.
     */
    public int getReplaceCount() {
        return optimizedCount;
    }

    /**
     * x is the enclosing expression (a comparison, IN list, BETWEEN or function call), name is the
     * column-side operand and literal is the constant; depending on the column's computed type,
     * the literal, the column or all of x may be replaced, and nothing happens when no type can be
     * computed.
     */
    public void handleNameLiteral(SQLExpr x, SQLExpr name, SQLLiteralExpr literal) {
        SQLDataType dataType = name.computeDataType();

        if (dataType == null) {
            return;
        }

        // Types are matched by the 64-bit FNV hash of their name. TINYINT is tried first, and when
        // it makes no replacement, control falls through to the integer and other checks below.
        long dataTypeNameHash = dataType.nameHashCode64();
        if (dataTypeNameHash == FnvHash.Constants.TINYINT) {
            if (literal instanceof SQLCharExpr) {
                String text = ((SQLCharExpr) literal).getText();

                SQLExpr replaceTo = null;
                try {
                    // Surrounding spaces are trimmed before parsing: ' 12 ' becomes tinyint 12,
                    // while '300' overflows a byte, throws, and is left for the next checks.
                    text = text.trim();
                    byte val = Byte.parseByte(text);
                    replaceTo = new SQLTinyIntExpr(val);
                } catch (NumberFormatException e) {
                }

                if (replaceTo == null) {
                    // skip
                } else if (replaceInParent(literal, replaceTo)) {
                    optimizedCount++;
                    return;
                }
            } else if (literal instanceof SQLIntegerExpr) {
                SQLExpr replaceTo = null;
                try {
                    int intValue = ((SQLIntegerExpr) literal).getNumber().intValue();
                    // Only integers in -128..127 fit a tinyint: 100 is rewritten and 200 is left
                    // as it is.
                    if (intValue >= Byte.MIN_VALUE && intValue <= Byte.MAX_VALUE) {
                        replaceTo = new SQLTinyIntExpr((byte) intValue);
                    }
                } catch (NumberFormatException e) {
                }

                if (replaceTo == null) {
                    // skip
                } else if (replaceInParent(literal, replaceTo)) {
                    optimizedCount++;
                    return;
                }
            }
        }

        if (dataType.isInt()) {
            if (literal instanceof SQLCharExpr) {
                String text = ((SQLCharExpr) literal).getText();

                SQLExpr replaceTo = null;
                try {
                    text = text.trim();
                    // Trimmed digits become an int or long literal: '42' gives 42.
                    long val = Long.parseLong(text);
                    replaceTo = SQLIntegerExpr.ofIntOrLong(val);
                    // For an INT column, a value outside the 32-bit range, such as 5000000000,
                    // cannot match any row, so inside an IN list it is removed from the target
                    // list.
                    if (dataTypeNameHash == FnvHash.Constants.INT
                            && (val < Integer.MIN_VALUE
                            || val > Integer.MAX_VALUE)) {
                        if (x instanceof SQLInListExpr) {
                            ((SQLInListExpr) x).getTargetList().remove(literal);
                        }
                    }
                } catch (NumberFormatException ex) {
                    // Non-numeric text in a binary expression: equality turns the whole comparison
                    // into FALSE; any other operator gets NULL when the text is empty or 'null',
                    // and otherwise a TRY cast of the literal to the column's type. The last two
                    // rewrite the right operand, which takes the literal to be on the right.
                    if (x instanceof SQLBinaryOpExpr) {
                        switch (((SQLBinaryOpExpr) x).getOperator()) {
                            case Equality:
                                if (replaceInParent(x, new SQLBooleanExpr(false))) {
                                    optimizedCount++;
                                }
                                break;
                            default:
                                if (StringUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
                                    ((SQLBinaryOpExpr) x).setRight(new SQLNullExpr());
                                    optimizedCount++;
                                } else {
                                    SQLCastExpr literalCast = new SQLCastExpr(literal, new SQLDataTypeImpl(dataType
                                            .getName()));
                                    literalCast.setTry(true);
                                    ((SQLBinaryOpExpr) x).setRight(literalCast);
                                    optimizedCount++;
                                }
                                break;
                        }
                        return;
                    } else if (literal.getParent() instanceof SQLInListExpr) {
                        // An unparsable value inside an IN list is handed to replaceInParent with
                        // a null target, and no further coercion follows.
                        replaceInParent(literal, null);
                        return;
                    } else if (!(literal.getParent() instanceof SQLBetweenExpr)) {
                        // Outside BETWEEN, the column is compared as text instead, by casting a
                        // copy of it to VARCHAR.
                        SQLCastExpr nameCast = new SQLCastExpr(name.clone(), new SQLDataTypeImpl("VARCHAR"));
                        replaceInParent(name, nameCast);
                        return;
                    }
                    // Within BETWEEN, only the text 'null' is rewritten, to NULL; other unparsable
                    // bounds are left alone.
                    if (literal.getParent() instanceof SQLBetweenExpr
                            && "null".equalsIgnoreCase(text)
                    ) {
                        replaceInParent(literal, new SQLNullExpr());
                        optimizedCount++;
                    }
                }

                // replaceTo stays null when parsing failed, so nothing more is done in that case.
                if (replaceTo == null) {
                    // skip
                } else if (replaceInParent(literal, replaceTo)) {
                    optimizedCount++;
                    return;
                }
            } else if (literal instanceof SQLNumberExpr) {
                SQLNumberExpr numberExpr = (SQLNumberExpr) literal;
                Number number = numberExpr.getNumber();
                if (number instanceof BigDecimal) {
                    BigDecimal decimal = (BigDecimal) number;
                    // Integral decimals are narrowed in place: 5.0 becomes 5 because 5.0 == 5,
                    // while 5.5 stays a decimal since 5.5 != 5.
                    if (decimal.doubleValue() == decimal.longValue()) {
                        BigInteger integer = decimal.toBigInteger();
                        numberExpr.setNumber(integer);
                    }
                }
            } else if (literal instanceof SQLBooleanExpr) {
                SQLBooleanExpr booleanExpr = (SQLBooleanExpr) literal;
                boolean booleanValue = booleanExpr.getBooleanValue();
                SQLIntegerExpr intExpr;
                // TRUE and FALSE become 1 and 0 against integer columns.
                if(booleanValue){
                    intExpr = new SQLIntegerExpr(1);
                }else{
                    intExpr = new SQLIntegerExpr(0);
                }
                if (replaceInParent(literal, intExpr)) {
                    optimizedCount++;
                }
            }
        } else if (dataType.isString()) {
            if (literal instanceof SQLIntegerExpr) {
                // cmp marks contexts that compare values: the listed comparison operators, IN
                // lists, BETWEEN and COALESCE calls.
                boolean cmp = false;
                if (x instanceof SQLBinaryOpExpr) {
                    SQLBinaryOperator op = ((SQLBinaryOpExpr) x).getOperator();
                    switch (op) {
                        case Equality:
                        case NotEqual:
                        case LessThanOrGreater:
                        case LessThan:
                        case LessThanOrEqual:
                        case GreaterThan:
                        case GreaterThanOrEqual:
                            cmp = true;
                            break;
                        default:
                            break;
                    }
                } else if (x instanceof SQLInListExpr) {
                    cmp = true;
                } else if (x instanceof SQLBetweenExpr) {
                    cmp = true;
                } else if (x instanceof SQLMethodInvokeExpr
                        && ((SQLMethodInvokeExpr) x).methodNameHashCode64() == FnvHash.Constants.COALESCE) {
                    cmp = true;
                }

                // In a comparing context the number is quoted to match the column, so str_col = 12
                // becomes str_col = '12'; in any other context the column is cast to
                // SQLIntegerExpr's data type instead.
                if (cmp) {
                    String text = literal.toString();
                    SQLCharExpr charExpr = new SQLCharExpr(text);
                    if (replaceInParent(literal, charExpr)) {
                        optimizedCount++;
                    }
                } else {
                    SQLCastExpr cast = new SQLCastExpr(name.clone(), SQLIntegerExpr.DATA_TYPE.clone());
                    if (replaceInParent(name, cast)) {
                        optimizedCount++;
                    }
                }
            } else if (literal instanceof SQLBooleanExpr) {
                // A boolean against a string column becomes the text 'true' or 'false'.
                String text = "false";
                if (((SQLBooleanExpr) literal).getBooleanValue()) {
                    text = "true";
                }
                SQLCharExpr charExpr = new SQLCharExpr(text);
                if (replaceInParent(literal, charExpr)) {
                    optimizedCount++;
                }
            } else if (literal instanceof SQLNumberExpr && (((SQLNumberExpr) literal).getNumber() instanceof BigDecimal)) {
                // A decimal number against a string column becomes a character literal of its SQL
                // text.
                SQLCharExpr charExpr = new SQLCharExpr(literal.toString());
                if (replaceInParent(literal, charExpr)) {
                    optimizedCount++;
                }
            }
        } else if (dataTypeNameHash == FnvHash.Constants.DATE) {
            String text = null;
            // Character and integer literals are read as text; an integer such as 20160707 yields
            // "20160707".
            if (literal instanceof SQLCharExpr) {
                text = ((SQLCharExpr) literal).getText();
            } else if (literal instanceof SQLIntegerExpr) {
                text = literal.toString();
            }

            if (text != null) {
                // An empty string against a DATE column becomes NULL.
                if (text.length() == 0) {
                    replaceInParent(literal, new SQLNullExpr());
                    return;
                }

                // A midnight datetime keeps only its date: '2016-07-07 00:00:00.0' or '2016-07-07
                // 00:00:00' becomes '2016-07-07'.
                if (text.length() == "2016-07-07 00:00:00.0".length()
                        && text.endsWith(" 00:00:00.0")
                ) {
                    text = text.substring(0, 10);
                } else if (text.length() == "2016-07-07 00:00:00".length()
                        && text.endsWith(" 00:00:00")) {
                    text = text.substring(0, 10);
                } else if (text.length() == "2016-05".length() && text.charAt(4) == '-') {
                    replaceInParent(x, new SQLBooleanExpr(false));
                    return;
                }

                SQLExpr replaceTo = null;

                // 19- and 21-character texts still holding a time part become timestamps; any
                // other length, including a 10-character date cut above, becomes a DATE literal.
                if (text.length() != "2016-07-07 00:00:00".length()
                        && text.length() != "2018-04-27 00:00:00.0".length()) {
                    replaceTo = new SQLDateExpr(text);
                } else {
                    replaceTo = new SQLTimestampExpr(text);
                }

                replaceInParent(literal, replaceTo);
            }
        } else if (dataTypeNameHash == FnvHash.Constants.TIMESTAMP) {
            // Timestamp coercion is delegated to the static parser, using this visitor's zone.
            if (repalceToTimestamp(literal, timeZone)) {
                optimizedCount++;
            }
        } else if (dataTypeNameHash == FnvHash.Constants.TIME) {
            if (literal instanceof SQLCharExpr) {
                String text = ((SQLCharExpr) literal).getText();
                // Text against a TIME column is wrapped as a TIME literal without being parsed.
                SQLTimeExpr timeExpr = new SQLTimeExpr(text);
                if (replaceInParent(literal, timeExpr)) {
                    optimizedCount++;
                }
            }
        } else if (dataTypeNameHash == FnvHash.Constants.DOUBLE) {
            if (literal instanceof SQLNumberExpr) {
                // Any number against a DOUBLE column is rebuilt from its double value.
                double value = ((SQLNumberExpr) literal).getNumber().doubleValue();
                SQLNumberExpr numberExpr = new SQLNumberExpr(value);
                if (replaceInParent(literal, numberExpr)) {
                    optimizedCount++;
                }
            } else if (literal instanceof SQLCharExpr) {
                String chars = ((SQLCharExpr) literal).getText();
                try {
                    double value = Double.parseDouble(chars);
                    SQLNumberExpr numberExpr = new SQLNumberExpr(value);
                    if (replaceInParent(literal, numberExpr)) {
                        optimizedCount++;
                    }
                } catch (NumberFormatException e) {
                    // An unparsable 'null' under != or <> becomes NULL; any other unparsable text
                    // turns the whole comparison x into FALSE.
                    if (x instanceof SQLBinaryOpExpr
                            && "null".equalsIgnoreCase(chars)
                            && (((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.NotEqual
                            || ((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.LessThanOrGreater)) {
                        replaceInParent(literal, new SQLNullExpr());
                    } else {
                        SQLBooleanExpr booleanExpr = new SQLBooleanExpr(false);
                        replaceInParent(x, booleanExpr);
                    }
                }
            } else if (literal instanceof SQLBooleanExpr) {
                // Booleans become 1.0 or 0.0 against DOUBLE columns, and the FLOAT and DECIMAL
                // branches below do the same.
                boolean booleanValue = ((SQLBooleanExpr) literal).getBooleanValue();
                SQLNumberExpr numberExpr = new SQLNumberExpr(0D);
                if (booleanValue) {
                    numberExpr = new SQLNumberExpr(1D);
                }
                replaceInParent(literal, numberExpr);
            }
        } else if (dataTypeNameHash == FnvHash.Constants.FLOAT) {
            if (literal instanceof SQLNumberExpr) {
                // Numbers against a FLOAT column are narrowed to float precision.
                float value = ((SQLNumberExpr) literal).getNumber().floatValue();
                SQLNumberExpr numberExpr = new SQLNumberExpr(value);
                if (replaceInParent(literal, numberExpr)) {
                    optimizedCount++;
                }
            } else if (literal instanceof SQLCharExpr) {
                String chars = ((SQLCharExpr) literal).getText();
                try {
                    float value = Float.parseFloat(chars);
                    SQLNumberExpr numberExpr = new SQLNumberExpr(value);
                    if (replaceInParent(literal, numberExpr)) {
                        optimizedCount++;
                    }
                } catch (NumberFormatException e) {
                    if (x instanceof SQLBinaryOpExpr
                            && "null".equalsIgnoreCase(chars)
                            && (((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.NotEqual
                            || ((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.LessThanOrGreater)) {
                        replaceInParent(literal, new SQLNullExpr());
                    } else {
                        // Unlike the DOUBLE branch, unparsable text other than 'null' replaces
                        // only the literal with FALSE, not the whole expression.
                        SQLBooleanExpr booleanExpr = new SQLBooleanExpr(false);
                        if (replaceInParent(literal, booleanExpr)) {
                            optimizedCount++;
                        }
                    }
                }
            } else if (literal instanceof SQLBooleanExpr) {
                boolean booleanValue = ((SQLBooleanExpr) literal).getBooleanValue();
                SQLNumberExpr numberExpr = new SQLNumberExpr(0D);
                if (booleanValue) {
                    numberExpr = new SQLNumberExpr(1D);
                }
                if (replaceInParent(literal, numberExpr)) {
                    optimizedCount++;
                }
            }
        } else if (dataTypeNameHash == FnvHash.Constants.DECIMAL) {
            if (literal instanceof SQLCharExpr) {
                String chars = ((SQLCharExpr) literal).getText();
                try {
                    // Decimal text is parsed exactly with BigDecimal, and failures follow the same
                    // rules as in the FLOAT branch.
                    BigDecimal value = new BigDecimal(chars);
                    SQLNumberExpr numberExpr = new SQLNumberExpr(value);
                    if (replaceInParent(literal, numberExpr)) {
                        optimizedCount++;
                    }
                } catch (NumberFormatException e) {
                    if (x instanceof SQLBinaryOpExpr
                            && "null".equalsIgnoreCase(chars)
                            && (((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.NotEqual
                            || ((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.LessThanOrGreater)) {
                        replaceInParent(literal, new SQLNullExpr());
                    } else {
                        SQLBooleanExpr booleanExpr = new SQLBooleanExpr(false);
                        if (replaceInParent(literal, booleanExpr)) {
                            optimizedCount++;
                        }
                    }
                }
            } else if (literal instanceof SQLBooleanExpr) {
                boolean booleanValue = ((SQLBooleanExpr) literal).getBooleanValue();
                SQLNumberExpr numberExpr = new SQLNumberExpr(0D);
                if (booleanValue) {
                    numberExpr = new SQLNumberExpr(1D);
                }
                if (replaceInParent(literal, numberExpr)) {
                    optimizedCount++;
                }
            }

        } else if (dataTypeNameHash == FnvHash.Constants.BOOLEAN && literal instanceof SQLIntegerExpr) {
            // Only 1 and 0 map to TRUE and FALSE; any other integer, such as 2, leaves the literal
            // unchanged.
            int val = ((SQLIntegerExpr) literal).getNumber().intValue();

            SQLBooleanExpr bool = null;
            if (val == 1) {
                bool = new SQLBooleanExpr(true);
            } else if (val == 0) {
                bool = new SQLBooleanExpr(false);
            }

            if (bool != null && replaceInParent(literal, bool)) {
                optimizedCount++;
            }
        }
    }


    /**
     * 将字面值转互为timestamp类型
     * @param timeZone 时区
     */
    public static boolean repalceToTimestamp(SQLLiteralExpr literal, TimeZone timeZone) {
        // Returns whether the literal was swapped for a timestamp, using SQLUtils.replaceInParent
        // directly so no counters change; an existing timestamp literal is reworked only when its
        // text is shorter than 19 characters.
        String text = null;
        if (literal instanceof SQLDateExpr) {
            text = ((SQLDateExpr) literal).getLiteral();
        } else if (literal instanceof SQLCharExpr) {
            text = ((SQLCharExpr) literal).getText();
        } else if (literal instanceof SQLTimestampExpr) {
            String str = ((SQLTimestampExpr) literal).getLiteral();
            if (str.length() < 19) {
                text = str;
            }
        }

        // Missing or blank text, as from an integer literal, returns false without touching the
        // tree.
        if (text == null || "".equals(text.trim())) {
            return false;
        }

        text = text.trim();
        // A full 'yyyy-MM-dd HH:mm:ss' text is parsed and reformatted in the zone.
        // SimpleDateFormat is lenient by default, so '2016-02-30 10:00:00' comes back as
        // '2016-03-01 10:00:00', and a parse failure falls through to the later attempts.
        if (text.length() == 19) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if (timeZone != null) {
                    dateFormat.setTimeZone(timeZone);
                }
                Date date = dateFormat.parse(text);
                text = dateFormat.format(date);

                return SQLUtils.replaceInParent(literal, new SQLTimestampExpr(text));
            } catch (ParseException e) {
                // skip
            }
        } else if (text.length() == 20 && text.indexOf("  ") > 0) {
            // Twenty characters holding a double space, as in '2016-07-07  10:20:30', are parsed
            // with a two-space pattern, and the parsed Date itself builds the timestamp.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            try {
                if (timeZone != null) {
                    dateFormat.setTimeZone(timeZone);
                }
                Date date = dateFormat.parse(text);
                text = dateFormat.format(date);
                SQLTimestampExpr replaceTo = new SQLTimestampExpr(date, timeZone);
                return SQLUtils.replaceInParent(literal, replaceTo);
            } catch (ParseException e) {
                // skip
            }
        }
        // Shorter texts go through MySqlUtils.parseDate. A 16-character 'yyyy-MM-dd HH:mm' such as
        // '2016-07-07 10:20', with ':' at index 13, is retried with ':00' appended, and a parsed
        // date is written back as 'yyyy-MM-dd HH:mm:ss'.
        if (text.length() < 19) {
            Date date = MySqlUtils.parseDate(text, timeZone);
            if (date == null && text.length() == 16 && text.charAt(13) == ':') {
                date = MySqlUtils.parseDate(text + ":00", timeZone);
            }

            if (date != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (timeZone != null) {
                    dateFormat.setTimeZone(timeZone);
                }
                text = dateFormat.format(date);
                return SQLUtils.replaceInParent(literal, new SQLTimestampExpr(text));
            }
        }

        // Text without a dot is handed to parseDate whole, and a parsed Date builds the timestamp.
        int dotIndex = text.indexOf('.');
        if (dotIndex == -1) {
            Date date = MySqlUtils.parseDate(text, timeZone);
            if (date != null) {
                SQLTimestampExpr replaceTo = new SQLTimestampExpr(date, timeZone);
                return SQLUtils.replaceInParent(literal, replaceTo);
            }
        } else if (dotIndex == 19 && text.length() > 23) {
            // With the dot right after the seconds and more than three fractional digits, the text
            // is cut to milliseconds: '2016-07-07 10:20:30.123456' becomes '2016-07-07
            // 10:20:30.123'.
            text = text.substring(0, 23);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (timeZone != null) {
                dateFormat.setTimeZone(timeZone);
            }
            Date date = MySqlUtils.parseDate(text, timeZone);
            if (date != null) {
                text = dateFormat.format(date);
            }
        }

        // Trailing zeros are trimmed: '2016-07-07 10:20:000' loses one character, and '2016-07-07
        // 00:00:00:00' loses its final ':00'.
        if (text.length() == 20 && text.endsWith(":000")) {
            text = text.substring(0, text.length() - 1);
        } else if (text.length() == 22 && text.endsWith(":00:00:00")) {
            text = text.substring(0, text.length() - 3);
        }

        // Whatever text remains, parsed or not, is wrapped as the timestamp.
        return SQLUtils.replaceInParent(literal, new SQLTimestampExpr(text));
    }

    /**
     * Wraps SQLUtils.replaceInParent and records the outcome: success increments optimizedCount
     * and failure increments repalceFailCount.
     */
    public boolean replaceInParent(SQLExpr x, SQLExpr target) {
        boolean result = SQLUtils.replaceInParent(x, target);
        if (!result) {
            repalceFailCount++;
        } else {
            optimizedCount++;
        }
        return result;
    }
}
