/*
 * Wraps a union query as a FROM source with an alias. The visitor walks only the union, and clone,
 * equals and hashCode combine the union with the alias hash the same way the subquery source does.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.visitor.SQLASTVisitor;

/**
 * (query UNION query ...) [alias] in FROM; the union's parent is this source.
 */
public class SQLUnionQueryTableSource extends SQLTableSourceImpl {
    private SQLUnionQuery union;

    public SQLUnionQueryTableSource(SQLUnionQuery union, String alias) {
        setUnion(union);
        this.alias = alias;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        if (visitor.visit(this)) {
            acceptChild(visitor, union);
        }
    }

    public SQLUnionQuery getUnion() {
        return union;
    }

    public void setUnion(SQLUnionQuery union) {
        this.union = adopt(union);
    }

    @Override
    public SQLUnionQueryTableSource clone() {
        return new SQLUnionQueryTableSource(union.clone(), alias);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SQLUnionQueryTableSource && aliasEquals((SQLUnionQueryTableSource) o)
                && union.equals(((SQLUnionQueryTableSource) o).union);
    }

    @Override
    public int hashCode() {
        // Mixes the union hash times 31 with the low 32 bits of the alias hash; these are the same
        // parts equals compares, so equal sources hash alike. The union must be non-null here and
        // in clone and equals.
        return union.hashCode() * 31 + (int) aliasHashCode64();
    }
}
