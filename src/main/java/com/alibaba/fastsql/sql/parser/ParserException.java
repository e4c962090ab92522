package com.alibaba.fastsql.sql.parser;

/**
 * A syntax error. The message names the position (line and column) and the token found there.
 */
public class ParserException extends RuntimeException {
    public ParserException(String message) {
        super(message);
    }
}
