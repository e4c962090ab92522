/*
 * Checks statement-level rewrites of ADSRewrite on unresolved MySQL statements: comments,
 * semicolons and hints are dropped, limits are merged or given a default, names are requoted,
 * grouping and ordering are aligned with select aliases, set operations are bracketed or renamed,
 * and procedure blocks are flattened. apply parses the text and visits each statement with the
 * rule it is given. check prints the result and compares it with the expected string. Some tests
 * reuse one rule across calls to read its replace count afterwards or to inspect the tree that
 * apply returns.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ADSRewriteStatementTest {
    /**
     * The zone handed to the constructors that take one.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * No schema is resolved here, so the rule sees untyped names. The returned list lets a caller
     * inspect attributes set on the tree.
     */
    private static List<SQLStatement> apply(ADSRewrite rule, String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        for (SQLStatement stmt : stmts) {
            // The same rule instance visits every statement, so a counter such as getReplaceCount
            // accumulates across the whole list and across calls.
            stmt.accept(rule);
        }
        return stmts;
    }

    /** Rewrites each even-indexed SQL with the rule and compares the printed result with the entry after it. */
    private static void check(ADSRewrite rule, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // Several statements print joined by ";\n", as the first cleanup case expects.
            assertEquals(pairs[i], pairs[i + 1], SQLUtils.toSQLString(apply(rule, pairs[i]), DbType.mysql));
        }
    }

    @Test
    public void cleanupDropsCommentsSemicolonsAndHints() {
        // Comments of all three styles are removed, including one trailing after the last
        // semicolon, and hints are removed both inside a select and in a subquery.
        check(new ADSRewrite(),
                "-- c\n# e\n/* d */ SELECT a FROM t; SELECT /* in */ b FROM u; -- after",
                "SELECT a FROM t;\nSELECT b FROM u",
                "SELECT /*+ h */ a FROM (SELECT /*+ i */ b FROM u) x", "SELECT a FROM (SELECT b FROM u) x",
                "/*+ h */ SELECT a FROM t", "SELECT a FROM t");
        ADSRewrite keepHints = new ADSRewrite(UTC);
        // With hint clearing off, the select's own hint survives, but a hint written before SELECT
        // is still dropped.
        keepHints.setClearSelectHint(false);
        check(keepHints,
                "SELECT /*+ h */ a FROM t", "SELECT /*+ h */ a FROM t",
                "/*+ h */ SELECT a FROM t", "SELECT a FROM t");
        // Dropping comments and hints leaves the replace count at zero, so these cleanups are not
        // counted as replacements.
        assertEquals(0, keepHints.getReplaceCount());
    }

    @Test
    public void limitsLoseZeroOffsetAndOutermostOnesMergeOrGetDefault() {
        // With the default rule, a literal zero offset is dropped everywhere. The outermost LIMIT
        // 10, 20 becomes LIMIT 30, the sum of offset and count. An offset written as an expression
        // (1 + 1) stays.
        check(new ADSRewrite(),
                "SELECT a FROM t LIMIT 0, 10", "SELECT a FROM t LIMIT 10",
                "SELECT a FROM t LIMIT 10, 20", "SELECT a FROM t LIMIT 30",
                "SELECT a FROM t LIMIT 1 + 1, 10", "SELECT a FROM t LIMIT 1 + 1, 10",
                "SELECT a FROM (SELECT b FROM u LIMIT 0, 3) x", "SELECT a FROM (SELECT b FROM u LIMIT 3) x",
                "SELECT a FROM t UNION SELECT b FROM u LIMIT 0, 5", "SELECT a FROM t UNION SELECT b FROM u LIMIT 5");
        // With these arguments, LIMIT 10, 20 keeps its offset, while a zero offset is still
        // removed.
        check(new ADSRewrite(null, UTC, -1, true),
                "SELECT a FROM t LIMIT 10, 20", "SELECT a FROM t LIMIT 10, 20",
                "SELECT a FROM t LIMIT 0, 20", "SELECT a FROM t LIMIT 20");
        // With 100 as the third argument, an outermost select that has a FROM and no limit gets
        // LIMIT 100. SELECT 1 has no FROM and gets none. A query that already ends in LIMIT 10, 5
        // keeps it unmerged, and inner subqueries never gain a limit.
        check(new ADSRewrite(null, UTC, 100, false),
                "SELECT a FROM t", "SELECT a FROM t LIMIT 100",
                "SELECT 1", "SELECT 1",
                "WITH w AS (SELECT a FROM t) SELECT * FROM (SELECT b FROM u LIMIT 10, 2) x WHERE a IN (SELECT c FROM v)"
                        + " UNION SELECT d FROM w LIMIT 10, 5",
                "WITH w AS (SELECT a FROM t) SELECT * FROM (SELECT b FROM u LIMIT 10, 2) x WHERE a IN (SELECT c FROM v)"
                        + " UNION SELECT d FROM w LIMIT 10, 5",
                "SELECT a FROM (SELECT b FROM u) x", "SELECT a FROM (SELECT b FROM u) x LIMIT 100",
                // the parent's parent of these blocks is a statement too
                "INSERT INTO t SELECT a FROM u", "INSERT INTO t SELECT a FROM u LIMIT 100");
    }

    @Test
    public void namesAreRequotedInTheChosenStyle() {
        // Back quotes, double quotes and a single-quoted alias all become double quotes, and
        // unquoted names stay bare. CTE names lose their quotes while a reference to them gains
        // double quotes. A views table under information_schema prints as view.
        check(new ADSRewrite(),
                "SELECT `a` AS `x`, \"b\" AS 'y', c AS z, `t`.`d` FROM `t` `tt`, (SELECT 1) `s`,"
                        + " (SELECT a FROM t UNION SELECT b FROM u) `q`",
                "SELECT \"a\" AS \"x\", \"b\" AS \"y\", c AS z, \"t\".\"d\" FROM \"t\" \"tt\", (SELECT 1) \"s\","
                        + " (SELECT a FROM t UNION SELECT b FROM u) \"q\"",
                "WITH `w` AS (SELECT a FROM t), \"v\" AS (SELECT 1) SELECT * FROM `w`",
                "WITH w AS (SELECT a FROM t), v AS (SELECT 1) SELECT * FROM \"w\"",
                "SELECT * FROM information_schema.views, `INFORMATION_SCHEMA`.`VIEWS`, information_schema.tables",
                "SELECT * FROM information_schema.view, \"INFORMATION_SCHEMA\".view, information_schema.tables");
        ADSRewrite backQuoted = new ADSRewrite();
        // Switches the target style to back quotes. A single-quoted 'x' is a string value and
        // stays, and AS before a table alias is dropped.
        backQuoted.setBackQuotedNames(true);
        check(backQuoted, "SELECT \"t\".\"a\", 'x' AS \"c\", `b` FROM t AS \"tt\"",
                "SELECT `t`.`a`, 'x' AS `c`, `b` FROM t `tt`");

        // Checks on a name that needs no requoting that the rule leaves the identifier's String
        // untouched.
        SQLSelectStatement stmt = (SQLSelectStatement) SQLUtils.parseStatements("SELECT b FROM t", DbType.mysql).get(0);
        SQLIdentifierExpr b = (SQLIdentifierExpr) stmt.getSelect().getQueryBlock().getSelectList().get(0).getExpr();
        String name = b.getName();
        stmt.accept(backQuoted);
        // assertSame requires the very same instance, not just equal text, after the visit.
        assertSame(name, b.getName());
    }

    @Test
    public void groupByHavingAndOrderByFollowTheSelectList() {
        // GROUP BY 'n' unquotes to n because n is a select alias, while 'a' names no alias and
        // stays a string. WITH ROLLUP and WITH CUBE become ROLLUP (a, b) and CUBE (a, b). In
        // HAVING, a bare alias s is replaced by its expression sum(x). ORDER BY count(id) takes
        // the select item's qualified form count(t.id), and sum(id), which matches no item, stays.
        check(new ADSRewrite(),
                "SELECT count(*) AS n, a FROM t GROUP BY 'n', 'a'", "SELECT count(*) AS n, a FROM t GROUP BY n, 'a'",
                "SELECT a, b FROM t GROUP BY a, b WITH ROLLUP", "SELECT a, b FROM t GROUP BY ROLLUP (a, b)",
                "SELECT a, b FROM t GROUP BY a, b WITH CUBE", "SELECT a, b FROM t GROUP BY CUBE (a, b)",
                // an alias inside an aggregate, a qualified name and a star item stay
                "SELECT a, sum(x) AS s, t.* AS k FROM t GROUP BY a HAVING s > 1 AND sum(s) > 2 AND t.s AND k > 0",
                "SELECT a, sum(x) AS s, t.* AS k FROM t GROUP BY a HAVING sum(x) > 1 AND sum(s) > 2 AND t.s AND k > 0",
                "SELECT a AS b, count(t.id) FROM t ORDER BY count(id), sum(id), b",
                "SELECT a AS b, count(t.id) FROM t ORDER BY count(t.id), sum(id), b");
    }

    @Test
    public void unionsAreBracketedAndMinusBecomesExcept() {
        // UNION ALL operands are each bracketed, but plain UNION operands are bracketed only when
        // they carry their own LIMIT. MINUS becomes EXCEPT at every depth.
        check(new ADSRewrite(),
                "SELECT a FROM t UNION ALL SELECT b FROM u", "(SELECT a FROM t) UNION ALL (SELECT b FROM u)",
                "SELECT a FROM t UNION SELECT b FROM u", "SELECT a FROM t UNION SELECT b FROM u",
                "SELECT a FROM t LIMIT 1 UNION SELECT b FROM u ORDER BY b",
                "(SELECT a FROM t LIMIT 1) UNION SELECT b FROM u ORDER BY b",
                "SELECT a FROM t MINUS SELECT b FROM u MINUS SELECT c FROM v",
                "SELECT a FROM t EXCEPT SELECT b FROM u EXCEPT SELECT c FROM v",
                "SELECT a FROM t UNION ALL SELECT b FROM u UNION ALL SELECT c FROM v UNION ALL SELECT d FROM w",
                "(SELECT a FROM t) UNION ALL (SELECT b FROM u) UNION ALL (SELECT c FROM v) UNION ALL (SELECT d FROM w)",
                "SELECT a FROM t UNION SELECT b FROM u LIMIT 3 UNION ALL SELECT c FROM v UNION ALL SELECT d FROM w",
                "SELECT a FROM t UNION (SELECT b FROM u LIMIT 3) UNION ALL (SELECT c FROM v)"
                        + " UNION ALL (SELECT d FROM w)",
                // unions four deep are renamed too, and a UNION ALL over a UNION chain brackets nothing
                "SELECT a FROM t MINUS SELECT b FROM u MINUS SELECT c FROM v MINUS SELECT d FROM w",
                "SELECT a FROM t EXCEPT SELECT b FROM u EXCEPT SELECT c FROM v EXCEPT SELECT d FROM w",
                "SELECT a FROM t UNION SELECT b FROM u UNION SELECT c FROM v UNION ALL SELECT d FROM w",
                "SELECT a FROM t UNION SELECT b FROM u UNION SELECT c FROM v UNION ALL SELECT d FROM w");
    }

    @Test
    public void countDistinctTakesARowAndCommaJoinsAreMarked() {
        ADSRewrite rule = new ADSRewrite();
        // Only the plain aggregate gains a row of its arguments; the windowed COUNT(DISTINCT a, b)
        // OVER (...) is left as written.
        check(rule, "SELECT COUNT(DISTINCT a, b), COUNT(DISTINCT a, b) OVER (PARTITION BY c) FROM t",
                "SELECT COUNT(DISTINCT (a, b)), COUNT(DISTINCT a, b) OVER (PARTITION BY c) FROM t");
        // One rewrite counted, so the untouched windowed call adds nothing.
        assertEquals(1, rule.getReplaceCount());

        // Three comma-separated tables parse as a join whose left side is itself a join of t1 and
        // t2.
        SQLJoinTableSource outer = (SQLJoinTableSource) ((SQLSelectStatement) apply(rule, "SELECT * FROM t1, t2, t3")
                .get(0)).getSelect().getQueryBlock().getFrom();
        // The asserts show the outer join unmarked and only its left, nested join carrying
        // ads.comma_join set to true.
        assertNull(outer.getAttribute("ads.comma_join"));
        assertEquals(true, ((SQLJoinTableSource) outer.getLeft()).getAttribute("ads.comma_join"));
    }

    @Test
    public void blocksDropTrailingCommitAndTurnForLoopsIntoOneUpdate() {
        // A trailing COMMIT is dropped when the block has a single UPDATE and kept with two. A FOR
        // loop over SELECT * FROM one table, with no WHERE, that runs one UPDATE becomes one
        // multi-table UPDATE, with the loop variable as the source table's alias. With a WHERE in
        // the loop query, two source tables, or no enclosing BEGIN, the loop is left as written.
        check(new ADSRewrite(),
                "BEGIN UPDATE t SET a = 1; COMMIT; END", "BEGIN UPDATE t SET a = 1; END",
                "BEGIN UPDATE t SET a = 1; UPDATE t SET b = 2; COMMIT; END",
                "BEGIN UPDATE t SET a = 1; UPDATE t SET b = 2; COMMIT; END",
                "BEGIN FOR r IN (SELECT * FROM src) LOOP UPDATE tgt SET a = r.a WHERE tgt.id = r.id; END LOOP; END",
                "BEGIN UPDATE tgt, src r SET a = r.a WHERE tgt.id = r.id; END",
                "BEGIN FOR r IN (SELECT * FROM src WHERE x > 0) LOOP UPDATE tgt SET a = r.a; END LOOP; END",
                "BEGIN FOR r IN (SELECT * FROM src WHERE x > 0) LOOP UPDATE tgt SET a = r.a; END LOOP; END",
                "BEGIN FOR r IN (SELECT * FROM s1, s2) LOOP UPDATE tgt SET a = r.a; END LOOP; END",
                "BEGIN FOR r IN (SELECT * FROM s1, s2) LOOP UPDATE tgt SET a = r.a; END LOOP; END",
                "FOR r IN (SELECT * FROM src) LOOP UPDATE tgt SET a = r.a; END LOOP",
                "FOR r IN (SELECT * FROM src) LOOP UPDATE tgt SET a = r.a; END LOOP");
    }
}
