package com.alibaba.fastsql.sql.repository;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLQueryExpr;
import com.alibaba.fastsql.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLCreateViewStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLExprTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectItem;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.fastsql.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLWithSubqueryClause;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitorAdapter;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds column names to the table sources they come from, and to their column definitions
 * where the repository knows the table. Each query block, UPDATE and DELETE opens a scope made
 * of its FROM; a name not found in the innermost scope is looked up in the enclosing ones.
 */
class SchemaResolveVisitor extends SQLASTVisitorAdapter {
    private final SchemaRepository repository;
    /**
     * The FROM of each enclosing scope, innermost last; an entry is null for a block without FROM.
     */
    private final List<SQLTableSource> scopes = new ArrayList<SQLTableSource>();
    /**
     * The block whose select aliases the names being walked may name (in HAVING and ORDER BY).
     */
    private SQLSelectQueryBlock aliasBlock;

    SchemaResolveVisitor(SchemaRepository repository) {
        this.repository = repository;
    }

    @Override
    public boolean visit(SQLSelectQueryBlock x) {
        SQLSelectQueryBlock outerAliasBlock = aliasBlock;
        aliasBlock = null;
        // Subqueries in FROM are resolved first, outside this block's scope, so that their
        // items carry their column definitions when this block's names are looked up.
        SQLTableSource from = x.getFrom();
        walkFrom(from, false);
        scopes.add(from);
        walkFrom(from, true);
        accept(x.getSelectList());
        accept(x.getWhere());
        SQLSelectGroupByClause groupBy = x.getGroupBy();
        if (groupBy != null) {
            accept(groupBy.getItems());
        }
        aliasBlock = x;
        if (groupBy != null) {
            accept(groupBy.getHaving());
        }
        accept(x.getOrderBy());
        aliasBlock = null;
        accept(x.getLimit());
        scopes.remove(scopes.size() - 1);
        aliasBlock = outerAliasBlock;
        return false;
    }

    /**
     * The ORDER BY of a union names the union's output columns; it is left unresolved.
     */
    @Override
    public boolean visit(SQLUnionQuery x) {
        accept(x.getRelations());
        return false;
    }

    @Override
    public boolean visit(SQLUpdateStatement x) {
        scopes.add(x.getTableSource());
        for (SQLUpdateSetItem item : x.getItems()) {
            accept(item.getValue());
        }
        accept(x.getWhere());
        scopes.remove(scopes.size() - 1);
        return false;
    }

    @Override
    public boolean visit(SQLDeleteStatement x) {
        scopes.add(x.getTableSource());
        accept(x.getWhere());
        scopes.remove(scopes.size() - 1);
        return false;
    }

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        if (aliasBlock != null) {
            SQLSelectItem item = aliasBlock.findSelectItem(x.nameHashCode64());
            if (item != null) {
                x.setResolvedSelectItem(item);
                x.setResolvedColumn(definition(item));
                return false;
            }
        }
        for (int i = scopes.size() - 1; i >= 0; i--) {
            List<SQLTableSource> sources = new ArrayList<SQLTableSource>();
            flatten(scopes.get(i), sources);
            for (SQLTableSource source : sources) {
                SQLObject column = column(source, x.getName());
                if (column != null) {
                    x.setResolvedTableSource(source);
                    x.setResolvedColumn(definition(column));
                    return false;
                }
            }
            // A lone source whose columns are not all known may have it; a known table has not.
            if (sources.size() == 1 && !(schemaOf(sources.get(0)) instanceof SQLCreateTableStatement)) {
                x.setResolvedTableSource(sources.get(0));
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean visit(SQLPropertyExpr x) {
        if (x.getOwner() instanceof SQLIdentifierExpr) {
            String owner = ((SQLIdentifierExpr) x.getOwner()).getName();
            for (int i = scopes.size() - 1; i >= 0; i--) {
                SQLTableSource source = scopes.get(i) == null ? null : scopes.get(i).findTableSource(owner);
                if (source != null) {
                    x.setResolvedTableSource(source);
                    x.setResolvedColumn(definition(column(source, x.getName())));
                    break;
                }
            }
        }
        return false;
    }

    private void accept(SQLObject x) {
        if (x != null) {
            x.accept(this);
        }
    }

    private void accept(List<? extends SQLObject> list) {
        for (SQLObject x : list) {
            x.accept(this);
        }
    }

    /**
     * Walks a FROM: outside its scope the subqueries, inside it the join conditions and the
     * arguments of table functions.
     */
    private void walkFrom(SQLTableSource from, boolean inScope) {
        if (from instanceof SQLJoinTableSource) {
            SQLJoinTableSource join = (SQLJoinTableSource) from;
            walkFrom(join.getLeft(), inScope);
            walkFrom(join.getRight(), inScope);
            if (inScope) {
                accept(join.getCondition());
            }
        } else if (from instanceof SQLSubqueryTableSource || from instanceof SQLUnionQueryTableSource) {
            if (!inScope) {
                from.accept(this);
            }
        } else if (inScope && from instanceof SQLExprTableSource
                && ((SQLExprTableSource) from).getExpr() instanceof SQLMethodInvokeExpr) {
            // A table function such as ANN(t1, feature, '[1,2,3]', 10): its first argument names
            // the table, and the names among the other arguments are that table's columns.
            List<SQLExpr> arguments = ((SQLMethodInvokeExpr) ((SQLExprTableSource) from).getExpr()).getArguments();
            for (int i = 0; i < arguments.size(); i++) {
                SQLExpr argument = arguments.get(i);
                if (argument instanceof SQLIdentifierExpr && i > 0) {
                    SQLIdentifierExpr name = (SQLIdentifierExpr) argument;
                    name.setResolvedTableSource(from);
                    name.setResolvedColumn(definition(column(from, name.getName())));
                } else if (!(argument instanceof SQLName)) {
                    argument.accept(this);
                }
            }
        }
    }

    private static void flatten(SQLTableSource from, List<SQLTableSource> sources) {
        if (from instanceof SQLJoinTableSource) {
            flatten(((SQLJoinTableSource) from).getLeft(), sources);
            flatten(((SQLJoinTableSource) from).getRight(), sources);
        } else if (from != null) {
            sources.add(from);
        }
    }

    /**
     * The column of that name in the source: its SQLColumnDefinition for a known table, the
     * select item of that computed alias for a query (a subquery, a view, a WITH entry), or null.
     */
    private SQLObject column(SQLTableSource source, String name) {
        SQLObject query = schemaOf(source);
        if (query instanceof SQLCreateTableStatement) {
            return ((SQLCreateTableStatement) query).findColumn(name);
        }
        while (query instanceof SQLUnionQuery) {
            query = ((SQLUnionQuery) query).getLeft();
        }
        if (query instanceof SQLSelectQueryBlock) {
            long hash = hash(name);
            for (SQLSelectItem item : ((SQLSelectQueryBlock) query).getSelectList()) {
                if (item.computeAlias() != null && hash(item.computeAlias()) == hash) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * What defines a source's columns: the CREATE TABLE of a known table, or the query of a
     * subquery, WITH entry or view; null when unknown. A table function stands for the table
     * named by its first argument, or for the subquery given there.
     */
    private SQLObject schemaOf(SQLTableSource source) {
        if (source instanceof SQLSubqueryTableSource) {
            return ((SQLSubqueryTableSource) source).getSelect().getQuery();
        }
        if (source instanceof SQLUnionQueryTableSource) {
            return ((SQLUnionQueryTableSource) source).getUnion();
        }
        if (!(source instanceof SQLExprTableSource)) {
            return null;
        }
        SQLExpr expr = ((SQLExprTableSource) source).getExpr();
        if (expr instanceof SQLMethodInvokeExpr && !((SQLMethodInvokeExpr) expr).getArguments().isEmpty()) {
            expr = ((SQLMethodInvokeExpr) expr).getArguments().get(0);
        }
        if (expr instanceof SQLQueryExpr) {
            return ((SQLQueryExpr) expr).getSubQuery().getQuery();
        }
        if (!(expr instanceof SQLName)) {
            return null;
        }
        String name = ((SQLName) expr).getSimpleName();
        for (SQLObject p = source.getParent(); p != null; p = p.getParent()) {
            SQLWithSubqueryClause with = p instanceof SQLSelect ? ((SQLSelect) p).getWithSubQuery() : null;
            if (with != null) {
                for (SQLWithSubqueryClause.Entry entry : with.getEntries()) {
                    if (entry.findTableSource(name) != null) {
                        return entry.getSubQuery().getQuery();
                    }
                }
            }
        }
        SchemaObject table = repository.findTable(name);
        if (table != null) {
            return table.getStatement();
        }
        SchemaObject view = repository.findView(name);
        return view == null ? null : ((SQLCreateViewStatement) view.getStatement()).getSubQuery().getQuery();
    }

    /**
     * The column definition a column carries: itself, or for a select item whose expression is a
     * resolved name, that name's column.
     */
    private static SQLColumnDefinition definition(SQLObject column) {
        if (column instanceof SQLColumnDefinition) {
            return (SQLColumnDefinition) column;
        }
        SQLExpr expr = column instanceof SQLSelectItem ? ((SQLSelectItem) column).getExpr() : null;
        if (expr instanceof SQLIdentifierExpr) {
            return ((SQLIdentifierExpr) expr).getResolvedColumn();
        }
        return expr instanceof SQLPropertyExpr ? ((SQLPropertyExpr) expr).getResolvedColumn() : null;
    }

    private static long hash(String name) {
        return FnvHash.hashCode64(name);
    }
}
