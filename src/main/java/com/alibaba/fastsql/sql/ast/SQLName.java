package com.alibaba.fastsql.sql.ast;

/**
 * A name: a plain identifier or a qualified one such as t.c.
 */
public interface SQLName extends SQLExpr {
    /**
     * The last part of the name, as written.
     */
    String getSimpleName();

    /**
     * Hash of the whole name, ignoring letter case and surrounding quotes.
     */
    long hashCode64();
}
