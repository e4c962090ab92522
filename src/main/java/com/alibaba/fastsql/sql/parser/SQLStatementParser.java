/*
 * Parses SQL text by recursive descent into statement nodes, building on the expression parser it
 * extends for names, expressions, aliases and ORDER BY. parseStatementList calls statement() once
 * per statement, and statement() picks one routine per statement kind from the current keyword.
 * Queries go through select, then query, then queryPrimary, and FROM clauses through tableSource,
 * then joinedTable, then tablePrimary; each level calls the next for the parts that bind more
 * tightly. All routines share the lexer's current token: each consumes the tokens of its construct
 * and leaves the following token current for its caller to check. Comments attached to tokens
 * become a statement's before- or after-comments, and hint comments go to hint lists.
 */
package com.alibaba.fastsql.sql.parser;

import com.alibaba.fastsql.sql.ast.SQLAnnIndex;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLLimit;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQueryExpr;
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
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource.JoinType;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionOperator;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLWithSubqueryClause;
import com.alibaba.fastsql.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.fastsql.sql.parser.Lexer.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser of statements, queries and table sources.
 */
public class SQLStatementParser extends SQLExprParser {
    /**
     * The text goes to the expression parser, whose lexer every method below reads through
     * token(), is(), accept() and expect().
     */
    public SQLStatementParser(String sql) {
        super(sql);
    }

    /**
     * The statements of the text, in order. Comments before a statement become its
     * before-comments, comments after the last one its after-comments.
     */
    public List<SQLStatement> parseStatementList() {
        List<SQLStatement> statements = new ArrayList<SQLStatement>();
        while (!isEof()) {
            // Empty statements, such as a leading ';' or ';;', are skipped and produce no node.
            if (accept(";")) {
                continue;
            }
            SQLStatement statement = statement();
            statements.add(statement);
            // A statement must be followed by ';' or the end of the text, so "SELECT 1 SELECT 2"
            // fails at the second SELECT.
            if (accept(";")) {
                statement.setAfterSemi(true);
            } else if (!isEof()) {
                throw error("';'");
            }
        }
        // At the end of the text the current token carries any trailing comments; they go to the
        // last statement, and are dropped when the text held no statement.
        if (!statements.isEmpty()) {
            for (String comment : token().comments) {
                statements.get(statements.size() - 1).addAfterComment(comment);
            }
        }
        return statements;
    }

    private static boolean isHint(String comment) {
        return comment.startsWith("/*+");
    }

    public SQLStatement statement() {
        // The first token is kept because parsing moves past it, yet its comments must still be
        // attached once the statement is built.
        Token first = token();
        // For SELECT and WITH, select() has already put this token's hint comments into the
        // SQLSelect's hints, so the loop below skips them to avoid a duplicate; a statement
        // starting with '(' keeps its hints as plain before-comments.
        boolean query = is("SELECT") || is("WITH");
        SQLStatement statement;
        if (query || is("(")) {
            statement = new SQLSelectStatement(select());
        } else if (is("INSERT")) {
            statement = insert();
        } else if (is("UPDATE")) {
            statement = update();
        } else if (is("DELETE")) {
            // Only the form DELETE FROM source [WHERE condition] is accepted.
            next();
            expect("FROM");
            SQLDeleteStatement delete = new SQLDeleteStatement();
            delete.setTableSource(tableSource());
            if (accept("WHERE")) {
                delete.setWhere(expr());
            }
            statement = delete;
        } else if (is("CREATE") && isAt(1, "TABLE")) {
            statement = createTable();
        } else if (is("CREATE") && isAt(1, "VIEW")) {
            statement = createView();
        } else if (accept("COMMIT")) {
            statement = new SQLCommitStatement();
        } else if (accept("BEGIN")) {
            SQLBlockStatement block = new SQLBlockStatement();
            while (!accept("END")) {
                block.addStatement(statementWithSemi());
            }
            statement = block;
        } else if (is("FOR")) {
            statement = forLoop();
        } else {
            throw error("a statement");
        }
        for (String comment : first.comments) {
            if (!(query && isHint(comment))) {
                statement.addBeforeComment(comment);
            }
        }
        return statement;
    }

    /**
     * Used for the bodies of BEGIN blocks and FOR loops, where ';' after each statement is
     * required rather than optional.
     */
    private SQLStatement statementWithSemi() {
        SQLStatement statement = statement();
        expect(";");
        statement.setAfterSemi(true);
        return statement;
    }

    private SQLStatement insert() {
        next();
        expect("INTO");
        SQLInsertStatement insert = new SQLInsertStatement();
        insert.setTableSource(new SQLExprTableSource(name()));
        // A '(' whose following token starts a query opens the source query, as in INSERT INTO t
        // (SELECT ...), and not a column list.
        if (is("(") && !isQueryStart(1)) {
            next();
            do {
                insert.addColumn(name());
            } while (accept(","));
            expect(")");
        }
        if (accept("VALUES")) {
            do {
                expect("(");
                SQLListExpr row = new SQLListExpr();
                // An empty row "()" is allowed and gives a row with no items.
                if (!is(")")) {
                    do {
                        row.addItem(expr());
                    } while (accept(","));
                }
                expect(")");
                insert.addValues(row);
            } while (accept(","));
        } else {
            // Without VALUES, the rest must be a query.
            insert.setQuery(select());
        }
        return insert;
    }

    private SQLStatement update() {
        next();
        SQLUpdateStatement update = new SQLUpdateStatement();
        update.setTableSource(tableSource());
        expect("SET");
        do {
            SQLExpr column = name();
            expect("=");
            update.addItem(new SQLUpdateSetItem(column, expr()));
        } while (accept(","));
        if (accept("WHERE")) {
            update.setWhere(expr());
        }
        return update;
    }

    /**
     * CREATE TABLE t (column type [NOT NULL] [DEFAULT e], ..., [ANN INDEX [name] (column)
     * [DISTANCE = '...']]); the index goes to the definition of its column.
     */
    private SQLStatement createTable() {
        // Skips CREATE and TABLE, which statement() has already checked.
        next();
        next();
        SQLCreateTableStatement create = new SQLCreateTableStatement();
        create.setTableSource(new SQLExprTableSource(name()));
        expect("(");
        do {
            // ANN INDEX entries sit among the column definitions but are attached to an existing
            // column instead of adding one.
            if (is("ANN") && isAt(1, "INDEX")) {
                next();
                next();
                SQLAnnIndex index = new SQLAnnIndex();
                if (!is("(")) {
                    index.setName(name());
                }
                expect("(");
                Token columnToken = token();
                index.setColumn(name());
                // findColumn sees only the columns added so far, so the index must follow its
                // column: "(f float, ANN INDEX (f))" works, while putting the index first fails.
                SQLColumnDefinition column = create.findColumn(index.getColumn().getSimpleName());
                if (column == null) {
                    // The error points at the saved column token, because name() has already moved
                    // past it.
                    throw lexer.error("a column of the table", columnToken);
                }
                expect(")");
                if (accept("DISTANCE")) {
                    expect("=");
                    index.setDistance(distance());
                }
                column.setAnnIndex(index);
                // In a do-while, continue jumps to the condition, so the next entry still needs a
                // preceding comma.
                continue;
            }
            SQLColumnDefinition column = new SQLColumnDefinition(name(), dataType());
            // NOT NULL and DEFAULT may repeat in any order; a NOT without a following NULL ends
            // the loop and then fails at the expected ',' or ')'.
            for (;;) {
                if (is("NOT") && isAt(1, "NULL")) {
                    next();
                    next();
                    column.setNotNull(true);
                } else if (accept("DEFAULT")) {
                    column.setDefaultExpr(expr());
                } else {
                    break;
                }
            }
            create.addColumn(column);
        } while (accept(","));
        expect(")");
        return create;
    }

    private SQLAnnIndex.Distance distance() {
        // The token must be a string literal whose text matches a constant name of
        // SQLAnnIndex.Distance, ignoring case; any other token, or an unmatched name, throws.
        if (token().kind == Lexer.Kind.STRING) {
            for (SQLAnnIndex.Distance distance : SQLAnnIndex.Distance.values()) {
                if (distance.name().equalsIgnoreCase(token().text)) {
                    next();
                    return distance;
                }
            }
        }
        throw error("a distance");
    }

    private SQLStatement createView() {
        // Skips CREATE and VIEW; the optional parenthesized list names the view's columns before
        // AS.
        next();
        next();
        SQLCreateViewStatement create = new SQLCreateViewStatement();
        create.setName(name());
        if (accept("(")) {
            do {
                create.addColumn(name());
            } while (accept(","));
            expect(")");
        }
        expect("AS");
        create.setSubQuery(select());
        return create;
    }

    /**
     * FOR i IN (SELECT ...) LOOP statement; ... END LOOP
     */
    private SQLStatement forLoop() {
        next();
        // The loop variable is a single bare word, not a qualified name.
        SQLIdentifierExpr index = new SQLIdentifierExpr(word());
        expect("IN");
        expect("(");
        SQLSelect select = select();
        expect(")");
        expect("LOOP");
        SQLForStatement loop = new SQLForStatement(index, new SQLQueryExpr(select));
        // The body runs up to END, which must be followed by LOOP.
        while (!accept("END")) {
            loop.addStatement(statementWithSemi());
        }
        expect("LOOP");
        return loop;
    }

    // ---- queries

    /**
     * [WITH name AS (query), ...] query. Hint comments right before the WITH or SELECT keyword
     * that starts it belong to the SQLSelect.
     */
    @Override
    protected SQLSelect select() {
        SQLSelect select = new SQLSelect();
        // Hints are read before accept() consumes WITH, because they hang on the WITH token
        // itself.
        if (is("WITH")) {
            addHints(select.getHints(), token());
        }
        if (accept("WITH")) {
            SQLWithSubqueryClause with = new SQLWithSubqueryClause();
            do {
                String name = word();
                expect("AS");
                expect("(");
                // Each entry's body is a full select(), so an entry may itself start with WITH.
                with.addEntry(new SQLWithSubqueryClause.Entry(name, select()));
                expect(")");
            } while (accept(","));
            select.setWithSubQuery(with);
        }
        // Hints before SELECT belong to the SQLSelect; queryPrimary gives the block the hints that
        // follow the SELECT keyword. A query opening with '(' collects none here.
        if (is("SELECT")) {
            addHints(select.getHints(), token());
        }
        select.setQuery(query());
        return select;
    }

    private static void addHints(List<String> hints, Token token) {
        for (String comment : token.comments) {
            if (isHint(comment)) {
                hints.add(comment);
            }
        }
    }

    /**
     * Members joined by set operators, left-deep, with the ORDER BY and LIMIT of the whole.
     */
    private SQLSelectQuery query() {
        // Set operators chain left-deep: "A UNION B EXCEPT C" becomes Union(Union(A, B), C).
        SQLSelectQuery x = queryPrimary();
        for (;;) {
            SQLUnionOperator operator;
            if (accept("UNION")) {
                // ALL is tested first; UNION DISTINCT gives the same operator as a plain UNION.
                operator = accept("ALL") ? SQLUnionOperator.UNION_ALL : SQLUnionOperator.UNION;
                accept("DISTINCT");
            } else if (accept("INTERSECT")) {
                operator = SQLUnionOperator.INTERSECT;
            } else if (accept("EXCEPT")) {
                operator = SQLUnionOperator.EXCEPT;
            } else if (accept("MINUS")) {
                operator = SQLUnionOperator.MINUS;
            } else {
                break;
            }
            x = new SQLUnionQuery(x, operator, queryPrimary());
        }
        // queryPrimary has already swallowed any trailing ORDER BY and LIMIT into the last
        // unbracketed member. In "SELECT a FROM t UNION SELECT a FROM u ORDER BY a LIMIT 1", both
        // move from the block on u to the union.
        if (x instanceof SQLUnionQuery) {
            SQLUnionQuery union = (SQLUnionQuery) x;
            if (union.getRight() instanceof SQLSelectQueryBlock && !union.getRight().isBracket()) {
                // an ORDER BY or LIMIT after the last unbracketed member is the union's
                SQLSelectQueryBlock last = (SQLSelectQueryBlock) union.getRight();
                union.setOrderBy(last.getOrderBy());
                union.setLimit(last.getLimit());
                last.setOrderBy(null);
                last.setLimit(null);
            }
            // Reached with ORDER or LIMIT still current only when the last member was bracketed,
            // as in "... UNION (SELECT ...) ORDER BY a"; that member keeps its own clauses.
            if (is("ORDER")) {
                union.setOrderBy(orderBy());
            }
            if (is("LIMIT")) {
                union.setLimit(limit());
            }
        }
        return x;
    }

    private SQLSelectQuery queryPrimary() {
        // Brackets may nest and may hold whole unions; the bracket flag keeps query() from lifting
        // the inner clauses to an enclosing union.
        if (accept("(")) {
            SQLSelectQuery query = query();
            expect(")");
            query.setBracket(true);
            return query;
        }
        expect("SELECT");
        MySqlSelectQueryBlock block = new MySqlSelectQueryBlock();
        addHints(block.getHints(), token());
        if (accept("DISTINCT")) {
            block.setDistinct();
        } else if (accept("ALL")) {
            block.setDistionOption(1);
        }
        do {
            SQLExpr expr = expr();
            block.addSelectItem(new SQLSelectItem(expr, alias(true)));
        } while (accept(","));
        if (accept("FROM")) {
            block.setFrom(tableSource());
        }
        if (accept("WHERE")) {
            block.setWhere(expr());
        }
        if (accept("GROUP")) {
            block.setGroupBy(groupBy());
        }
        if (accept("HAVING")) {
            // HAVING without GROUP BY gets an empty group-by clause to hold the condition.
            if (block.getGroupBy() == null) {
                block.setGroupBy(new SQLSelectGroupByClause());
            }
            block.getGroupBy().setHaving(expr());
        }
        if (is("ORDER")) {
            block.setOrderBy(orderBy());
        }
        if (is("LIMIT")) {
            block.setLimit(limit());
        }
        return block;
    }

    private SQLSelectGroupByClause groupBy() {
        expect("BY");
        SQLSelectGroupByClause groupBy = new SQLSelectGroupByClause();
        // Two forms are accepted. "ROLLUP(a, b)" skips ROLLUP and '(', reads a and b, requires ')'
        // and sets the rollup flag. "a WITH CUBE" reads a, then sets paren and takes rollUp from
        // the keyword after WITH, here false, so the cube flag is set. A plain list sets neither
        // flag.
        boolean paren = (is("ROLLUP") || is("CUBE")) && isAt(1, "(");
        // Read while ROLLUP or CUBE is still the current token, before the skip below.
        boolean rollUp = is("ROLLUP");
        if (paren) {
            next();
            next();
        }
        do {
            groupBy.addItem(expr());
        } while (accept(","));
        if (paren) {
            expect(")");
            groupBy.setParen(true);
        } else if (is("WITH") && (isAt(1, "ROLLUP") || isAt(1, "CUBE"))) {
            next();
            rollUp = is("ROLLUP");
            paren = true;
            next();
        }
        groupBy.setWithRollUp(paren && rollUp);
        groupBy.setWithCube(paren && !rollUp);
        return groupBy;
    }

    /**
     * LIMIT n, LIMIT offset, n or LIMIT n OFFSET offset.
     */
    private SQLLimit limit() {
        expect("LIMIT");
        SQLLimit limit = new SQLLimit(expr());
        if (accept(",")) {
            // In "LIMIT 5, 10" the first expression becomes the offset: offset 5, row count 10,
            // the same as "LIMIT 10 OFFSET 5".
            limit.setOffset(limit.getRowCount());
            limit.setRowCount(expr());
        } else if (accept("OFFSET")) {
            limit.setOffset(expr());
        }
        return limit;
    }

    // ---- table sources

    /**
     * Table sources joined left-deep; as in MySQL, a comma binds more loosely than JOIN.
     */
    private SQLTableSource tableSource() {
        SQLTableSource x = joinedTable();
        // "a, b JOIN c ON x" gives Comma(a, Join(b, c)), because joinedTable reads the whole JOIN
        // chain before a comma is seen.
        while (accept(",")) {
            x = new SQLJoinTableSource(x, JoinType.COMMA, joinedTable(), null);
        }
        return x;
    }

    private SQLTableSource joinedTable() {
        SQLTableSource x = tablePrimary();
        for (;;) {
            JoinType type;
            // A bare JOIN is inner. For every join type ON is optional and leaves the condition
            // null; USING is not read.
            if (accept("JOIN")) {
                type = JoinType.INNER_JOIN;
            } else if (accept("INNER")) {
                expect("JOIN");
                type = JoinType.INNER_JOIN;
            } else if (is("LEFT") || is("RIGHT")) {
                // LEFT or RIGHT is decided before next() consumes the keyword; OUTER is optional.
                type = is("LEFT") ? JoinType.LEFT_OUTER_JOIN : JoinType.RIGHT_OUTER_JOIN;
                next();
                accept("OUTER");
                expect("JOIN");
            } else if (accept("CROSS")) {
                expect("JOIN");
                type = JoinType.CROSS_JOIN;
            } else {
                return x;
            }
            SQLTableSource right = tablePrimary();
            SQLExpr condition = accept("ON") ? expr() : null;
            x = new SQLJoinTableSource(x, type, right, condition);
        }
    }

    /**
     * name [alias], f(args) [alias], (query) [alias], or a parenthesized join.
     */
    private SQLTableSource tablePrimary() {
        if (accept("(")) {
            // A null result sends the bracket to tableSource, so "(a JOIN b)" parses as a nested
            // join closed by ')'.
            SQLSelect select = parenthesizedSelect();
            if (select == null) {
                SQLTableSource join = tableSource();
                expect(")");
                return join;
            }
            String alias = alias(false);
            // Only a bare union becomes a union table source; with WITH or hints, the whole
            // SQLSelect is kept so they are not lost.
            if (select.getQuery() instanceof SQLUnionQuery && select.getWithSubQuery() == null
                    && select.getHints().isEmpty()) {
                return new SQLUnionQueryTableSource((SQLUnionQuery) select.getQuery(), alias);
            }
            return new SQLSubqueryTableSource(select, alias);
        }
        // Either a plain table name or a call with arguments, such as a table function, followed
        // by an optional alias.
        SQLExpr expr = nameOrCall(name());
        return new SQLExprTableSource(expr, alias(false));
    }
}
