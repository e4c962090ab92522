package com.alibaba.fastsql.sql.dialect.mysql.visitor;

import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.repository.SchemaObject;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import com.alibaba.fastsql.stat.TableStat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Records the columns a statement references, each with the name of its table as written in
 * FROM, without quotes. Run {@link SchemaRepository#resolve} first so that unqualified names
 * know their source.
 */
public class MySqlSchemaStatVisitor extends MySqlASTVisitorAdapter {
    private final Collection<TableStat.Column> columns = new LinkedHashSet<TableStat.Column>();

    private final SchemaRepository repository;

    /**
     * The repository tells which table an unresolved name of a join belongs to.
     */
    public MySqlSchemaStatVisitor(SchemaRepository repository) {
        this.repository = repository;
    }

    /**
     * The referenced columns in the order first met, without duplicates.
     */
    public Collection<TableStat.Column> getColumns() {
        return columns;
    }

    /**
     * A table name is not a column. The arguments of a table function are walked, but for the
     * first one when it names the table.
     */
    @Override
    public boolean visit(SQLExprTableSource x) {
        if (x.getExpr() instanceof SQLMethodInvokeExpr) {
            List<SQLExpr> arguments = ((SQLMethodInvokeExpr) x.getExpr()).getArguments();
            for (int i = 0; i < arguments.size(); i++) {
                if (i > 0 || !(arguments.get(i) instanceof SQLName)) {
                    arguments.get(i).accept(this);
                }
            }
        }
        return false;
    }

    /**
     * Walks the parts of the block itself, so that a caller may call it directly.
     */
    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        for (SQLObject item : x.getSelectList()) {
            item.accept(this);
        }
        SQLObject[] parts = {x.getFrom(), x.getWhere(), x.getGroupBy(), x.getOrderBy()};
        for (SQLObject part : parts) {
            if (part != null) {
                part.accept(this);
            }
        }
        return false;
    }

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        if (x.getResolvedSelectItem() != null) {
            return false;
        }
        SQLTableSource source = x.getResolvedTableSource();
        String table = source != null ? tableName(source) : null;
        if (source == null) {
            // Unresolved: the only named table of the enclosing block's FROM, or else the first of
            // them that the repository knows to have the column.
            List<String> names = new ArrayList<String>();
            tableNames(enclosingFrom(x), names);
            table = names.size() == 1 ? names.get(0) : tableWithColumn(names, x.getName());
        }
        add(table, x.getName());
        return false;
    }

    @Override
    public boolean visit(SQLPropertyExpr x) {
        SQLTableSource source = x.getResolvedTableSource();
        if (source == null && x.getOwner() instanceof SQLIdentifierExpr) {
            String owner = ((SQLIdentifierExpr) x.getOwner()).getName();
            for (SQLObject p = x.getParent(); p != null && source == null; p = p.getParent()) {
                if (p instanceof SQLSelectQueryBlock && ((SQLSelectQueryBlock) p).getFrom() != null) {
                    source = ((SQLSelectQueryBlock) p).getFrom().findTableSource(owner);
                }
            }
        }
        add(source == null ? null : tableName(source), x.getName());
        return false;
    }

    private String tableWithColumn(List<String> tables, String column) {
        for (String table : tables) {
            SchemaObject object = repository == null ? null : repository.findTable(table);
            if (object != null && ((SQLCreateTableStatement) object.getStatement()).findColumn(column) != null) {
                return table;
            }
        }
        return null;
    }

    private void add(String table, String column) {
        if (table != null) {
            columns.add(new TableStat.Column(table, column));
        }
    }

    private static SQLTableSource enclosingFrom(SQLObject x) {
        for (SQLObject p = x.getParent(); p != null; p = p.getParent()) {
            if (p instanceof SQLSelectQueryBlock) {
                return ((SQLSelectQueryBlock) p).getFrom();
            }
        }
        return null;
    }

    private static void tableNames(SQLTableSource from, List<String> names) {
        if (from instanceof SQLJoinTableSource) {
            tableNames(((SQLJoinTableSource) from).getLeft(), names);
            tableNames(((SQLJoinTableSource) from).getRight(), names);
        } else if (from != null && tableName(from) != null) {
            names.add(tableName(from));
        }
    }

    /**
     * The table's name as written but without quotes, for a table or a table function whose
     * first argument names it; null for other sources.
     */
    private static String tableName(SQLTableSource source) {
        SQLExpr expr = source instanceof SQLExprTableSource ? ((SQLExprTableSource) source).getExpr() : null;
        if (expr instanceof SQLMethodInvokeExpr && !((SQLMethodInvokeExpr) expr).getArguments().isEmpty()) {
            expr = ((SQLMethodInvokeExpr) expr).getArguments().get(0);
        }
        return expr instanceof SQLName ? unquoted(expr) : null;
    }

    private static String unquoted(SQLExpr name) {
        if (name instanceof SQLPropertyExpr) {
            SQLPropertyExpr property = (SQLPropertyExpr) name;
            return unquoted(property.getOwner()) + '.' + SQLUtils.normalize(property.getName());
        }
        return SQLUtils.normalize(name.toString());
    }
}
