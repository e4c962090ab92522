/*
 * Checks PushDownCount through parse, visit and print. The expected results cover full pushdown
 * into the subquery, the fallback that keeps only 1 and the aliased items, and shapes that must
 * print unchanged.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * PushDownCount: COUNT(*), COUNT(1) or COUNT(alias.*) over a subquery moves into the subquery's
 * block, as COUNT(DISTINCT x) for a DISTINCT x or a single GROUP BY x. Other grouped subqueries
 * keep only the select item 1 and their aliased items.
 */
public class PushDownCountTest {
    /**
     * The rule rewrites the first statement's tree in place, and the whole list is printed.
     */
    private static String pushDown(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new PushDownCount());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void countOverDistinctSubqueryBecomesCountDistinct() {
        // The subquery and its alias a disappear. COUNT now reads w1 directly with DISTINCT brand.
        assertEquals("SELECT COUNT(DISTINCT brand) FROM w1",
                pushDown("SELECT COUNT(*) FROM (SELECT DISTINCT brand FROM w1) a"));
    }

    @Test
    public void countMovesIntoSubquery() {
        // GROUP BY brand names the alias of b, so the count becomes COUNT(DISTINCT b) with WHERE
        // kept and GROUP BY removed. COUNT(a.*) becomes COUNT(*), and a count nested in a scalar
        // subquery is rewritten too. In the last case k and m survive because GROUP BY and HAVING
        // name them.
        String[][] cases = {
                {"SELECT COUNT(*) FROM (SELECT b AS brand FROM w1 WHERE x > 1 GROUP BY brand) a",
                        "SELECT COUNT(DISTINCT b) FROM w1 WHERE x > 1"},
                {"SELECT COUNT(1) FROM (SELECT brand FROM w1 WHERE x > 1) a", "SELECT COUNT(1) FROM w1 WHERE x > 1"},
                {"SELECT COUNT(a.*) FROM (SELECT brand FROM w1) a", "SELECT COUNT(*) FROM w1"},
                {"SELECT * FROM u WHERE n > (SELECT COUNT(*) FROM (SELECT DISTINCT c FROM w1) a)",
                        "SELECT * FROM u WHERE n > (SELECT COUNT(DISTINCT c) FROM w1)"},
                // fallback: HAVING, LIMIT or several GROUP BY terms
                {"SELECT COUNT(*) FROM (SELECT c, max(p) FROM w1 GROUP BY c HAVING max(p) > 1) a",
                        "SELECT COUNT(*) FROM (SELECT 1 FROM w1 GROUP BY c HAVING max(p) > 1) a"},
                {"SELECT COUNT(*) FROM (SELECT c FROM w1 GROUP BY c, d) a", "SELECT COUNT(*) FROM (SELECT 1 FROM w1 GROUP BY c, d) a"},
                // items under an alias stay for the clauses that name them
                {"SELECT COUNT(*) FROM (SELECT b AS k, max(p) AS m FROM w1 GROUP BY k, d HAVING m > 1) a",
                        "SELECT COUNT(*) FROM (SELECT 1, b AS k, max(p) AS m FROM w1 GROUP BY k, d HAVING m > 1) a"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], pushDown(c[0]));
        }
    }

    @Test
    public void otherShapesStay() {
        // Two DISTINCT columns, an ungrouped aggregate, a join, a union, an outer WHERE, an inner
        // LIMIT, COUNT of a column and a windowed COUNT all leave the query as it is.
        String[] sqls = {
                "SELECT COUNT(*) FROM (SELECT DISTINCT c, d FROM w1) a",
                "SELECT COUNT(*) FROM (SELECT max(c) FROM w1) a",
                "SELECT COUNT(*) FROM (SELECT c FROM w1 INNER JOIN w2 ON w1.i = w2.i) a",
                "SELECT COUNT(*) FROM (SELECT a FROM t UNION SELECT b FROM u) a",
                "SELECT COUNT(*) FROM (SELECT DISTINCT c FROM w1) a WHERE 1 = 1",
                "SELECT COUNT(*) FROM (SELECT DISTINCT c FROM w1 LIMIT 10) a",
                "SELECT COUNT(x) FROM (SELECT DISTINCT c FROM w1) a",
                "SELECT COUNT(*) OVER () FROM (SELECT DISTINCT c FROM w1) a",
        };
        for (String sql : sqls) {
            assertEquals(sql, pushDown(sql));
        }
    }
}
