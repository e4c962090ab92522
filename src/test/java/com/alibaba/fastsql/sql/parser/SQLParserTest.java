/*
 * Checks the MySQL parser and printer together. roundTrip parses each corpus string, prints it and
 * reparses the printed text. It requires the two parses to be equal and the second print to match
 * the first. printsBackAsWritten requires exact text for a few forms, and syntaxError requires a
 * ParserException that reports position and token.
 */
package com.alibaba.fastsql.sql.parser;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SQLParserTest {
    /**
     * The corpus spans statement kinds, comments and hints, query clauses, set operators, table
     * sources, operators and primary expressions. An entry holding several statements, such as the
     * first, is compared as a list. Entries need not print as written: lowercase keywords and
     * alternative spellings are allowed, because roundTrip never compares against the input.
     */
    private static final String[] CORPUS = {
            // statements and comments
            "-- c\n/* d */ SELECT 1; SELECT 2; -- after",
            "/*+ outer */ SELECT /*+ block */ DISTINCT a FROM t",
            "WITH x AS (SELECT 1 AS a), y AS (SELECT 2) SELECT * FROM x, y",
            "INSERT INTO t (a, b) VALUES (1, 2), (3, 4)",
            "INSERT INTO t SELECT * FROM u",
            "UPDATE t x SET a = 1, x.b = 2 WHERE c = 3",
            "UPDATE a, b x SET a.c = x.c",
            "DELETE FROM t WHERE a = 1",
            "CREATE TABLE t (id INT NOT NULL DEFAULT 0, f VARCHAR(100), ANN INDEX idx (f) DISTANCE = 'dotproduct')",
            "CREATE VIEW v (a, b) AS SELECT a, b FROM t",
            "COMMIT;",
            "BEGIN UPDATE t SET a = 1; COMMIT; END",
            "FOR r IN (SELECT * FROM src) LOOP UPDATE t SET a = r.a; END LOOP",
            // query clauses
            "select ALL a, b as x, c y, d `z`, e \"w\", f 'v', t.*, * from db.t",
            "SELECT a FROM t GROUP BY a, b WITH ROLLUP HAVING COUNT(*) > 1",
            "SELECT a FROM t GROUP BY a WITH CUBE",
            "SELECT a FROM t GROUP BY ROLLUP (a, b)",
            "SELECT a FROM t GROUP BY CUBE (a)",
            "SELECT a FROM t HAVING a > 1 ORDER BY a ASC, b DESC, c LIMIT 10",
            "SELECT a FROM t LIMIT 5, 10",
            "SELECT a FROM t LIMIT 10 OFFSET 5",
            // set operators
            "SELECT a FROM t UNION SELECT b FROM u UNION ALL SELECT c FROM v ORDER BY a LIMIT 3",
            "(SELECT a FROM t LIMIT 1) UNION DISTINCT (SELECT b FROM u) ORDER BY a",
            "SELECT a FROM t INTERSECT SELECT a FROM u EXCEPT SELECT a FROM v MINUS SELECT a FROM w",
            "SELECT a FROM t UNION (SELECT a FROM u UNION SELECT a FROM v)",
            // table sources
            "SELECT * FROM (SELECT a FROM t) x JOIN (SELECT a FROM t UNION SELECT b FROM u) AS y ON x.a = y.a",
            "SELECT * FROM ANN(t, col, 'v', 10) a",
            "SELECT * FROM a INNER JOIN b ON a.x = b.x LEFT OUTER JOIN c ON 1 = 1 RIGHT JOIN d ON 1 = 1 CROSS JOIN e",
            "SELECT * FROM a JOIN (b JOIN c ON b.x = c.x) ON a.x = b.x",
            "SELECT * FROM (a, b) INNER JOIN c ON a.x = c.x",
            // operators
            "SELECT a || b, a && b, a XOR b, NOT a, !a, ~a, -a, +a, -3, -1.5, 1 - -3",
            "SELECT a = b, a != b, a <> b, a < b, a <= b, a > b, a >= b, a <=> b",
            "SELECT a IS NULL, a IS NOT NULL, a IS TRUE, a IS NOT FALSE, a LIKE 'x%', a NOT LIKE 'y'",
            "SELECT a BETWEEN 1 AND 2, a NOT BETWEEN b + 1 AND c * 2",
            "SELECT a | b, a & b, a ^ b, a << 2, a >> 2, a + b - c, a * b / c % d, a DIV b, a MOD b",
            "SELECT a - (b - c), (a + b) * c, (a OR b) AND c, NOT (a = b)",
            "SELECT * FROM t WHERE a IN (1, 2) AND b NOT IN (SELECT b FROM u) AND (a, b) IN ((1, 2))",
            "SELECT * FROM t WHERE a = ANY (SELECT a FROM u) OR b > ALL (SELECT b FROM u) OR c < SOME (SELECT c FROM u)",
            "SELECT * FROM t WHERE EXISTS (SELECT 1 FROM u) AND NOT EXISTS (SELECT 1 FROM v)",
            // primaries
            "SELECT 12, 3000000000, 99999999999999999999999, 1.50, 'it''s', 'back\\slash', TRUE, FALSE, NULL",
            "SELECT DATE '2020-01-01', TIME '10:00:00', TIMESTAMP '2020-01-01 00:00:00', REAL '0.1', "
                    + "TINYINT '12', SMALLINT '300', DECIMAL '1.5'",
            "SELECT date, TIMESTAMP(x, 'fmt'), `a`, \"b\", `t`.`c`, a.b.c, SYSTIMESTAMP FROM `t`",
            "SELECT f(a, b), o.f(x), g(), LEFT(a, 1), IF(a, 1, 2), CHAR(65), REPLACE(a, 'x', 'y')",
            "SELECT COUNT(*), count(DISTINCT a, b), SUM(x) OVER (PARTITION BY a ORDER BY b DESC), group_concat(a)",
            "SELECT CASE a WHEN 1 THEN 'x' ELSE 'z' END, CASE WHEN a > 1 THEN 1 WHEN a < 0 THEN 2 END",
            "SELECT CAST(a AS INT), CAST(a AS VARCHAR(10)), CAST(a AS DECIMAL(10, 2)), TRY_CAST(a AS CHAR)",
            "SELECT d + INTERVAL 1 DAY, INTERVAL '5' DAY, INTERVAL -3 DAY, INTERVAL (a + 1) DAY",
            "SELECT EXTRACT(YEAR FROM d), SUBSTRING(s FROM 2 FOR 3), SUBSTRING(s, 2, 3)",
            "SELECT TRIM(BOTH 'x' FROM s), TRIM(LEADING FROM s), TRIM(s)",
            "SELECT MATCH (a, b) AGAINST ('x' IN BOOLEAN MODE)",
            "SELECT CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP, LOCALTIME, LOCALTIMESTAMP, CURRENT_DATE()",
            "SELECT (a, b), (SELECT 1), ((SELECT 1) + 1), ((SELECT 1) UNION (SELECT 2))",
    };

    @Test
    public void roundTrip() {
        for (String sql : CORPUS) {
            // The printed text is reparsed so the printer's output is itself tested as parser
            // input.
            List<SQLStatement> first = SQLUtils.parseStatements(sql, DbType.mysql);
            String printed = SQLUtils.toSQLString(first, DbType.mysql);
            List<SQLStatement> second = SQLUtils.parseStatements(printed, DbType.mysql);
            // This relies on equals on the statement list. The SQL is the message, so a failure
            // names its entry.
            assertEquals(sql, first, second);
            // Printing the reparsed statements must give the same text, so one print reaches a
            // fixed point.
            assertEquals(sql, printed, SQLUtils.toSQLString(second, DbType.mysql));
        }
    }

    @Test
    public void printsBackAsWritten() {
        // These forms must print back character for character. The comma versus JOIN binding, the
        // # comment and an INTERVAL inside DATE_ADD would show any change in form.
        String[] sqls = {
                // a comma binds more loosely than JOIN
                "SELECT * FROM t a, t b RIGHT JOIN t c ON b.id = c.id",
                "SELECT * FROM t a, t b INNER JOIN t c ON b.id = c.id, t d",
                "# note\nSELECT id FROM t",
                "SELECT DATE_ADD(d, INTERVAL id + 1 DAY) FROM t",
        };
        for (String sql : sqls) {
            assertEquals(sql, SQLUtils.toSQLString(SQLUtils.parseStatements(sql, DbType.mysql), DbType.mysql));
        }
    }

    @Test
    public void syntaxError() {
        try {
            SQLUtils.parseStatements("SELECT a\nFROM t WHERE = 1", DbType.mysql);
            // Parsing without an exception fails the test.
            fail();
        } catch (ParserException e) {
            // The full message is the assertion message, so a mismatch shows what the parser
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 14") && e.getMessage().contains("'='"));
        }
    }
}
