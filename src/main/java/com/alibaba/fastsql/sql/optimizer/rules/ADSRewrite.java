/*
 * Rewrites a parsed SQL syntax tree in place so that it suits a target dialect, for example by
 * renaming functions, adding casts that align operand types, retyping literals, flattening union
 * chains and expanding ANN table sources into filtered, ordered and limited queries. ADSRewrite is
 * a visitor: each visit method either mutates its node, swaps it for a new node through
 * replaceInParent, or both, and often bumps the inherited optimizedCount. Many rules depend on
 * computeDataType, so their effect depends on how far names were resolved before the walk. State
 * shared across calls is the configuration held in the fields together with the inherited timeZone
 * and dbType. HavingRewrite, ANNCheckDistanceVisitor, ViewRewrite and TypeResolve are small
 * separate visitors used by, or beside, the main one.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLAnnIndex;
import com.alibaba.fastsql.sql.ast.SQLCurrentTimeExpr;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.SQLOrderingSpecification;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateOption;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.fastsql.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCaseExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCastExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLCharExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLDateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLDecimalExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLExtractExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntervalExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntervalUnit;
import com.alibaba.fastsql.sql.ast.expr.SQLListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMatchAgainstExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNullExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNumberExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQueryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLRealExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLSmallIntExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTextLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLTinyIntExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLUnaryExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.fastsql.sql.ast.expr.SQLValuableExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLBlockStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCharacterDataType;
import com.alibaba.fastsql.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.fastsql.sql.ast.statement.SQLCommitStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateViewStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLForStatement;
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
import com.alibaba.fastsql.sql.ast.statement.SQLUnionOperator;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLValuesTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLWithSubqueryClause;
import com.alibaba.fastsql.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.fastsql.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.fastsql.sql.repository.SchemaObject;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitorAdapter;
import com.alibaba.fastsql.sql.visitor.functions.IfNull;
import com.alibaba.fastsql.stat.TableStat;
import com.alibaba.fastsql.util.FnvHash;
import com.alibaba.fastsql.util.MySqlUtils;
import com.alibaba.fastsql.util.StringUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A visit method that returns false has already visited, or deliberately skipped, the children of
 * its node. A method that returns true leaves the descent to the traversal.
 */
public class ADSRewrite extends OptimizerVisitor {
    /**
     * Precomputed 64-bit name hash, compared against the hash of a whole qualified property
     * expression in visit(SQLPropertyExpr).
     */
    private static final long INFORMATION_SCHEMA_VIEWS = FnvHash.hashCode64("information_schema.views");
    /**
     * Optional schema. When it is null, ann builds a throwaway repository for the inherited dbType
     * and resolves the enclosing query against it.
     */
    private SchemaRepository repository;
    /**
     * When false, a top-level LIMIT offset, count with numeric literals is collapsed into a single
     * row count equal to their sum.
     */
    private boolean noLimitMerged = false;
    /**
     * Row count imposed on a top-level query that has a FROM but no LIMIT; -1 means that no limit
     * is added.
     */
    private long defaultLimit = -1L;
    /**
     * Controls only the hint clearing in visit(SQLSelectQueryBlock); visit(SQLSelect) clears its
     * hints regardless.
     */
    private boolean clearSelectHint = true;
    /**
     * Picks between back-quoted and plainly quoted names in quoteAlias, which every alias and
     * identifier rewrite goes through.
     */
    private boolean backQuotedNames = false;

    /**
     * Leaves the repository null, defaultLimit at -1 and noLimitMerged false, so top-level literal
     * limits are still merged.
     */
    public ADSRewrite() {

    }

    /**
     * The time zone is used when date literals are parsed and folded; constant DATE_ADD folding in
     * dateAdd does nothing while it is null.
     */
    public ADSRewrite(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Full configuration for top-level limit handling. A defaultLimit above the int range is
     * truncated when it is cast in visit(SQLSelectQueryBlock).
     */
    public ADSRewrite(SchemaRepository repository, TimeZone timeZone, long defaultLimit, boolean noLimitMerged) {
        this.repository = repository;
        this.timeZone = timeZone;
        this.defaultLimit = defaultLimit;
        this.noLimitMerged = noLimitMerged;
    }

    public boolean isClearSelectHint() {
        return clearSelectHint;
    }

    public void setClearSelectHint(boolean clearSelectHint) {
        this.clearSelectHint = clearSelectHint;
    }

    /**
     * Runs before each node's visit, so comments are stripped from every node reached and
     * statements lose their trailing semicolon flag; the emitted SQL carries neither.
     */
    @Override
    public void preVisit(SQLObject x) {
        List<String> beforeComments = x.getBeforeCommentsDirect();
        if (beforeComments != null && beforeComments.size() > 0) {
            beforeComments.clear();
        }

        List<String> afterComments = x.getAfterCommentsDirect();
        if (afterComments != null && afterComments.size() > 0) {
            afterComments.clear();
        }

        if (x instanceof SQLStatement) {
            ((SQLStatement) x).setAfterSemi(false);
        }
    }

    /**
     * Parenthesizes WITH ROLLUP and WITH CUBE groupings, and turns a quoted string in GROUP BY
     * into an identifier when it names a select-list entry.
     */
    @Override
    public boolean visit(SQLSelectGroupByClause x) {
        if (x.isWithRollUp() || x.isWithCube()) {
            x.setParen(true);
        }

        SQLObject parent = x.getParent();
        if (parent instanceof SQLSelectQueryBlock) {
            SQLSelectQueryBlock queryBlock = (SQLSelectQueryBlock) parent;
            List<SQLExpr> items = x.getItems();
            // Items are replaced in place with set, so the list size never changes during the
            // loop; the backward direction has no effect on which items match.
            for (int i = items.size() - 1; i >= 0 ; --i) {
                SQLExpr item = items.get(i);
                if (item instanceof SQLCharExpr) {
                    // Example: with SELECT SUM(v) AS total ... GROUP BY 'total', the literal
                    // 'total' becomes the identifier total, because findSelectItem finds a select
                    // item by that name hash.
                    SQLIdentifierExpr ident = new SQLIdentifierExpr(((SQLCharExpr) item).getText());

                    // A literal that matches no select item stays a string constant, which groups
                    // every row together.
                    if (queryBlock.findSelectItem(ident.nameHashCode64()) != null) {
                        items.set(i, ident);
                        ident.setParent(x);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Turns a current-time keyword into a function call of the same name and visits that call, so
     * the name mapping in visit(SQLMethodInvokeExpr) applies; CURRENT_DATE, for example, ends up
     * as curdate.
     */
    @Override
    public boolean visit(SQLCurrentTimeExpr x) {
        SQLMethodInvokeExpr functionCall = new SQLMethodInvokeExpr(x.getType().name);
        if (SQLUtils.replaceInParent(x, functionCall)) {
            functionCall.accept(this);
            optimizedCount++;
        }
        // Returns false in both cases: the keyword node has no children, and the replacement has
        // already been visited.
        return false;
    }

    /**
     * Per-block preparation: drops hints, inlines select aliases in HAVING, drops a zero offset
     * and then applies defaultLimit or limit merging to the outermost block before the base
     * visitor continues.
     */
    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        if (x.getHintsSize() > 0 && clearSelectHint) {
            x.getHints().clear();
        }

        SQLExpr having = null;
        SQLSelectGroupByClause groupBy = x.getGroupBy();
        if (groupBy != null) {
            having = groupBy.getHaving();
        }
        // HavingRewrite runs before the block's children are handled by this visitor, so the
        // expressions it copies into HAVING are present when the later traversal reaches them.
        if (having != null) {
            HavingRewrite havingRewrite = new HavingRewrite(x);
            having.accept(havingRewrite);
        }

        if (x.getLimit() != null) {
            SQLExpr offset = x.getLimit().getOffset();
            // LIMIT 0, 20 becomes LIMIT 20. Only a numeric literal offset whose int value is 0
            // qualifies; an expression offset is kept.
            if (offset instanceof SQLNumericLiteralExpr && ((SQLNumericLiteralExpr) offset).getNumber().intValue() == 0) {
                x.getLimit().setOffset(null);
            }
        }

        // Grandparent being a statement means the block sits directly in the statement's
        // SQLSelect, that is, the outermost query rather than a subquery or union branch. Queries
        // without FROM are left alone.
        if (x.getParent().getParent() instanceof SQLStatement && x.getFrom() != null) {
            SQLLimit limit = x.getLimit();
            if (limit == null) {
                if (defaultLimit != -1L) {
                    x.setLimit(new SQLLimit((int) defaultLimit));
                }
            } else if (!noLimitMerged) {
                SQLExpr rowCountExpr = limit.getRowCount();
                SQLExpr offsetExpr = limit.getOffset();
                if (rowCountExpr instanceof SQLNumericLiteralExpr
                        && offsetExpr instanceof SQLNumericLiteralExpr) {
                    // Example: LIMIT 10, 20 gives rowCount 10 + 20 = 30, so the block becomes
                    // LIMIT 30 and fetches the first 30 rows, not rows 11 to 30. The ints are
                    // added with no overflow check.
                    int rowCount = ((SQLNumericLiteralExpr) rowCountExpr).getNumber().intValue()
                            + ((SQLNumericLiteralExpr) offsetExpr).getNumber().intValue();
                    x.setLimit(new SQLLimit(rowCount));
                }
            }
        }

        return super.visit(x);
    }

    // Turns a large constant IN list into an inner join against a VALUES table.
    void handLargeInlist(SQLSelectQueryBlock queryBlock, SQLInListExpr inListExpr) {
        // Only a positive IN whose tested expression is a name qualifies; NOT IN and computed
        // expressions leave the predicate as written.
        if (inListExpr.isNot()) {
            return;
        }

        SQLExpr expr = inListExpr.getExpr();
        SQLName column = null;
        if (expr instanceof SQLName) {
            column = (SQLName) expr;
            List<SQLExpr> list = inListExpr.getTargetList();
            // Lists under 500 entries are left alone.
            if (list.size() < 500) {
                return;
            }

            // Every target must be a constant; a single non-constant item aborts the whole
            // rewrite. The TreeSet orders the constants and collapses those its ordering treats as
            // equal, so each value becomes one VALUES row.
            TreeSet<SQLExpr> set = new TreeSet<SQLExpr>();
            for (SQLExpr item : list) {
                if (item instanceof SQLValuableExpr) {
                    set.add(item);
                } else {
                    return;
                }
            }

            SQLValuesTableSource values = new SQLValuesTableSource();
            for (SQLExpr item : set) {
                SQLListExpr row = new SQLListExpr(item);
                row.setParent(values);
                values.getValues().add(row);
            }

            SQLTableSource from = queryBlock.getFrom();
            // Without a FROM there is nothing to join, so the VALUES table built above is
            // discarded.
            if (from == null) {
                return;
            }

            String alias = "in_0";
            // Probes in_0 to in_99 for an alias unused in the FROM tree and takes the first free
            // one; if all 100 are taken, the loop ends with in_99.
            for (int i = 0; i < 100; ++i) {
                alias = "in_" + i;
                if (from.findTableSource(alias) == null) {
                    break;
                }
            }

            values.setAlias(alias);
            SQLIdentifierExpr in_column = new SQLIdentifierExpr(alias + "_col");
            values.addColumn(in_column);

            // Example: id IN (3, 1, 3, ...) over t becomes t INNER JOIN VALUES rows aliased in_0
            // with column in_0_col ON id = in_0.in_0_col. The column is cloned because the
            // original node leaves the tree.
            SQLBinaryOpExpr joinCondition = new SQLBinaryOpExpr(column.clone(), SQLBinaryOperator.Equality, new SQLPropertyExpr(alias, in_column.getName()));
            SQLJoinTableSource in_join = new SQLJoinTableSource(from, SQLJoinTableSource.JoinType.INNER_JOIN, values, joinCondition);

            // The IN predicate is replaced by null in its parent, and the join is installed only
            // if that removal succeeds, so the filter is never both kept and joined.
            if (replaceInParent(inListExpr, null)) {
                queryBlock.setFrom(in_join);
            }
        }
    }

    @Override
    public boolean visit(SQLIntegerExpr x) {
        return visitNum(x);
    }

    @Override
    public boolean visit(SQLNumberExpr x) {
        return visitNum(x);
    }

    /**
     * Retypes an integer or number literal as a DECIMAL literal when the expression it is compared
     * or combined with is DECIMAL, so both sides share one type. Example: price = 10 with price
     * DECIMAL becomes price = 10 as a decimal literal.
     */
    public boolean visitNum(SQLNumericLiteralExpr x) {
        SQLObject parent = x.getParent();
        boolean decimal = false;
        if (parent instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) parent;
            SQLDataType leftType = binaryOpExpr.getLeft().computeDataType();
            SQLDataType rightType = binaryOpExpr.getRight().computeDataType();
            // In a binary expression both sides need a known type; if either is unknown the
            // literal is left as it is.
            if (leftType == null || rightType == null) {
                return false;
            }

            decimal = leftType.nameHashCode64() == FnvHash.Constants.DECIMAL || rightType.nameHashCode64() == FnvHash.Constants.DECIMAL;
        } else if (parent instanceof SQLInListExpr) {
            SQLExpr expr = ((SQLInListExpr) parent).getExpr();
            SQLDataType type = expr.computeDataType();
            decimal =  type != null && type.nameHashCode64() == FnvHash.Constants.DECIMAL;
        } else if (parent instanceof SQLBetweenExpr) {
            SQLExpr expr = ((SQLBetweenExpr) parent).getTestExpr();
            SQLDataType type = expr.computeDataType();
            decimal =  type != null && type.nameHashCode64() == FnvHash.Constants.DECIMAL;
        }

        SQLDecimalExpr decimalExpr;
        Number number = x.getNumber();
        // Each boxed Number kind maps to a BigDecimal; a kind not listed here goes through its
        // string form.
        if (number instanceof Integer) {
            decimalExpr = new SQLDecimalExpr(new BigDecimal(number.intValue()));
        } else if (number instanceof Long) {
            decimalExpr = new SQLDecimalExpr(new BigDecimal(number.longValue()));
        } else if (number instanceof Float) {
            decimalExpr = new SQLDecimalExpr(new BigDecimal(number.floatValue()));
        } else if (number instanceof Double) {
            decimalExpr = new SQLDecimalExpr(new BigDecimal(number.doubleValue()));
        } else if (number instanceof BigDecimal) {
            decimalExpr = new SQLDecimalExpr((BigDecimal) number);
        } else {
            decimalExpr = new SQLDecimalExpr(new BigDecimal(number.toString()));
        }
        // The decimal literal is built even when it is not used; it replaces x only when decimal
        // is set, and the counter moves only on a successful swap.
        if (decimal && SQLUtils.replaceInParent(x, decimalExpr)) {
            optimizedCount++;
        }
        return false;
    }

    @Override
    public boolean visit(SQLCastExpr x) {
        // Casts without a type are left to the default traversal.
        SQLDataType dataType = x.getDataType();
        if (dataType == null) {
            return true;
        }
        long hashCode64 = dataType.nameHashCode64();

        // Maps type names onto the target's spellings: CHAR and STRING to VARCHAR, INT to INTEGER,
        // FLOAT to DOUBLE and LONG to BIGINT. The new SQLCharacterDataType carries no length, so
        // CAST(x AS CHAR(10)) becomes CAST(x AS VARCHAR).
        if (hashCode64 == FnvHash.Constants.CHAR
                || hashCode64 == FnvHash.Constants.STRING) {
            x.setDataType(new SQLCharacterDataType("VARCHAR"));
        } else if (hashCode64 == FnvHash.Constants.INT) {
            x.setDataType(new SQLCharacterDataType("INTEGER"));
        } else if (hashCode64 == FnvHash.Constants.FLOAT) {
            x.setDataType(new SQLCharacterDataType("DOUBLE"));
        } else if (hashCode64 == FnvHash.Constants.LONG) {
            x.setDataType(new SQLCharacterDataType("BIGINT"));
        } else if (hashCode64 == FnvHash.Constants.NUMERIC
                || hashCode64 == FnvHash.Constants.NUMBER) {
            // NUMERIC and NUMBER are cloned and renamed, so arguments survive: NUMBER(10,2)
            // becomes DECIMAL(10,2).
            SQLDataType decimalType = dataType.clone();
            decimalType.setName("DECIMAL");
            x.setDataType(decimalType);
        }

        // The hash is re-read after the mapping, so a cast that started as CHAR or STRING now
        // counts as VARCHAR below.
        hashCode64 = x.getDataType().nameHashCode64();

        if (hashCode64 == FnvHash.Constants.VARCHAR) {
            SQLExpr expr = x.getExpr();
            if (expr instanceof SQLMethodInvokeExpr) {
                SQLMethodInvokeExpr func = (SQLMethodInvokeExpr) expr;
                // CAST(JSON_EXTRACT(doc, path) AS VARCHAR) collapses to JSON_EXTRACT_SCALAR(doc,
                // path); the cast node is dropped and the renamed call takes its place.
                if (func.methodNameHashCode64() == FnvHash.Constants.JSON_EXTRACT) {
                    func.setMethodName("JSON_EXTRACT_SCALAR");

                    replaceInParent(x, func);
                }
            }
        }
        return true;
    }

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        // The bare identifiers SYSTIMESTAMP and LOCALTIMESTAMP become zero-argument calls.
        // Visiting the new call maps SYSTIMESTAMP to CURRENT_TIMESTAMP and LOCALTIMESTAMP to
        // LOCALTIMESTAMPFUNC.
        long nameHashCode64 = x.nameHashCode64();

        if (nameHashCode64 == FnvHash.Constants.SYSTIMESTAMP
                || nameHashCode64 == FnvHash.Constants.LOCALTIMESTAMP) {
            SQLMethodInvokeExpr target = new SQLMethodInvokeExpr(x.getName());
            if (SQLUtils.replaceInParent(x, target)) {
                target.accept(this);
                optimizedCount++;
                return false;
            }
        }

        final String name = x.getName();
        String quotedName = quoteAlias(name);
        // Identity comparison: the name is reset only when quoteAlias hands back a different
        // String object from the one it received.
        if (name != quotedName) {
            x.setName(quotedName);
        }
        return true;
    }

    /**
     * Shared quoting step for identifiers, property names and aliases; backQuotedNames picks which
     * StringUtils form is used.
     */
    public String quoteAlias(String name) {
        return backQuotedNames ? StringUtils.backquoteAlias(name) : StringUtils.quoteAlias(name);
    }

    /**
     * Normalizes each WITH entry's alias and visits only its subquery. Returning false stops the
     * default traversal from visiting the entries a second time.
     */
    @Override
    public boolean visit(SQLWithSubqueryClause x) {
        List<SQLWithSubqueryClause.Entry> entries = x.getEntries();
        for (SQLWithSubqueryClause.Entry entry : entries) {
            entry.setAlias(SQLUtils.normalize(entry.getAlias()));
            entry.getSubQuery().accept(this);
        }
        return false;
    }

    /**
     * Quotes the property name, then visits the owner here, which is why it returns false.
     */
    @Override
    public boolean visit(SQLPropertyExpr x) {
        final String name = x.getName();
        String quotedName = quoteAlias(name);
        if (name != quotedName) {
            x.setName(quotedName);
        }

        x.getOwner().accept(this);
        // The hash is taken over the qualified expression after quoting. A reference equal to
        // information_schema.views is renamed to information_schema.view.
        if (x.hashCode64() == INFORMATION_SCHEMA_VIEWS) {
            x.setName("view");
        }
        return false;
    }
    
    /**
     * Rewrites one binary expression in stages. It maps operators, turns bitwise operators into
     * function calls, visits both operands and then applies type-driven coercions chosen from the
     * operands' computed types. Expressions that isGroup reports are handed to the base class
     * unchanged.
     */
    @Override
    public boolean visit(SQLBinaryOpExpr x) {
        if (isGroup(x)) {
            return super.visit(x);
        }
        SQLBinaryOperator operator = x.getOperator();

        // Integer division spelled DIV uses the plain division operator from here on, including in
        // the type rules below.
        if (operator == SQLBinaryOperator.DIV) {
            x.setOperator(operator = SQLBinaryOperator.Divide);
        }

        SQLExpr left = x.getLeft();
        SQLExpr right = x.getRight();
        switch (operator) {
            case Equality:
                // a = NULL becomes a IS NULL, since comparing with NULL by = never yields true.
                if (right instanceof SQLNullExpr) {
                    x.setOperator(operator = SQLBinaryOperator.Is);
                } else if (right instanceof SQLCharExpr) {
                    SQLDataType dataType = left.computeDataType();
                    // For a BOOLEAN left side the flag strings 'Y' and 'N' become true and false;
                    // other strings stay text.
                    if (dataType != null && dataType.nameHashCode64() == FnvHash.Constants.BOOLEAN) {
                        String chars = ((SQLCharExpr) right).getText();
                        if ("Y".equals(chars)) {
                            x.setRight(right = new SQLBooleanExpr(true));
                        } else if ("N".equals(chars)) {
                            x.setRight(right = new SQLBooleanExpr(false));
                        }
                    }
                }
                break;
            case NotEqual:
            case LessThanOrGreater:
                // a <> NULL and a != NULL become a IS NOT NULL.
                if (right instanceof SQLNullExpr) {
                    x.setOperator(operator = SQLBinaryOperator.IsNot);
                }
                break;
            case BitwiseAnd:
            case BitwiseOr:
            case BitwiseXor:
            case LeftShift:
            case RightShift:
                // An operand whose type is unknown or not an integer is wrapped in CAST(... AS
                // BIGINT) before the operator becomes a BITWISE_* call below. Example: s & 3 with
                // s VARCHAR becomes BITWISE_AND(CAST(s AS BIGINT), 3).
                SQLDataType leftDataType = left.computeDataType();
                if (leftDataType == null || !leftDataType.isInt()) {
                    left = new SQLCastExpr(left, new SQLDataTypeImpl("BIGINT"));
                    x.setLeft(left);
                }

                SQLDataType rightDataType = right.computeDataType();
                if (rightDataType == null || !rightDataType.isInt()) {
                    right = new SQLCastExpr(right, new SQLDataTypeImpl("BIGINT"));
                    x.setRight(right);
                }
                break;
            case LessThanOrEqualOrGreaterThan: {
                // null-safe equality: both null -> true, both non-null -> a = b, otherwise false
                SQLMethodInvokeExpr ifExpr = new SQLMethodInvokeExpr("if",
                        null,
                        SQLBinaryOpExpr.and(SQLBinaryOpExpr.isNull(left.clone()), SQLBinaryOpExpr.isNull(right.clone())),
                        new SQLBooleanExpr(true),
                        new SQLMethodInvokeExpr("if",
                                null,
                                SQLBinaryOpExpr.and(SQLBinaryOpExpr.isNotNull(left.clone()), SQLBinaryOpExpr.isNotNull(right.clone())),
                                SQLBinaryOpExpr.eq(left.clone(), right.clone()),
                                new SQLBooleanExpr(false)));

                // The generated IF tree is visited so its nested =, IS NULL and IF parts get the
                // usual rewrites. Returning false skips the now-detached original.
                replaceInParent(x, ifExpr);

                ifExpr.accept(this);
                return false;
            }
            default:
                break;
        }

        // Each bitwise operator maps to its function: & to BITWISE_AND, | to BITWISE_OR, << and >>
        // to the shift functions and ^ to BITWISE_XOR. The arguments are clones of the possibly
        // cast operands from above. If the swap fails, the expression falls through to the general
        // handling below.
        if (operator == SQLBinaryOperator.BitwiseAnd) {
            SQLMethodInvokeExpr bitwiseCall = new SQLMethodInvokeExpr("BITWISE_AND", null, left.clone(), right.clone());
            if (SQLUtils.replaceInParent(x, bitwiseCall)) {
                optimizedCount++;
                bitwiseCall.accept(this);
                return false;
            }
        } else if (operator == SQLBinaryOperator.BitwiseOr) {
            SQLMethodInvokeExpr bitwiseCall = new SQLMethodInvokeExpr("BITWISE_OR", null, left.clone(), right.clone());
            if (SQLUtils.replaceInParent(x, bitwiseCall)) {
                optimizedCount++;
                bitwiseCall.accept(this);
                return false;
            }
        } else if (operator == SQLBinaryOperator.LeftShift) {
            SQLMethodInvokeExpr bitwiseCall = new SQLMethodInvokeExpr("BITWISE_LEFT_SHIFT", null, left.clone(), right.clone());
            if (SQLUtils.replaceInParent(x, bitwiseCall)) {
                optimizedCount++;
                bitwiseCall.accept(this);
                return false;
            }
        } else if (operator == SQLBinaryOperator.RightShift) {
            SQLMethodInvokeExpr bitwiseCall = new SQLMethodInvokeExpr("BITWISE_RIGHT_SHIFT", null, left.clone(), right.clone());
            if (SQLUtils.replaceInParent(x, bitwiseCall)) {
                optimizedCount++;
                bitwiseCall.accept(this);
                return false;
            }
        } else if (operator == SQLBinaryOperator.BitwiseXor) {
            SQLMethodInvokeExpr bitwiseCall = new SQLMethodInvokeExpr("BITWISE_XOR", null, left.clone(), right.clone());
            if (SQLUtils.replaceInParent(x, bitwiseCall)) {
                optimizedCount++;
                bitwiseCall.accept(this);
                return false;
            }
        }

        // Operands are visited before the type checks, so computeDataType below sees already
        // rewritten children. A left operand that is itself arithmetic is dispatched straight to
        // this method rather than through accept.
        if (left instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binaryOpExprLeft = (SQLBinaryOpExpr) left;
            if (binaryOpExprLeft.getOperator().isArithmetic()) {
                visit(binaryOpExprLeft);
            } else {
                binaryOpExprLeft.accept(this);
            }
        } else {
            left.accept(this);
        }

        right.accept(this);


        // A name compared with an integer literal only gets literal narrowing; returning false
        // skips every type rule below for this pair.
        if (left instanceof SQLName && right instanceof SQLIntegerExpr) {
            handleNameAndLiteral((SQLName) left, (SQLIntegerExpr) right);
            return false;
        }

        // JSON_EXTRACT on the left is matched to the right literal. A string makes it
        // JSON_EXTRACT_SCALAR; an integer, number or boolean wraps a copy in a cast to that
        // literal's type. Example: JSON_EXTRACT(doc, '$.n') = 5 becomes CAST(JSON_EXTRACT(doc,
        // '$.n') AS <integer literal type>) = 5.
        if (left instanceof SQLMethodInvokeExpr
                && ((SQLMethodInvokeExpr) left).methodNameHashCode64() == FnvHash.Constants.JSON_EXTRACT) {

            if (right instanceof SQLCharExpr) {
                ((SQLMethodInvokeExpr) left).setMethodName("JSON_EXTRACT_SCALAR");
            } else if (right instanceof SQLIntegerExpr) {
                SQLCastExpr cast = new SQLCastExpr(left.clone(), SQLIntegerExpr.DATA_TYPE.clone());
                x.setLeft(cast);
                optimizedCount++;
                return false;
            } else if (right instanceof SQLNumberExpr) {
                SQLCastExpr cast = new SQLCastExpr(left.clone(), SQLNumberExpr.DATA_TYPE_DOUBLE.clone());
                x.setLeft(cast);
                optimizedCount++;
                return false;
            } else if (right instanceof SQLBooleanExpr) {
                SQLCastExpr cast = new SQLCastExpr(left.clone(), SQLBooleanExpr.DATA_TYPE.clone());
                x.setLeft(cast);
                optimizedCount++;
                return false;
            }
        }

        SQLDataType leftDataType = left.computeDataType();
        SQLDataType rightDataType = right.computeDataType();

        // No type rule can apply without a left type, so the default traversal takes over.
        if (leftDataType == null) {
            return true;
        }

        long leftTypeHash = leftDataType.nameHashCode64();

        // Switches on the current operator, which the first stage may have changed; an = NULL
        // already rewritten to IS falls through to default here.
        switch (x.getOperator()) {
            case Equality:
            case NotEqual:
            case LessThanOrGreater:
            case GreaterThan:
            case GreaterThanOrEqual:
            case LessThan:
            case LessThanOrEqual:
                // Comparison rules, tried in order, with the first match winning through break.
                // Each converts one side so that both sides share a comparable type.
                if (rightDataType != null) {
                    long rightTypeHash = rightDataType.nameHashCode64();

                    // A BIGINT compared with a date or time value: the time side is wrapped in
                    // to_unixtime, which yields a number the BIGINT can be compared with. The
                    // mirror case follows.
                    if (leftTypeHash == FnvHash.Constants.BIGINT
                            && (rightTypeHash == FnvHash.Constants.TIMESTAMP
                            || rightTypeHash == FnvHash.Constants.DATE
                            || rightTypeHash == FnvHash.Constants.DATETIME)) {

                        SQLMethodInvokeExpr methodInvokeExpr = new SQLMethodInvokeExpr("to_unixtime");
                        methodInvokeExpr.getArguments().add(right);

                        SQLUtils.replaceInParent(right, methodInvokeExpr);
                        break;
                    }

                    if (rightTypeHash == FnvHash.Constants.BIGINT
                            && (leftTypeHash == FnvHash.Constants.TIMESTAMP
                            || leftTypeHash == FnvHash.Constants.DATE
                            || leftTypeHash == FnvHash.Constants.DATETIME)) {

                        SQLMethodInvokeExpr methodInvokeExpr = new SQLMethodInvokeExpr("to_unixtime");
                        methodInvokeExpr.getArguments().add(left);

                        SQLUtils.replaceInParent(left, methodInvokeExpr);
                        break;
                    }

                    // A TIMESTAMP column against a string literal: the inherited
                    // repalceToTimestamp tries to turn the string into a timestamp literal, and
                    // the counter moves only when it reports success.
                    if (rightTypeHash == FnvHash.Constants.CHAR
                            && right instanceof SQLCharExpr
                            && leftTypeHash == FnvHash.Constants.TIMESTAMP) {
                        if (repalceToTimestamp((SQLCharExpr) right, timeZone)) {
                            optimizedCount++;
                        }

                        break;
                    }


                    // A TIMESTAMP against a DATE literal: the literal is parsed in the configured
                    // time zone and replaced by an equal timestamp literal. Text that does not
                    // parse leaves the comparison as written.
                    if (rightTypeHash == FnvHash.Constants.DATE
                            && leftTypeHash == FnvHash.Constants.TIMESTAMP) {
                        if (x.getRight() instanceof SQLDateExpr) {
                            String text = ((SQLDateExpr) x.getRight()).getLiteral();
                            Date date = MySqlUtils.parseDate(text, timeZone);
                            if (date != null) {
                                SQLTimestampExpr replaceTo = new SQLTimestampExpr(date, timeZone);
                                SQLUtils.replaceInParent(right, replaceTo);
                            }
                        }
                        break;
                    }

                    // A BIGINT compared with a string and both sides names: the string side
                    // becomes TRY_CAST(... AS integer type), so non-numeric strings yield NULL
                    // rather than an error.
                    if (leftTypeHash == FnvHash.Constants.BIGINT
                            && (rightTypeHash == FnvHash.Constants.VARCHAR
                            || rightTypeHash == FnvHash.Constants.CHAR)
                            && x.isBothName()
                    ) {
                        SQLCastExpr try_cast = new SQLCastExpr();
                        try_cast.setExpr(right.clone());
                        try_cast.setDataType(SQLIntegerExpr.DATA_TYPE);
                        try_cast.setTry(true);

                        SQLUtils.replaceInParent(right, try_cast);
                        break;
                    }

                    // A DATE against a string literal: text with a '-' becomes a DATE literal
                    // directly, and text without one, such as digits only, becomes TRY_CAST(text
                    // AS DATE).
                    if (leftTypeHash == FnvHash.Constants.DATE && right instanceof SQLCharExpr) {
                        String text = ((SQLCharExpr) right).getText();
                        SQLExpr replaceTo;
                        if (text.indexOf('-') < 0) {
                            SQLCastExpr cast = new SQLCastExpr(right.clone(), new SQLDataTypeImpl("DATE"));
                            cast.setTry(true);
                            replaceTo = cast;
                        } else {
                            replaceTo = new SQLDateExpr(text);
                        }
                        SQLUtils.replaceInParent(right, replaceTo);
                        break;
                    }

                    // Same idea for TIME: text containing ':' becomes a TIME literal, and anything
                    // else is try-cast to TIME.
                    if (leftTypeHash == FnvHash.Constants.TIME && right instanceof SQLCharExpr) {
                        String text = ((SQLCharExpr) right).getText();
                        SQLExpr replaceTo;
                        if (text.indexOf(':') < 0) {
                            SQLCastExpr cast = new SQLCastExpr(right.clone(), new SQLDataTypeImpl("TIME"));
                            cast.setTry(true);
                            replaceTo = cast;
                        } else {
                            replaceTo = new SQLTimeExpr(text);
                        }
                        SQLUtils.replaceInParent(right, replaceTo);
                        break;
                    }

                    // Mirror of the BIGINT-versus-string rule, with the string on the left.
                    if (rightTypeHash == FnvHash.Constants.BIGINT
                            && (leftTypeHash == FnvHash.Constants.VARCHAR
                            || leftTypeHash == FnvHash.Constants.CHAR)
                            && x.isBothName()
                    ) {
                        SQLCastExpr try_cast = new SQLCastExpr();
                        try_cast.setExpr(left.clone());
                        try_cast.setDataType(SQLIntegerExpr.DATA_TYPE);
                        try_cast.setTry(true);

                        SQLUtils.replaceInParent(left, try_cast);
                        break;
                    }

                    // A string column against a numeric literal: the literal is turned into its
                    // text, so code = 42 becomes code = '42' and the comparison stays textual.
                    if ((leftTypeHash == FnvHash.Constants.CHAR
                            || leftTypeHash == FnvHash.Constants.VARCHAR)
                            && right instanceof SQLNumericLiteralExpr) {
                        String str = right.toString();
                        SQLCharExpr charExpr = new SQLCharExpr(str);
                        x.setRight(charExpr);
                        optimizedCount++;
                        break;
                    }

                    // An INT or BIGINT against a string literal: the literal becomes CAST('...' AS
                    // BIGINT). It is a plain cast, not a try cast, so non-numeric text fails at
                    // run time.
                    if ((leftTypeHash == FnvHash.Constants.INT
                            || leftTypeHash == FnvHash.Constants.BIGINT)
                            && (right instanceof SQLCharExpr)) {
                        SQLCastExpr cast = new SQLCastExpr(right.clone(), new SQLDataTypeImpl("BIGINT"));
                        x.setRight(cast);
                        optimizedCount++;
                    }
                }
                break;
            case Subtract:
                if (rightDataType != null) {
                    long rightTypeHash = rightDataType.nameHashCode64();

                    // date - date becomes DATE_DIFF('DAY', right, left), the signed day count from
                    // right to left, matching the subtraction's direction.
                    if (rightTypeHash == FnvHash.Constants.DATE) {
                        if (leftTypeHash == FnvHash.Constants.DATE) {
                            SQLMethodInvokeExpr dateDiff = new SQLMethodInvokeExpr("DATE_DIFF", null,
                                    new SQLCharExpr("DAY"), right.clone(), left.clone());
                            replaceInParent(x, dateDiff);
                            break;
                        }

                        // A text literal minus a date: the literal is read as a DATE literal
                        // first, then handled the same way as date - date.
                        if ((leftTypeHash == FnvHash.Constants.CHAR
                                || leftTypeHash == FnvHash.Constants.VARCHAR) && left instanceof SQLTextLiteralExpr) {
                            SQLTextLiteralExpr leftTextLiteral = (SQLTextLiteralExpr) left;
                            SQLMethodInvokeExpr dateDiff = new SQLMethodInvokeExpr("DATE_DIFF", null,
                                    new SQLCharExpr("DAY"), right.clone(), new SQLDateExpr(leftTextLiteral.getText()));
                            replaceInParent(x, dateDiff);
                            break;
                        }
                    }
                }
                break;
            case Divide:
            case Multiply:
            case Modulus:
                if (rightDataType != null) {
                    long rightTypeHash = rightDataType.nameHashCode64();

                    // Multiplicative operators mixing VARCHAR and a number: the VARCHAR side is
                    // try-cast to DOUBLE, FLOAT or BIGINT. The integer kinds listed all map to
                    // BIGINT, and the left operand is checked first.
                    if (leftTypeHash == FnvHash.Constants.VARCHAR) {
                        if (rightTypeHash == FnvHash.Constants.DOUBLE) {
                            SQLCastExpr castExpr = new SQLCastExpr(left, new SQLDataTypeImpl("DOUBLE"));
                            castExpr.setTry(true);
                            x.setLeft(castExpr);
                            break;
                        }

                        if (rightTypeHash == FnvHash.Constants.FLOAT) {
                            SQLCastExpr castExpr = new SQLCastExpr(left, new SQLDataTypeImpl("FLOAT"));
                            castExpr.setTry(true);
                            x.setLeft(castExpr);
                            break;
                        }

                        if (rightTypeHash == FnvHash.Constants.INT
                                || rightTypeHash == FnvHash.Constants.BIGINT
                                || rightTypeHash == FnvHash.Constants.INTEGER
                                || rightTypeHash == FnvHash.Constants.TINYINT
                                || rightTypeHash == FnvHash.Constants.SMALLINT
                                ) {
                            SQLCastExpr castExpr = new SQLCastExpr(left, new SQLDataTypeImpl("BIGINT"));
                            castExpr.setTry(true);
                            x.setLeft(castExpr);
                            break;
                        }
                    }

                    if (rightTypeHash == FnvHash.Constants.VARCHAR) {
                        if (leftTypeHash == FnvHash.Constants.DOUBLE) {
                            SQLCastExpr castExpr = new SQLCastExpr(right, new SQLDataTypeImpl("DOUBLE"));
                            castExpr.setTry(true);
                            x.setRight(castExpr);
                            break;
                        }

                        if (leftTypeHash == FnvHash.Constants.FLOAT) {
                            SQLCastExpr castExpr = new SQLCastExpr(right, new SQLDataTypeImpl("FLOAT"));
                            castExpr.setTry(true);
                            x.setRight(castExpr);
                            break;
                        }

                        if (leftTypeHash == FnvHash.Constants.INT
                                || leftTypeHash == FnvHash.Constants.BIGINT
                                || leftTypeHash == FnvHash.Constants.INTEGER
                                || leftTypeHash == FnvHash.Constants.TINYINT
                                || leftTypeHash == FnvHash.Constants.SMALLINT
                                ) {
                            SQLCastExpr castExpr = new SQLCastExpr(right, new SQLDataTypeImpl("BIGINT"));
                            castExpr.setTry(true);
                            x.setRight(castExpr);
                            break;
                        }
                    }
                }
                break;
            case Add:
                // date or timestamp plus an INTERVAL-typed right side becomes DATE_ADD. Other
                // additions keep their operator.
                if (rightDataType != null
                        && (leftTypeHash == FnvHash.Constants.DATE
                        || leftTypeHash == FnvHash.Constants.TIMESTAMP)
                        && rightDataType.nameHashCode64() == FnvHash.Constants.INTERVAL
                ) {
                    SQLExpr deltaExpr = right.clone();
                    // Right side is a binary expression whose own right is an interval, for
                    // example base + INTERVAL '2' DAY. The interval is unpacked, and its unit and
                    // value drive DATE_ADD.
                    if (deltaExpr instanceof SQLBinaryOpExpr) {
                        String unit = null;

                        SQLBinaryOpExpr binaryOpRight = (SQLBinaryOpExpr) deltaExpr;
                        SQLExpr rightRight = binaryOpRight.getRight();
                        if (rightRight instanceof SQLIntervalExpr) {
                            SQLIntervalExpr intervalExpr = (SQLIntervalExpr) rightRight;
                            SQLIntervalUnit intervalUnit = intervalExpr.getUnit();
                            if (intervalUnit != null) {
                                SQLExpr value = intervalExpr.getValue();
                                // A string interval value must parse as a long to be usable, so
                                // '2' becomes the integer 2. Non-numeric text leaves the whole
                                // addition untouched.
                                if (value instanceof SQLCharExpr) {
                                    String str = ((SQLCharExpr) value).getText();
                                    try {
                                        long longValue = Long.parseLong(str);
                                        value = SQLIntegerExpr.ofIntOrLong(longValue);
                                    } catch (NumberFormatException ex) {
                                        break;
                                    }
                                } else if (value instanceof SQLMethodInvokeExpr
                                        && value.computeDataType() != null && value.computeDataType().isInt()) {
                                    SQLIntervalExpr interval2 = intervalExpr.clone();
                                    SQLBinaryOpExpr intervalValue2 = binaryOpRight.clone();
                                    intervalValue2.setRight(value.clone());
                                    interval2.setValue(intervalValue2);

                                    SQLMethodInvokeExpr dateAdd = new SQLMethodInvokeExpr("DATE_ADD", null, left.clone(), interval2);
                                    replaceInParent(x, dateAdd);
                                    return true;
                                }

                                binaryOpRight.setRight(value.clone());
                                unit = intervalUnit.toString();
                            }
                        }

                        if (unit != null) {
                            // Example: d + (k + INTERVAL '2' DAY) becomes DATE_ADD('DAY', k + 2,
                            // d). The new call is then visited.
                            SQLMethodInvokeExpr dateAdd = new SQLMethodInvokeExpr("DATE_ADD", null, new SQLCharExpr(unit), deltaExpr, left.clone());
                            if (replaceInParent(x, dateAdd)) {
                                dateAdd.accept(this);
                            }
                            return true;
                        }

                        break;
                    }

                    // A plain interval: d + INTERVAL 3 DAY becomes DATE_ADD('DAY', 3, d). An
                    // interval with no unit is passed whole as DATE_ADD(d, interval).
                    if (deltaExpr instanceof SQLIntervalExpr) {
                        SQLIntervalExpr intervalExpr = (SQLIntervalExpr) deltaExpr;
                        SQLMethodInvokeExpr dateAdd;
                        if (intervalExpr.getUnit() != null) {
                            String unit = intervalExpr.getUnit().name;
                            dateAdd = new SQLMethodInvokeExpr("DATE_ADD", null, new SQLCharExpr(unit), intervalExpr.getValue().clone(), left.clone());
                        } else {
                            dateAdd = new SQLMethodInvokeExpr("DATE_ADD", null, left.clone(), deltaExpr);
                        }

                        if (replaceInParent(x, dateAdd)) {
                            dateAdd.accept(this);
                        }
                        return true;
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Narrows an integer literal compared with a SMALLINT or TINYINT column to a literal of that
     * width, when the value fits it; 300 against a TINYINT stays as written.
     */
    private void handleNameAndLiteral(SQLName name, SQLLiteralExpr literal) {
        SQLDataType dataType = name.computeDataType();
        if (dataType == null) {
            return;
        }
        long hashCode64 = dataType.nameHashCode64();
        if (hashCode64 == FnvHash.Constants.SMALLINT) {
            // Narrowing happens only if the value survives a round trip through short: 70000 gives
            // shortValue 4464, the strings differ, and the literal is kept.
            if ((literal instanceof SQLIntegerExpr) && ((SQLIntegerExpr) literal).getNumber().toString().equals(String.valueOf(((SQLIntegerExpr) literal).getNumber().shortValue()))
                    && SQLUtils.replaceInParent(literal, new SQLSmallIntExpr(((SQLIntegerExpr) literal).getNumber().shortValue()))) {
                optimizedCount++;
            }
        } else if (hashCode64 == FnvHash.Constants.TINYINT) {
            // Same round trip through byte: 200 gives byteValue -56, so it stays an integer
            // literal, while 100 becomes a TINYINT literal.
            if ((literal instanceof SQLIntegerExpr) && ((SQLIntegerExpr) literal).getNumber().toString().equals(String.valueOf(((SQLIntegerExpr) literal).getNumber().byteValue()))
                    && SQLUtils.replaceInParent(literal, new SQLTinyIntExpr(((SQLIntegerExpr) literal).getNumber().byteValue()))) {
                optimizedCount++;
            }
        }
    }

    /**
     * MATCH(cols) AGAINST(text) becomes MATCH_AGAINST(cols..., text). Columns and search text are
     * visited first, and the original nodes, not clones, are reused as arguments.
     */
    @Override
    public boolean visit(SQLMatchAgainstExpr x) {
        for (SQLExpr column : x.getColumns()) {
            column.accept(this);
        }
        x.getAgainst().accept(this);

        List<SQLExpr> params = new ArrayList<SQLExpr>();
        params.addAll(x.getColumns());
        params.add(x.getAgainst());
        SQLMethodInvokeExpr fun = new SQLMethodInvokeExpr("MATCH_AGAINST", null, params);

        SQLObject parent = x.getParent();
        SQLBinaryOperator operator = null;
        if (parent instanceof SQLBinaryOpExpr) {
            operator = ((SQLBinaryOpExpr) parent).getOperator();
        } else if (parent instanceof SQLBinaryOpExprGroup) {
            operator = ((SQLBinaryOpExprGroup) parent).getOperator();
        }

        SQLExpr replaceTo = null;
        // When the match stands alone as a condition, either directly under a query block or as an
        // operand of AND/OR, the call is wrapped as MATCH_AGAINST(...) > 0 so the condition stays
        // boolean. Elsewhere the raw score is kept.
        if (parent instanceof SQLSelectQueryBlock
                || (operator != null && operator.isLogical())) {
            replaceTo = new SQLBinaryOpExpr(fun, SQLBinaryOperator.GreaterThan,
                    new SQLIntegerExpr(0));
        } else {
            replaceTo = fun;
        }

        SQLUtils.replaceInParent(x, replaceTo);
        return false;
    }

    @Override
    public boolean visit(SQLMethodInvokeExpr x) {
        // The dispatch hash is taken before the name is normalized, so matching follows the name
        // as written.
        long hash = x.methodNameHashCode64();

        String methodName = x.getMethodName();
        x.setMethodName(SQLUtils.normalize(methodName));

        List<SQLExpr> arguments = x.getArguments();
        // Arguments are rewritten before dispatch, so handlers see already rewritten arguments and
        // their computed types.
        for (SQLExpr argument : arguments) {
            argument.accept(this);
        }

        // One branch per known function. Each either renames the call or hands off to a func_*
        // helper that may replace x in its parent; calls not listed only get their name
        // normalized.
        if (hash == FnvHash.Constants.DATEDIFF) {
            func_datediff(x);
        } else if (hash == FnvHash.Constants.ADD_MONTHS && arguments.size() == 2) {
            func_add_months(x);
        } else if (hash == FnvHash.Constants.DAYOFMONTH
                && arguments.size() == 1) {
            func_dayofmonth(x);
        } else if (hash == FnvHash.Constants.FROM_UNIXTIME) {
            func_from_unixtime(x);
        } else if (hash == FnvHash.Constants.TO_UNIXTIME) {
            func_to_unixtime(x);
        } else if (hash == FnvHash.Constants.DAYOFYEAR
                && arguments.size() == 1) {
            func_dayofyear(x);
        } else if (hash == FnvHash.Constants.DAYOFWEEK
                && arguments.size() == 1) {
            x.setMethodName("DAY_OF_WEEK");
        } else if (hash == FnvHash.Constants.TO_BASE64
                && arguments.size() == 1) {
            // TO_BASE64(s) becomes TO_BASE64(CAST(s AS VARBINARY)), since encoding needs binary
            // input.
            SQLExpr arg0 = arguments.get(0);
            SQLCastExpr castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("VARBINARY"));
            arguments.set(0, castExpr);
            optimizedCount++;
        } else if (hash == FnvHash.Constants.DAYNAME
                && arguments.size() == 1) {
            // DAYNAME(d) becomes DATE_FORMAT(d, '%W'), the weekday name pattern.
            x.setMethodName("DATE_FORMAT");
            arguments.add(1, new SQLCharExpr("%W"));
        } else if (hash == FnvHash.Constants.MONTH_BETWEEN
                && arguments.size() == 2) {
            func_month_between(x);
        } else if (hash == FnvHash.Constants.UNIX_TIMESTAMP) {
            func_unix_timestamp(x);
        } else if ((hash == FnvHash.Constants.HOUR
                || hash == FnvHash.Constants.MINUTE
                || hash == FnvHash.Constants.SECOND)
                && arguments.size() == 1) {

            // HOUR, MINUTE and SECOND on a string literal or column cast it to TIME first; other
            // argument kinds pass through.
            SQLExpr arg0 = x.getArguments().get(0);
            if (arg0 instanceof SQLCharExpr
                    || arg0 instanceof SQLIdentifierExpr) {
                x.getArguments().set(0, new SQLCastExpr(arg0, new SQLDataTypeImpl("TIME")));
            }
        } else if (hash == FnvHash.Constants.TIMESTAMPADD && arguments.size() == 3) {
            func_timestampadd(x);
        } else if (hash == FnvHash.Constants.WEEK) {
            func_week(x);
        } else if (hash == FnvHash.Constants.DATE_TRUNC && arguments.size() == 2) {
            func_date_trunc(x);
        } else if (hash == FnvHash.Constants.TIMESTAMPDIFF && arguments.size() == 3) {
            func_timestampdiff(x);
        } else if (hash == FnvHash.Constants.MONTHNAME && arguments.size() == 1) {
            func_monthname(x);
        } else if (hash == FnvHash.Constants.DECODE) {
            func_decode(x);
        } else if (hash == FnvHash.Constants.CONCAT) {
            func_concat(x);
        } else if (hash == FnvHash.Constants.WEEKOFYEAR) {
            func_weekofyear(x);
        } else if (hash == FnvHash.Constants.POSITION) {
            func_position(x);
        } else if (hash == FnvHash.Constants.YEARMONTH && arguments.size() == 1) {
            func_yearmonth(x);
        } else if (hash == FnvHash.Constants.TIMESTAMP) {
            func_timestamp(x);
        } else if (hash == FnvHash.Constants.TO_TIMESTAMP) {
            func_to_timestamp(x);
        } else if (hash == FnvHash.Constants.TO_CHAR) {
            func_to_char(x);
        } else if (hash == FnvHash.Constants.DATE_SUB || hash == FnvHash.Constants.SUBDATE) {
            func_date_sub(x);
        } else if (hash == FnvHash.Constants.DATE_ADD || hash == FnvHash.Constants.ADDDATE || hash == FnvHash.Constants.DATEADD) {
            // DATE_ADD, ADDDATE and DATEADD with only constant arguments are folded into a literal
            // where possible. Otherwise they become the three-argument DATE_ADD(unit, value, date)
            // form.
            if (argsAllConst(x)) {
                func_str_date_add(x);
            } else {
                func_date_add(x);
            }
        } else if (hash == FnvHash.Constants.CURDATE) {
            x.setMethodName("CURDATE");
        } else if (hash == FnvHash.Constants.SYSTIMESTAMP) {
            x.setMethodName("CURRENT_TIMESTAMP");
        } else if (hash == FnvHash.Constants.TIMEDIFF) {
            // Reads the first two arguments, so TIMEDIFF needs at least two. Plain column
            // arguments are cast to VARCHAR; literals and other expressions are left as they are.
            List<SQLExpr> args = x.getArguments();

            SQLExpr arg0 = args.get(0);
            SQLExpr arg1 = args.get(1);

            if (arg0 instanceof SQLIdentifierExpr) {
                arguments.set(0, new SQLCastExpr(arg0, new SQLCharacterDataType("VARCHAR")));
            }

            if (arg1 instanceof SQLIdentifierExpr) {
                arguments.set(1, new SQLCastExpr(arg1, new SQLCharacterDataType("VARCHAR")));
            }
        } else if (hash == FnvHash.Constants.ADDTIME) {
            func_addtime(x);
        } else if (hash == FnvHash.Constants.NVL2 && arguments.size() == 3) {
            func_nvl2(x);
        } else if (hash == FnvHash.Constants.LOCATE) {
            func_locate(x);
        } else if (hash == FnvHash.Constants.GREATEST) {
            func_greatest(x);
        } else if (hash == FnvHash.Constants.LEAST) {
            func_least(x);
        } else if (hash == FnvHash.Constants.TRIM) {
            func_trim(x);
        } else if (hash == FnvHash.Constants.UDF_SYS_ROWCOUNT) {
            func_udf_sys_rowcount(x);
        } else if (hash == FnvHash.Constants.TRUNCATE) {
            func_truncate(x);
        } else if (hash == FnvHash.Constants.TRUNC) {
            func_trunc(x);
        } else if (hash == FnvHash.Constants.LEFT) {
            x.setMethodName("PRESTO_LEFT");
        } else if (hash == FnvHash.Constants.RIGHT) {
            x.setMethodName("PRESTO_RIGHT");
        } else if (hash == FnvHash.Constants.REGEXP_SUBSTR) {
            x.setMethodName("REGEXP_EXTRACT");
        } else if (hash == FnvHash.Constants.LCASE) {
            x.setMethodName("LOWER");
        } else if (hash == FnvHash.Constants.UCASE) {
            x.setMethodName("UPPER");
        } else if (hash == FnvHash.Constants.SUBSTR || hash == FnvHash.Constants.SUBSTRING) {
            func_substr(x);
        } else if (hash == FnvHash.Constants.LOCALTIMESTAMP) {
            x.setMethodName("LOCALTIMESTAMPFUNC");
        } else if (hash == FnvHash.Constants.SPACE) {
            // SPACE(n) becomes rpad('', n, ' '): padding an empty string with spaces to length n,
            // so SPACE(3) gives three spaces.
            x.setMethodName("rpad");

            SQLExpr arg0 = x.getArguments().get(0);
            x.getArguments().set(0, new SQLCharExpr(""));
            x.getArguments().add(arg0);
            x.getArguments().add(new SQLCharExpr(" "));
        } else if (hash == FnvHash.Constants.LOCALTIME) {
            x.setMethodName("LOCALTIMEFUNC");
        } else if (hash == FnvHash.Constants.SESSIONTIMEZONE) {
            // Both session and database time-zone functions map onto the same CURRENT_TIMEZONE
            // call.
            x.setMethodName("CURRENT_TIMEZONE");
        } else if (hash == FnvHash.Constants.DBTIMEZONE) {
            x.setMethodName("CURRENT_TIMEZONE");
        } else if (hash == FnvHash.Constants.BITAND) {
            x.setMethodName("BITWISE_AND");
        } else if (hash == FnvHash.Constants.CURRENT_TIME) {
            x.setMethodName("CURRENTTIMEFUNC");
        } else if (hash == FnvHash.Constants.CURRENT_DATE) {
            x.setMethodName("curdate");
        } else if (hash == FnvHash.Constants.CURRENT_TIMESTAMP) {
            x.setMethodName("now");
        } else if (hash == FnvHash.Constants.JSON_EXTRACT) {
            func_json_extract(x);
        } else if (hash == FnvHash.Constants.JSON_EXTRACT_SCALAR) {
            func_json_extract_scalar(x);
        } else if (hash == FnvHash.Constants.CHAR_LENGTH || hash == FnvHash.Constants.CHARACTER_LENGTH) {
            x.setMethodName("LENGTH");
        } else if (hash == FnvHash.Constants.CHAR) {
            // CHAR arguments become integers: string literals that are decimal integers are
            // parsed, and columns are cast to BIGINT.
            List<SQLExpr> args = x.getArguments();
            for (int i = 0; i < args.size(); i++) {
                SQLExpr arg = args.get(i);

                if (arg instanceof SQLCharExpr) {
                    String text = ((SQLCharExpr) arg).getText();
                    try {
                        // Integer.valueOf accepts only text in int range; '65' becomes 65, while
                        // '9999999999' or 'A' throws and is kept as written.
                        args.set(i, new SQLIntegerExpr(Integer.valueOf(text)));
                    } catch (NumberFormatException e) {
                        // other text stays as written
                    }
                } else if (arg instanceof SQLIdentifierExpr) {
                    SQLCastExpr castExpr = new SQLCastExpr(arg, new SQLDataTypeImpl("BIGINT"));
                    args.set(i, castExpr);
                }
            }
        } else if (hash == FnvHash.Constants.NULLIF) {
            func_nullif(x);
        } else if (hash == FnvHash.Constants.COALESCE
                || hash == FnvHash.Constants.IFNULL
                || hash == FnvHash.Constants.NVL) {
            // COALESCE, IFNULL and NVL all end as COALESCE; func_ifnull also aligns argument types
            // when there are exactly two.
            func_ifnull(x);
        } else if (hash == FnvHash.Constants.ISNULL) {
            func_isnull(x);
        } else if (hash == FnvHash.Constants.CONVERT_TZ) {
            func_convert_tz(x);
        }

        // The owner and x's current arguments are visited again after dispatch, which covers casts
        // or literals a handler inserted. If a handler replaced x in its parent, this still walks
        // x's own arguments.
        SQLExpr owner = x.getOwner();
        if (owner != null) {
            owner.accept(this);
        }

        for (SQLExpr arg : x.getArguments()) {
            arg.accept(this);
        }

        return false;
    }

    /**
     * SUBSTRING(s FROM a FOR b) becomes SUBSTR(s, a, b). With FROM but no FOR the call keeps its
     * FROM syntax and is named SUBSTRING.
     */
    private void func_substr(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (x.getFrom() != null) {
            if (x.getFor() != null) {
                x.getArguments().add(x.getFrom());
                x.getArguments().add(x.getFor());
                x.setFrom(null);
                x.setFor(null);
                x.setMethodName("SUBSTR");
            } else {
                x.setMethodName("SUBSTRING");
            }
        } else {
            // Function-style calls read the first argument, so at least one is needed. A first
            // argument of known non-string type is cast to VARCHAR: SUBSTR(n, 1, 2) with n INT
            // becomes SUBSTR(CAST(n AS VARCHAR), 1, 2).
            SQLExpr arg0 = x.getArguments().get(0);
            SQLDataType arg0DataType = arg0.computeDataType();
            if (arg0DataType != null) {
                long arg0TypeHash = arg0DataType.nameHashCode64();
                if (arg0DataType != null && arg0TypeHash != FnvHash.Constants.CHAR && arg0TypeHash != FnvHash.Constants.VARCHAR) {
                    SQLCastExpr replace = new SQLCastExpr(arg0.clone(), new SQLDataTypeImpl("VARCHAR"));
                    arguments.set(0, replace);
                }
            }
            x.setMethodName("SUBSTR");
        }
    }

    /**
     * True when each argument is a literal value, an interval with a literal value, or an
     * identifier first argument of TIMESTAMPDIFF or GET_FORMAT. For IF, JSON_EXTRACT,
     * JSON_ARRAY_GET and DATE_FORMAT any argument counts, and an empty list gives true.
     */
    private boolean argsAllConst(SQLMethodInvokeExpr x) {
        long hash = x.methodNameHashCode64();

        boolean allConst = true;
        for (int i = 0 ; i < x.getArguments().size(); ++i) {
            SQLExpr arg = x.getArguments().get(i);
            if (!(arg instanceof SQLValuableExpr)
                    && !(arg instanceof SQLIntervalExpr && ((SQLIntervalExpr) arg).getValue() instanceof SQLValuableExpr)
                    && !(hash == FnvHash.Constants.TIMESTAMPDIFF && i == 0 && arg instanceof  SQLIdentifierExpr)
                    && !(hash == FnvHash.Constants.GET_FORMAT && i == 0 && arg instanceof  SQLIdentifierExpr)
                    && hash != FnvHash.Constants.IF
                    && hash != FnvHash.Constants.JSON_EXTRACT
                    && hash != FnvHash.Constants.JSON_ARRAY_GET
                    && hash != FnvHash.Constants.DATE_FORMAT
            ) {
                allConst = false;
            }
        }
        return allConst;
    }

    /**
     * Folds a constant date plus a delta into a literal at rewrite time, using a Calendar in the
     * configured zone. arg0 must be a string, DATE or TIMESTAMP literal, and arg1 an integer
     * (days) or an interval. negative flips the delta's sign.
     */
    private void dateAdd(SQLMethodInvokeExpr x, SQLExpr arg0, SQLExpr arg1, boolean negative) {
        boolean timestamp = false;

        String text;
        if (arg0 instanceof SQLCharExpr) {
            text = ((SQLCharExpr) arg0).getText();

            // A string longer than 10 characters, that is longer than yyyy-MM-dd, carries a time
            // part, so the result must stay a timestamp.
            if (text.length() > 10) {
                timestamp = true;
            }
        } else if (arg0 instanceof SQLDateExpr) {
            text = ((SQLDateExpr) arg0).getLiteral();
        } else {
            text = ((SQLTimestampExpr) arg0).getLiteral();
            timestamp = true;
        }

        SQLIntervalUnit unit = null;
        SQLExpr valueExpr = null;
        if (arg1 instanceof SQLIntegerExpr) {
            valueExpr = arg1;
            unit = SQLIntervalUnit.DAY;
        } else {
            SQLIntervalExpr interval = (SQLIntervalExpr) arg1;
            unit = interval.getUnit();
            valueExpr = interval.getValue();
        }

        Date date = MySqlUtils.parseDate(text, timeZone);
        // Nothing is folded unless the text parses, a time zone is configured, the delta is an
        // integer literal and a unit is known. An INTERVAL 'x' DAY with a string value therefore
        // stays a call.
        if (date != null
                && timeZone != null
                && valueExpr instanceof SQLIntegerExpr
                && unit != null) {
            int delta = ((SQLIntegerExpr) valueExpr).getNumber().intValue();
            if (negative) {
                delta = -delta;
            }

            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(date);
            // Only YEAR, MONTH, DAY, HOUR, MINUTE and SECOND are folded; any other unit returns
            // with the call unchanged.
            switch (unit) {
                case YEAR:
                    calendar.add(Calendar.YEAR, delta);
                    break;
                case MONTH:
                    calendar.add(Calendar.MONTH, delta);
                    break;
                case DAY:
                    calendar.add(Calendar.DAY_OF_YEAR, delta);
                    break;
                case HOUR:
                    calendar.add(Calendar.HOUR_OF_DAY, delta);
                    break;
                case MINUTE:
                    calendar.add(Calendar.MINUTE, delta);
                    break;
                case SECOND:
                    calendar.add(Calendar.SECOND, delta);
                    break;
                default:
                    return;
            }

            DateFormat tzFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            tzFormat.setTimeZone(timeZone);

            String result = tzFormat.format(calendar.getTime());

            SQLExpr replaceTo;
            // A result at exact midnight from a date-only input is trimmed back to a DATE literal
            // by cutting the 9 characters of " 00:00:00". Example: a 10-character date plus
            // INTERVAL 1 DAY gives a DATE literal, and plus 2 HOUR gives a TIMESTAMP literal
            // ending 02:00:00.
            if (result.endsWith(" 00:00:00") && !timestamp) {
                replaceTo = new SQLDateExpr(result.substring(0, result.length() - 9));
            } else {
                replaceTo = new SQLTimestampExpr(result);
            }
            if (replaceInParent(x, replaceTo)) {
                optimizedCount++;
            }
        }
    }

    /**
     * Folds constant DATE_ADD forms into literals. It covers the two-argument form, the
     * three-argument forms with the literal first or last and a 'day' or 'month' unit, and a
     * string date with any unit word.
     */
    private void func_str_date_add(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() == 2
                && (arguments.get(0) instanceof SQLCharExpr
                    || arguments.get(0) instanceof SQLDateExpr
                    || arguments.get(0) instanceof SQLTimestampExpr)
                && (arguments.get(1) instanceof SQLIntervalExpr
                    || arguments.get(1) instanceof SQLIntegerExpr)) {
            dateAdd(x, arguments.get(0), arguments.get(1), false);
        } else if (arguments.size() == 3
                && arguments.get(0) instanceof SQLDateExpr
                && arguments.get(1) instanceof SQLIntegerExpr
                && arguments.get(2) instanceof SQLCharExpr) {
            SQLDateExpr dateExpr = (SQLDateExpr) arguments.get(0);
            int delta = ((SQLIntegerExpr) arguments.get(1)).getNumber().intValue();
            String type = ((SQLCharExpr) arguments.get(2)).getText();

            // Units are matched case-insensitively, and only day and month are folded. addDay and
            // addMonth work on a clone and must report success before the clone replaces the call.
            if ("day".equalsIgnoreCase(type)) {
                SQLDateExpr dateCloned = dateExpr.clone();
                if (dateCloned.addDay(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            } else if ("month".equalsIgnoreCase(type)) {
                SQLDateExpr dateCloned = dateExpr.clone();
                if (dateCloned.addMonth(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            }
        } else if (arguments.size() == 3
                && arguments.get(2) instanceof SQLDateExpr
                && arguments.get(1) instanceof SQLIntegerExpr
                && arguments.get(0) instanceof SQLCharExpr) {
            SQLDateExpr dateExpr = (SQLDateExpr) arguments.get(2);
            int delta = ((SQLIntegerExpr) arguments.get(1)).getNumber().intValue();
            String type = ((SQLCharExpr) arguments.get(0)).getText();

            if ("day".equalsIgnoreCase(type)) {
                SQLDateExpr dateCloned = dateExpr.clone();
                if (dateCloned.addDay(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            } else if ("month".equalsIgnoreCase(type)) {
                SQLDateExpr dateCloned = dateExpr.clone();
                if (dateCloned.addMonth(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            }
        } else if (arguments.size() == 3
                && arguments.get(0) instanceof SQLTimestampExpr
                && arguments.get(1) instanceof SQLIntegerExpr
                && arguments.get(2) instanceof SQLCharExpr) {
            SQLTimestampExpr dateExpr = (SQLTimestampExpr) arguments.get(0);
            int delta = ((SQLIntegerExpr) arguments.get(1)).getNumber().intValue();
            String type = ((SQLCharExpr) arguments.get(2)).getText();

            if ("day".equalsIgnoreCase(type)) {
                SQLTimestampExpr dateCloned = dateExpr.clone();
                if (dateCloned.addDay(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            } else if ("month".equalsIgnoreCase(type)) {
                SQLTimestampExpr dateCloned = dateExpr.clone();
                if (dateCloned.addMonth(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            }
        } else if (arguments.size() == 3
                && arguments.get(2) instanceof SQLTimestampExpr
                && arguments.get(1) instanceof SQLIntegerExpr
                && arguments.get(0) instanceof SQLCharExpr) {
            SQLTimestampExpr dateExpr = (SQLTimestampExpr) arguments.get(2);
            int delta = ((SQLIntegerExpr) arguments.get(1)).getNumber().intValue();
            String type = ((SQLCharExpr) arguments.get(0)).getText();

            if ("day".equalsIgnoreCase(type)) {
                SQLTimestampExpr dateCloned = dateExpr.clone();
                if (dateCloned.addDay(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            } else if ("month".equalsIgnoreCase(type)) {
                SQLTimestampExpr dateCloned = dateExpr.clone();
                if (dateCloned.addMonth(delta)
                        && replaceInParent(x, dateCloned))
                {
                    optimizedCount++;
                }
            }
        } else if (arguments.size() == 3
                && arguments.get(2) instanceof SQLCharExpr
                && arguments.get(1) instanceof SQLIntegerExpr
                && arguments.get(0) instanceof SQLCharExpr) {
            String dateText = ((SQLCharExpr) arguments.get(2)).getText();
            int delta = ((SQLIntegerExpr) arguments.get(1)).getNumber().intValue();
            String type = ((SQLCharExpr) arguments.get(0)).getText();

            // String dates are parsed in the configured zone; text that does not parse leaves the
            // call unchanged.
            Date date = MySqlUtils.parseDate(dateText, timeZone);
            if (date == null) {
                return;
            }

            Calendar calendar = timeZone != null ? Calendar.getInstance(timeZone) : Calendar.getInstance();
            calendar.setTime(date);

            // isDate is true when the parsed value falls exactly at midnight, so the folded result
            // can be a DATE literal.
            boolean isDate
                    = calendar.get(Calendar.MILLISECOND) == 0
                    && calendar.get(Calendar.SECOND) == 0
                    && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.HOUR_OF_DAY) == 0;

            boolean isTimestampType = false;
            // If the call is compared with a TIMESTAMP column, a timestamp literal is always
            // produced so that both sides share a type.
            if (x.getParent() instanceof SQLBinaryOpExpr) {
                SQLDataType dataType = ((SQLBinaryOpExpr) x.getParent()).getLeft().computeDataType();
                if (dataType != null && dataType.nameHashCode64() == FnvHash.Constants.TIMESTAMP) {
                    isTimestampType = true;
                }
            }

            SQLExpr replaceTo = null;

            if ("day".equalsIgnoreCase(type)) {
                calendar.add(Calendar.DAY_OF_MONTH, delta);

                if (isTimestampType) {
                    replaceTo = new SQLTimestampExpr(calendar.getTime(), timeZone);
                } else if (isDate) {
                    replaceTo = new SQLDateExpr(calendar.getTime(), timeZone);
                } else {
                    replaceTo = new SQLTimestampExpr(calendar.getTime(), timeZone);
                }
            } else if ("month".equalsIgnoreCase(type)) {
                calendar.add(Calendar.MONTH, delta);

                if (isTimestampType) {
                    replaceTo = new SQLTimestampExpr(calendar.getTime(), timeZone);
                } else if (isDate) {
                    replaceTo = new SQLDateExpr(calendar.getTime(), timeZone);
                } else {
                    replaceTo = new SQLTimestampExpr(calendar.getTime(), timeZone);
                }
            } else {
                // Units other than day and month fall back to func_date_add's casting rules
                // instead of folding; replaceTo stays null, so nothing is swapped below.
                func_date_add(x);
            }

            if (replaceTo != null && replaceInParent(x, replaceTo)) {
                optimizedCount++;
            }
        }
    }

    /**
     * Two-argument TRUNCATE with a plain numeric literal first argument gets a DECIMAL literal of
     * the same text, so TRUNCATE(1.234, 1) truncates an exact decimal. Casts and decimals are left
     * alone.
     */
    private void func_truncate(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        if (arg0 instanceof SQLCastExpr) {
            return;
        }

        if (arg0 instanceof SQLDecimalExpr) {
            return;
        }

        if (arg0 instanceof SQLNumericLiteralExpr) {
            SQLDecimalExpr decimalExpr = new SQLDecimalExpr(arg0.toString());
            arguments.set(0, decimalExpr);
            return;
        }
    }

    private void func_date_trunc(SQLMethodInvokeExpr x) {

    }

    /**
     * One-argument WEEK gets mode 0 appended. An integer-typed argument is first turned into text
     * and then into a date type, because WEEK needs a date.
     */
    private void func_week(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() == 1) {
            SQLExpr arg0 = arguments.get(0);
            SQLDataType arg0Type = arg0.computeDataType();
            if (arg0Type != null && arg0Type.isInt()) {
                SQLCastExpr charCast = new SQLCastExpr(arg0.clone(), SQLCharExpr.DATA_TYPE.clone());
                SQLCastExpr cast = new SQLCastExpr(charCast, SQLDateExpr.DATA_TYPE.clone());
                x.setArgument(0, cast);
                optimizedCount++;
            }

            arguments.add(new SQLIntegerExpr(0));
        } else if (arguments.size() == 2) {
            SQLExpr arg0 = arguments.get(0);
            SQLDataType arg0Type = arg0.computeDataType();
            // In the two-argument form a string-typed first argument is cast to the date type; the
            // mode argument is kept.
            if (arg0Type != null && arg0Type.isString()) {
                SQLCastExpr cast = new SQLCastExpr(arg0.clone(), SQLDateExpr.DATA_TYPE.clone());
                x.setArgument(0, cast);
                optimizedCount++;
            }
        }
    }

    /**
     * Two-argument POSITION maps to STRPOS with the same argument order. The three-argument form
     * becomes STRPOS(SUBSTR(arg1, arg2), arg0), a position counted within the substring that
     * starts at arg2.
     */
    private void func_position(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() == 2) {
            x.setMethodName("STRPOS");
        } else if (arguments.size() == 3) {
            SQLMethodInvokeExpr subStrFun = new SQLMethodInvokeExpr("SUBSTR", null
                    , arguments.get(1), arguments.get(2));
            SQLMethodInvokeExpr posFun = new SQLMethodInvokeExpr("STRPOS", null
                    , subStrFun, arguments.get(0));

            if (SQLUtils.replaceInParent(x, posFun)) {
                optimizedCount++;
            }
        }
    }

    /**
     * GROUP_CONCAT's first argument is cast to VARCHAR unless it is already a cast or a string
     * literal. Several arguments are joined into one CONCAT argument: GROUP_CONCAT(a, '-', b)
     * becomes GROUP_CONCAT(CONCAT(CAST(a AS VARCHAR), '-', b)).
     */
    private void func_group_concat(SQLMethodInvokeExpr x) {
        if (x.getArguments().size() > 0) {
            SQLExpr arg0 = x.getArguments().get(0);
            if (!(arg0 instanceof SQLCastExpr)
                    && !(arg0 instanceof SQLCharExpr)) {
                SQLCastExpr cast = new SQLCastExpr(arg0.clone(), new SQLCharacterDataType("VARCHAR"));
                x.setArgument(0, cast);
            }
        }

        if (x.getArguments().size() > 1) {
            SQLMethodInvokeExpr concat = new SQLMethodInvokeExpr("CONCAT", null, x.getArguments());
            x.getArguments().clear();
            x.getArguments().add(concat);
            optimizedCount++;
        }
    }

    /**
     * For the three-argument form only, the timestamp argument of CONVERT_TZ is cast to VARCHAR
     * unless it is already a cast or a string literal.
     */
    private void func_convert_tz(SQLMethodInvokeExpr x) {
        if (x.getArguments().size() == 3) {
            SQLExpr arg0 = x.getArguments().get(0);
            if (!(arg0 instanceof SQLCastExpr)
                    && !(arg0 instanceof SQLCharExpr)) {
                SQLCastExpr cast = new SQLCastExpr(arg0.clone(), new SQLCharacterDataType("VARCHAR"));
                x.setArgument(0, cast);
            }
        }
    }

    private void func_concat(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        int size = arguments.size();
        // Single-argument CONCAT gets '' appended so it has two arguments, and its argument is
        // cast to VARCHAR when its type is unknown or not a string type. CONCAT(n) with n INT
        // becomes CONCAT(CAST(n AS VARCHAR), '').
        if (size == 1) {
            SQLExpr arg = arguments.get(0);
            if (!(arg instanceof SQLCastExpr)) {
                SQLDataType dataType = arg.computeDataType();
                if (dataType == null) {
                    arguments.set(0, new SQLCastExpr(arg, new SQLDataTypeImpl("VARCHAR")));
                } else if (dataType != null
                        && dataType.nameHashCode64() != FnvHash.Constants.CHAR
                        && dataType.nameHashCode64() != FnvHash.Constants.VARCHAR) {

                    arguments.set(0, new SQLCastExpr(arg, new SQLDataTypeImpl("VARCHAR")));
                }
            }

            arguments.add(new SQLCharExpr(""));
        } else {
            for (int i = 0; i < arguments.size(); i++) {
                SQLExpr arg = arguments.get(i);
                // An existing cast around a column that is already a string type is unwrapped,
                // since it adds nothing. Any other cast is kept as it is.
                if (arg instanceof SQLCastExpr) {
                    SQLExpr c0 = ((SQLCastExpr) arg).getExpr();
                    if (c0 instanceof SQLIdentifierExpr) {
                        SQLDataType sqlDataType = c0.computeDataType();
                        if (sqlDataType != null && sqlDataType.isString()) {
                            replaceInParent(arg, c0);
                        }
                    }
                    continue;
                }

                if (arg instanceof SQLMethodInvokeExpr) {
                    SQLMethodInvokeExpr func = (SQLMethodInvokeExpr) arg;
                    // JSON_EXTRACT inside CONCAT is renamed to JSON_EXTRACT_SCALAR so that it
                    // yields text, with no cast added.
                    if (func.methodNameHashCode64() == FnvHash.Constants.JSON_EXTRACT) {
                        func.setMethodName("JSON_EXTRACT_SCALAR");
                        continue;
                    }
                }

                // Every remaining argument whose type is unknown or not CHAR or VARCHAR is cast to
                // VARCHAR, so all CONCAT parts are text.
                SQLDataType dataType = arg.computeDataType();
                if (dataType == null) {
                    arguments.set(i, new SQLCastExpr(arg, new SQLDataTypeImpl("VARCHAR")));
                } else if (dataType != null && dataType.nameHashCode64() != FnvHash.Constants.CHAR
                        && dataType.nameHashCode64() != FnvHash.Constants.VARCHAR) {
                    arguments.set(i, new SQLCastExpr(arg, new SQLDataTypeImpl("VARCHAR")));
                }
            }
        }
    }

    /**
     * DECODE(v, s1, r1, s2, r2, default) becomes CASE v WHEN s1 THEN r1 WHEN s2 THEN r2 ELSE
     * default END. Calls with fewer than 3 arguments are left as they are.
     */
    private void func_decode(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        int size = arguments.size();
        if (size < 3) {
            return;
        }

        SQLCaseExpr caseExpr = new SQLCaseExpr();
        caseExpr.setValueExpr(arguments.get(0).clone());

        // An odd count has only search/result pairs after v; an even count ends with a default.
        // Size 6 gives end 5, pairs (1,2) and (3,4), and ELSE argument 5. Size 5 gives the same
        // pairs and no ELSE.
        int end = size % 2 == 1 ? size : size - 1;
        for (int i = 1; i < end; i += 2) {
            caseExpr.addItem(arguments.get(i), arguments.get(i + 1));
        }

        if (end != size) {
            caseExpr.setElseExpr(arguments.get(end));
        }

        if (SQLUtils.replaceInParent(x, caseExpr)) {
            optimizedCount++;
        }
    }

    private void func_monthname(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        SQLExpr arg0 = arguments.get(0);
        // MONTHNAME(d) becomes DATE_FORMAT(d, '%M'), the full month name pattern.
        SQLMethodInvokeExpr replaceTo = new SQLMethodInvokeExpr("DATE_FORMAT", null, arg0, new SQLCharExpr("%M"));
        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    private void func_yearmonth(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        SQLExpr arg0 = arguments.get(0);

        // YEARMONTH(x) becomes DATE_FORMAT(CAST(x AS TIMESTAMP), '%Y-%m'); an argument that is
        // already a cast is not cast again.
        if (!(arg0 instanceof SQLCastExpr)) {
            arg0 = new SQLCastExpr(arg0, new SQLDataTypeImpl("TIMESTAMP"));
        }

        SQLMethodInvokeExpr replaceTo = new SQLMethodInvokeExpr("DATE_FORMAT", null, arg0, new SQLCharExpr("%Y-%m"));
        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    /**
     * TIMESTAMPDIFF(unit, a, b) becomes DATE_DIFF('unit', a, b). The bare unit becomes a string, a
     * column is cast to TIMESTAMP and a string literal becomes a typed literal.
     */
    private void func_timestampdiff(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);
        SQLExpr arg2 = arguments.get(2);

        if (arg0 instanceof SQLIdentifierExpr) {
            arg0 = new SQLCharExpr(((SQLIdentifierExpr) arg0).getName());
        }

        if (arg1 instanceof SQLIdentifierExpr) {
            arg1 = new SQLCastExpr(arg1, new SQLDataTypeImpl("TIMESTAMP"));
        } else if (arg1 instanceof SQLCharExpr) {
            String text = ((SQLCharExpr) arg1).getText();

            // An 8-character string with ':' at positions 2 and 5, the HH:mm:ss shape, becomes a
            // TIME literal; any other string becomes a TIMESTAMP literal.
            if (text.length() == 8 && text.charAt(2) == ':' && text.charAt(5) == ':') {
                arg1 = new SQLTimeExpr(((SQLCharExpr) arg1).getText());
            } else {
                arg1 = new SQLTimestampExpr(((SQLCharExpr) arg1).getText());
            }
        }

        if (arg2 instanceof SQLIdentifierExpr) {
            arg2 = new SQLCastExpr(arg2, new SQLDataTypeImpl("TIMESTAMP"));
        } else if (arg2 instanceof SQLCharExpr) {
            String text = ((SQLCharExpr) arg2).getText();
            if (text.length() == 8 && text.charAt(2) == ':' && text.charAt(5) == ':') {
                arg2 = new SQLTimeExpr(((SQLCharExpr) arg2).getText());
            } else {
                arg2 = new SQLTimestampExpr(((SQLCharExpr) arg2).getText());
            }
        }

        SQLMethodInvokeExpr replaceTo = new SQLMethodInvokeExpr("DATE_DIFF", null, arg0, arg1, arg2);
        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    /**
     * TIMESTAMPADD(unit, n, t) becomes DATE_ADD('unit', n, t). A string t of length 10 becomes a
     * DATE literal and one of length 19 a TIMESTAMP literal; other lengths stay strings.
     */
    private void func_timestampadd(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);
        SQLExpr arg2 = arguments.get(2);

        if (arg0 instanceof SQLIdentifierExpr) {
            arg0 = new SQLCharExpr(((SQLIdentifierExpr) arg0).getName());
        }

        if (arg2 instanceof SQLCharExpr) {
            String text = ((SQLCharExpr) arg2).getText();
            if (text.length() == 10) {
                arg2 = new SQLDateExpr(text);
            } else if (text.length() == 19) {
                arg2 = new SQLTimestampExpr(text);
            }
        }

        SQLMethodInvokeExpr replaceTo = new SQLMethodInvokeExpr("DATE_ADD", null, arg0, arg1, arg2);
        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    private void func_month_between(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        // MONTH_BETWEEN(a, b) becomes DATE_DIFF('MONTH', a, b), keeping the argument order.
        SQLMethodInvokeExpr replaceTo = new SQLMethodInvokeExpr("DATE_DIFF", null, new SQLCharExpr("MONTH"), arg0, arg1);
        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    /**
     * Only the one-argument form changes: a string-typed argument is cast to TIMESTAMP. Calls with
     * no argument or with a format are left as they are.
     */
    private void func_unix_timestamp(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 1) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLDataType sqlDataType = arg0.computeDataType();
        if (sqlDataType != null && sqlDataType.isString()) {
            arguments.set(0, new SQLCastExpr(arg0, new SQLDataTypeImpl("TIMESTAMP")));
        }
    }

    /**
     * ADD_MONTHS(d, n) becomes DATE_ADD('MONTH', n, d); a CHAR or VARCHAR d is cast to DATE first.
     */
    private void func_add_months(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        SQLDataType dataType = arg0.computeDataType();
        if (dataType != null && (dataType.nameHashCode64() == FnvHash.Constants.CHAR
                || dataType.nameHashCode64() == FnvHash.Constants.VARCHAR)) {
            arg0 = new SQLCastExpr(arg0, new SQLDataTypeImpl("DATE"));
        }

        SQLMethodInvokeExpr replaceTo = new SQLMethodInvokeExpr("DATE_ADD", null, new SQLCharExpr("MONTH"), arg1, arg0);
        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    /**
     * Only the two-argument form with a literal format containing '%' changes: the format is
     * replaced by the Java date pattern that MySqlUtils.toJavaFormat builds from it.
     */
    private void func_from_unixtime(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg1 = arguments.get(1);
        if (arg1 instanceof SQLCharExpr) {
            String format = ((SQLCharExpr) arg1).getText();
            if (format.indexOf('%') >= 0) {
                SimpleDateFormat javaFormat = MySqlUtils.toJavaFormat(format);
                final String pattern = javaFormat.toPattern();
                SQLCharExpr patternExpr = new SQLCharExpr(pattern);
                x.setArgument(1, patternExpr);
            }
        }
    }

    /**
     * TO_UNIXTIME over arithmetic between two TIMESTAMP operands is replaced by that arithmetic
     * itself. Any other argument, including a non-arithmetic binary expression, keeps the call.
     */
    private void func_to_unixtime(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 1) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        if (arg0 instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) arg0;

            if (!binaryOpExpr.getOperator().isArithmetic()) {
                return;
            }

            SQLDataType leftDataType = binaryOpExpr.getLeft().computeDataType();
            SQLDataType rightDataType = binaryOpExpr.getRight().computeDataType();

            if (leftDataType != null && leftDataType.nameHashCode64() == FnvHash.Constants.TIMESTAMP
                    && rightDataType != null && rightDataType.nameHashCode64() == FnvHash.Constants.TIMESTAMP) {
                replaceInParent(x, arg0.clone());
            }
        }
    }

    /**
     * TRIM(... FROM s) becomes a plain call with s moved to the front of the argument list; the
     * FROM part and the trim option are cleared.
     */
    private void func_trim(SQLMethodInvokeExpr x) {
        if (x.getFrom() != null) {
            x.getArguments().add(0, x.getFrom());
            x.setFrom(null);
            x.setTrimOption(null);
        }
    }

    /**
     * When the first argument of GREATEST is TIMESTAMP or DATE, every later argument is cast to
     * that type so the comparison happens on dates. An empty call is left as it is.
     */
    private void func_greatest(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() == 0) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLDataType arg0DataType = arg0.computeDataType();
        if (arg0DataType != null) {
            boolean isDateType = false;
            SQLDataTypeImpl castType = null;
            if (arg0DataType.nameHashCode64() == FnvHash.Constants.TIMESTAMP) {
                isDateType = true;
                castType = new SQLDataTypeImpl("TIMESTAMP");
            } else if (arg0DataType.nameHashCode64() == FnvHash.Constants.DATE) {
                isDateType = true;
                castType = new SQLDataTypeImpl("DATE");
            }

            if (isDateType) {
                for (int i = 1; i < arguments.size(); i++) {
                    SQLCastExpr sqlCastExpr = new SQLCastExpr(arguments.get(i), castType);
                    arguments.set(i, sqlCastExpr);
                }
            }
        }
    }

    /**
     * Same rule as func_greatest, applied to LEAST.
     */
    private void func_least(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() == 0) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLDataType arg0DataType = arg0.computeDataType();
        if (arg0DataType != null) {
            boolean isDateType = false;
            SQLDataTypeImpl castType = null;
            if (arg0DataType.nameHashCode64() == FnvHash.Constants.TIMESTAMP) {
                isDateType = true;
                castType = new SQLDataTypeImpl("TIMESTAMP");
            } else if (arg0DataType.nameHashCode64() == FnvHash.Constants.DATE) {
                isDateType = true;
                castType = new SQLDataTypeImpl("DATE");
            }

            if (isDateType) {
                for (int i = 1; i < arguments.size(); i++) {
                    SQLCastExpr sqlCastExpr = new SQLCastExpr(arguments.get(i), castType);
                    arguments.set(i, sqlCastExpr);
                }
            }
        }
    }

    private void func_locate(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2
                && arguments.size() != 3) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        // LOCATE(sub, s) becomes STRPOS(s, sub); the two functions take their arguments in
        // opposite order.
        if (arguments.size() == 2) {
            final SQLMethodInvokeExpr strpos = new SQLMethodInvokeExpr("STRPOS", null, arg1.clone(), arg0.clone());
            if (SQLUtils.replaceInParent(x, strpos)) {
                optimizedCount++;
            }
            return;
        } else {
            // LOCATE(substr, str, pos) -> position within SUBSTR(str, pos), shifted back by pos - 1
            SQLExpr arg2 = arguments.get(2);
            final SQLMethodInvokeExpr substr = new SQLMethodInvokeExpr("SUBSTR", null, arg1.clone(), arg2.clone());
            final SQLMethodInvokeExpr strpos = new SQLMethodInvokeExpr("STRPOS", null, substr, arg0.clone());
            SQLExpr delta;
            SQLBinaryOperator op = SQLBinaryOperator.Add;
            // A literal pos gives a literal shift of pos - 1. For pos 0 the shift is -1, so the
            // operator becomes Subtract with 1. Example: LOCATE('b', s, 3) becomes
            // IF(STRPOS(SUBSTR(s, 3), 'b') > 0, STRPOS(...) + 2, 0).
            if (arg2 instanceof SQLIntegerExpr) {
                int deltaVal = ((SQLIntegerExpr) arg2).getNumber().intValue() - 1;
                if (deltaVal < 0 ) {
                    deltaVal = -deltaVal;
                    op = SQLBinaryOperator.Subtract;
                }
                delta = new SQLIntegerExpr(deltaVal);
            } else {
                // A non-literal pos shifts by the expression pos - 1.
                delta = new SQLBinaryOpExpr(arg2.clone(), SQLBinaryOperator.Subtract, new SQLIntegerExpr(1));
            }
            final SQLBinaryOpExpr gt = new SQLBinaryOpExpr(strpos, SQLBinaryOperator.GreaterThan, new SQLIntegerExpr(0), dbType);

            SQLExpr replaceTo = new SQLMethodInvokeExpr("IF", null, gt,
                    new SQLBinaryOpExpr(strpos, op, delta, dbType),
                    new SQLIntegerExpr(0));
            if (SQLUtils.replaceInParent(x, replaceTo)) {
                optimizedCount++;
            }
        }
    }

    private void func_json_extract(SQLMethodInvokeExpr x) {

    }

    /**
     * Two-argument JSON_EXTRACT_SCALAR whose path is a literal starting with '$.' may merge into
     * an inner JSON_EXTRACT; anything else is left as it is.
     */
    private void func_json_extract_scalar(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        if (arg1 instanceof SQLCharExpr) {
            String path = ((SQLCharExpr) arg1).getText();

            if (path.startsWith("$.")) {
                // merge JSON_EXTRACT_SCALAR(JSON_EXTRACT(doc, p1), '$.p2') into one path lookup
                if (arg0 instanceof SQLMethodInvokeExpr) {
                    if (((SQLMethodInvokeExpr) arg0).methodNameHashCode64() == FnvHash.Constants.JSON_EXTRACT) {
                        SQLMethodInvokeExpr json_extract = (SQLMethodInvokeExpr) arg0;
                        if (json_extract.getArguments().size() == 2
                                && json_extract.getArguments().get(1) instanceof SQLCharExpr) {

                            String path2 = ((SQLCharExpr) json_extract.getArguments().get(1)).getText();
                            SQLExpr r_arg0 = json_extract.getArguments().get(0).clone();
                            // The outer path minus its leading '$' is appended to the inner path:
                            // inner '$.a' and outer '$.b' give '$.a.b', read straight from the
                            // inner document.
                            String r_path = path2 + path.substring(1);
                            SQLExpr r_arg1 = new SQLCharExpr(r_path);

                            x.setArgument(0, r_arg0);
                            x.setArgument(1, r_arg1);
                        }
                    }
                }

            }
        }
    }

    /**
     * Expects at least one argument; a name in first position is cast to VARCHAR.
     */
    private void func_addtime(SQLMethodInvokeExpr x) {
        List<SQLExpr> args = x.getArguments();

        SQLExpr arg0 = args.get(0);
        if (arg0 instanceof SQLName) {
            x.setArgument(0, new SQLCastExpr(arg0.clone(), new SQLCharacterDataType("VARCHAR")));
        }
    }

    private void func_nvl2(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 3) {
            return;
        }

        final SQLExpr arg0 = arguments.get(0);
        final SQLExpr arg1 = arguments.get(1);
        final SQLExpr arg2 = arguments.get(2);

        // NVL2(a, b, c) becomes IF(a IS NULL, c, b): b when a is present and c otherwise.
        final SQLMethodInvokeExpr ifExpr = new SQLMethodInvokeExpr("IF", null, SQLBinaryOpExpr.isNull(arg0.clone()), arg2.clone(), arg1.clone());

        if (SQLUtils.replaceInParent(x, ifExpr)) {
            optimizedCount++;
        }
    }

    /**
     * A name compared with a literal, in either order, is handed to handleNameLiteral; any other
     * pair of NULLIF arguments is left as it is.
     */
    private void func_nullif(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        if (arg0 instanceof SQLName && arg1 instanceof SQLLiteralExpr) {
            handleNameLiteral(x, arg0, (SQLLiteralExpr) arg1);
        } else if (arg1 instanceof SQLName && arg0 instanceof SQLLiteralExpr) {
            handleNameLiteral(x, arg1, (SQLLiteralExpr) arg0);
        }
    }

    private void func_isnull(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        // One-argument ISNULL(a) is the predicate a IS NULL. The new node is visited so the IS
        // NULL rules apply to it.
        if (arguments.size() == 1) {
            SQLBinaryOpExpr isNullExpr = SQLBinaryOpExpr.isNull(arguments.get(0).clone());
            replaceInParent(x, isNullExpr);
            isNullExpr.accept(this);
            optimizedCount++;
            return;
        } else if (arguments.size() == 2) {
            // Two-argument ISNULL means substitute-if-null and is treated exactly like IFNULL.
            // Other argument counts are only renamed.
            x.setMethodName("COALESCE");
            func_ifnullCast(x);

            optimizedCount++;
            return;
        }

        x.setMethodName("COALESCE");
        optimizedCount++;
    }

    /**
     * Always renames to COALESCE; argument types are aligned only for the two-argument form.
     */
    private void func_ifnull(SQLMethodInvokeExpr x) {
        x.setMethodName("COALESCE");

        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        func_ifnullCast(x);

        optimizedCount++;
    }

    // Aligns the argument types of a two-argument COALESCE, or folds it when both are constants.
    private void func_ifnullCast(SQLMethodInvokeExpr x) {
        List<SQLExpr> args = x.getArguments();
        if (args.size() == 2) {
            SQLExpr arg0 = args.get(0);
            SQLExpr arg1 = args.get(1);

            // Two constants are evaluated now through IfNull, and an Integer or String result
            // replaces the call. Any other result type leaves the call unchanged.
            if (arg0 instanceof SQLValuableExpr
                    && arg1 instanceof SQLValuableExpr) {

                Object val = IfNull.instance.eval(x);
                if (val instanceof Integer) {
                    if (replaceInParent(x, new SQLIntegerExpr((Integer) val))) {
                        optimizedCount++;
                    }
                } else if (val instanceof String) {
                    if (replaceInParent(x, new SQLCharExpr((String) val))) {
                        optimizedCount++;
                    }
                }

                return;
            } else {
                SQLDataType arg0DataType = arg0.computeDataType();
                SQLDataType arg1DataType = arg1.computeDataType();

                // A numeric column with a numeric literal default already agree, so nothing is
                // cast.
                if (arg0 instanceof SQLName
                        && arg0DataType != null
                        && (arg0DataType.isInt() || arg0DataType.isNumberic())
                        && arg1 instanceof SQLLiteralExpr
                        && arg1DataType != null
                        && (arg1DataType.isInt() || arg1DataType.isNumberic())
                ) {
                    return;
                }

                // Unknown first type with a known second: the first is try-cast to the second's
                // type name, or to DOUBLE when that name is NUMBER or NUMERIC. Example:
                // COALESCE(f(x), 1.5) typed NUMBER gives COALESCE(TRY_CAST(f(x) AS DOUBLE), 1.5).
                if (arg0DataType == null && arg1DataType != null) {
                    if (arg1DataType.nameHashCode64() == FnvHash.Constants.NUMBER
                            || arg1DataType.nameHashCode64() == FnvHash.Constants.NUMERIC) {
                        SQLCastExpr castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("DOUBLE"));
                        castExpr.setTry(true);
                        args.set(0, castExpr);
                    } else {
                        SQLCastExpr castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl(arg1DataType.getName()));
                        castExpr.setTry(true);
                        args.set(0, castExpr);
                    }
                    return;
                }

                // From here both types are known, because an unknown first type with a known
                // second has already returned.
                if (arg1DataType != null) {
                    long arg0Hash = arg0DataType.nameHashCode64();
                    long arg1Hash = arg1DataType.nameHashCode64();

                    // Two string types, or two of INT, BIGINT and INTEGER, need no cast.
                    if ((arg0Hash == FnvHash.Constants.VARCHAR
                            || arg0Hash == FnvHash.Constants.CHAR)
                            && (arg1Hash == FnvHash.Constants.VARCHAR
                            || arg1Hash == FnvHash.Constants.CHAR)) {
                        return;
                    }

                    if ((arg0Hash == FnvHash.Constants.INT
                            || arg0Hash == FnvHash.Constants.BIGINT
                            || arg0Hash == FnvHash.Constants.INTEGER)
                            && (arg1Hash == FnvHash.Constants.INT
                            || arg1Hash == FnvHash.Constants.BIGINT
                            || arg1Hash == FnvHash.Constants.INTEGER)) {
                        return;
                    }

                    // An aggregate with a numeric default is left as it is.
                    if (arg0 instanceof SQLAggregateExpr
                            && (arg1DataType.isInt()
                            || arg1Hash == FnvHash.Constants.DOUBLE
                            || arg1Hash == FnvHash.Constants.FLOAT
                            || arg1Hash == FnvHash.Constants.DECIMAL)) {
                        return;
                    }

                    // Inside an aggregate with a numeric literal default, a non-numeric first
                    // argument is try-cast to BIGINT: SUM(COALESCE(s, 0)) with s VARCHAR becomes
                    // SUM(COALESCE(TRY_CAST(s AS BIGINT), 0)).
                    if (x.getParent() instanceof SQLMethodInvokeExpr
                            && x.getParent() instanceof SQLAggregateExpr
                            && arg1 instanceof SQLNumericLiteralExpr
                            && !arg0DataType.isInt()
                            && arg0Hash != FnvHash.Constants.DOUBLE
                            && arg0Hash != FnvHash.Constants.FLOAT
                            && arg0Hash != FnvHash.Constants.DECIMAL) {
                        SQLCastExpr castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("BIGINT"));
                        castExpr.setTry(true);
                        args.set(0, castExpr);
                        return;
                    }

                    // A string-typed default turns the first argument into TRY_CAST(... AS
                    // VARCHAR).
                    if (arg1Hash == FnvHash.Constants.VARCHAR
                            || arg1Hash == FnvHash.Constants.CHAR
                            || arg1Hash == FnvHash.Constants.TEXT
                            || arg1Hash == FnvHash.Constants.CLOB) {
                        SQLCastExpr castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("VARCHAR"));
                        castExpr.setTry(true);
                        args.set(0, castExpr);
                    } else if (arg1DataType.isInt()
                            && (arg0Hash == FnvHash.Constants.VARCHAR
                            || arg0Hash == FnvHash.Constants.CHAR
                            || arg0Hash == FnvHash.Constants.STRING)
                    ) {
                        SQLCastExpr castExpr = new SQLCastExpr(arg1, new SQLDataTypeImpl("VARCHAR"));
                        args.set(1, castExpr);
                    } else if (arg1DataType.isInt()
                            && (arg0Hash == FnvHash.Constants.NUMBER
                            || arg0Hash == FnvHash.Constants.FLOAT
                            || arg0Hash == FnvHash.Constants.DOUBLE
                            || arg0Hash == FnvHash.Constants.DECIMAL)
                    ) {
                        SQLCastExpr castExpr = new SQLCastExpr(arg1, new SQLDataTypeImpl("DOUBLE"));
                        args.set(1, castExpr);
                    } else {
                        // Otherwise the first argument is try-cast toward the default's family:
                        // BIGINT for integers, DOUBLE for decimal-like types, VARCHAR for CHAR, or
                        // the default's own type name.
                        SQLCastExpr castExpr;
                        if (arg1DataType.isInt()) {
                            castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("BIGINT"));
                        } else if (arg1Hash == FnvHash.Constants.NUMBER
                                || arg1Hash == FnvHash.Constants.FLOAT
                                || arg1Hash == FnvHash.Constants.DOUBLE
                                || arg1Hash == FnvHash.Constants.DECIMAL) {
                            castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("DOUBLE"));
                        } else if (arg1Hash == FnvHash.Constants.CHAR) {
                            castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl("VARCHAR"));
                        } else {
                            castExpr = new SQLCastExpr(arg0, new SQLDataTypeImpl(arg1DataType.getName()));
                        }
                        castExpr.setTry(true);
                        args.set(0, castExpr);
                    }
                }
            }
        }
    }

    /**
     * TO_CHAR(v, fmt) becomes DATE_FORMAT(v, fmt). The rename happens whenever there are two
     * arguments; only a string-typed v is changed further.
     */
    private void func_to_char(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);

        x.setMethodName("DATE_FORMAT");

        SQLDataType type0 = arg0.computeDataType();
        if (type0 == null) {
            return;
        }

        long hash = type0.nameHashCode64();
        if (hash == FnvHash.Constants.CHAR || hash == FnvHash.Constants.VARCHAR) {
            SQLExpr replaceTo = null;
            // A string literal becomes a TIMESTAMP literal, and any other string-typed expression
            // is cast to TIMESTAMP; the format argument is kept.
            if (arg0 instanceof SQLCharExpr) {
                String text = ((SQLCharExpr) arg0).getText();
                replaceTo = new SQLTimestampExpr(text);
            } else {
                replaceTo = new SQLCastExpr(arg0.clone(), new SQLDataTypeImpl("TIMESTAMP"));
            }
            if (replaceTo != null) {
                arguments.set(0, replaceTo);
            }
        }
    }

    /**
     * Renamed to DATE_PARSE regardless of argument count or types.
     */
    private void func_to_timestamp(SQLMethodInvokeExpr x) {
        x.setMethodName("DATE_PARSE");
        optimizedCount++;
    }

    /**
     * In two-argument TIMESTAMP only the exact Java pattern yyyy-MM-dd HH:mm:ss is swapped for the
     * percent-style equivalent; other formats and the function name stay.
     */
    private void func_timestamp(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg1 = arguments.get(1);
        if (arg1 instanceof SQLCharExpr) {
            SQLCharExpr charExpr = (SQLCharExpr) arg1;
            String fmt = charExpr.getText();
            if ("yyyy-MM-dd HH:mm:ss".equals(fmt)) {
                charExpr.setText("%Y-%m-%d %H:%i:%s");
            }
        }

        optimizedCount++;
    }

    /**
     * WEEKOFYEAR(d) becomes WEEK(d, 3), week mode 3; with other argument counts it is only
     * renamed.
     */
    private void func_weekofyear(SQLMethodInvokeExpr x) {
        x.setMethodName("WEEK");
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() == 1) {
            arguments.add(1, new SQLIntegerExpr(3));
            optimizedCount++;
        }
    }

    private void func_dayofmonth(SQLMethodInvokeExpr x) {
        x.setMethodName("DAY_OF_MONTH");
        optimizedCount++;
    }

    /**
     * The argument is read unconditionally, so at least one is needed. A column is cast to
     * TIMESTAMP and a string literal becomes a TIMESTAMP literal; visit(SQLExtractExpr) also
     * relies on the renaming for its nameless call.
     */
    private void func_dayofyear(SQLMethodInvokeExpr x) {
        x.setMethodName("DAY_OF_YEAR");

        SQLExpr arg0 = x.getArguments().get(0);
        if (arg0 instanceof SQLIdentifierExpr) {
            x.getArguments().set(0, new SQLCastExpr(arg0, new SQLDataTypeImpl("TIMESTAMP")));
        } else if (arg0 instanceof SQLCharExpr) {
            x.getArguments().set(0, new SQLTimestampExpr(((SQLCharExpr) arg0).getText()));
        }
        optimizedCount++;
    }

    /**
     * Replaced by COUNT over copies of the same arguments.
     */
    private void func_udf_sys_rowcount(SQLMethodInvokeExpr x) {
        final SQLAggregateExpr count = new SQLAggregateExpr("COUNT");
        for (SQLExpr arg : x.getArguments()) {
            count.addArgument(arg.clone());
        }

        if (SQLUtils.replaceInParent(x, count)) {
            optimizedCount++;
        }
    }

    private void func_trunc(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 1
                && arguments.size() != 2) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLDataType type0 = arg0.computeDataType();
        if (type0 == null) {
            return;
        }

        // Only one-argument TRUNC over a numeric type is renamed to TRUNCATE; other forms are left
        // as they are.
        if (arguments.size() == 1) {
            long typeHash = type0.nameHashCode64();
            if (typeHash == FnvHash.Constants.TINYINT
                    || typeHash == FnvHash.Constants.SMALLINT
                    || typeHash == FnvHash.Constants.INT
                    || typeHash == FnvHash.Constants.INTEGER
                    || typeHash == FnvHash.Constants.BIGINT
                    || typeHash == FnvHash.Constants.FLOAT
                    || typeHash == FnvHash.Constants.DOUBLE
                    || typeHash == FnvHash.Constants.NUMBER
                    || typeHash == FnvHash.Constants.DECIMAL) {
                x.setMethodName("TRUNCATE");
                return;
            }
        }
    }

    /**
     * DATE_SUB(d, INTERVAL n unit) becomes DATE_ADD('UNIT', -n, d), and a bare number n means
     * days. Example: DATE_SUB(d, INTERVAL 2 HOUR) becomes DATE_ADD('HOUR', -2, d).
     */
    private void func_date_sub(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        SQLExpr intervalValue;
        String unit;
        if (arg1 instanceof SQLIntervalExpr) {
            SQLIntervalExpr interval = (SQLIntervalExpr) arg1;
            intervalValue = interval.getValue();
            unit = interval.getUnit().name();
        } else {
            intervalValue = arg1;
            unit = "Day";
        }

        SQLMethodInvokeExpr dateAdd = new SQLMethodInvokeExpr("DATE_ADD");
        dateAdd.addArgument(new SQLCharExpr(unit));
        dateAdd.addArgument(new SQLUnaryExpr(SQLUnaryOperator.Negative, intervalValue.clone()));
        dateAdd.addArgument(arg0.clone());

        if (SQLUtils.replaceInParent(x, dateAdd)) {
            // The new call is visited, so its three-argument form reaches func_date_add, because
            // the negated value is not a constant for argsAllConst.
            dateAdd.accept(this);
            optimizedCount++;
        }
    }

    private void func_date_add(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        // The two-argument form becomes DATE_ADD('UNIT', n, d). A DATE d used with SECOND, MINUTE
        // or HOUR is cast to TIMESTAMP so that the time part is kept.
        if (arguments.size() == 2) {
            SQLExpr arg0 = arguments.get(0);
            SQLExpr arg1 = arguments.get(1);

            SQLExpr intervalValue;
            String unit;
            if (arg1 instanceof SQLIntervalExpr) {
                SQLIntervalExpr interval = (SQLIntervalExpr) arg1;
                intervalValue = interval.getValue();
                unit = interval.getUnit().name();
            } else {
                intervalValue = arg1;
                unit = "Day";
            }

            SQLMethodInvokeExpr dateAdd = new SQLMethodInvokeExpr("DATE_ADD");
            dateAdd.addArgument(new SQLCharExpr(unit));
            dateAdd.addArgument(intervalValue.clone());

            SQLExpr arg2 = arg0.clone();
            SQLDataType arg2DataType = arg2.computeDataType();
            if (arg2DataType != null && arg2DataType.nameHashCode64() == FnvHash.Constants.DATE) {
                long unitHash = FnvHash.hashCode64(unit);

                if (unitHash == FnvHash.Constants.SECOND
                        || unitHash == FnvHash.Constants.MINUTE
                        || unitHash == FnvHash.Constants.HOUR) {
                    arg2 = new SQLCastExpr(arg2, new SQLDataTypeImpl("TIMESTAMP"));
                }
            }
            dateAdd.addArgument(arg2);

            if (SQLUtils.replaceInParent(x, dateAdd)) {
                optimizedCount++;
                // The new call is visited so that its three-argument form gets the casting rules
                // below.
                dateAdd.accept(this);
                return;
            }
        } else if (arguments.size() == 3) {
            SQLExpr arg0 = arguments.get(0);

            SQLExpr arg2 = arguments.get(2);
            SQLDataType type2 = arg2.computeDataType();
            long arg2Hash = type2 != null ? type2.nameHashCode64() : 0;
            // TIMESTAMP or DATETIME values already suit DATE_ADD.
            if (arg2Hash == FnvHash.Constants.TIMESTAMP
                    || arg2Hash == FnvHash.Constants.DATETIME) {
                return;
            }

            if (arg2Hash == FnvHash.Constants.DATE) {
                long unitHash = FnvHash.hashCode64(arg0.toString());
                if (unitHash == FnvHash.Constants.SECOND
                        || unitHash == FnvHash.Constants.MINUTE
                        || unitHash == FnvHash.Constants.HOUR) {
                    arg2 = new SQLCastExpr(arg2, new SQLDataTypeImpl("TIMESTAMP"));
                    arg2.setParent(x);
                    arguments.set(2, arg2);
                    return;
                }
            }

            // A text literal of length 10 is cast to DATE and one of 19 or more to TIMESTAMP;
            // other lengths stay uncast. Non-literal string expressions are cast to TIMESTAMP.
            if (arg2 instanceof SQLTextLiteralExpr) {
                final int length = ((SQLTextLiteralExpr) arg2).getText().length();
                if (length == 10) {
                    arguments.set(2, new SQLCastExpr(arg2, new SQLDataTypeImpl("DATE")));
                } else if (length >= 19) {
                    arguments.set(2, new SQLCastExpr(arg2, new SQLDataTypeImpl("TIMESTAMP")));
                }
            } else if (arg2Hash == FnvHash.Constants.CHAR
                    || arg2Hash == FnvHash.Constants.VARCHAR) {
                arguments.set(2, new SQLCastExpr(arg2, new SQLDataTypeImpl("TIMESTAMP")));
            }
        }
    }

    /**
     * DATEDIFF(a, b) becomes DATE_DIFF('DAY', b, a), the days from b to a. The rewrite is skipped
     * when either type is unknown, and the three-argument form is left as it is.
     */
    private void func_datediff(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2
                && arguments.size() != 3) {
            return;
        }

        SQLExpr arg0 = arguments.get(0);
        SQLExpr arg1 = arguments.get(1);

        SQLDataType type0 = arg0.computeDataType();
        SQLDataType type1 = arg1.computeDataType();

        if (type0 == null || type1 == null) {
            return;
        }

        if (arguments.size() == 2) {
            // DATEDIFF(a, b) becomes DATE_DIFF('DAY', b, a)
            if (arg0 instanceof SQLCharExpr) {
                arguments.set(1, new SQLDateExpr(((SQLCharExpr) arg0).getText()));
            } else if (arg0 instanceof SQLIntegerExpr) {
                arguments.set(1, new SQLDateExpr(arg0.toString()));
            } else {
                arguments.set(1, new SQLCastExpr(arg0, new SQLCharacterDataType("DATE")));
            }

            if (arg1 instanceof SQLCharExpr) {
                arguments.set(0, new SQLDateExpr(((SQLCharExpr) arg1).getText()));
            } else if (arg1 instanceof SQLIntegerExpr) {
                arguments.set(0, new SQLDateExpr(arg1.toString()));
            } else {
                arguments.set(0, new SQLCastExpr(arg1, new SQLCharacterDataType("DATE")));
            }

            arguments.add(0, new SQLCharExpr("DAY"));

            // The moved and new nodes get x as parent so later replaceInParent calls on them find
            // the right owner.
            for (SQLExpr arg : arguments) {
                arg.setParent(x);
            }
            x.setMethodName("DATE_DIFF");
        }
    }

    /**
     * Quotes the alias and visits the expression here, which is why it returns false. Identifiers
     * and properties go straight to their visit methods, skipping accept's own pre- and post-visit
     * steps.
     */
    @Override
    public boolean visit(SQLSelectItem x) {
        final String alias = x.getAlias();

        String quotedAlias = quoteAlias(alias);
        if (quotedAlias != alias) {
            x.setAlias(quotedAlias);
        }

        SQLExpr expr = x.getExpr();
        if (expr instanceof SQLIdentifierExpr) {
            visit((SQLIdentifierExpr) expr);
        } else if (expr instanceof SQLPropertyExpr) {
            visit((SQLPropertyExpr) expr);
        } else {
            expr.accept(this);
        }
        return false;
    }

    /**
     * A block of exactly one statement followed by COMMIT drops the COMMIT.
     */
    @Override
    public boolean visit(SQLBlockStatement x) {
        List<SQLStatement> stmtList = x.getStatementList();
        if (stmtList.size() == 2 && stmtList.get(1) instanceof SQLCommitStatement) {
            stmtList.remove(1);
        }
        return true;
    }

    /**
     * Rewrites FOR idx IN (SELECT ... FROM t) LOOP UPDATE ... END LOOP into one UPDATE whose table
     * source is a comma join of its target and t aliased idx.
     */
    @Override
    public boolean visit(SQLForStatement x) {
        SQLExpr range = x.getRange();

        // Required: a subquery range over a single plain table with no WHERE, a body of exactly
        // one UPDATE, and a parent block that lists the loop. Anything else falls back to the
        // default traversal.
        if (!(range instanceof SQLQueryExpr)) {
            return true;
        }

        SQLSelect rangeSelect = ((SQLQueryExpr) range).getSubQuery();
        SQLSelectQueryBlock rangeQuery = rangeSelect.getQueryBlock();
        if (rangeQuery == null) {
            return true;
        }

        if (!(rangeQuery.getFrom() instanceof SQLExprTableSource)) {
            return true;
        }

        if (rangeQuery.getWhere() != null) {
            return true;
        }

        SQLExprTableSource rangeQueryFrom = (SQLExprTableSource) rangeQuery.getFrom();

        List<SQLStatement> stmtList = x.getStatements();
        if (stmtList.size() == 1
                && stmtList.get(0) instanceof SQLUpdateStatement) {
            if (!(x.getParent() instanceof SQLBlockStatement)) {
                return true;
            }

            final SQLBlockStatement parent = (SQLBlockStatement) x.getParent();
            int index = parent.getStatementList().indexOf(x);
            if (index == -1) {
                return true;
            }

            // replace the loop with a single update joined against the loop's source table
            SQLUpdateStatement update = (SQLUpdateStatement) stmtList.get(0);
            SQLExprTableSource joinRight = rangeQueryFrom.clone();
            joinRight.setAlias(x.getIndex().toString());
            SQLJoinTableSource join = new SQLJoinTableSource(update.getTableSource(), SQLJoinTableSource.JoinType.COMMA, joinRight, null);
            update.setTableSource(join);
            // The update is visited before it replaces the loop at the same index, and returning
            // false stops the loop's old children from being visited.
            update.accept(this);

            parent.getStatementList().set(index, update);
            return false;
        }

        return true;
    }

    /**
     * Quotes the alias, and expands an ANN(...) table source in place before the base visit
     * continues.
     */
    @Override
    public boolean visit(SQLExprTableSource x) {
        final String alias = x.getAlias();

        String quotedAlias = quoteAlias(alias);
        if (quotedAlias != alias) {
            x.setAlias(quotedAlias);
        }

        SQLExpr expr = x.getExpr();
        if (expr instanceof SQLMethodInvokeExpr
                && ((SQLMethodInvokeExpr) expr).methodNameHashCode64() == FnvHash.Constants.ANN) {
            ann(x, (SQLMethodInvokeExpr) expr);
        }

        return super.visit(x);
    }

    /**
     * Scans a statement for any identifier ann_distance outside the ANN table source itself, so
     * ann knows whether the distance must be exposed as a column.
     */
    private static class ANNCheckDistanceVisitor extends OptimizerVisitor {
        /**
         * Set once any ann_distance identifier is seen and never reset.
         */
        private boolean hasAnnDistance;
        private SQLExprTableSource x;

        public ANNCheckDistanceVisitor(SQLExprTableSource x) {
            this.x = x;
        }

        @Override
        public boolean visit(SQLIdentifierExpr x) {
            if (x.nameHashCode64() == FnvHash.Constants.ANN_DISTANCE) {
                hasAnnDistance = true;
            }
            return false;
        }

        @Override
        public boolean visit(SQLExprTableSource other) {
            // Skips the ANN source being expanded, so its own arguments do not count as a
            // reference.
            if (this.x == other) {
                return false;
            }

            return true;
        }
    }

    // Rewrites an ANN(query, column, input, topN[, param]) table source into a filtered, ordered and limited query.
    private void ann(SQLExprTableSource x, SQLMethodInvokeExpr ann) {
        SQLObject parent = x.getParent();
        SQLSelectStatement stmt = null;
        SQLSelectQueryBlock parentQuery = null;
        boolean hasAnnDistance = false;
        // Walks up from x: parentQuery is the nearest enclosing query block and stmt the enclosing
        // SELECT statement. Without a statement the distance check is skipped.
        for (SQLObject p = parent; p != null; p = p.getParent()) {
            if (p instanceof SQLSelectQueryBlock && parentQuery == null) {
                parentQuery = (SQLSelectQueryBlock) p;
            } else if (p instanceof SQLSelectStatement) {
                stmt = (SQLSelectStatement) p;
                break;
            }
        }

        if (stmt != null) {
            ANNCheckDistanceVisitor v = new ANNCheckDistanceVisitor(x);
            stmt.accept(v);
            hasAnnDistance = v.hasAnnDistance;
        }

        // Positional arguments: source query or table, vector column, input, topN and an optional
        // parameter string. At least four are needed.
        List<SQLExpr> arguments = ann.getArguments();
        SQLExpr query = arguments.get(0);
        SQLExpr column = arguments.get(1);
        SQLExpr input = arguments.get(2);
        SQLExpr topN = arguments.get(3);
        SQLExpr param = null;
        if (arguments.size() > 4) {
            param = arguments.get(4);
        }

        SQLOrderingSpecification orderBySpec = SQLOrderingSpecification.ASC;
        SQLAnnIndex.Distance distance = null;

        // The column's ANN index may state the distance measure; a parameter string containing
        // distance_measure=dotproduct, in any letter case, overrides it.
        if (column instanceof SQLIdentifierExpr) {
            SQLIdentifierExpr identColumn = (SQLIdentifierExpr) column;

            SQLColumnDefinition resolvedColumn = identColumn.getResolvedColumn();
            if (resolvedColumn != null
                    && resolvedColumn.getAnnIndex() != null) {
                distance = resolvedColumn.getAnnIndex().getDistance();
            }
        }

        if (param instanceof SQLCharExpr) {
            String paramText = ((SQLCharExpr) param).getText();

            if (paramText.toLowerCase().indexOf("distance_measure=dotproduct") != -1) {
                distance = SQLAnnIndex.Distance.DotProduct;
            }
        }

        // Dot-product distance orders descending and every other measure ascending.
        if (distance == SQLAnnIndex.Distance.DotProduct) {
            orderBySpec = SQLOrderingSpecification.DESC;
        }

        final SQLExpr innerAnn;
        // The inner ANN call drops the source argument and keeps the column, input, topN and
        // optional parameter.
        if (arguments.size() == 4) {
            innerAnn = new SQLMethodInvokeExpr("ANN", null, column, input, topN);
        } else {
            innerAnn = new SQLMethodInvokeExpr("ANN", null, column, input, topN, arguments.get(4));
        }
        // The inner call must be at least 0.0 to pass the filter.
        SQLExpr where = new SQLBinaryOpExpr(innerAnn, SQLBinaryOperator.GreaterThanOrEqual, new SQLRealExpr(0.0F));

        final SQLName table;
        String ann_distance = "ann_distance";

        SQLTableSource tableSource;
        // A name becomes a plain table source; any other source is expected to be a subquery
        // expression and is cloned into a subquery source.
        if (query instanceof SQLName) {
            table = (SQLName) query;
            tableSource = new SQLExprTableSource(query.clone());
        } else {
            table = null;
            SQLQueryExpr queryExpr = (SQLQueryExpr) query;
            tableSource = new SQLSubqueryTableSource(queryExpr.getSubQuery().clone());
        }

        SchemaRepository repository = this.repository;
        if (repository == null) {
            repository = new SchemaRepository(dbType);
        }

        // Collects column references across the enclosing query while skipping x itself, so the
        // wrapped form selects only columns used outside the ANN source.
        MySqlSchemaStatVisitor statVisitor = new MySqlSchemaStatVisitor(repository) {
            @Override
            public boolean visit(SQLExprTableSource other) {
                if (x == other) {
                    return false;
                }
                return super.visit(other);
            }
        };

        // Inline form: a parent query with no WHERE and no aggregates gets its whole FROM replaced
        // by the ANN source under x's alias. It also gets the filter as WHERE, topN as LIMIT and
        // an ORDER BY on the distance.
        if (parentQuery != null) {
            // The enclosing query is resolved only when no repository was configured, since a
            // configured one is assumed to have resolved names already.
            if (this.repository == null) {
                repository.resolve(parentQuery);
            }

            statVisitor.visit(parentQuery);
            if (parentQuery.getWhere() == null && !parentQuery.hasSelectAggregation()) {
                parentQuery.setWhere(where);
                tableSource.setAlias(x.getAlias());
                parentQuery.setFrom(tableSource);
                parentQuery.setLimit(new SQLLimit(topN));

                Integer selectIndex = null;
                for (int i = 0; i < parentQuery.getSelectList().size(); i++) {
                    SQLSelectItem selectItem = parentQuery.getSelectList().get(i);
                    SQLExpr selectItemExpr = selectItem.getExpr();
                    // Every select item named ann_distance is replaced by the ANN call and aliased
                    // ann_distance if it had no alias. The last one's 1-based position becomes the
                    // ORDER BY ordinal.
                    if (selectItemExpr instanceof SQLName
                            && ((SQLName) selectItemExpr).getSimpleName().equalsIgnoreCase(ann_distance)) {
                        selectItem.setExpr(innerAnn.clone());
                        if (selectItem.getAlias() == null) {
                            selectItem.setAlias(ann_distance);
                        }

                        selectIndex = i + 1;
                    }
                }

                // Example: SELECT id, ann_distance FROM ANN(...) gives ORDER BY 2; with no such
                // item the ORDER BY uses the ANN call itself.
                parentQuery.addOrderBy(
                        selectIndex != null ? new SQLIntegerExpr(selectIndex) : innerAnn.clone()
                        , orderBySpec
                );
                return;
            }
        }

        // Wrapped form, used when there is no enclosing block or it has a WHERE or aggregates. ANN
        // is replaced by a subquery with the same alias that selects the columns used, filters,
        // orders and limits to topN.
        SQLSubqueryTableSource replaceTo = null;
        SQLSelectQueryBlock queryBlock = new MySqlSelectQueryBlock();
        if (table != null) {
            // Only columns whose table name hashes equal to the source table's are projected.
            // Without an enclosing block nothing was collected, so the list falls back to *.
            for (TableStat.Column statColumn : statVisitor.getColumns()) {
                if (FnvHash.hashCode64(statColumn.getTable()) == table.hashCode64()) {
                    if (statColumn.getName().equalsIgnoreCase(ann_distance)) {
                        queryBlock.addSelectItem(innerAnn.clone(), ann_distance);
                    } else {
                        queryBlock.addSelectItem(
                                new SQLIdentifierExpr(statColumn.getName()));
                    }
                }
            }
        }
        if (queryBlock.getSelectList().isEmpty()) {
            queryBlock.addSelectItem(new SQLAllColumnExpr());
        }
        queryBlock.setFrom(tableSource);
        queryBlock.addWhere(where);
        queryBlock.setLimit(new SQLLimit(topN));
        // ann_distance is added when referenced elsewhere in the statement and not already
        // selected, so outer references to it resolve.
        if (hasAnnDistance && queryBlock.findSelectItem("ann_distance") == null) {
            queryBlock.addSelectItem(innerAnn, "ann_distance");
        }

        queryBlock.addOrderBy(
                innerAnn.clone(), orderBySpec);

        replaceTo = new SQLSubqueryTableSource(new SQLSelect(queryBlock), x.getAlias());


        if (SQLUtils.replaceInParent(x, replaceTo)) {
            optimizedCount++;
        }
    }

    /**
     * Only the alias is quoted here; the default traversal handles the union inside.
     */
    @Override
    public boolean visit(SQLUnionQueryTableSource x) {
        final String alias = x.getAlias();

        String quotedAlias = quoteAlias(alias);
        if (quotedAlias != alias) {
            x.setAlias(quotedAlias);
        }

        return true;
    }

    /**
     * Quotes the alias and visits the select here, hence false.
     */
    @Override
    public boolean visit(SQLSubqueryTableSource x) {
        final String alias = x.getAlias();

        String quotedAlias = quoteAlias(alias);
        if (quotedAlias != alias) {
            x.setAlias(quotedAlias);
        }

        visit(x.getSelect());
        return false;
    }

    /**
     * Normalizes the aggregate name, and unlike method calls the hash is taken after normalizing.
     */
    @Override
    public boolean visit(SQLAggregateExpr x) {
        List<SQLExpr> arguments = x.getArguments();

        String methodName = x.getMethodName();
        x.setMethodName(SQLUtils.normalize(methodName));

        long hash = x.methodNameHashCode64();
        // COUNT(DISTINCT a, b) without OVER becomes COUNT(DISTINCT (a, b)), a single row-list
        // argument, so distinct counting runs over the pair.
        if (hash == FnvHash.Constants.COUNT
                && x.getOption() == SQLAggregateOption.DISTINCT
                && arguments.size() > 1
                && x.getOver() == null) {
            SQLListExpr listExpr = new SQLListExpr();
            for (SQLExpr arg : arguments) {
                listExpr.addItem(arg.clone());
            }
            arguments.clear();
            arguments.add(listExpr);

            optimizedCount++;
        } else if (hash == FnvHash.Constants.GROUP_CONCAT) {
            func_group_concat(x);
        }

        return true;
    }

    @Override
    public boolean visit(SQLJoinTableSource x) {
        SQLJoinTableSource.JoinType joinType = x.getJoinType();
        // A comma join of two plain tables is tagged with the ads.comma_join attribute; the join
        // itself is unchanged.
        if (joinType == SQLJoinTableSource.JoinType.COMMA
                && x.getLeft() instanceof SQLExprTableSource
                && x.getRight() instanceof SQLExprTableSource) {
            x.putAttribute("ads.comma_join", true);
        }
        return true;
    }

    private void visitUnion(SQLUnionQuery x) {
        SQLUnionOperator operator = x.getOperator();
        // MINUS is written as EXCEPT here too, on x and on each union of the chain below.
        if (operator == SQLUnionOperator.MINUS) {
            x.setOperator(SQLUnionOperator.EXCEPT);
        }
        SQLSelectQuery left = x.getLeft();
        SQLSelectQuery right = x.getRight();

        SQLOrderBy orderBy = x.getOrderBy();
        // Chain form: the left side is a union with the same operator, the right side has no
        // brackets and x has no ORDER BY.
        if (left instanceof SQLUnionQuery
                && ((SQLUnionQuery) left).getOperator() == operator
                && !right.isBracket()
                && orderBy == null) {
            SQLUnionQuery leftUnion = (SQLUnionQuery) left;
            if (right instanceof SQLSelectQueryBlock) {
                // Under UNION ALL every plain block in the chain is bracketed; under other
                // operators only blocks with their own ORDER BY or LIMIT are, to keep those
                // clauses local.
                if (x.getOperator() == SQLUnionOperator.UNION_ALL) {
                    right.setBracket(true);
                } else {
                    SQLSelectQueryBlock rightQueryBlock = (SQLSelectQueryBlock) right;
                    if (rightQueryBlock.getOrderBy() != null
                            || rightQueryBlock.getLimit() != null) {
                        rightQueryBlock.setBracket(true);
                    }
                }
            }

            List<SQLSelectQuery> rights = new ArrayList<SQLSelectQuery>();
            rights.add(right);

            // flatten a left-deep chain of same-operator unions and visit it iteratively
            SQLSelectQuery leftLeft, leftRight;
            for (;;) {
                leftLeft = leftUnion.getLeft();
                leftRight = leftUnion.getRight();
                if (leftUnion.getOperator() == SQLUnionOperator.MINUS) {
                    leftUnion.setOperator(SQLUnionOperator.EXCEPT);
                }
                if (leftRight instanceof SQLSelectQueryBlock) {
                    if (x.getOperator() == SQLUnionOperator.UNION_ALL) {
                        leftRight.setBracket(true);
                    } else {
                        SQLSelectQueryBlock leftRightQueryBlock = (SQLSelectQueryBlock) leftRight;
                        if (leftRightQueryBlock.getOrderBy() != null
                                || leftRightQueryBlock.getLimit() != null) {
                            leftRightQueryBlock.setBracket(true);
                        }
                    }
                }

                // The chain ends at a bracketed or ordered union, a bracketed member, or a left
                // side that is not a union with the same operator.
                if (leftUnion.isBracket()
                        || leftUnion.getOrderBy() != null
                        || leftLeft.isBracket()
                        || leftRight.isBracket()
                        || !(leftLeft instanceof SQLUnionQuery)
                        || ((SQLUnionQuery) leftLeft).getOperator() != operator) {
                    break;
                }

                rights.add(leftRight);
                leftUnion = (SQLUnionQuery) leftLeft;
            }
            // rights now holds the members in reverse source order. Example: ((A U B) U C) U D
            // collects [D, C, B, A], and the backward loop visits A, B, C, D without recursion.
            rights.add(leftRight);
            rights.add(leftLeft);

            for (int i = rights.size() - 1; i >= 0; --i) {
                SQLSelectQuery item = rights.get(i);

                item.accept(this);
            }
            return;
        }

        // Non-chain form: unions nested on the left are walked recursively; a chain-shaped left
        // union that is bracketed or ordered is visited whole.
        if (left != null){
            if (left.getClass() == SQLUnionQuery.class) {
                SQLUnionQuery leftUnion = (SQLUnionQuery) left;
                if (leftUnion.getOperator() == SQLUnionOperator.MINUS) {
                    leftUnion.setOperator(SQLUnionOperator.EXCEPT);
                }
                SQLSelectQuery leftLeft = leftUnion.getLeft();
                SQLSelectQuery leftRight = leftUnion.getRight();

                if (!leftUnion.isBracket()
                        && leftUnion.getRight() instanceof SQLSelectQueryBlock
                        && leftUnion.getLeft() != null
                        && leftUnion.getOrderBy() == null
                        ) {
                    if (leftLeft.getClass() == SQLUnionQuery.class) {
                        visit((SQLUnionQuery) leftLeft);
                    } else {
                        leftLeft.accept(this);
                    }
                    leftRight.accept(this);
                } else {
                    visit(leftUnion);
                }
            } else {
                left.accept(this);
            }
        }

        if (right == null) {
            return;
        }

        right.accept(this);

        if (orderBy != null) {
            orderBy.accept(this);
        }

        SQLLimit limit = x.getLimit();
        if (limit != null) {
            limit.accept(this);
        }
    }

    /**
     * Unions with more than two relations visit each relation and return false.
     */
    @Override
    public boolean visit(SQLUnionQuery x) {
        if (x.getRelations().size() > 2) {
            for (SQLSelectQuery relation : x.getRelations()) {
                relation.accept(this);
            }
            return false;
        }

        // Left-deep chains of three or more members without LIMIT or ORDER BY go to visitUnion,
        // which walks them iteratively.
        if (x.getLimit() == null
                && x.getOrderBy() == null
                && x.getLeft() instanceof SQLUnionQuery
                && ((SQLUnionQuery) x.getLeft()).getLeft() instanceof SQLUnionQuery
        ) {
            visitUnion(x);
            return false;
        }

        SQLSelectQuery left = x.getLeft();
        // A plain block is bracketed under UNION ALL, and under other operators only when it
        // carries its own LIMIT or ORDER BY.
        if (left instanceof SQLSelectQueryBlock) {
            if (x.getOperator() == SQLUnionOperator.UNION_ALL) {
                left.setBracket(true);
            } else {
                SQLSelectQueryBlock leftQueryBlock = (SQLSelectQueryBlock) left;
                if (leftQueryBlock.getLimit() != null || leftQueryBlock.getOrderBy() != null) {
                    left.setBracket(true);
                }
            }
        }

        if (left instanceof SQLUnionQuery) {
            visit((SQLUnionQuery) left);
        } else {
            left.accept(this);
        }

        SQLSelectQuery right = x.getRight();
        if (right instanceof SQLSelectQueryBlock) {
            if (x.getOperator() == SQLUnionOperator.UNION_ALL) {
                right.setBracket(true);
            } else {
                SQLSelectQueryBlock rightQueryBlock = (SQLSelectQueryBlock) right;
                if (rightQueryBlock.getLimit() != null || rightQueryBlock.getOrderBy() != null) {
                    right.setBracket(true);
                }
            }
        }

        if (right instanceof SQLUnionQuery) {
            visit((SQLUnionQuery) right);
        } else {
            right.accept(this);
        }

        if (x.getOperator() == SQLUnionOperator.MINUS) {
            x.setOperator(SQLUnionOperator.EXCEPT);
        }

        boolean hasLimitOrderBy = x.getLimit() != null || x.getOrderBy() != null;
        SQLObject parent = x.getParent();

        // A nested union with its own LIMIT or ORDER BY is bracketed so those clauses stay with
        // it.
        if (parent instanceof SQLUnionQuery && hasLimitOrderBy) {
            x.setBracket(true);
        }

        return true;
    }

    /**
     * EXTRACT(unit FROM v) becomes a function call per unit: basic units use the unit's name, so
     * EXTRACT(YEAR FROM d) becomes YEAR(d); week, day-of and timezone parts use dedicated
     * functions. Other units are left as they are.
     */
    @Override
    public boolean visit(SQLExtractExpr x) {
        SQLIntervalUnit unit = x.getUnit();
        SQLExpr value = x.getValue();
        switch (unit) {
            case YEAR:
            case MONTH:
            case DAY:
            case HOUR:
            case MINUTE:
            case SECOND:
            case QUARTER:
                SQLUtils.replaceInParent(x, new SQLMethodInvokeExpr(unit.name(), null, value));
                break;
            case WEEK:
                SQLMethodInvokeExpr weekFun = new SQLMethodInvokeExpr("WEEK");
                weekFun.addArgument(new SQLCastExpr(value, new SQLDataTypeImpl("TIMESTAMP")));
                SQLUtils.replaceInParent(x, weekFun);
                break;
            case DAY_OF_MONTH:
                SQLUtils.replaceInParent(x, new SQLMethodInvokeExpr("DAY", null, value));
                break;
            case DAY_OF_WEEK:
            case DOW:
                SQLUtils.replaceInParent(x, new SQLMethodInvokeExpr("DAY_OF_WEEK", null, value));
                break;
            case DAY_OF_YEAR:
            case DOY:
                // A call with no name gets its name, DAY_OF_YEAR, and its argument conversion from
                // func_dayofyear before it is swapped in.
                SQLMethodInvokeExpr invokeExpr = new SQLMethodInvokeExpr(null, null, value);
                func_dayofyear(invokeExpr);
                SQLUtils.replaceInParent(x, invokeExpr);
                break;
            case YEAR_OF_WEEK:
            case YOW:
                // YEAR_OF_WEEK is built only for a string literal or a column; any other value
                // leaves the EXTRACT as written.
                if (value instanceof SQLCharExpr) {
                    SQLExpr replaceTo = new SQLTimestampExpr(((SQLCharExpr) value).getText());
                    SQLUtils.replaceInParent(x, new SQLMethodInvokeExpr("YEAR_OF_WEEK", null, replaceTo));
                } else if (value instanceof SQLIdentifierExpr) {
                    SQLExpr replaceTo = new SQLCastExpr(value, new SQLDataTypeImpl("TIMESTAMP"));
                    SQLUtils.replaceInParent(x, new SQLMethodInvokeExpr("YEAR_OF_WEEK", null, replaceTo));
                }
                break;
            case TIMEZONE_HOUR:
            case TIMEZONE_MINUTE:
                SQLUtils.replaceInParent(x, new SQLMethodInvokeExpr(unit.name(), null, new SQLCastExpr(value, new SQLDataTypeImpl("TIMESTAMP"))));
                break;
            default:
                break;
        }
        return true;
    }

    // Replaces select-item aliases used in HAVING with the aliased expressions.
    class HavingRewrite extends SQLASTVisitorAdapter {
        private final SQLSelectQueryBlock queryBlock;

        public HavingRewrite(SQLSelectQueryBlock queryBlock) {
            this.queryBlock = queryBlock;
        }

        @Override
        public boolean visit(SQLIdentifierExpr x) {
            // An identifier under a property expression is a qualifier such as t in t.a, not an
            // alias, so it is skipped.
            if (x.getParent() instanceof SQLPropertyExpr) {
                return false;
            }

            // Uses the select item the identifier resolved to, or else the first select item whose
            // alias hash equals the identifier's name hash.
            SQLSelectItem selectItem = x.getResolvedSelectItem();
            if (selectItem == null) {
                List<SQLSelectItem> selectList = queryBlock.getSelectList();
                for (int i = 0; i < selectList.size(); ++i) {
                    SQLSelectItem item = selectList.get(i);

                    if (x.nameHashCode64() == item.alias_hash()) {
                        selectItem = item;
                        break;
                    }
                }
            }

            if (selectItem == null) {
                return false;
            }

            boolean isAgg = false;
            SQLObject item = selectItem.getExpr();
            // Walks up from the item's expression until the enclosing block or select. Because the
            // item's parent is the SQLSelectItem, isAgg ends true only when the aliased expression
            // is itself an aggregate.
            while (!(item instanceof SQLSelectQueryBlock) && !(item instanceof SQLSelect)) {
                if (item instanceof SQLAggregateExpr) {
                    isAgg = true;
                    break;
                }
                item = item.getParent();
            }

            SQLExpr clonedItemExpr = selectItem.getExpr().clone();

            boolean allColumn = false;
            if (clonedItemExpr instanceof SQLAllColumnExpr
                    || (clonedItemExpr instanceof SQLPropertyExpr
                    && ((SQLPropertyExpr) clonedItemExpr).getName().equals("*"))) {
                allColumn = true;
            }

            // A star is never inlined, nor is an aggregate alias used inside another aggregate.
            // Example: SELECT SUM(v) AS s ... HAVING s > 10 becomes HAVING SUM(v) > 10.
            if (!allColumn && (!isAgg || !(x.getParent() instanceof SQLAggregateExpr))) {
                SQLUtils.replaceInParent(x, clonedItemExpr);
            }

            return true;
        }
    }

    /**
     * An offset equal to the literal 0 is dropped; otherwise the offset and row count are visited
     * here, hence false.
     */
    @Override
    public boolean visit(SQLLimit x) {
        SQLExpr offset = x.getOffset();
        if (offset != null) {
            if (offset.equals(new SQLIntegerExpr(0))) {
                x.setOffset(null);
            } else {
                offset.accept(this);
            }
        }

        SQLExpr rowCount = x.getRowCount();
        if (rowCount != null) {
            rowCount.accept(this);
        }

        return false;
    }

    /**
     * Looks plain table names up in the outer instance's repository, so that repository must be
     * set whenever a name has no resolved table source.
     */
    class ViewRewrite extends SQLASTVisitorAdapter {
        @Override
        public boolean visit(SQLExprTableSource x) {
            SQLExpr expr = x.getExpr();
            if (expr instanceof SQLName) {
                String name = ((SQLName) expr).getSimpleName();

                SQLTableSource resolvedTableSource = null;
                if (expr instanceof SQLIdentifierExpr) {
                    resolvedTableSource = ((SQLIdentifierExpr) expr).getResolvedTableSource();
                }

                if (resolvedTableSource == null) {
                    SchemaObject table = repository.findTable(name);
                    if (table != null) {
                        return true;
                    }

                    SchemaObject view = repository.findView(name);
                    if (view != null) {
                        SQLCreateViewStatement statement = (SQLCreateViewStatement) view.getStatement();
                        statement.getColumns();
                        String viewSql = statement.getSubQuery().toString();
                    }
                }
            }

            return true;
        }
    }

    @Override
    public boolean visit(SQLSelectOrderByItem x) {
        SQLObject parent = x.getParent();
        // Applies only to ORDER BY items whose list belongs directly to a query block, and only
        // when the expression matches no select expression.
        if (parent != null && parent.getParent() instanceof SQLSelectQueryBlock) {
            SQLExpr expr = x.getExpr();

            SQLSelectQueryBlock queryBlock = (SQLSelectQueryBlock) parent.getParent();

            List<SQLSelectItem> selectList = queryBlock.getSelectList();

            boolean found = false;
            for (SQLSelectItem item : selectList) {
                if (item.getExpr().equals(expr)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (expr instanceof SQLIdentifierExpr) {
                    long nameHashCode64 = ((SQLIdentifierExpr) expr).nameHashCode64();

                    for (SQLSelectItem item : selectList) {
                        if (item.alias_hash() == nameHashCode64) {
                            break;
                        }
                    }
                } else if (expr instanceof SQLAggregateExpr) {
                    // rewrite agg(col) to agg(t.col) when the select list has the qualified form
                    SQLAggregateExpr agg = (SQLAggregateExpr) expr;
                    if (agg.getArguments().size() == 1
                            && agg.getArguments().get(0) instanceof SQLIdentifierExpr) {
                        SQLIdentifierExpr ident = (SQLIdentifierExpr) agg.getArguments().get(0);

                        for (SQLSelectItem item : selectList) {
                            SQLExpr itemExpr = item.getExpr();

                            if (itemExpr instanceof SQLAggregateExpr
                                    && ((SQLAggregateExpr) itemExpr).getArguments().size() == 1
                                    && ((SQLAggregateExpr) itemExpr).getArguments().get(0) instanceof SQLPropertyExpr) {
                                SQLPropertyExpr propertyExpr = (SQLPropertyExpr) ((SQLAggregateExpr) itemExpr).getArguments().get(0);
                                if (propertyExpr.nameHashCode64() == ident.nameHashCode64()) {
                                    // The qualified form is kept only if the rebuilt aggregate
                                    // equals the select item exactly: ORDER BY COUNT(id) becomes
                                    // ORDER BY COUNT(t.id) when the select list has COUNT(t.id).
                                    SQLAggregateExpr agg2 = agg.clone();
                                    agg2.setArgument(0, propertyExpr.clone());
                                    if (agg2.equals(itemExpr)) {
                                        x.setExpr(agg2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return super.visit(x);
    }

    @Override
    public boolean visit(SQLBetweenExpr x) {
        // All three parts are visited before the JSON check, so the bounds are already rewritten
        // when they are inspected.
        x.getTestExpr().accept(this);
        x.getBeginExpr().accept(this);
        x.getEndExpr().accept(this);

        SQLExpr expr = x.getTestExpr();
        SQLExpr begin = x.getBeginExpr();
        SQLExpr end = x.getEndExpr();

        if (expr instanceof SQLMethodInvokeExpr
                && ((SQLMethodInvokeExpr) expr).methodNameHashCode64() == FnvHash.Constants.JSON_EXTRACT) {
            // JSON_EXTRACT is matched to the bounds: a string lower bound makes it
            // JSON_EXTRACT_SCALAR. A number on either bound wins over an integer, so BETWEEN 1 AND
            // 2.5 casts to DOUBLE.
            if (begin instanceof SQLCharExpr) {
                ((SQLMethodInvokeExpr) expr).setMethodName("JSON_EXTRACT_SCALAR");
            } else if (end instanceof SQLNumberExpr || begin instanceof SQLNumberExpr) {
                SQLCastExpr cast = new SQLCastExpr(expr.clone(), SQLNumberExpr.DATA_TYPE_DOUBLE.clone());
                x.setTestExpr(cast);
                optimizedCount++;
                return false;
            } else if (begin instanceof SQLIntegerExpr || end instanceof SQLIntegerExpr) {
                SQLCastExpr cast = new SQLCastExpr(expr.clone(), SQLIntegerExpr.DATA_TYPE.clone());
                x.setTestExpr(cast);
                optimizedCount++;
                return false;
            } else if (begin instanceof SQLBooleanExpr) {
                SQLCastExpr cast = new SQLCastExpr(expr.clone(), SQLBooleanExpr.DATA_TYPE.clone());
                x.setTestExpr(cast);
                optimizedCount++;
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean visit(SQLInListExpr x) {
        SQLExpr expr = x.getExpr();
        expr.accept(this);

        // An empty IN list is left to the default traversal.
        if (x.getTargetList().size() == 0) {
            return true;
        }

        SQLExpr right = x.getTargetList().get(0);
        // For JSON_EXTRACT only the first target decides the cast. For other calls each literal
        // target goes through handleNameLiteral; non-call expressions get no literal handling
        // here.
        if (expr instanceof SQLMethodInvokeExpr) {
            SQLMethodInvokeExpr methodInvokeExpr = (SQLMethodInvokeExpr) expr;
            long methodHash = methodInvokeExpr.methodNameHashCode64();
            if (methodHash == FnvHash.Constants.JSON_EXTRACT) {
                if (right instanceof SQLCharExpr) {
                    methodInvokeExpr.setMethodName("JSON_EXTRACT_SCALAR");
                } else if (right instanceof SQLIntegerExpr) {
                    SQLCastExpr cast = new SQLCastExpr(expr.clone(), SQLIntegerExpr.DATA_TYPE.clone());
                    x.setExpr(cast);
                    optimizedCount++;
                    return false;
                } else if (right instanceof SQLNumberExpr) {
                    SQLCastExpr cast = new SQLCastExpr(expr.clone(), SQLNumberExpr.DATA_TYPE_DOUBLE.clone());
                    x.setExpr(cast);
                    optimizedCount++;
                    return false;
                } else if (right instanceof SQLBooleanExpr) {
                    SQLCastExpr cast = new SQLCastExpr(expr.clone(), SQLBooleanExpr.DATA_TYPE.clone());
                    x.setExpr(cast);
                    optimizedCount++;
                    return false;
                }
            } else {
                for (SQLExpr target : x.getTargetList()) {
                    if (target instanceof SQLLiteralExpr) {
                        SQLLiteralExpr literal = (SQLLiteralExpr) target;
                        handleNameLiteral(x, expr, literal);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Records return types that cannot be read from a function's name alone, for use by later
     * computeDataType calls.
     */
    public static class TypeResolve extends OptimizerVisitor {
        @Override
        public boolean visit(SQLMethodInvokeExpr x) {
            List<SQLExpr> arguments = x.getArguments();

            // FROM_UNIXTIME yields TIMESTAMP with one argument and formatted VARCHAR text with
            // two.
            if (x.methodNameHashCode64() == FnvHash.Constants.FROM_UNIXTIME) {
                if (arguments.size() == 1) {
                    x.setResolvedReturnDataType(new SQLDataTypeImpl("TIMESTAMP"));
                } else if (arguments.size() == 2) {
                    x.setResolvedReturnDataType(new SQLCharacterDataType("VARCHAR"));
                }
                return true;
            }

            if (x.methodNameHashCode64() == FnvHash.Constants.STR_TO_DATE) {
                if (arguments.size() == 2 && arguments.get(1) instanceof SQLCharExpr) {
                    String fmt = ((SQLCharExpr) arguments.get(1)).getText();
                    // STR_TO_DATE with exactly '%Y-%m-%d' yields DATE. Any format containing %i,
                    // %H or %s yields TIMESTAMP, which also overrides DATE: '%Y-%m-%d %H:%i' gives
                    // TIMESTAMP.
                    if ("%Y-%m-%d".equals(fmt)) {
                        x.setResolvedReturnDataType(new SQLDataTypeImpl("DATE"));
                    }

                    if (fmt.indexOf("%i") >= 0 || fmt.indexOf("%H") >= 0 || fmt.indexOf("%s") >= 0) {
                        x.setResolvedReturnDataType(new SQLDataTypeImpl("TIMESTAMP"));
                    }
                }
                return true;
            }

            return true;
        }
    }

    @Override
    public boolean visit(SQLSelect x) {
        // Unlike visit(SQLSelectQueryBlock), hints here are cleared whatever clearSelectHint says.
        if (x.getHintsSize() > 0) {
            x.getHints().clear();
        }
        return super.visit(x);
    }

    public boolean isBackQuotedNames() {
        return backQuotedNames;
    }

    /**
     * Must be set before the walk, because every quoting step reads it through quoteAlias.
     */
    public void setBackQuotedNames(boolean backQuotedNames) {
        this.backQuotedNames = backQuotedNames;
    }
}
