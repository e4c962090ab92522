package com.alibaba.fastsql;

/**
 * SQL dialects. MySQL is the one dialect this library parses and prints.
 */
public enum DbType {
    mysql
}
