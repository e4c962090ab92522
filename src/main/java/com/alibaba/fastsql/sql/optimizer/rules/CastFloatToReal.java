/*
 * Rewrites numeric literals (SQLNumberExpr) that are compared against an expression whose computed
 * data type is FLOAT or REAL into SQLRealExpr literals built from the number's float value. It
 * covers binary comparisons of a name against a literal, IN lists and BETWEEN bounds. The type is
 * recognised by the 64-bit hash of its name. Every visit returns true so traversal goes on into
 * child nodes.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLInListExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLLiteralExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLNumberExpr;
import com.alibaba.fastsql.sql.ast.expr.SQLRealExpr;
import com.alibaba.fastsql.util.FnvHash;

import java.util.List;

public class CastFloatToReal extends OptimizerVisitor {

    /**
     * Only the right operand is rewritten, and only when the left is a name and the right a
     * literal, so a comparison written as literal-first is left alone.
     */
    public boolean visit(SQLBinaryOpExpr x) {
        // When isGroup reports true, the base visitor handles the node instead of this rule.
        if (isGroup(x)) {
            return super.visit(x);
        }

        if (!x.isLeftNameAndRightLiteral()) {
            return true;
        }

        SQLName left = (SQLName) x.getLeft();
        SQLLiteralExpr right = (SQLLiteralExpr) x.getRight();

        // An unresolvable column type gives null, and the comparison is left unchanged.
        SQLDataType dataType = left.computeDataType();
        if (dataType == null) {
            return true;
        }
        if (dataType.nameHashCode64() == FnvHash.Constants.FLOAT
                || dataType.nameHashCode64() == FnvHash.Constants.REAL) {
            if (right instanceof SQLNumberExpr) {
                // floatValue rounds the number to the nearest float, so a literal such as 0.1
                // becomes the same single-precision value a FLOAT column holds.
                x.setRight(new SQLRealExpr(((SQLNumberExpr) right).getNumber().floatValue()));
            }
        }

        return true;
    }

    public boolean visit(SQLInListExpr x) {
        SQLDataType dataType = x.getExpr().computeDataType();
        if (dataType == null) {
            return true;
        }
        if (dataType.nameHashCode64() == FnvHash.Constants.FLOAT
                || dataType.nameHashCode64() == FnvHash.Constants.REAL) {

            List<SQLExpr> targetList = x.getTargetList();

            // The list is changed in place by index, and each new literal is parented to the IN
            // expression so later visitors see a consistent tree.
            for (int i = 0; i < targetList.size(); i++) {
                SQLExpr val = targetList.get(i);

                if (val instanceof SQLNumberExpr) {
                    SQLExpr real = new SQLRealExpr(((SQLNumberExpr) val).getNumber().floatValue());
                    real.setParent(x);
                    targetList.set(i, real);
                }
            }
        }
        return true;
    }

    public boolean visit(SQLBetweenExpr x) {
        SQLDataType dataType = x.getTestExpr().computeDataType();
        if (dataType == null) {
            return true;
        }
        // The two bounds are checked separately, so BETWEEN 1 AND ? rewrites only the first bound.
        if (dataType.nameHashCode64() == FnvHash.Constants.FLOAT
                || dataType.nameHashCode64() == FnvHash.Constants.REAL) {
            SQLExpr begin = x.getBeginExpr();

            if (begin instanceof SQLNumberExpr) {
                x.setBeginExpr(new SQLRealExpr(((SQLNumberExpr) begin).getNumber().floatValue()));
            }

            SQLExpr end = x.getEndExpr();
            if (end instanceof SQLNumberExpr) {
                x.setEndExpr(new SQLRealExpr(((SQLNumberExpr) end).getNumber().floatValue()));
            }
        }
        return true;
    }
}
