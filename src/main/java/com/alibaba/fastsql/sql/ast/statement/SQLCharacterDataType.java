/*
 * A character data type that keeps its own class when cloned.
 */
package com.alibaba.fastsql.sql.ast.statement;

import com.alibaba.fastsql.sql.ast.SQLDataTypeImpl;

/**
 * A character type such as CHAR or VARCHAR.
 */
public class SQLCharacterDataType extends SQLDataTypeImpl {
    public SQLCharacterDataType(String name) {
        super(name);
    }

    /**
     * Rebuilds from the name, then copies the inherited argument list, such as the length in
     * VARCHAR(20).
     */
    @Override
    public SQLCharacterDataType clone() {
        SQLCharacterDataType x = new SQLCharacterDataType(name);
        cloneTo(arguments, x.arguments, x);
        return x;
    }
}
