/*
 * Checks a MySQL SchemaRepository filled by the constructor with two tables and one view. One test
 * looks up tables and views by name. Another resolves a parsed SELECT so that each column
 * expression can compute its data type. The last feeds statements to the MySQL schema stat visitor
 * and checks the columns it collects. JUnit 4 builds a new instance for each test method, so each
 * test gets its own repository.
 */
package com.alibaba.fastsql.sql.repository;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateViewStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitorAdapter;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SchemaRepositoryTest {
    private final SchemaRepository repository = new SchemaRepository(DbType.mysql);

    public SchemaRepositoryTest() {
        // The view v selects from t1, so vid takes t1.id's INT and f stays FLOAT;
        // resolvesColumnTypes depends on this.
        repository.acceptDDL("CREATE TABLE db.t1 (id INT, f FLOAT, name VARCHAR(20));"
                + " CREATE TABLE t2 (id BIGINT, x DOUBLE, y INT); CREATE VIEW v AS SELECT id AS vid, f FROM t1");
    }

    private SQLStatement resolved(String sql) {
        // Only the first statement is kept; resolve must run before computeDataType or the visitor
        // so names link to the repository's definitions.
        SQLStatement stmt = SQLUtils.parseStatements(sql, DbType.mysql).get(0);
        repository.resolve(stmt);
        return stmt;
    }

    @Test
    public void findsTablesAndViews() {
        // An unqualified, upper-case name still finds db.t1, and backquotes are ignored, so lookup
        // ignores case and quoting.
        assertTrue(repository.findTable("T1").getStatement() instanceof SQLCreateTableStatement);
        assertTrue(repository.findTable("`db`.`t1`").getStatement() instanceof SQLCreateTableStatement);
        assertTrue(repository.findView("`V`").getStatement() instanceof SQLCreateViewStatement);
        // The view is found only through findView, so findTable returns null for it.
        assertNull(repository.findTable("v"));
    }

    @Test
    public void resolvesColumnTypes() {
        SQLStatement stmt = resolved("SELECT a.id, b.x AS xx, s.vid AS k, SUM(y) FROM t1 a"
                + " JOIN t2 b ON a.id = b.id JOIN (SELECT vid, f AS ff FROM v) s ON s.ff > 0"
                + " WHERE name = 'n' AND nope = 1 GROUP BY a.id HAVING xx > 1 ORDER BY k");
        final StringBuilder types = new StringBuilder();
        stmt.accept(new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLIdentifierExpr x) {
                return add(x);
            }

            @Override
            public boolean visit(SQLPropertyExpr x) {
                return add(x);
            }

            @Override
            public boolean visit(SQLExprTableSource x) {
                // Skipping table sources keeps table names such as t1 out of the recorded list.
                return false;
            }

            private boolean add(SQLExpr x) {
                SQLDataType type = x.computeDataType();
                types.append(x).append(' ').append(type == null ? null : type.getName()).append(", ");
                // Returning false stops descent, so the owner a in a.id is not recorded again as
                // an identifier.
                return false;
            }
        });
        // nope matches no source column and gets null; the aliases xx and k take the types of b.x
        // and s.vid; VARCHAR(20) reports only VARCHAR.
        assertEquals("a.id INT, b.x DOUBLE, s.vid INT, y INT, a.id INT, b.id BIGINT, vid INT, f FLOAT,"
                + " s.ff FLOAT, name VARCHAR, nope null, a.id INT, xx DOUBLE, k INT, ", types.toString());
    }

    @Test
    public void statVisitorColumns() {
        SQLStatement stmt = resolved("SELECT a.id, b.x, name FROM t1 a JOIN t2 b ON a.id = b.id WHERE b.y = 1");
        MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor(repository);
        stmt.accept(visitor);
        // Order follows the first appearance of each column: select list, then ON, then WHERE,
        // with aliases mapped to table names.
        assertEquals("[t1.id, t2.x, t1.name, t2.id, t2.y]", visitor.getColumns().toString());

        // Unresolved names of a join go to the table that the repository knows to have them.
        visitor = new MySqlSchemaStatVisitor(repository);
        // This statement is not resolved, and z matches neither table, so it is left out.
        SQLUtils.parseStatements("SELECT name, x, z FROM t1 a JOIN t2 b", DbType.mysql).get(0).accept(visitor);
        assertEquals("[t1.name, t2.x]", visitor.getColumns().toString());
    }
}
