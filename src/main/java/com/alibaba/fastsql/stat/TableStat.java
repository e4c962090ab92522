package com.alibaba.fastsql.stat;

import java.util.Objects;

/**
 * What a statement reads: the columns it references, each with its table.
 */
public class TableStat {
    /**
     * A column referenced by a statement: the table's name as written in FROM (without quotes)
     * and the column's name.
     */
    public static class Column {
        private final String table;
        private final String name;

        public Column(String table, String name) {
            this.table = table;
            this.name = name;
        }

        public String getTable() {
            return table;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Column)) {
                return false;
            }
            Column other = (Column) o;
            return Objects.equals(table, other.table) && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(table, name);
        }

        @Override
        public String toString() {
            return table + "." + name;
        }
    }
}
