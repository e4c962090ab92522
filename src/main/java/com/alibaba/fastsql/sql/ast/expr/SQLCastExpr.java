/*
 * Represents converting one expression to a named data type, with a flag for the try form. The
 * expression and the type are both adopted and both visited, expression first, and the computed
 * type is simply the target type. Replace can swap only the converted expression.
 */
package com.alibaba.fastsql.sql.ast.expr;

import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLExprImpl;
import com.alibaba.fastsql.sql.ast.SQLReplaceable;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * CAST(expr AS type), or TRY_CAST(expr AS type) when it is a try cast.
 */
public class SQLCastExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr expr;
    private SQLDataType dataType;
    /**
     * False by default, set only through setTry, and carried over by clone.
     */
    private boolean isTry;

    /**
     * Leaves expr and dataType null until their setters are called.
     */
    public SQLCastExpr() {
    }

    public SQLCastExpr(SQLExpr expr, SQLDataType dataType) {
        setExpr(expr);
        setDataType(dataType);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, expr);
            acceptChild(visitor, dataType);
        }
    }

    public SQLExpr getExpr() {
        return expr;
    }

    public void setExpr(SQLExpr expr) {
        this.expr = adopt(expr);
    }

    public SQLDataType getDataType() {
        return dataType;
    }

    public void setDataType(SQLDataType dataType) {
        this.dataType = adopt(dataType);
    }

    public boolean isTry() {
        return isTry;
    }

    public void setTry(boolean isTry) {
        this.isTry = isTry;
    }

    @Override
    public SQLDataType computeDataType() {
        return dataType;
    }

    @Override
    public boolean replace(SQLExpr expr, SQLExpr target) {
        // Matches by identity, so an equal but distinct node is not replaced, and a null target
        // leaves the cast unchanged.
        if (this.expr != expr || target == null) {
            return false;
        }
        setExpr(target);
        return true;
    }

    @Override
    public SQLCastExpr clone() {
        // Both the expression and the type are cloned, so both must be set before cloning.
        SQLCastExpr x = new SQLCastExpr(expr.clone(), dataType.clone());
        x.isTry = isTry;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLCastExpr)) {
            return false;
        }
        SQLCastExpr other = (SQLCastExpr) o;
        return isTry == other.isTry && expr.equals(other.expr) && Objects.equals(dataType, other.dataType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expr, dataType, isTry);
    }
}
