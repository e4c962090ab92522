/*
 * Checks MultiDistinctEagerAggregation through parse, visit and print, comparing exact text. In
 * the expected output the inner derived table groups by the positions of the group keys and of
 * each DISTINCT column. Each SUM is computed inside, and the outer query groups by the group keys'
 * positions. Group keys become DEA_F_n_ columns, re-aliased outside to their original names, and
 * unsupported queries must print unchanged.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class MultiDistinctEagerAggregationTest {
    /**
     * The rule changes the first statement's tree in place. The whole statement list is printed.
     */
    private static String rewrite(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new MultiDistinctEagerAggregation());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void distinctColumnsAreGroupedInDerivedTable() {
        // Trace: a, b and c become DEA_F_1_ to DEA_F_3_. The inner GROUP BY 1, 2, 3 covers all
        // three, and the outer GROUP BY 1 is a's position. DEA_F_1_ AS a keeps the output column
        // named a.
        assertEquals("SELECT DEA_F_1_ AS a, COUNT(DISTINCT DEA_F_2_), COUNT(DISTINCT DEA_F_3_) FROM (SELECT a AS DEA_F_1_,"
                + " b AS DEA_F_2_, c AS DEA_F_3_ FROM t GROUP BY 1, 2, 3) DEA_T_1_ GROUP BY 1",
                rewrite("SELECT a, count(DISTINCT b), count(DISTINCT c) FROM t GROUP BY a"));
    }

    // SUM is pre-aggregated, not grouped on; its HAVING, ORDER BY and LIMIT go to the outer query.
    @Test
    public void ratiosAndSumsReadInnerAliases() {
        // In the first case sum(x) sits at position 2 inside, so the inner GROUP BY is 1, 3, 4,
        // skipping the aggregate, while WHERE stays inside and ORDER BY and LIMIT stay outside. In
        // the second case the repeated sum(x) reuses DEA_F_3_, and HAVING sum(x) > 10 becomes
        // sum(DEA_F_3_) > 10 on the outer query.
        String[][] cases = {
                {"SELECT a, round(CAST(sum(x) AS DECIMAL(10, 2)) / count(DISTINCT y), 2) AS r, count(DISTINCT z)"
                        + " FROM t WHERE k > 0 GROUP BY a ORDER BY r LIMIT 5",
                        "SELECT DEA_F_1_ AS a, round(CAST(SUM(DEA_F_2_) AS DECIMAL(10, 2)) / COUNT(DISTINCT DEA_F_3_), 2)"
                        + " AS r, COUNT(DISTINCT DEA_F_4_) FROM (SELECT a AS DEA_F_1_, sum(x) AS DEA_F_2_, y AS DEA_F_3_,"
                        + " z AS DEA_F_4_ FROM t WHERE k > 0 GROUP BY 1, 3, 4) DEA_T_1_ GROUP BY 1 ORDER BY r LIMIT 5"},
                {"SELECT a, b, sum(x) / count(DISTINCT y) AS r, sum(x) FROM t GROUP BY a, b HAVING sum(x) > 10",
                        "SELECT DEA_F_1_ AS a, DEA_F_2_ AS b, SUM(DEA_F_3_) / COUNT(DISTINCT DEA_F_4_) AS r, SUM(DEA_F_3_)"
                        + " FROM (SELECT a AS DEA_F_1_, b AS DEA_F_2_, sum(x) AS DEA_F_3_, y AS DEA_F_4_ FROM t"
                        + " GROUP BY 1, 2, 4) DEA_T_1_ GROUP BY 1, 2 HAVING sum(DEA_F_3_) > 10"},
                // a CAST outside ROUND is kept around the outer aggregate
                {"SELECT a, CAST(sum(x) AS DOUBLE) / count(DISTINCT y), count(DISTINCT z) FROM t GROUP BY a",
                        "SELECT DEA_F_1_ AS a, CAST(SUM(DEA_F_2_) AS DOUBLE) / COUNT(DISTINCT DEA_F_3_), COUNT(DISTINCT DEA_F_4_)"
                        + " FROM (SELECT a AS DEA_F_1_, sum(x) AS DEA_F_2_, y AS DEA_F_3_, z AS DEA_F_4_ FROM t"
                        + " GROUP BY 1, 3, 4) DEA_T_1_ GROUP BY 1"},
        };
        for (String[] c : cases) {
            // The input text is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], rewrite(c[0]));
        }
    }

    @Test
    public void unsupportedShapesAreLeftAlone() {
        // The first seven cases cover a repeated DISTINCT column, a plain count, sum minus max,
        // ROUND over a sum with no division, a DISTINCT count before the key, keys that are also
        // DISTINCT columns, and no GROUP BY. Of the HAVING forms, only a sum compared with a
        // number is rewritten (see the test above). A DISTINCT count, max, a column on the right
        // or a group key leave the query alone.
        String[] sqls = {
                "SELECT a, count(DISTINCT b), count(DISTINCT b) FROM t GROUP BY a",
                "SELECT a, count(DISTINCT b), count(c) FROM t GROUP BY a",
                "SELECT a, sum(x) - max(y), count(DISTINCT c) FROM t GROUP BY a",
                "SELECT a, round(sum(x), 2), count(DISTINCT c) FROM t GROUP BY a",
                "SELECT count(DISTINCT b), a, count(DISTINCT c) FROM t GROUP BY a",
                "SELECT a, count(DISTINCT b), count(DISTINCT c) FROM t GROUP BY a, b, c",
                "SELECT a, count(DISTINCT b), count(DISTINCT c) FROM t",
                "SELECT a, sum(x), count(DISTINCT y) FROM t GROUP BY a HAVING count(DISTINCT y) > 10",
                "SELECT a, sum(x), count(DISTINCT y) FROM t GROUP BY a HAVING max(x) > 10",
                "SELECT a, sum(x), count(DISTINCT y) FROM t GROUP BY a HAVING sum(x) > k",
                "SELECT a, sum(x), count(DISTINCT y) FROM t GROUP BY a HAVING a > 1",
        };
        for (String sql : sqls) {
            // Equality with the input shows the rule made no change.
            assertEquals(sql, rewrite(sql));
        }
    }
}
