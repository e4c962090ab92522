/*
 * Sort direction of an ordering item: ascending or descending.
 */
package com.alibaba.fastsql.sql.ast;

public enum SQLOrderingSpecification {
    ASC, DESC
}
