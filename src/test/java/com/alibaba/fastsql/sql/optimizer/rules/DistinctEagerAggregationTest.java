/*
 * Checks DistinctEagerAggregation by parsing MySQL text, running the rule on the first statement
 * and comparing the printed SQL with exact expected strings. For a query it accepts, the expected
 * output moves the FROM, WHERE and grouping into a derived table DEA_T_1_. That table groups on
 * the outer keys, the DISTINCT column and any filter conditions, and pre-aggregates the other
 * aggregates under DEA_F_n_ aliases, which the outer query then aggregates again. Shapes the rule
 * rejects must print back unchanged.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class DistinctEagerAggregationTest {
    /**
     * The rule changes the parsed tree in place. Only the first statement is visited, but the
     * whole list is printed.
     */
    private static String rewrite(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new DistinctEagerAggregation());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void countDistinctIsPreGroupedInDerivedTable() {
        // Trace: c1 becomes DEA_F_1_ and joins c_a in the inner GROUP BY, and sum(fee2) becomes
        // DEA_F_2_ inside and is summed again outside. WHERE x > 0 stays inside, so rows are
        // filtered before grouping. In the second case count(id) is summed outside, printed as SUM
        // because the rule builds that node.
        assertEquals("SELECT c_a, count(DISTINCT DEA_F_1_) AS d, sum(DEA_F_2_) AS amount2 FROM (SELECT c_a, c1 AS DEA_F_1_,"
                + " sum(fee2) AS DEA_F_2_ FROM table1 WHERE x > 0 GROUP BY c_a, c1) DEA_T_1_ GROUP BY c_a",
                rewrite("SELECT c_a, count(DISTINCT c1) AS d, sum(fee2) AS amount2 FROM table1 WHERE x > 0 GROUP BY c_a"));
        // items without an alias read the derived columns too
        assertEquals("SELECT c_a, count(DISTINCT DEA_F_1_), SUM(DEA_F_2_) FROM (SELECT c_a, c1 AS DEA_F_1_,"
                + " count(id) AS DEA_F_2_ FROM table1 GROUP BY c_a, c1) DEA_T_1_ GROUP BY c_a",
                rewrite("SELECT c_a, count(DISTINCT c1), count(id) FROM table1 GROUP BY c_a"));
    }

    // CASE is read as IF; the derived table groups on each filter; a plain COUNT is summed.
    @Test
    public void filteredCountsGroupOnTheirConditions() {
        // Both filtered counts read the same DISTINCT column t.c1, so they share DEA_F_1_. Each
        // condition (t.b1 = 1, b2) gets its own alias and inner grouping term, and max is taken
        // again outside. The outer select prints c_a without the t. qualifier because it reads the
        // derived table.
        assertEquals("SELECT c_a, count(DISTINCT DEA_F_1_) AS d, count(DISTINCT IF(DEA_F_2_, DEA_F_1_, NULL)) AS e,"
                + " count(DISTINCT IF(DEA_F_3_, DEA_F_1_, NULL)) AS f, SUM(DEA_F_4_) AS n, max(DEA_F_5_) AS m"
                + " FROM (SELECT t.c_a, t.c1 AS DEA_F_1_, t.b1 = 1 AS DEA_F_2_, b2 AS DEA_F_3_, count(id) AS DEA_F_4_,"
                + " max(fee) AS DEA_F_5_ FROM table1 t GROUP BY t.c_a, t.c1, t.b1 = 1, b2) DEA_T_1_ GROUP BY c_a",
                rewrite("SELECT t.c_a, count(DISTINCT t.c1) AS d, count(DISTINCT CASE WHEN t.b1 = 1 THEN t.c1 ELSE NULL END)"
                        + " AS e, count(DISTINCT IF(b2, t.c1, NULL)) AS f, count(id) AS n, max(fee) AS m"
                        + " FROM table1 t GROUP BY t.c_a"));
    }

    @Test
    public void unsupportedShapesAreLeftAlone() {
        // The cases cover HAVING, a window, two DISTINCT columns, COUNT(*), AVG, an expression in
        // GROUP BY, a CASE whose ELSE is not NULL, a lone IF filter and no GROUP BY.
        String[] items = {
                "count(DISTINCT c1) AS d FROM table1 GROUP BY c_a HAVING count(DISTINCT c1) > 1",
                "count(DISTINCT c1) OVER (PARTITION BY c_a) AS d FROM table1 GROUP BY c_a",
                "count(DISTINCT c1) AS d, count(DISTINCT c2) AS e FROM table1 GROUP BY c_a",
                "count(DISTINCT c1) AS d, count(*) AS e FROM table1 GROUP BY c_a",
                "count(DISTINCT c1) AS d, avg(fee) AS e FROM table1 GROUP BY c_a",
                "count(DISTINCT c1) AS d FROM table1 GROUP BY c_a + 1",
                "count(DISTINCT CASE WHEN b1 = 1 THEN c1 ELSE 0 END) AS d FROM table1 GROUP BY c_a",
                "count(DISTINCT IF(b1 = 1, c1, NULL)) AS d FROM table1 GROUP BY c_a",
                "count(DISTINCT c1) AS d FROM table1",
        };
        for (String item : items) {
            // The shared prefix keeps each item short. Equality with the input proves the rule
            // made no change.
            String sql = "SELECT c_a, " + item;
            assertEquals(sql, rewrite(sql));
        }
        // The CASE is read as IF before the second DISTINCT column abandons the rewrite.
        assertEquals("SELECT c_a, count(DISTINCT c1), count(DISTINCT IF(b1 = 1, c2, NULL)) FROM t GROUP BY c_a",
                rewrite("SELECT c_a, count(DISTINCT c1), count(DISTINCT CASE WHEN b1 = 1 THEN c2 ELSE NULL END)"
                        + " FROM t GROUP BY c_a"));
    }
}
