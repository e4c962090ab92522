/*
 * Checks that DecorticateExistsWithAGG rewrites a correlated EXISTS over a grouped subquery into
 * inner joins with generated derived tables, and leaves other shapes untouched. SM_T_1_ selects
 * the distinct correlated outer columns from the outer table. The subquery joins it on the
 * correlation, groups by those keys first, and becomes SM_T_3_, which joins back to the outer
 * query. Only the first statement is visited, with no schema.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class DecorticateExistsWithAGGTest {
    private static String rewrite(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new DecorticateExistsWithAGG());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void existsOverGroupedSubqueryBecomesJoin() {
        // Traced: b.id = a.id makes id the key, so SM_T_1_ selects DISTINCT id from t1 with the
        // outer filter c = 1. The remaining b.x = 5 stays as the subquery WHERE, GROUP BY gains
        // SM_T_2_.id ahead of b.id, and the EXISTS leaves the outer WHERE.
        assertEquals("SELECT a.id FROM t1 a INNER JOIN (SELECT DISTINCT SM_T_2_.id FROM t2 b INNER JOIN (SELECT DISTINCT id"
                + " FROM t1 SM_T_1_ WHERE SM_T_1_.c = 1) SM_T_2_ ON b.id = SM_T_2_.id WHERE b.x = 5"
                + " GROUP BY SM_T_2_.id, b.id) SM_T_3_ ON a.id = SM_T_3_.id WHERE a.c = 1",
                rewrite("SELECT a.id FROM t1 a WHERE a.c = 1"
                        + " AND EXISTS (SELECT b.id FROM t2 b WHERE b.x = 5 AND b.id = a.id GROUP BY b.id)"));
        // the derived outer table selects the outer column; the subquery side keeps its own
        assertEquals("SELECT uu.v FROM u uu INNER JOIN (SELECT DISTINCT SM_T_2_.tid FROM t tt INNER JOIN (SELECT DISTINCT tid"
                + " FROM u SM_T_1_ WHERE SM_T_1_.v > 1) SM_T_2_ ON tt.id = SM_T_2_.tid WHERE tt.x = 3"
                + " GROUP BY SM_T_2_.tid, tt.id) SM_T_3_ ON uu.tid = SM_T_3_.tid WHERE uu.v > 1",
                rewrite("SELECT uu.v FROM u uu WHERE uu.v > 1"
                        + " AND EXISTS (SELECT tt.id FROM t tt WHERE tt.id = uu.tid AND tt.x = 3 GROUP BY tt.id)"));
    }

    // The WHERE is an AND group when the EXISTS is reached; literal filters on the outer table are copied.
    @Test
    public void literalFiltersOfOuterTableAreCopiedIntoDerivedTable() {
        // Two correlations give two keys, id and k, even when one is written outer-first as a.k =
        // b.k. Only outer comparisons with literals (1 = a.c, BETWEEN, IN) are copied into
        // SM_T_1_. a.f > a.g and c.z = 1 stay in the outer WHERE alone.
        assertEquals("SELECT a.id FROM t1 a INNER JOIN t3 c ON a.cid = c.id INNER JOIN (SELECT DISTINCT SM_T_2_.id,"
                + " SM_T_2_.k FROM t2 b INNER JOIN (SELECT DISTINCT id, k FROM t1 SM_T_1_ WHERE 1 = SM_T_1_.c"
                + " AND SM_T_1_.d BETWEEN 1 AND 9 AND SM_T_1_.e IN (1, 2)) SM_T_2_ ON b.id = SM_T_2_.id"
                + " AND b.k = SM_T_2_.k WHERE b.x = 5 GROUP BY SM_T_2_.id, SM_T_2_.k, b.x) SM_T_3_"
                + " ON a.id = SM_T_3_.id AND a.k = SM_T_3_.k"
                + " WHERE 1 = a.c AND a.d BETWEEN 1 AND 9 AND a.e IN (1, 2) AND a.f > a.g AND c.z = 1",
                rewrite("SELECT a.id FROM t1 a INNER JOIN t3 c ON a.cid = c.id WHERE 1 = a.c AND a.d BETWEEN 1 AND 9"
                        + " AND a.e IN (1, 2) AND a.f > a.g AND c.z = 1"
                        + " AND EXISTS (SELECT b.id FROM t2 b WHERE b.x = 5 AND b.id = a.id AND a.k = b.k GROUP BY b.x)"));
    }

    @Test
    public void unsupportedShapesAreLeftAlone() {
        // Shared prefix of the subquery forms below. Each full query is built over a comma join of
        // t1 a and t3 c after a.c = 1.
        String q = "EXISTS (SELECT b.id FROM t2 b WHERE ";
        // Shapes kept as written: NOT EXISTS, no GROUP BY, no WHERE, two subquery tables, no
        // correlation, a non-equality, an unqualified outer name, a comparison inside b, a
        // correlation through a table outside the subquery, an extra condition on c, and a
        // reference to an unknown alias.
        String[] wheres = {
                "NOT " + q + "b.id = a.id GROUP BY b.id)",
                q + "b.id = a.id)",
                "EXISTS (SELECT b.id FROM t2 b GROUP BY b.id)",
                "EXISTS (SELECT b.id FROM t2 b, t4 d WHERE b.id = a.id GROUP BY b.id)",
                q + "b.x = 5 GROUP BY b.id)",
                q + "b.id > a.id GROUP BY b.id)",
                q + "b.id = id GROUP BY b.id)",
                q + "b.id = b.k GROUP BY b.id)",
                q + "c.id = a.id GROUP BY b.id)",
                q + "b.id = a.id AND b.k = c.k GROUP BY b.id)",
                q + "b.id = z.id GROUP BY b.id)",
                // the EXISTS must be an operand of the condition that is the whole WHERE
                "(a.d = 2 OR " + q + "b.id = a.id GROUP BY b.id))",
        };
        for (String where : wheres) {
            String sql = "SELECT a.id FROM t1 a, t3 c WHERE a.c = 1 AND " + where;
            // An unchanged rewrite means the printed text must equal the input exactly.
            assertEquals(sql, rewrite(sql));
        }
    }
}
