/*
 * Checks how ADSRewrite turns an ANN(source, column, input, topN[, params]) table source into
 * plain SQL. check parses each input, resolves it against a schema repository when one is given,
 * applies the rule and compares the printed result. The inputs are built from shared fragments, so
 * expected outputs spell out exactly where the ANN call, its filter, ORDER BY and LIMIT land. The
 * cases cover ANN as the whole FROM, ANN inside a join or filtered query (wrapped in a derived
 * table), and DotProduct distance taken from the schema or from a fifth argument.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * ADSRewrite's ANN(source, column, input, topN[, params]) table source.
 */
public class ADSRewriteAnnTest {
    /**
     * The table-source form with t1 as the source, column feature and topN 10.
     */
    private static final String SRC = "ANN(t1, feature, '[1,2,3]', 10)";
    /**
     * The same call without its source argument, which is how it appears in rewritten SQL.
     */
    private static final String ANN = "ANN(feature, '[1,2,3]', 10)";
    /**
     * The filter the rewrite adds for every ANN source here, comparing the distance call against a
     * REAL zero.
     */
    private static final String FILTER = " WHERE " + ANN + " >= REAL '0.0'";
    /**
     * A derived-table source, used to show that a query can replace the table name.
     */
    private static final String SUB = "(SELECT id, feature FROM t1)";

    /**
     * Pairs of SQL in / SQL out; with a repository, each statement is resolved first and the
     * repository is handed to the rule.
     */
    private static void check(SchemaRepository repo, String... pairs) {
        // Steps by two over the strings, so the number of strings must be even, or pairs[i + 1]
        // runs past the array.
        for (int i = 0; i < pairs.length; i += 2) {
            // One input may hold several statements, and all of them are printed together for the
            // comparison.
            List<SQLStatement> stmts = SQLUtils.parseStatements(pairs[i], DbType.mysql);
            for (SQLStatement stmt : stmts) {
                if (repo != null) {
                    // Resolving first gives the rule the columns and ANN index of t1 held in the
                    // repository.
                    repo.resolve(stmt);
                }
                // Without a repository the no-argument rule is used. Otherwise the repository is
                // passed along with null, -1 and false.
                stmt.accept(repo == null ? new ADSRewrite() : new ADSRewrite(repo, null, -1, false));
            }
            // The input SQL is the failure message, so a failing pair names itself.
            assertEquals(pairs[i], pairs[i + 1], SQLUtils.toSQLString(stmts, DbType.mysql));
        }
    }

    @Test
    public void inlineFormMovesFilterLimitAndOrderIntoTheQuery() {
        // The ordinal counts select items, for example ORDER BY 2 where ann_distance is the second
        // item. In the third pair both items become the call, and LIMIT 3 gives way to LIMIT 10
        // from topN.
        check(null,
                "SELECT id, ann_distance FROM " + SRC,
                "SELECT id, " + ANN + " AS ann_distance FROM t1" + FILTER + " ORDER BY 2 ASC LIMIT 10",
                // without an ann_distance item the order is by the call
                "SELECT id FROM " + SRC, "SELECT id FROM t1" + FILTER + " ORDER BY " + ANN + " ASC LIMIT 10",
                // the last ann_distance item gives the ordinal; an alias stays, and so does the source's
                "SELECT ann_distance, a.ann_distance AS d FROM " + SRC + " a LIMIT 3",
                "SELECT " + ANN + " AS ann_distance, " + ANN + " AS d FROM t1 a" + FILTER
                        + " ORDER BY 2 ASC LIMIT 10",
                // a subquery as first argument is the new FROM
                "SELECT id FROM ANN(" + SUB + ", feature, '[1,2,3]', 10)",
                "SELECT id FROM " + SUB + FILTER + " ORDER BY " + ANN + " ASC LIMIT 10");
    }

    @Test
    public void subqueryFormSelectsTheReferencedColumnsOfTheSource() {
        // Closes the derived table that replaces the ANN source, so each expected string goes on
        // with its alias.
        String tail = FILTER + " ORDER BY " + ANN + " ASC LIMIT 10)";
        // The derived table selects the columns of alias a that the outer query uses: id and
        // ann_distance in the first pair, * when none is used or when there is no alias, as in
        // count(*). The quoted `T1` is kept as written.
        check(null,
                "SELECT a.id, ann_distance FROM " + SRC + " a JOIN t2 b ON a.id = b.id WHERE b.x = 1",
                "SELECT a.id, ann_distance FROM (SELECT id, " + ANN + " AS ann_distance FROM t1" + tail
                        + " a INNER JOIN t2 b ON a.id = b.id WHERE b.x = 1",
                // no column of t1 referenced: *
                "SELECT b.x FROM " + SRC + " a JOIN t2 b ON 1 = 1 WHERE b.x = 1",
                "SELECT b.x FROM (SELECT * FROM t1" + tail + " a INNER JOIN t2 b ON 1 = 1 WHERE b.x = 1",
                "SELECT count(*) FROM " + SRC, "SELECT count(*) FROM (SELECT * FROM t1" + tail,
                "SELECT a.ann_distance FROM ANN(`T1`, feature, '[1,2,3]', 10) a WHERE a.id > 1",
                "SELECT a.ann_distance FROM (SELECT " + ANN + " AS ann_distance, id FROM `T1`" + tail
                        + " a WHERE a.id > 1",
                "SELECT id FROM ANN(" + SUB + ", feature, '[1,2,3]', 10) a WHERE id > 1",
                "SELECT id FROM (SELECT * FROM " + SUB + tail + " a WHERE id > 1");
    }

    @Test
    public void dotProductDistanceOrdersDescending() {
        // A fresh repository holding only t1, whose ANN index declares DotProduct distance.
        SchemaRepository repo = new SchemaRepository(DbType.mysql);
        repo.acceptDDL("CREATE TABLE t1 (id INT, feature VARCHAR(100), ANN INDEX (feature) DISTANCE = 'DotProduct')");
        // With this index the order becomes DESC. In the aliased case only id is referenced, so
        // the derived table selects just id.
        check(repo,
                "SELECT id, ann_distance FROM " + SRC,
                "SELECT id, " + ANN + " AS ann_distance FROM t1" + FILTER + " ORDER BY 2 DESC LIMIT 10",
                "SELECT id FROM " + SRC + " a WHERE id > 1",
                "SELECT id FROM (SELECT id FROM t1" + FILTER + " ORDER BY " + ANN + " DESC LIMIT 10) a WHERE id > 1",
                // the column of a subquery source carries t1's index
                "SELECT id FROM ANN(" + SUB + ", feature, '[1,2,3]', 10)",
                "SELECT id FROM " + SUB + FILTER + " ORDER BY " + ANN + " DESC LIMIT 10");
        // Without a repository the measure comes from the fifth argument, which stays in the
        // rewritten call and also turns the order to DESC.
        String ann = "ANN(feature, '[1,2,3]', 10, 'Distance_Measure=DotProduct')";
        check(null, "SELECT id FROM ANN(t1, feature, '[1,2,3]', 10, 'Distance_Measure=DotProduct')",
                "SELECT id FROM t1 WHERE " + ann + " >= REAL '0.0' ORDER BY " + ann + " DESC LIMIT 10");
    }
}
