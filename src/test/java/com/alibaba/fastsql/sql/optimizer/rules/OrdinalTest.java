package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Ordinal: a GROUP BY or ORDER BY term equal to a select item, or naming its alias, becomes the
 * item's position; ORDER BY terms that end up equal are dropped after the first.
 */
public class OrdinalTest {
    private static String ordinal(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new Ordinal());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void groupAndOrderTermsBecomePositions() {
        assertEquals("SELECT a, b AS bb, count(*) AS cnt FROM t GROUP BY 1, 2 ORDER BY 3 DESC, 1",
                ordinal("SELECT a, b AS bb, count(*) AS cnt FROM t GROUP BY a, bb ORDER BY cnt DESC, a"));
    }

    @Test
    public void termsMatchByStructureOrAlias() {
        String[][] cases = {
                {"SELECT a + 1, b FROM t GROUP BY a + 1, 2 ORDER BY 'x', b", "SELECT a + 1, b FROM t GROUP BY 1, 2 ORDER BY 'x', 2"},
                {"SELECT a, b FROM t ORDER BY a, 1, b", "SELECT a, b FROM t ORDER BY 1, 2"},
                // an aggregate's alias is not taken in GROUP BY
                {"SELECT count(*) AS cnt FROM t GROUP BY cnt", "SELECT count(*) AS cnt FROM t GROUP BY cnt"},
                // GROUP BY keeps the last match, ORDER BY the first
                {"SELECT b AS a, a FROM t GROUP BY a ORDER BY a", "SELECT b AS a, a FROM t GROUP BY 2 ORDER BY 1"},
                {"SELECT a FROM (SELECT a, b FROM t GROUP BY b, a) x WHERE a IN (SELECT c FROM u ORDER BY c)",
                        "SELECT a FROM (SELECT a, b FROM t GROUP BY 2, 1) x WHERE a IN (SELECT c FROM u ORDER BY 1)"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], ordinal(c[0]));
        }
    }

    @Test
    public void starRollupCubeAndDmlAreLeftAlone() {
        String[] sqls = {
                "SELECT *, a FROM t GROUP BY a ORDER BY a",
                "SELECT t.*, a FROM t GROUP BY a ORDER BY a",
                "SELECT a FROM t GROUP BY a WITH ROLLUP ORDER BY a",
                "SELECT a FROM t GROUP BY a WITH CUBE ORDER BY a",
                "INSERT INTO t2 SELECT a FROM t GROUP BY a ORDER BY a",
                "UPDATE t SET a = (SELECT a FROM u GROUP BY a)",
                "DELETE FROM t WHERE a IN (SELECT a FROM u GROUP BY a ORDER BY a)",
        };
        for (String sql : sqls) {
            assertEquals(sql, ordinal(sql));
        }
    }
}
