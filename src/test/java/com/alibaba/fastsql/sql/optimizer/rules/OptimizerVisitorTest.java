/*
 * Tests two OptimizerVisitor entry points against a WHERE clause whose names are resolved against
 * a table built from DDL. handleNameLiteral rewrites the right-hand literal according to the left
 * column's type, or folds the comparison to FALSE. repalceToTimestamp returns whether it turned
 * the literal into a normalised TIMESTAMP.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class OptimizerVisitorTest {
    private static final String SELECT = "SELECT * FROM t WHERE ";

    /**
     * Runs "SELECT * FROM t WHERE cond" through the resolved pipeline and either coerces the right
     * literal to the left name's type or turns it into a timestamp (UTC); gives the printed WHERE,
     * prefixed with the timestamp call's result.
     */
    private static String rewrite(String cond, boolean timestamp) {
        // A fresh repository on each call keeps cases from sharing schema state.
        SchemaRepository repo = new SchemaRepository(DbType.mysql);
        repo.acceptDDL("CREATE TABLE t (i INT, ti TINYINT, s VARCHAR(10), d DATE, ts TIMESTAMP, dbl DOUBLE,"
                + " b BOOLEAN)");
        List<SQLStatement> stmts = SQLUtils.parseStatements(SELECT + cond, DbType.mysql);
        // Resolving binds names to the DDL columns, which lets handleNameLiteral see their types.
        // The name unknown has no column, so its literal stays as written.
        repo.resolve(stmts.get(0));
        // The casts require the condition to be a single binary comparison with a literal on the
        // right. Any other condition would throw ClassCastException here.
        SQLBinaryOpExpr x = (SQLBinaryOpExpr) ((SQLSelectStatement) stmts.get(0)).getSelect().getQueryBlock()
                .getWhere();
        SQLLiteralExpr literal = (SQLLiteralExpr) x.getRight();
        String result = "";
        if (timestamp) {
            // A fixed UTC zone keeps the result independent of the machine's default zone.
            result = OptimizerVisitor.repalceToTimestamp(literal, TimeZone.getTimeZone("UTC")) + " ";
        } else {
            new OptimizerVisitor().handleNameLiteral(x, x.getLeft(), literal);
        }
        // Stripping the fixed prefix leaves only the printed WHERE condition.
        return result + SQLUtils.toSQLString(stmts, DbType.mysql).substring(SELECT.length());
    }

    @Test
    public void handleNameLiteralCoercesLiteralToColumnType() {
        assertEquals("i = 5", rewrite("i = '5'", false));
    }

    @Test
    public void handleNameLiteralByColumnType() {
        // Equality with text that cannot convert folds to FALSE, while > wraps it in TRY_CAST
        // instead. A date with a zero time is cut to DATE, but '2016-05' folds to FALSE.
        String[][] cases = {
                {"i = 'abc'", "FALSE"},
                {"i > 'abc'", "i > TRY_CAST('abc' AS INT)"},
                {"ti = '12'", "ti = TINYINT '12'"},
                {"s = 123", "s = '123'"},
                {"d = '2016-07-07 00:00:00'", "d = DATE '2016-07-07'"},
                {"d = '2016-05'", "FALSE"},
                {"dbl = 'x'", "FALSE"},
                {"b = 1", "b = TRUE"},
                {"unknown = '5'", "unknown = '5'"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], rewrite(c[0], false));
        }
    }

    @Test
    public void repalceToTimestampReplacesDateText() {
        assertEquals("true ts = TIMESTAMP '2016-07-07 00:00:00'", rewrite("ts = '2016-07-07'", true));
    }

    @Test
    public void repalceToTimestampNormalisesText() {
        // Trace: 30 February 2016 rolls over to 1 March, missing seconds become :00, and the six
        // fractional digits are cut to three. The empty string returns false and is left as ''.
        String[][] cases = {
                {"'2016-02-30 00:00:00'", "true ts = TIMESTAMP '2016-03-01 00:00:00'"},
                {"'2016-07-07 10:30'", "true ts = TIMESTAMP '2016-07-07 10:30:00'"},
                {"'2016-07-07 10:30:00.123456'", "true ts = TIMESTAMP '2016-07-07 10:30:00.123'"},
                {"''", "false ts = ''"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], rewrite("ts = " + c[0], true));
        }
    }
}
