package com.alibaba.fastsql.sql.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits SQL text into tokens, all at once, and walks them with a cursor that the parser can
 * move back. Comments are not tokens: each token keeps the comments written right before it.
 */
public class Lexer {
    public enum Kind {
        /** A word: a name or a keyword, as written. */
        IDENTIFIER,
        /** A name in backquotes or double quotes, quotes included. */
        QUOTED_NAME,
        /** A 'string'; the token text is its content, with '' read as one quote. */
        STRING,
        INTEGER,
        /** A number with a fraction, such as 1.5. */
        NUMBER,
        /** An operator or punctuation mark. */
        SYMBOL,
        EOF
    }

    public static final class Token {
        public final Kind kind;
        /** The text as written; for a string, its content. */
        public final String text;
        /** The text exactly as written. */
        public final String raw;
        public final int pos;
        /** The comments written right before the token, with their delimiters. */
        public final List<String> comments;

        Token(Kind kind, String text, String raw, int pos, List<String> comments) {
            this.kind = kind;
            this.text = text;
            this.raw = raw;
            this.pos = pos;
            this.comments = comments;
        }
    }

    private static final String[] SYMBOLS = {"<=>", "<=", "<>", "<<", ">=", ">>", "!=", "||", "&&"};
    private static final String SINGLE_SYMBOLS = "(),;.=<>+-*/%!~&|^";

    private final String sql;
    private final List<Token> tokens = new ArrayList<Token>();
    private int index;

    public Lexer(String sql) {
        this.sql = sql;
        scan();
    }

    public Token token() {
        return tokens.get(index);
    }

    /**
     * The token ahead positions after the current one (the end token past the end).
     */
    public Token peek(int ahead) {
        return tokens.get(Math.min(index + ahead, tokens.size() - 1));
    }

    public void next() {
        if (index < tokens.size() - 1) {
            index++;
        }
    }

    public int mark() {
        return index;
    }

    public void reset(int mark) {
        index = mark;
    }

    /**
     * An error at the given token: "syntax error at line L, column C: expected ..., found '...'".
     */
    public ParserException error(String expected, Token token) {
        String found = token.kind == Kind.EOF ? "end of input" : "'" + token.raw + "'";
        return error("expected " + expected + ", found " + found, token.pos);
    }

    private ParserException error(String message, int pos) {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < pos; i++) {
            if (sql.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return new ParserException("syntax error at line " + line + ", column " + (pos - lineStart + 1) + ": " + message);
    }

    private void scan() {
        List<String> comments = new ArrayList<String>();
        int n = sql.length();
        int i = 0;
        for (;;) {
            while (i < n) {
                char c = sql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '#'
                        || sql.startsWith("--", i) && (i + 2 == n || Character.isWhitespace(sql.charAt(i + 2)))) {
                    int end = sql.indexOf('\n', i);
                    end = end < 0 ? n : end;
                    comments.add(sql.substring(i, end).trim());
                    i = end;
                } else if (sql.startsWith("/*", i)) {
                    int end = sql.indexOf("*/", i + 2);
                    if (end < 0) {
                        throw error("expected */, found end of input", n);
                    }
                    comments.add(sql.substring(i, end + 2));
                    i = end + 2;
                } else {
                    break;
                }
            }
            List<String> before = comments.isEmpty() ? Collections.<String>emptyList() : comments;
            if (i >= n) {
                tokens.add(new Token(Kind.EOF, "", "", n, before));
                return;
            }
            int start = i;
            char c = sql.charAt(i);
            Kind kind;
            String text = null;
            if (isDigit(c)) {
                kind = Kind.INTEGER;
                i = digits(i);
                if (i + 1 < n && sql.charAt(i) == '.' && isDigit(sql.charAt(i + 1))) {
                    kind = Kind.NUMBER;
                    i = digits(i + 1);
                }
            } else if (Character.isLetter(c) || c == '_') {
                kind = Kind.IDENTIFIER;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
                    i++;
                }
            } else if (c == '\'' || c == '`' || c == '"') {
                kind = c == '\'' ? Kind.STRING : Kind.QUOTED_NAME;
                StringBuilder content = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) {
                        throw error("expected closing " + c + ", found end of input", n);
                    }
                    if (sql.charAt(i) == c) {
                        if (i + 1 < n && sql.charAt(i + 1) == c) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    content.append(sql.charAt(i));
                }
                i++;
                if (kind == Kind.STRING) {
                    text = content.toString();
                }
            } else {
                kind = Kind.SYMBOL;
                int length = SINGLE_SYMBOLS.indexOf(c) >= 0 ? 1 : 0;
                for (String symbol : SYMBOLS) {
                    if (sql.startsWith(symbol, i)) {
                        length = symbol.length();
                        break;
                    }
                }
                if (length == 0) {
                    throw error("expected a token, found '" + c + "'", i);
                }
                i += length;
            }
            String raw = sql.substring(start, i);
            tokens.add(new Token(kind, text == null ? raw : text, raw, start, before));
            comments = new ArrayList<String>();
        }
    }

    private int digits(int i) {
        while (i < sql.length() && isDigit(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
