/*
 * Models a vector index declared on one column: an optional index name, the indexed column and an
 * optional distance kind. The two names are child nodes, adopted on set so their parent is this
 * index. The distance is a plain enum value that the visitor never walks. Copies and equality
 * cover all three fields and ignore the parent.
 */
package com.alibaba.fastsql.sql.ast;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

import java.util.Objects;

/**
 * ANN INDEX [name] (column) [DISTANCE = '...'] in CREATE TABLE: a vector index on one column.
 * The parser attaches it to that column's definition.
 */
public class SQLAnnIndex extends SQLObjectImpl {
    /**
     * Only one kind exists; the distance field stays null until setDistance is called.
     */
    public enum Distance {
        DotProduct
    }

    private SQLName name;
    private SQLName column;
    private Distance distance;

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            // The name is visited before the column, matching their order in the SQL; acceptChild
            // skips either one when it is null.
            acceptChild(visitor, name);
            acceptChild(visitor, column);
        }
    }

    public SQLName getName() {
        return name;
    }

    public void setName(SQLName name) {
        this.name = adopt(name);
    }

    public SQLName getColumn() {
        return column;
    }

    public void setColumn(SQLName column) {
        this.column = adopt(column);
    }

    public Distance getDistance() {
        return distance;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    @Override
    public SQLAnnIndex clone() {
        SQLAnnIndex x = new SQLAnnIndex();
        if (name != null) {
            x.setName((SQLName) name.clone());
        }
        if (column != null) {
            x.setColumn((SQLName) column.clone());
        }
        x.distance = distance;
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SQLAnnIndex)) {
            return false;
        }
        SQLAnnIndex other = (SQLAnnIndex) o;
        return Objects.equals(name, other.name) && Objects.equals(column, other.column) && distance == other.distance;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, column, distance);
    }
}
