package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * MergeUnion: two UNION members equal but for WHERE become one block whose WHERE ORs theirs. The
 * merged block replaces the union where it is a union operand or the FROM of a query block (as an
 * subquery under the union's alias); anywhere else the union stays.
 */
public class MergeUnionTest {
    private static String merge(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new MergeUnion());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void unionDifferingOnlyInWhereBecomesOneBlock() {
        assertEquals("SELECT * FROM (SELECT a FROM t WHERE x = 1 OR (y = 2 AND z = 3)) u",
                merge("SELECT * FROM (SELECT a FROM t WHERE x = 1 UNION SELECT a FROM t WHERE y = 2 AND z = 3) u"));
        // the outer query still reads the derived table by its alias
        assertEquals("SELECT u.a FROM (SELECT a, y FROM t WHERE x = 1 AND y = 2 OR x = 3) u WHERE u.y > 0",
                merge("SELECT u.a FROM (SELECT a, y FROM t WHERE x = 1 AND y = 2 UNION SELECT a, y FROM t WHERE x = 3) u WHERE u.y > 0"));
        // a member without WHERE takes every row, on either side and first in a chain
        String all = "SELECT * FROM (SELECT a FROM t) u";
        assertEquals(all, merge("SELECT * FROM (SELECT a FROM t WHERE x = 1 UNION SELECT a FROM t) u"));
        assertEquals(all, merge("SELECT * FROM (SELECT a FROM t UNION SELECT a FROM t WHERE x = 1) u"));
        assertEquals(all, merge("SELECT * FROM (SELECT a FROM t UNION SELECT a FROM t WHERE x = 1 UNION SELECT a FROM t WHERE y = 2) u"));
    }

    @Test
    public void innerUnionsMergeFirst() {
        String a = "SELECT a FROM t WHERE x = 1 ", b = "SELECT a FROM t WHERE y = 2", c = " SELECT a FROM t WHERE z = 3";
        String[][] cases = {
                // the outer union is the statement's own and stays
                {a + "UNION " + b + " UNION" + c, "SELECT a FROM t WHERE x = 1 OR y = 2 UNION" + c},
                {"SELECT * FROM (" + a + "UNION " + b + " UNION" + c + ") u",
                        "SELECT * FROM (SELECT a FROM t WHERE x = 1 OR y = 2 OR z = 3) u"},
                {"SELECT * FROM (" + a + "INTERSECT (" + b + " UNION" + c + ")) u",
                        "SELECT * FROM (" + a + "INTERSECT " + b + " OR z = 3) u"},
                // three ANDs are a group by then, not bracketed
                {"SELECT * FROM (" + a + "UNION " + b + " AND v = 4 AND w = 5) u",
                        "SELECT * FROM (SELECT a FROM t WHERE x = 1 OR y = 2 AND v = 4 AND w = 5) u"},
        };
        for (String[] c1 : cases) {
            assertEquals(c1[1], merge(c1[0]));
        }
    }

    @Test
    public void unionAllDifferentMembersAndOtherPlacesStay() {
        String[] sqls = {
                "SELECT * FROM (SELECT a FROM t WHERE x = 1 UNION ALL SELECT a FROM t WHERE y = 2) u",
                "SELECT * FROM (SELECT a FROM t WHERE x = 1 UNION SELECT b FROM t WHERE y = 2) u",
                "SELECT a FROM t WHERE x = 1 UNION SELECT a FROM t WHERE y = 2",
                "SELECT * FROM (SELECT a FROM t WHERE x = 1 UNION SELECT a FROM t WHERE y = 2) u INNER JOIN v ON 1 = 1",
        };
        for (String sql : sqls) {
            assertEquals(sql, merge(sql));
        }
    }
}
