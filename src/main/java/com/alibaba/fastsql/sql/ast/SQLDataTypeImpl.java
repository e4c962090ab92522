/*
 * Stores a data type as a mutable name plus an ordered list of argument expressions, each adopted
 * so its parent is this type. The category checks and equality all go through the 64-bit name
 * hash, so only the name decides the category. Arguments are compared as a list of structurally
 * equal expressions.
 */
package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

import java.util.ArrayList;
import java.util.List;

public class SQLDataTypeImpl extends SQLObjectImpl implements SQLDataType {
    protected String name;
    /**
     * The list is final and live: getArguments returns this list itself, so items added to it
     * directly rather than through addArgument keep whatever parent they had.
     */
    protected final List<SQLExpr> arguments = new ArrayList<SQLExpr>();

    public SQLDataTypeImpl(String name) {
        this.name = name;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, arguments);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<SQLExpr> getArguments() {
        return arguments;
    }

    public void addArgument(SQLExpr argument) {
        arguments.add(adopt(argument));
    }

    @Override
    public long nameHashCode64() {
        return FnvHash.hashCode64(name);
    }

    @Override
    public boolean isInt() {
        // Only the name is hashed, so arguments never change the answer: INT(11) and INT both
        // count as integer types.
        long hash = nameHashCode64();
        return hash == FnvHash.Constants.TINYINT
                || hash == FnvHash.Constants.SMALLINT
                || hash == FnvHash.Constants.INT
                || hash == FnvHash.Constants.INTEGER
                || hash == FnvHash.Constants.BIGINT;
    }

    @Override
    public boolean isNumberic() {
        long hash = nameHashCode64();
        return hash == FnvHash.Constants.DECIMAL
                || hash == FnvHash.Constants.NUMERIC
                || hash == FnvHash.Constants.NUMBER
                || hash == FnvHash.Constants.FLOAT
                || hash == FnvHash.Constants.DOUBLE
                || hash == FnvHash.Constants.REAL;
    }

    @Override
    public boolean isString() {
        long hash = nameHashCode64();
        return hash == FnvHash.Constants.CHAR
                || hash == FnvHash.Constants.VARCHAR
                || hash == FnvHash.Constants.TEXT
                || hash == FnvHash.Constants.STRING
                || hash == FnvHash.Constants.CLOB;
    }

    @Override
    public SQLDataTypeImpl clone() {
        SQLDataTypeImpl x = new SQLDataTypeImpl(name);
        // Each argument is cloned and reparented to the copy; the copy itself has no parent.
        cloneTo(arguments, x.arguments, x);
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLDataTypeImpl)) {
            return false;
        }
        SQLDataTypeImpl other = (SQLDataTypeImpl) o;
        return nameHashCode64() == other.nameHashCode64() && arguments.equals(other.arguments);
    }

    @Override
    public int hashCode() {
        // The cast applies before the multiplication, so only the low 32 bits of the name hash are
        // used. Equal name hashes still give equal results, which keeps this consistent with
        // equals.
        return (int) nameHashCode64() * 31 + arguments.hashCode();
    }
}
