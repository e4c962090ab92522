package com.alibaba.fastsql.util;

/**
 * Small string helpers for names and aliases.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Writes a name quoted with backquotes, or any other quote, in double quotes. A plain name, or
     * one already in double quotes, is returned as the same String.
     */
    public static String quoteAlias(String name) {
        return requote(name, '"');
    }

    /**
     * Writes a name quoted with double or single quotes in backquotes. A plain name, or one
     * already in backquotes, is returned as the same String.
     */
    public static String backquoteAlias(String name) {
        return requote(name, '`');
    }

    private static String requote(String name, char quote) {
        if (name == null || name.length() < 2) {
            return name;
        }
        char first = name.charAt(0);
        if (first != '`' && first != '"' && first != '\'') {
            return name;
        }
        if (first == quote || name.charAt(name.length() - 1) != first) {
            return name;
        }
        return quote + name.substring(1, name.length() - 1) + quote;
    }
}
