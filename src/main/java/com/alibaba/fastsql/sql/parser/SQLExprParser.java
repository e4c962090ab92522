/*
 * Builds expression and data-type trees from the lexer's tokens by recursive descent. Each
 * precedence level has its own method, from expr() (OR) through xor, and, not, comparison, the
 * binary operator table and unary down to primary, and each calls the next tighter level and loops
 * over its own operators. All methods share one Lexer cursor: they test the current token with
 * is/isAt, consume it with next/accept/expect, and return with the cursor just past what they
 * read. Queries inside expressions go back to the subclass through select(); parenthesizedSelect
 * is the only place that rewinds the cursor.
 */
package com.alibaba.fastsql.sql.parser;

import com.alibaba.fastsql.sql.ast.SQLCurrentTimeExpr;
import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLOrderBy;
import com.alibaba.fastsql.sql.ast.SQLOrderingSpecification;
import com.alibaba.fastsql.sql.ast.SQLOver;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAggregateOption;
import com.alibaba.fastsql.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAllExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLAnyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator;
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
import com.alibaba.fastsql.sql.ast.expr.SQLIntervalUnit;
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
import com.alibaba.fastsql.sql.ast.expr.SQLUnaryOperator;
import com.alibaba.fastsql.sql.ast.statement.SQLCharacterDataType;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.fastsql.sql.parser.Lexer.Kind;
import com.alibaba.fastsql.sql.parser.Lexer.Token;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static com.alibaba.fastsql.sql.ast.expr.SQLBinaryOperator.*;

/**
 * Recursive-descent parser of expressions and data types. Queries inside expressions are left to
 * the subclass, which knows statements.
 */
public abstract class SQLExprParser {
    /**
     * Words that continue a statement, so they are never read as a bare name or an alias.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY", "LIMIT", "HAVING", "UNION", "INTERSECT", "EXCEPT",
            "MINUS", "ON", "USING", "JOIN", "INNER", "LEFT", "RIGHT", "CROSS", "OUTER", "SET", "AS", "AND", "OR",
            "XOR", "NOT", "WITH", "LOOP", "END", "IS", "IN", "LIKE", "BETWEEN", "CASE", "WHEN", "THEN", "ELSE",
            "DIV", "MOD", "VALUES", "INTO", "ASC", "DESC", "DISTINCT", "ALL", "FOR", "EXISTS", "OVER"));

    /**
     * Names that call() turns into SQLAggregateExpr instead of a method call, matched after
     * upper-casing and only when the call has no owner, so o.count(x) stays a plain method call.
     */
    private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList(
            "COUNT", "SUM", "MIN", "MAX", "AVG", "GROUP_CONCAT"));

    /**
     * The binary operators above the comparisons, from the loosest level to the tightest, as
     * their priorities in SQLBinaryOperator order them.
     */
    private static final String[][] OPERATOR_TEXTS = {
            {"|"}, {"&"}, {"<<", ">>"}, {"+", "-"}, {"*", "/", "%", "DIV", "MOD"}, {"^"}};
    /**
     * Runs parallel to OPERATOR_TEXTS: the text at [level][i] maps to the operator at [level][i].
     * So "MOD" shares Modulus with "%", and "DIV" maps to its own DIV operator.
     */
    private static final SQLBinaryOperator[][] OPERATORS = {
            {BitwiseOr}, {BitwiseAnd}, {LeftShift, RightShift}, {Add, Subtract},
            {Multiply, Divide, Modulus, DIV, Modulus}, {BitwiseXor}};

    /**
     * Order does not matter here, because the lexer already emits "<=", "<>" and "<=>" as single
     * tokens and is() compares the whole token text, so "<" never matches the start of "<=".
     */
    private static final String[] COMPARISON_TEXTS = {"=", "!=", "<>", "<", "<=", ">", ">=", "<=>"};
    /**
     * Parallel to COMPARISON_TEXTS: the index that indexOf returns for a text picks its operator
     * here.
     */
    private static final SQLBinaryOperator[] COMPARISONS = {Equality, NotEqual, LessThanOrGreater, LessThan,
            LessThanOrEqual, GreaterThan, GreaterThanOrEqual, LessThanOrEqualOrGreaterThan};

    protected final Lexer lexer;

    protected SQLExprParser(String sql) {
        // The Lexer tokenizes the whole text at once, so an unclosed quote or comment, or an
        // unknown character, throws ParserException from this constructor before any parsing
        // starts.
        this.lexer = new Lexer(sql);
    }

    /**
     * A whole query, with its WITH clause: SELECT ..., (SELECT ...), or unions of them.
     */
    protected abstract SQLSelect select();

    // ---- token helpers

    protected Token token() {
        return lexer.token();
    }

    protected void next() {
        lexer.next();
    }

    /**
     * True when the token ahead positions on is the given keyword (any case) or symbol.
     */
    protected boolean isAt(int ahead, String word) {
        Token t = lexer.peek(ahead);
        // Keywords match only unquoted words, compared case-insensitively, while symbols must
        // match exactly; a STRING or QUOTED_NAME token never matches, so `AND` in backquotes is
        // not a keyword.
        return t.kind == Kind.IDENTIFIER ? t.text.equalsIgnoreCase(word) : t.kind == Kind.SYMBOL && t.text.equals(word);
    }

    protected boolean is(String word) {
        return isAt(0, word);
    }

    protected boolean accept(String word) {
        if (is(word)) {
            next();
            return true;
        }
        return false;
    }

    protected void expect(String word) {
        if (!accept(word)) {
            throw error("'" + word + "'");
        }
    }

    protected ParserException error(String expected) {
        return lexer.error(expected, token());
    }

    protected boolean isEof() {
        return token().kind == Kind.EOF;
    }

    private static String upper(Token t) {
        return t.text.toUpperCase(Locale.ROOT);
    }

    private static boolean isReserved(Token t) {
        return t.kind == Kind.IDENTIFIER && RESERVED.contains(upper(t));
    }

    /**
     * True when a query starts at the token ahead positions on, after any opening parentheses.
     */
    protected boolean isQueryStart(int ahead) {
        while (isAt(ahead, "(")) {
            ahead++;
        }
        // The loop skips any number of "(" first, so ((SELECT ...)) counts as a query start as
        // well.
        return isAt(ahead, "SELECT") || isAt(ahead, "WITH");
    }

    /**
     * Right after an opening parenthesis: the query it holds, when it holds one, with the closing
     * parenthesis read; else null, and nothing read. A parenthesis that opens both a query and an
     * expression, as in ((SELECT a) + 1), is tried as a query first.
     */
    protected SQLSelect parenthesizedSelect() {
        if (!isQueryStart(0)) {
            return null;
        }
        // With no "(" in front, the token must be SELECT or WITH, so the query is parsed directly
        // and any error propagates to the caller.
        if (!is("(")) {
            SQLSelect select = select();
            expect(")");
            return select;
        }
        // Nested parentheses are ambiguous, so the cursor is marked first. If select() or the
        // closing ")" fails, the cursor goes back to the mark and the caller parses an expression
        // instead. For ((SELECT a) + 1), the ")" check meets "+", the cursor is reset, and the
        // text is read again as an expression.
        int mark = lexer.mark();
        try {
            SQLSelect select = select();
            expect(")");
            return select;
        } catch (ParserException e) {
            lexer.reset(mark);
            return null;
        }
    }

    // ---- names and aliases

    /**
     * A name, not a reserved word: word or quoted name, then .part ...; a.* ends the chain.
     */
    protected SQLName name() {
        // Only the first part is checked against RESERVED; parts after a dot are read by word(),
        // so a.from is accepted.
        if (isReserved(token())) {
            throw error("a name");
        }
        return nameChain();
    }

    private SQLName nameChain() {
        SQLName x = new SQLIdentifierExpr(word());
        while (accept(".")) {
            // A "*" after a dot closes the chain at once, so t.* becomes a property named "*" and
            // nothing after it is read as part of the name.
            if (accept("*")) {
                return new SQLPropertyExpr(x, "*");
            }
            x = new SQLPropertyExpr(x, word());
        }
        return x;
    }

    /**
     * A word or quoted name as written.
     */
    protected String word() {
        Token t = token();
        if (t.kind != Kind.IDENTIFIER && t.kind != Kind.QUOTED_NAME) {
            throw error("a name");
        }
        next();
        // The text is returned as written, so a quoted name keeps its quotes.
        return t.text;
    }

    /**
     * The name itself, or the call when a parenthesis follows: f(x), o.f(x).
     */
    protected SQLExpr nameOrCall(SQLName x) {
        if (!is("(")) {
            return x;
        }
        // Any SQLName that is not a property is cast to SQLIdentifierExpr, which holds because
        // nameChain builds only these two kinds.
        if (x instanceof SQLPropertyExpr) {
            return call(((SQLPropertyExpr) x).getName(), ((SQLPropertyExpr) x).getOwner());
        }
        return call(((SQLIdentifierExpr) x).getName(), null);
    }

    /**
     * [AS] alias after an expression or table source, as written; null when there is none. A
     * string counts only where allowed (select items).
     */
    protected String alias(boolean stringAllowed) {
        boolean as = accept("AS");
        Token t = token();
        // After AS any plain word is taken, reserved or not; without AS a reserved word ends the
        // expression. So in "SELECT a b FROM t" the alias is b, while in "SELECT a FROM t" FROM is
        // not read and null comes back.
        boolean ok = t.kind == Kind.QUOTED_NAME || stringAllowed && t.kind == Kind.STRING
                || t.kind == Kind.IDENTIFIER && (as || !isReserved(t));
        if (ok) {
            next();
            // The raw text is returned, so quoted names and strings keep their quotes.
            return t.raw;
        }
        if (as) {
            // Reached only when AS was consumed and no usable alias follows, as in "AS 5".
            throw error("an alias");
        }
        return null;
    }

    // ---- expressions, loosest first

    public SQLExpr expr() {
        SQLExpr x = xor();
        // "||" is read as boolean OR, not as string concatenation.
        while (accept("OR") || accept("||")) {
            x = new SQLBinaryOpExpr(x, BooleanOr, xor());
        }
        return x;
    }

    private SQLExpr xor() {
        SQLExpr x = and();
        while (accept("XOR")) {
            x = new SQLBinaryOpExpr(x, BooleanXor, and());
        }
        return x;
    }

    private SQLExpr and() {
        SQLExpr x = not();
        while (accept("AND") || accept("&&")) {
            x = new SQLBinaryOpExpr(x, BooleanAnd, not());
        }
        return x;
    }

    private SQLExpr not() {
        // NOT EXISTS is left to keywordOrName, which builds a single SQLExistsExpr with its not
        // flag instead of wrapping it in a unary NOT.
        if (is("NOT") && !isAt(1, "EXISTS")) {
            next();
            return new SQLUnaryExpr(SQLUnaryOperator.Not, not());
        }
        return comparison();
    }

    private SQLExpr comparison() {
        SQLExpr x = binary(0);
        for (;;) {
            // The loop lets predicates chain left to right: "a = b IS NULL" becomes Is(Equality(a,
            // b), NULL).
            if (accept("IS")) {
                boolean not = accept("NOT");
                SQLExpr right;
                if (accept("NULL")) {
                    right = new SQLNullExpr();
                } else if (is("TRUE") || is("FALSE")) {
                    right = new SQLBooleanExpr(is("TRUE"));
                    next();
                } else {
                    throw error("NULL, TRUE or FALSE");
                }
                x = new SQLBinaryOpExpr(x, not ? IsNot : Is, right);
                continue;
            }
            // NOT is consumed here only when LIKE, BETWEEN or IN follows; any other NOT stays
            // unread and, because it is in no comparison text, the loop returns.
            boolean not = is("NOT") && (isAt(1, "LIKE") || isAt(1, "BETWEEN") || isAt(1, "IN"));
            if (not) {
                next();
            }
            if (accept("LIKE")) {
                x = new SQLBinaryOpExpr(x, not ? NotLike : Like, binary(0));
            } else if (accept("BETWEEN")) {
                // The bounds are read with binary(0) so the AND between them is not taken as
                // boolean AND: "a BETWEEN 1 AND 2 AND b" becomes Between(a, 1, 2) AND b.
                SQLExpr begin = binary(0);
                expect("AND");
                x = new SQLBetweenExpr(x, not, begin, binary(0));
            } else if (accept("IN")) {
                x = in(x, not);
            } else {
                // When the token is no comparison operator this is the normal exit, with x and the
                // cursor unchanged.
                int i = indexOf(COMPARISON_TEXTS);
                if (i < 0) {
                    return x;
                }
                next();
                x = new SQLBinaryOpExpr(x, COMPARISONS[i], quantifiedOrOperand());
            }
        }
    }

    private SQLExpr in(SQLExpr x, boolean not) {
        expect("(");
        // After "(" has been read, a query gives a subquery test; otherwise at least one
        // expression is needed, so "IN ()" fails in expr().
        SQLSelect select = parenthesizedSelect();
        if (select != null) {
            return new SQLInSubQueryExpr(x, not, select);
        }
        SQLInListExpr list = new SQLInListExpr(x, not);
        do {
            list.addTarget(expr());
        } while (accept(","));
        expect(")");
        return list;
    }

    /**
     * The right side of a comparison: ANY|ALL|SOME (query), or an operand.
     */
    private SQLExpr quantifiedOrOperand() {
        // All three checks are needed: without a query after the "(", ANY(x) falls through to
        // binary(0) and is parsed as an ordinary function call.
        if ((is("ANY") || is("ALL") || is("SOME")) && isAt(1, "(") && isQueryStart(2)) {
            String quantifier = upper(token());
            next();
            // The two next() calls skip the quantifier word and its "(".
            next();
            SQLSelect select = select();
            expect(")");
            return quantifier.equals("ANY") ? new SQLAnyExpr(select)
                    : quantifier.equals("ALL") ? new SQLAllExpr(select) : new SQLSomeExpr(select);
        }
        return binary(0);
    }

    private int indexOf(String[] texts) {
        for (int i = 0; i < texts.length; i++) {
            if (is(texts[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The left-associative operators of OPERATOR_TEXTS[level] and tighter.
     */
    private SQLExpr binary(int level) {
        // Past the last row of OPERATORS the recursion ends in unary(), so level 5 (^) binds
        // tightest and level 0 (|) loosest.
        if (level == OPERATORS.length) {
            return unary();
        }
        SQLExpr x = binary(level + 1);
        // Operands come from the next tighter level, so "a + b * c" parses b * c as one operand.
        // The loop builds the tree to the left: "a - b - c" becomes (a - b) - c.
        for (int i; (i = indexOf(OPERATOR_TEXTS[level])) >= 0; ) {
            next();
            x = new SQLBinaryOpExpr(x, OPERATORS[level][i], binary(level + 1));
        }
        return x;
    }

    private SQLExpr unary() {
        // A minus right before a number token is folded into a negative literal: "-5" gives
        // SQLIntegerExpr(-5), not a unary minus. In "a-5" the binary level has already taken the
        // "-" as Subtract, so this case does not arise.
        if (is("-") && (lexer.peek(1).kind == Kind.INTEGER || lexer.peek(1).kind == Kind.NUMBER)) {
            next();
            Token t = token();
            next();
            return number(t.kind, "-" + t.text);
        }
        SQLUnaryOperator operator = is("-") ? SQLUnaryOperator.Negative
                : is("+") ? SQLUnaryOperator.Plus
                : is("~") ? SQLUnaryOperator.Compl
                : is("!") || is("NOT") && !isAt(1, "EXISTS") ? SQLUnaryOperator.Not : null;
        if (operator == null) {
            return primary();
        }
        next();
        // Calls itself, so prefixes stack: "- ~x" gives Negative(Compl(x)).
        return new SQLUnaryExpr(operator, unary());
    }

    private static SQLExpr number(Kind kind, String text) {
        if (kind == Kind.NUMBER) {
            return new SQLNumberExpr(new BigDecimal(text));
        }
        BigInteger value = new BigInteger(text);
        // The width is picked from bitLength, which excludes the sign bit. 2147483647 and
        // -2147483648 both have bitLength 31 and become int, 2147483648 has 32 and becomes long,
        // and values of 64 bits or more stay BigInteger.
        return value.bitLength() < 32 ? new SQLIntegerExpr(value.intValue())
                : value.bitLength() < 64 ? new SQLIntegerExpr(value.longValue()) : new SQLIntegerExpr(value);
    }

    private SQLExpr primary() {
        Token t = token();
        switch (t.kind) {
            case INTEGER:
            case NUMBER:
                next();
                return number(t.kind, t.text);
            case STRING:
                next();
                return new SQLCharExpr(t.text);
            case QUOTED_NAME:
                // A quoted name skips every keyword check, so `case` or `select` in quotes is read
                // as an ordinary name.
                return nameOrCall(nameChain());
            case SYMBOL:
                // A bare "*" stands for all columns, which is how COUNT(*) gets its argument.
                if (accept("*")) {
                    return new SQLAllColumnExpr();
                }
                if (accept("(")) {
                    return parenthesized();
                }
                throw error("an expression");
            case IDENTIFIER:
                return keywordOrName(t);
            default:
                throw error("an expression");
        }
    }

    private SQLExpr parenthesized() {
        SQLSelect select = parenthesizedSelect();
        if (select != null) {
            return new SQLQueryExpr(select);
        }
        SQLExpr x = expr();
        // A comma makes a row value: (a, b) becomes SQLListExpr with both items.
        if (accept(",")) {
            SQLListExpr list = new SQLListExpr(x);
            do {
                list.addItem(expr());
            } while (accept(","));
            expect(")");
            return list;
        }
        expect(")");
        // Only binary operations record their parentheses; (a) returns a unchanged.
        if (x instanceof SQLBinaryOpExpr) {
            ((SQLBinaryOpExpr) x).setBracket(true);
        }
        return x;
    }

    private SQLExpr keywordOrName(Token t) {
        String word = upper(t);
        boolean call = isAt(1, "(");
        // A word followed by a string is tried as a typed literal first, so DATE 'x' never reaches
        // the name path; if typedLiteral gives null, nothing has been read.
        if (lexer.peek(1).kind == Kind.STRING) {
            SQLExpr literal = typedLiteral(word, lexer.peek(1).text);
            if (literal != null) {
                next();
                next();
                return literal;
            }
        }
        if (word.equals("NULL") || word.equals("TRUE") || word.equals("FALSE")) {
            next();
            return word.equals("NULL") ? new SQLNullExpr() : new SQLBooleanExpr(word.equals("TRUE"));
        }
        if (word.equals("CASE")) {
            return caseExpr();
        }
        if (word.equals("INTERVAL")) {
            next();
            // The value is a full expression, and it stops before the unit because a bare word
            // after it is no operator: "INTERVAL 1 DAY" reads 1, and intervalUnit then reads DAY.
            SQLExpr value = expr();
            return new SQLIntervalExpr(value, intervalUnit());
        }
        if (word.equals("EXISTS") || word.equals("NOT") && isAt(1, "EXISTS")) {
            boolean not = word.equals("NOT");
            if (not) {
                next();
            }
            next();
            expect("(");
            SQLSelect select = select();
            expect(")");
            return new SQLExistsExpr(select, not);
        }
        // Current-time words and the reserved check apply only when no "(" follows. So LEFT(s, 3)
        // is still parsed as a call even though LEFT is reserved, while a bare FROM here is an
        // error.
        if (!call) {
            for (SQLCurrentTimeExpr.Type type : SQLCurrentTimeExpr.Type.values()) {
                // Matched against each Type's name field after upper-casing, so the case of the
                // word does not matter.
                if (type.name.equals(word)) {
                    next();
                    return new SQLCurrentTimeExpr(type);
                }
            }
            if (isReserved(t)) {
                throw error("an expression");
            }
        } else if (word.equals("CAST") || word.equals("TRY_CAST")) {
            // Skips the word and its "("; the same pattern is used for EXTRACT and in
            // matchAgainst.
            next();
            next();
            SQLExpr value = expr();
            expect("AS");
            SQLCastExpr cast = new SQLCastExpr(value, dataType());
            cast.setTry(word.equals("TRY_CAST"));
            expect(")");
            return cast;
        } else if (word.equals("EXTRACT")) {
            next();
            next();
            SQLIntervalUnit unit = intervalUnit();
            expect("FROM");
            SQLExtractExpr extract = new SQLExtractExpr(unit, expr());
            expect(")");
            return extract;
        } else if (word.equals("MATCH")) {
            return matchAgainst();
        }
        // Every other word, including reserved words before "(", becomes a name, or a call when
        // "(" follows.
        return nameOrCall(nameChain());
    }

    /**
     * DATE 'x' and the like; null when the word names no literal type.
     */
    private SQLExpr typedLiteral(String type, String text) {
        // The keyword arrives upper-cased, so any case matches; an unlisted word returns null
        // before anything is read.
        try {
            switch (type) {
                case "DATE":
                    return new SQLDateExpr(text);
                case "TIME":
                    return new SQLTimeExpr(text);
                case "TIMESTAMP":
                    return new SQLTimestampExpr(text);
                case "REAL":
                    return new SQLRealExpr(Float.parseFloat(text));
                case "TINYINT":
                    return new SQLTinyIntExpr(Byte.parseByte(text));
                case "SMALLINT":
                    return new SQLSmallIntExpr(Short.parseShort(text));
                case "DECIMAL":
                    return new SQLDecimalExpr(text);
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            // The cursor moves to the string token so the error points at the bad literal, not at
            // the type word: TINYINT '300' fails in Byte.parseByte and is reported at '300'.
            next();
            throw error("a " + type + " literal");
        }
    }

    private SQLExpr caseExpr() {
        next();
        SQLCaseExpr x = new SQLCaseExpr();
        // A simple CASE has a value before the first WHEN; a searched CASE starts with WHEN right
        // away. Either way at least one WHEN branch is required.
        if (!is("WHEN")) {
            x.setValueExpr(expr());
        }
        expect("WHEN");
        do {
            SQLExpr condition = expr();
            expect("THEN");
            x.addItem(condition, expr());
        } while (accept("WHEN"));
        if (accept("ELSE")) {
            x.setElseExpr(expr());
        }
        expect("END");
        return x;
    }

    private SQLIntervalUnit intervalUnit() {
        if (token().kind == Kind.IDENTIFIER) {
            try {
                // valueOf throws IllegalArgumentException for a word that is no SQLIntervalUnit
                // constant; the cursor stays on that word so the error below points at it.
                SQLIntervalUnit unit = SQLIntervalUnit.valueOf(upper(token()));
                next();
                return unit;
            } catch (IllegalArgumentException e) {
                // reported below
            }
        }
        throw error("an interval unit");
    }

    private SQLExpr matchAgainst() {
        next();
        next();
        SQLMatchAgainstExpr x = new SQLMatchAgainstExpr();
        do {
            x.addColumn(expr());
        } while (accept(","));
        expect(")");
        expect("AGAINST");
        expect("(");
        // The search text is read with binary(0), which stops before IN, so "AGAINST ('x' IN
        // BOOLEAN MODE)" does not turn into an IN test.
        x.setAgainst(binary(0));
        StringBuilder modifier = new StringBuilder();
        // All words up to the ")" are collected upper-cased and joined by single spaces: IN
        // BOOLEAN MODE gives "IN BOOLEAN MODE".
        while (token().kind == Kind.IDENTIFIER) {
            modifier.append(modifier.length() == 0 ? "" : " ").append(upper(token()));
            next();
        }
        if (modifier.length() > 0) {
            x.setSearchModifier(modifier.toString());
        }
        expect(")");
        return x;
    }

    /**
     * name(arguments), with the token at the opening parenthesis. Aggregates, SUBSTRING ... FROM
     * and TRIM ... FROM have their own forms.
     */
    private SQLExpr call(String name, SQLExpr owner) {
        // Skips the "(" that nameOrCall saw; the name keeps the case it was written in.
        next();
        String upper = name.toUpperCase(Locale.ROOT);
        if (owner == null && AGGREGATES.contains(upper)) {
            return aggregate(name);
        }
        SQLMethodInvokeExpr x = new SQLMethodInvokeExpr(name);
        x.setOwner(owner);
        if (owner == null && upper.equals("TRIM")) {
            trimArguments(x);
        } else if (!is(")")) {
            do {
                x.addArgument(expr());
            } while (accept(","));
            // SUBSTRING(s FROM 2 FOR 3) is stored as one argument plus from and for values; FROM
            // is taken only after exactly one argument, so SUBSTRING(s, 2) stays a plain call.
            if (owner == null && upper.equals("SUBSTRING") && x.getArguments().size() == 1 && accept("FROM")) {
                x.setFrom(expr());
                if (accept("FOR")) {
                    x.setFor(expr());
                }
            }
        }
        expect(")");
        return x;
    }

    private void trimArguments(SQLMethodInvokeExpr x) {
        String option = null;
        // A trim option counts only when something other than ")" or "," follows, so TRIM(both)
        // trims a column named both.
        if ((is("BOTH") || is("LEADING") || is("TRAILING")) && !isAt(1, ")") && !isAt(1, ",")) {
            option = upper(token());
            next();
        }
        // TRIM(FROM s) has no value before FROM, so only the from part is set.
        SQLExpr value = is("FROM") ? null : expr();
        if (accept("FROM")) {
            x.setTrimOption(option);
            if (value != null) {
                x.addArgument(value);
            }
            x.setFrom(expr());
            return;
        }
        // An option such as LEADING is allowed only with FROM; TRIM(LEADING 'x') fails here.
        if (option != null) {
            throw error("FROM");
        }
        x.addArgument(value);
        while (accept(",")) {
            x.addArgument(expr());
        }
    }

    private SQLExpr aggregate(String name) {
        SQLAggregateExpr x = new SQLAggregateExpr(name);
        // DISTINCT is taken before the first argument only; COUNT() with nothing inside gets no
        // arguments.
        if (accept("DISTINCT")) {
            x.setOption(SQLAggregateOption.DISTINCT);
        }
        if (!is(")")) {
            do {
                x.addArgument(expr());
            } while (accept(","));
        }
        expect(")");
        // The window is optional and handled only here, so OVER is recognized after aggregates and
        // not after other calls; both PARTITION BY and ORDER BY inside it may be left out.
        if (accept("OVER")) {
            expect("(");
            SQLOver over = new SQLOver();
            if (accept("PARTITION")) {
                expect("BY");
                do {
                    over.addPartitionBy(expr());
                } while (accept(","));
            }
            if (is("ORDER")) {
                over.setOrderBy(orderBy());
            }
            expect(")");
            x.setOver(over);
        }
        return x;
    }

    /**
     * ORDER BY expr [ASC|DESC], ...
     */
    protected SQLOrderBy orderBy() {
        expect("ORDER");
        expect("BY");
        SQLOrderBy orderBy = new SQLOrderBy();
        do {
            SQLExpr expr = expr();
            // The direction stays null when neither ASC nor DESC is written.
            SQLOrderingSpecification type = accept("ASC") ? SQLOrderingSpecification.ASC
                    : accept("DESC") ? SQLOrderingSpecification.DESC : null;
            orderBy.addItem(new SQLSelectOrderByItem(expr, type));
        } while (accept(","));
        return orderBy;
    }

    /**
     * A type name with optional arguments: INT, VARCHAR(10), DECIMAL(10, 2).
     */
    protected SQLDataTypeImpl dataType() {
        Token t = token();
        if (t.kind != Kind.IDENTIFIER) {
            throw error("a data type");
        }
        next();
        String upper = upper(t);
        // CHAR and VARCHAR get the character type; every other name gets the plain type, with its
        // case kept as written.
        SQLDataTypeImpl type = upper.equals("CHAR") || upper.equals("VARCHAR")
                ? new SQLCharacterDataType(t.text) : new SQLDataTypeImpl(t.text);
        if (accept("(")) {
            // Each argument is a full expression: VARCHAR(10) gets one, DECIMAL(10, 2) gets two,
            // and "()" fails in expr().
            do {
                type.addArgument(expr());
            } while (accept(","));
            expect(")");
        }
        return type;
    }
}
