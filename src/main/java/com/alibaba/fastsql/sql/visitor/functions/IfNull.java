package com.alibaba.fastsql.sql.visitor.functions;

import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;

/**
 * Evaluates IFNULL(a, b) over constants.
 */
public class IfNull {
    public static final IfNull instance = new IfNull();

    public Object eval(SQLMethodInvokeExpr x) {
        throw new UnsupportedOperationException("IfNull not written yet");
    }
}
