package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLExpr;

/**
 * A literal written in the SQL text: a string, number, boolean, NULL or typed literal.
 */
public interface SQLLiteralExpr extends SQLExpr {
}
