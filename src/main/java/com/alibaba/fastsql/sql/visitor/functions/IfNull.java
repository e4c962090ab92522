package com.alibaba.fastsql.sql.visitor.functions;

import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLValuableExpr;

import java.math.BigInteger;
import java.util.List;

/**
 * Evaluates IFNULL(a, b) over constants.
 */
public class IfNull {
    public static final IfNull instance = new IfNull();

    /**
     * The value of the first argument unless it is NULL, else that of the second; null when the
     * call does not have two constant arguments. An integer that fits in an int gives an Integer.
     */
    public Object eval(SQLMethodInvokeExpr x) {
        List<SQLExpr> arguments = x.getArguments();
        if (arguments.size() != 2 || !(arguments.get(0) instanceof SQLValuableExpr)
                || !(arguments.get(1) instanceof SQLValuableExpr)) {
            return null;
        }
        Object value = value(arguments.get(0));
        return value != null ? value : value(arguments.get(1));
    }

    private static Object value(SQLExpr x) {
        Object value = ((SQLValuableExpr) x).getValue();
        if (x instanceof SQLIntegerExpr && !(value instanceof BigInteger)) {
            long n = ((Number) value).longValue();
            if (n == (int) n) {
                return (int) n;
            }
        }
        return value;
    }
}
