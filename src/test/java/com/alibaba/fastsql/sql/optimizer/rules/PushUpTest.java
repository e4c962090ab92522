package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * PushUp: a plain subquery in FROM (names only, no DISTINCT, GROUP BY, ORDER BY or LIMIT) is
 * replaced by its table under the subquery's alias; its WHERE, with names qualified by the alias
 * unless it reads a join, is added to the outer WHERE, or to ON when the subquery is an INNER JOIN operand.
 */
public class PushUpTest {
    private static String pushUp(String sql) {
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.mysql);
        stmts.get(0).accept(new PushUp());
        return SQLUtils.toSQLString(stmts, DbType.mysql);
    }

    @Test
    public void subqueryBecomesItsTable() {
        String sql = "select id, name from (select id, name from cat where id = 5) x";
        assertEquals("SELECT id, name FROM cat x WHERE x.id = 5", pushUp(sql));
        assertEquals("SELECT id, name FROM cat x WHERE x.id = 5", PushUp.optimize(sql, DbType.mysql));
    }

    @Test
    public void subqueryIsPushedUp() {
        String sub = "(select id, name from cat where id = 5) x";
        String[][] cases = {
                {"select x.id, y.v from " + sub + " inner join y on x.id = y.id",
                        "SELECT x.id, y.v FROM cat x INNER JOIN y ON x.id = y.id AND x.id = 5"},
                // a join on the right swaps sides
                {"select x.id from " + sub + " inner join (y inner join z on y.k = z.k) on x.id = y.id",
                        "SELECT x.id FROM y INNER JOIN z ON y.k = z.k INNER JOIN cat x ON x.id = y.id AND x.id = 5"},
                {"select id, name from (select id, name from db.cat where db.cat.id = 5 and name in (select n from u)) x",
                        "SELECT id, name FROM db.cat x WHERE x.id = 5 AND x.name IN (SELECT n FROM u)"},
                {"select id, name from " + sub + " where name = 'a'", "SELECT id, name FROM cat x WHERE name = 'a' AND x.id = 5"},
                // an outer name for an alias becomes the aliased expression
                {"select id, n from (select id, name as n from cat where id = 5) x", "SELECT id, name FROM cat x WHERE x.id = 5"},
                {"select id, name from (select id, name from a join b on a.k = b.k) x",
                        "SELECT id, name FROM a INNER JOIN b ON a.k = b.k"},
                // a join keeps its own names; the table's alias and owner give way to the subquery's
                {"select id, n from (select id, a.name as n from a join b on a.k = b.k where v = 1) x",
                        "SELECT id, a.name FROM a INNER JOIN b ON a.k = b.k WHERE v = 1"},
                {"select id, n from (select id, c.name as n from cat c where c.id = 5) x",
                        "SELECT id, x.name FROM cat x WHERE x.id = 5"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], pushUp(c[0]));
        }
    }

    @Test
    public void otherSubqueriesStay() {
        String[] sqls = {
                "SELECT x.id FROM y LEFT JOIN (SELECT id FROM cat WHERE id = 5) x ON x.id = y.id",
                "SELECT id FROM (SELECT DISTINCT id FROM cat) x",
                "SELECT id FROM (SELECT id FROM cat GROUP BY id) x",
                "SELECT id FROM (SELECT id FROM cat LIMIT 1) x",
                "SELECT * FROM (SELECT id FROM cat) x",
                "SELECT count(*) FROM (SELECT id FROM cat) x",
                "SELECT id FROM (SELECT id, name FROM cat) x",
                "SELECT id, s FROM (SELECT id, a + b AS s FROM cat) x",
                "SELECT id, name FROM (SELECT 1 AS id, 2 AS name) x",
                "SELECT x.id, name FROM (SELECT id, name FROM a INNER JOIN b ON a.k = b.k) x",
                "SELECT id, v FROM (SELECT id FROM a INNER JOIN b ON a.k = b.k) x INNER JOIN y ON id = y.id",
                "SELECT x.n, y.v FROM (SELECT id, name AS n FROM cat WHERE id = 5) x INNER JOIN y ON x.id = y.id",
                "UPDATE (SELECT id FROM a INNER JOIN b ON a.k = b.k) x SET v = 1",
        };
        for (String sql : sqls) {
            assertEquals(sql, pushUp(sql));
        }
    }
}
