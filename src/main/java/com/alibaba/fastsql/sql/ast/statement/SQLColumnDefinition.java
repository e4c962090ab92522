/*
 * Describes one column of a table definition. The name and type are required children set through
 * adopt, NOT NULL is a flag, and the default value and ANN index are optional children. Visitors
 * walk the name, type and default in that order. Cloning deep-copies every part, and equality and
 * hashing cover all five fields.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLAnnIndex;
import com.alibaba.fastsql.sql.ast.SQLDataType;
import com.alibaba.fastsql.sql.ast.SQLExpr;
import com.alibaba.fastsql.sql.ast.SQLName;
import com.alibaba.fastsql.sql.ast.SQLObjectImpl;
import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;
import com.alibaba.fastsql.util.FnvHash;

import java.util.Objects;

/**
 * name type [NOT NULL] [DEFAULT expr] in CREATE TABLE, with the ANN index declared on the
 * column, if any.
 */
public class SQLColumnDefinition extends SQLObjectImpl {
    private SQLName name;
    private SQLDataType dataType;
    private boolean notNull;
    private SQLExpr defaultExpr;
    private SQLAnnIndex annIndex;

    /**
     * Both arguments become children, and clone and equals later assume neither is null.
     */
    public SQLColumnDefinition(SQLName name, SQLDataType dataType) {
        setName(name);
        setDataType(dataType);
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, name);
            acceptChild(visitor, dataType);
            acceptChild(visitor, defaultExpr);
        }
    }

    public SQLName getName() {
        return name;
    }

    public void setName(SQLName name) {
        this.name = adopt(name);
    }

    /**
     * Hash of the column name, ignoring letter case and quotes.
     */
    public long nameHashCode64() {
        // getSimpleName gives only the last part, so for a name t.c only c is hashed.
        return FnvHash.hashCode64(name.getSimpleName());
    }

    public SQLDataType getDataType() {
        return dataType;
    }

    public void setDataType(SQLDataType dataType) {
        this.dataType = adopt(dataType);
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public SQLExpr getDefaultExpr() {
        return defaultExpr;
    }

    public void setDefaultExpr(SQLExpr defaultExpr) {
        this.defaultExpr = adopt(defaultExpr);
    }

    public SQLAnnIndex getAnnIndex() {
        return annIndex;
    }

    public void setAnnIndex(SQLAnnIndex annIndex) {
        this.annIndex = adopt(annIndex);
    }

    @Override
    public SQLColumnDefinition clone() {
        // The cloned name is cast back to SQLName because the constructor takes that type; the
        // optional parts are cloned only when present.
        SQLColumnDefinition x = new SQLColumnDefinition((SQLName) name.clone(), dataType.clone());
        x.notNull = notNull;
        if (defaultExpr != null) {
            x.setDefaultExpr(defaultExpr.clone());
        }
        if (annIndex != null) {
            x.setAnnIndex(annIndex.clone());
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLColumnDefinition)) {
            return false;
        }
        SQLColumnDefinition other = (SQLColumnDefinition) o;
        // Name and type use their own equals and must be non-null, while the default and the ANN
        // index may be null on either side; notNull must match too.
        return name.equals(other.name) && dataType.equals(other.dataType) && notNull == other.notNull
                && Objects.equals(defaultExpr, other.defaultExpr) && Objects.equals(annIndex, other.annIndex);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal definitions hash alike.
        return Objects.hash(name, dataType, notNull, defaultExpr, annIndex);
    }
}
