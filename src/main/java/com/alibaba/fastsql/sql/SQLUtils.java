package com.alibaba.fastsql.sql;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLObject;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLSelect;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQuery;
import com.alibaba.fastsql.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.fastsql.sql.ast.statement.SQLTableSource;
import com.alibaba.fastsql.sql.ast.statement.SQLUnionQuery;
import com.alibaba.fastsql.sql.parser.SQLStatementParser;
import com.alibaba.fastsql.sql.visitor.SQLASTOutputVisitor;

import java.util.List;

/**
 * Entry points of the library: parse SQL text, print a tree, and replace a node in its parent.
 */
public final class SQLUtils {
    private SQLUtils() {
    }

    /**
     * The statements of a text, separated by semicolons. A syntax error throws ParserException.
     */
    public static List<SQLStatement> parseStatements(String sql, DbType dbType) {
        return new SQLStatementParser(sql).parseStatementList();
    }

    /**
     * The node printed as SQL on one line.
     */
    public static String toSQLString(SQLObject x) {
        StringBuilder out = new StringBuilder();
        SQLASTOutputVisitor visitor = new SQLASTOutputVisitor(out);
        if (x instanceof SQLStatement) {
            visitor.printStatement((SQLStatement) x, true);
        } else {
            x.accept(visitor);
        }
        return out.toString();
    }

    /**
     * The statements printed as SQL, joined by ";\n".
     */
    public static String toSQLString(List<SQLStatement> statements, DbType dbType) {
        StringBuilder out = new StringBuilder();
        SQLASTOutputVisitor visitor = new SQLASTOutputVisitor(out);
        for (int i = 0; i < statements.size(); i++) {
            boolean last = i == statements.size() - 1;
            visitor.printStatement(statements.get(i), last);
            if (!last) {
                out.append(";\n");
            }
        }
        return out.toString();
    }

    /**
     * The name without one pair of surrounding quotes (`, " or '); null stays null.
     */
    public static String normalize(String name) {
        if (name == null || name.length() < 2) {
            return name;
        }
        char first = name.charAt(0);
        if ((first == '`' || first == '"' || first == '\'') && name.charAt(name.length() - 1) == first) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /**
     * Puts target where expr stands in its parent and sets target's parent. A null target removes
     * expr where its parent allows it: from an AND or OR (the other operand takes the parent's
     * place), a group, an IN list, or a WHERE. Returns false when the parent holds no such slot.
     */
    public static boolean replaceInParent(SQLExpr expr, SQLExpr target) {
        if (expr == null) {
            return false;
        }
        SQLObject parent = expr.getParent();
        return parent instanceof SQLReplaceable && ((SQLReplaceable) parent).replace(expr, target);
    }

    /**
     * Puts target where the table source stands: the FROM of a query block or an operand of a
     * join.
     */
    public static boolean replaceInParent(SQLTableSource tableSource, SQLTableSource target) {
        SQLObject parent = tableSource.getParent();
        if (parent instanceof SQLSelectQueryBlock && ((SQLSelectQueryBlock) parent).getFrom() == tableSource) {
            ((SQLSelectQueryBlock) parent).setFrom(target);
            return true;
        }
        return parent instanceof SQLJoinTableSource && ((SQLJoinTableSource) parent).replace(tableSource, target);
    }

    /**
     * Puts target where the query stands: the query of an SQLSelect or a relation of a union.
     */
    public static boolean replaceInParent(SQLSelectQuery query, SQLSelectQuery target) {
        SQLObject parent = query.getParent();
        if (parent instanceof SQLSelect && ((SQLSelect) parent).getQuery() == query) {
            ((SQLSelect) parent).setQuery(target);
            return true;
        }
        return parent instanceof SQLUnionQuery && ((SQLUnionQuery) parent).replace(query, target);
    }
}
