/*
 * Checks that CastFloatToReal turns decimal literals on the right of a comparison with a FLOAT or
 * REAL column into REAL literals. rewrite resolves the statement against a small schema first so
 * the rule can see column types, then returns only the printed WHERE text.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class CastFloatToRealTest {
    private static String rewrite(String where) {
        SchemaRepository repo = new SchemaRepository(DbType.mysql);
        repo.acceptDDL("CREATE TABLE t (f FLOAT, r REAL, dbl DOUBLE)");
        List<SQLStatement> stmts = SQLUtils.parseStatements("SELECT * FROM t WHERE " + where, DbType.mysql);
        repo.resolve(stmts.get(0));
        stmts.get(0).accept(new CastFloatToReal());
        // Cutting the fixed prefix relies on the printer reproducing SELECT * FROM t WHERE exactly
        // as it was built.
        return SQLUtils.toSQLString(stmts, DbType.mysql).substring("SELECT * FROM t WHERE ".length());
    }

    @Test
    public void comparedNumberBecomesRealLiteral() {
        assertEquals("f = REAL '0.1'", rewrite("f = 0.1"));
    }

    @Test
    public void onlyNumbersAgainstFloatOrRealChange() {
        // A DOUBLE column, a string literal and a literal on the left of the column all stay
        // unchanged, while IN and BETWEEN operands are converted item by item.
        String[][] cases = {
                {"r = 0.1", "r = REAL '0.1'"},
                {"f IN (0.5, 1.5)", "f IN (REAL '0.5', REAL '1.5')"},
                // 2 is an integer literal, not a number literal, so it stays.
                {"f BETWEEN 1.5 AND 2", "f BETWEEN REAL '1.5' AND 2"},
                {"f = 0.1 AND r > 0.2 AND dbl = 0.3", "f = REAL '0.1' AND r > REAL '0.2' AND dbl = 0.3"},
                {"f = '0.1'", "f = '0.1'"},
                {"0.1 = f", "0.1 = f"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], rewrite(c[0]));
        }
    }
}
