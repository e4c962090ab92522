/*
 * Checks the expression rewrites of ADSRewrite on statements resolved against one table whose
 * columns cover integers, strings, dates, times, decimals, floats, booleans and JSON text. check
 * parses each input, resolves it, runs TypeResolve first when asked, applies the rule with a UTC
 * zone and compares the printed SQL. The cases are grouped by operator and null-test rewrites,
 * type-driven comparisons and arithmetic, cast and JSON_EXTRACT handling, syntax forms turned into
 * calls, and the return types TypeResolve assigns.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * Expression rewrites of ADSRewrite on SQL resolved against a schema: operators, comparisons and
 * arithmetic by operand type, casts, JSON_EXTRACT, syntax functions, and TypeResolve.
 */
public class ADSRewriteExprTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts from a repository
     * holding only the table t.
     */
    private final SchemaRepository repository = new SchemaRepository(DbType.mysql);

    public ADSRewriteExprTest() {
        // Each column's declared type decides its rewrites, for example ts as TIMESTAMP compared
        // with the BIGINT id becomes to_unixtime(ts).
        repository.acceptDDL("CREATE TABLE t (id BIGINT, i INT, s VARCHAR(20), c CHAR(4), d DATE, ts TIMESTAMP,"
                + " tm TIME, dec DECIMAL(10, 2), f FLOAT, b BOOLEAN, j VARCHAR(100))");
    }

    /**
     * Takes pairs of SQL in / SQL out: parses, resolves, runs TypeResolve first when typed is set,
     * rewrites in UTC and compares the printed SQL.
     */
    private void check(boolean typed, String... pairs) {
        // Expects pairs of input and output, so the string count must be even.
        for (int k = 0; k < pairs.length; k += 2) {
            List<SQLStatement> stmts = SQLUtils.parseStatements(pairs[k], DbType.mysql);
            for (SQLStatement stmt : stmts) {
                // Resolving binds each column to t, giving the rule the types it compares on.
                repository.resolve(stmt);
                if (typed) {
                    // TypeResolve goes before the rewrite so call results such as
                    // FROM_UNIXTIME(id) carry a type the rewrite can use.
                    stmt.accept(new ADSRewrite.TypeResolve());
                }
                // A fixed UTC zone keeps the expected output the same on any machine.
                stmt.accept(new ADSRewrite(repository, TimeZone.getTimeZone("UTC"), -1, false));
            }
            // The input is the failure message, so a failing pair shows which case broke.
            assertEquals(pairs[k], pairs[k + 1], SQLUtils.toSQLString(stmts, DbType.mysql));
        }
    }

    @Test
    public void operatorsBecomeCallsAndNullTests() {
        // Operators with an integer operand become BITWISE_* calls, and a string or float operand
        // is cast to BIGINT first. Comparisons with NULL become IS NULL or IS NOT NULL. For a
        // boolean column, 'Y' and 'N' become TRUE and FALSE, while 'X' is kept. <=> becomes nested
        // if calls testing both sides for NULL.
        check(false,
                "SELECT i DIV 2, i & 3, s | 1, f ^ i, i << 2, id >> 1 FROM t"
                        + " WHERE s = NULL AND i <> NULL AND c != NULL AND (b = 'Y' OR b = 'N' OR b = 'X')",
                "SELECT i / 2, BITWISE_AND(i, 3), BITWISE_OR(CAST(s AS BIGINT), 1), BITWISE_XOR(CAST(f AS BIGINT), i),"
                        + " BITWISE_LEFT_SHIFT(i, 2), BITWISE_RIGHT_SHIFT(id, 1) FROM t"
                        + " WHERE s IS NULL AND i IS NOT NULL AND c IS NOT NULL AND (b = TRUE OR b = FALSE OR b = 'X')",
                "SELECT * FROM t WHERE i <=> id",
                "SELECT * FROM t WHERE if(i IS NULL AND id IS NULL, TRUE,"
                        + " if(i IS NOT NULL AND id IS NOT NULL, i = id, FALSE))");
    }

    @Test
    public void comparisonsAndArithmeticFollowOperandTypes() {
        // A date string against ts becomes a TIMESTAMP literal at midnight, for example
        // '2020-01-01' as TIMESTAMP '2020-01-01 00:00:00'. Text not in date form, such as
        // '20200101', gets TRY_CAST instead. DECIMAL operands turn integer literals into DECIMAL
        // literals, d - d becomes DATE_DIFF('DAY', d, d), and string operands meeting numbers get
        // TRY_CAST, while s - d is left alone.
        check(false,
                "SELECT * FROM t WHERE id = ts AND ts > id AND ts = '2020-01-01' AND ts < DATE '2020-01-02'",
                "SELECT * FROM t WHERE id = to_unixtime(ts) AND to_unixtime(ts) > id"
                        + " AND ts = TIMESTAMP '2020-01-01 00:00:00' AND ts < TIMESTAMP '2020-01-02 00:00:00'",
                // a fraction past milliseconds on an impossible date is cut, not parsed
                "SELECT * FROM t WHERE ts = '2020-13-45 10:00:00.1234'",
                "SELECT * FROM t WHERE ts = TIMESTAMP '2020-13-45 10:00:00.123'",
                "SELECT * FROM t WHERE d = '2020-01-01' AND d > '20200101' AND tm = '10:00:00' AND tm < '10'",
                "SELECT * FROM t WHERE d = DATE '2020-01-01' AND d > TRY_CAST('20200101' AS DATE)"
                        + " AND tm = TIME '10:00:00' AND tm < TRY_CAST('10' AS TIME)",
                // A column against an integer literal keeps the literal: s = 123 and s * 2 stay.
                "SELECT * FROM t WHERE s = 123 AND s = 1.5 AND CAST(i AS CHAR) = 7 AND i = '5' AND id = s AND c = id",
                "SELECT * FROM t WHERE s = 123 AND s = '1.5' AND CAST(i AS VARCHAR) = '7'"
                        + " AND i = CAST('5' AS BIGINT) AND id = TRY_CAST(s AS BIGINT) AND TRY_CAST(c AS BIGINT) = id",
                "SELECT dec + 1, f + 1, d - d, '2020-01-02' - d, s - d, s * 2, s * i, 2 * s, f / s, d + INTERVAL 1 DAY FROM t"
                        + " WHERE dec IN (1, 2.5) AND dec BETWEEN 0 AND 3",
                "SELECT dec + DECIMAL '1', f + 1, DATE_DIFF('DAY', d, d), DATE_DIFF('DAY', d, DATE '2020-01-02'), s - d,"
                        + " s * 2, TRY_CAST(s AS BIGINT) * i, 2 * TRY_CAST(s AS BIGINT), f / TRY_CAST(s AS DOUBLE),"
                        + " DATE_ADD('DAY', 1, d) FROM t"
                        + " WHERE dec IN (DECIMAL '1', DECIMAL '2.5') AND dec BETWEEN DECIMAL '0' AND DECIMAL '3'",
                // a number literal is a DOUBLE: it turns DECIMAL only next to a DECIMAL operand
                "SELECT id FROM t WHERE f > 1.5 AND dec > 2.5 AND s * 1.5 > 1",
                "SELECT id FROM t WHERE f > 1.5 AND dec > DECIMAL '2.5' AND TRY_CAST(s AS DOUBLE) * 1.5 > 1");
    }

    @Test
    public void castsAndJsonExtractTakeTheComparedType() {
        // Cast targets are renamed, for example CHAR and STRING to VARCHAR, LONG to BIGINT and
        // NUMBER to DECIMAL. A JSON_EXTRACT compared with a literal takes the literal's type: a
        // string gives JSON_EXTRACT_SCALAR, while integers, decimals and booleans give casts. A
        // BETWEEN with 1 and 2.5 casts to DOUBLE because one bound is a decimal, and NULLIF turns
        // '5' into 5 against the integer i.
        check(false,
                "SELECT CAST(i AS CHAR), CAST(i AS STRING), CAST(s AS INT), CAST(s AS FLOAT), CAST(s AS LONG),"
                        + " CAST(s AS NUMERIC(10, 2)), CAST(s AS NUMBER), CAST(JSON_EXTRACT(j, '$.a') AS CHAR) FROM t",
                "SELECT CAST(i AS VARCHAR), CAST(i AS VARCHAR), CAST(s AS INTEGER), CAST(s AS DOUBLE), CAST(s AS BIGINT),"
                        + " CAST(s AS DECIMAL(10, 2)), CAST(s AS DECIMAL), JSON_EXTRACT_SCALAR(j, '$.a') FROM t",
                "SELECT * FROM t WHERE JSON_EXTRACT(j, '$.a') = 'x' AND JSON_EXTRACT(j, '$.b') = 1"
                        + " AND JSON_EXTRACT(j, '$.c') = 1.5 AND JSON_EXTRACT(j, '$.d') = TRUE",
                "SELECT * FROM t WHERE JSON_EXTRACT_SCALAR(j, '$.a') = 'x' AND CAST(JSON_EXTRACT(j, '$.b') AS BIGINT) = 1"
                        + " AND CAST(JSON_EXTRACT(j, '$.c') AS DOUBLE) = 1.5 AND CAST(JSON_EXTRACT(j, '$.d') AS BOOLEAN) = TRUE",
                "SELECT * FROM t WHERE JSON_EXTRACT(j, '$.a') BETWEEN 'a' AND 'b' AND JSON_EXTRACT(j, '$.b') BETWEEN 1 AND 2.5"
                        + " AND JSON_EXTRACT(j, '$.c') BETWEEN 1 AND 2 AND JSON_EXTRACT(j, '$.d') BETWEEN TRUE AND FALSE",
                "SELECT * FROM t WHERE JSON_EXTRACT_SCALAR(j, '$.a') BETWEEN 'a' AND 'b'"
                        + " AND CAST(JSON_EXTRACT(j, '$.b') AS DOUBLE) BETWEEN 1 AND 2.5"
                        + " AND CAST(JSON_EXTRACT(j, '$.c') AS BIGINT) BETWEEN 1 AND 2"
                        + " AND CAST(JSON_EXTRACT(j, '$.d') AS BOOLEAN) BETWEEN TRUE AND FALSE",
                "SELECT * FROM t WHERE JSON_EXTRACT(j, '$.a') IN ('x') AND JSON_EXTRACT(j, '$.b') IN (1)"
                        + " AND JSON_EXTRACT(j, '$.c') IN (1.5, 2.5) AND JSON_EXTRACT(j, '$.d') IN (TRUE)",
                "SELECT * FROM t WHERE JSON_EXTRACT_SCALAR(j, '$.a') IN ('x') AND CAST(JSON_EXTRACT(j, '$.b') AS BIGINT) IN (1)"
                        + " AND CAST(JSON_EXTRACT(j, '$.c') AS DOUBLE) IN (1.5, 2.5)"
                        + " AND CAST(JSON_EXTRACT(j, '$.d') AS BOOLEAN) IN (TRUE)",
                // A call of unknown type leaves its IN list alone.
                "SELECT NULLIF(i, '5'), NULLIF('5', i), NULLIF(s, 5) FROM t WHERE ABS(i) IN ('1')",
                "SELECT NULLIF(i, 5), NULLIF(5, i), NULLIF(CAST(s AS BIGINT), 5) FROM t WHERE ABS(i) IN ('1')");
        // Runs TypeResolve first, so the date functions have types. FROM_UNIXTIME with '%Y'
        // becomes a VARCHAR call with the format 'yyyy', so 2020 becomes '2020'. Against the DATE
        // from STR_TO_DATE, the empty string becomes NULL.
        check(true,
                "SELECT * FROM t WHERE FROM_UNIXTIME(id) IN ('2020-01-01') AND FROM_UNIXTIME(id, '%Y') IN (2020)"
                        + " AND STR_TO_DATE(s, '%Y-%m-%d') IN ('2020-01-01', '')",
                "SELECT * FROM t WHERE FROM_UNIXTIME(id) IN (TIMESTAMP '2020-01-01 00:00:00')"
                        + " AND FROM_UNIXTIME(id, 'yyyy') IN ('2020') AND STR_TO_DATE(s, '%Y-%m-%d') IN (DATE '2020-01-01', NULL)");
    }

    @Test
    public void syntaxFunctionsBecomeCalls() {
        // A bare MATCH ... AGAINST condition becomes MATCH_AGAINST(...) > 0, also inside OR, but
        // stays a plain call in the select list, and IN BOOLEAN MODE is dropped. EXTRACT becomes a
        // call: WEEK, DOY, YOW and TIMEZONE_HOUR cast their operand to TIMESTAMP, a string literal
        // becomes a TIMESTAMP literal, and EXTRACT over i + 1 is kept.
        check(false,
                "SELECT * FROM t WHERE MATCH (s) AGAINST ('x')",
                "SELECT * FROM t WHERE MATCH_AGAINST(s, 'x') > 0",
                "SELECT MATCH (s) AGAINST ('x') FROM t WHERE MATCH (s, c) AGAINST ('y' IN BOOLEAN MODE) OR i = 1",
                "SELECT MATCH_AGAINST(s, 'x') FROM t WHERE MATCH_AGAINST(s, c, 'y') > 0 OR i = 1",
                "SELECT EXTRACT(YEAR FROM d), EXTRACT(QUARTER FROM d), EXTRACT(WEEK FROM d), EXTRACT(DAY_OF_MONTH FROM d),"
                        + " EXTRACT(DOW FROM d), EXTRACT(DOY FROM d), EXTRACT(YOW FROM d), EXTRACT(YOW FROM '2020-01-01'),"
                        + " EXTRACT(YOW FROM i + 1), EXTRACT(TIMEZONE_HOUR FROM ts) FROM t",
                "SELECT YEAR(d), QUARTER(d), WEEK(CAST(d AS TIMESTAMP)), DAY(d),"
                        + " DAY_OF_WEEK(d), DAY_OF_YEAR(CAST(d AS TIMESTAMP)), YEAR_OF_WEEK(CAST(d AS TIMESTAMP)),"
                        + " YEAR_OF_WEEK(TIMESTAMP '2020-01-01'), EXTRACT(YOW FROM i + 1), TIMEZONE_HOUR(CAST(ts AS TIMESTAMP)) FROM t",
                // In WHERE the comparison visits its operands twice, so curdate() is mapped once more.
                "SELECT CURRENT_TIMESTAMP, CURRENT_DATE, LOCALTIME, CURRENT_TIME, SYSTIMESTAMP, LOCALTIMESTAMP FROM t"
                        + " WHERE d = CURRENT_DATE",
                "SELECT now(), curdate(), LOCALTIMEFUNC(), CURRENTTIMEFUNC(), CURRENT_TIMESTAMP(), LOCALTIMESTAMPFUNC() FROM t"
                        + " WHERE d = CURDATE()");
    }

    @Test
    public void typeResolveSetsReturnTypesOfDateCalls() {
        // Runs TypeResolve alone, without resolving, so x and s belong to no table and only the
        // call forms decide the types.
        SQLSelectStatement stmt = (SQLSelectStatement) SQLUtils.parseStatements("SELECT FROM_UNIXTIME(x),"
                + " FROM_UNIXTIME(x, '%Y'), STR_TO_DATE(s, '%Y-%m-%d'), STR_TO_DATE(s, '%Y-%m-%d %H:%i'),"
                + " STR_TO_DATE(s, '%d')", DbType.mysql).get(0);
        // Nothing else visits the statement, so the types read below come only from TypeResolve.
        stmt.accept(new ADSRewrite.TypeResolve());
        List<String> types = new ArrayList<String>();
        for (SQLSelectItem item : stmt.getSelect().getQueryBlock().getSelectList()) {
            SQLDataType type = item.getExpr().computeDataType();
            // A call with no computed type is recorded as null rather than skipped, so the list
            // keeps one entry per item.
            types.add(type == null ? null : type.getName());
        }
        // A pattern with only date parts gives DATE and one with time parts gives TIMESTAMP.
        // FROM_UNIXTIME with a format gives VARCHAR, and a pattern of '%d' alone gives no type.
        assertEquals("[TIMESTAMP, VARCHAR, DATE, TIMESTAMP, null]", types.toString());
    }
}
