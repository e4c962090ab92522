/*
 * Hashes a name into a 64-bit value with FNV-1a, after SQLUtils.normalize, folding ASCII capitals
 * to lower case so "Count" and "COUNT" give one value. Constants holds precomputed hashes of
 * names, built with hashCode64 itself. A value found there therefore equals hashCode64 of the same
 * name in any letter case, and callers can compare a parsed name's hash with a constant as a plain
 * long.
 */
package com.alibaba.fastsql.util;

import com.alibaba.fastsql.sql.SQLUtils;

/**
 * 64-bit FNV-1a hashes of names. Letters are folded to lower case first, and one pair of surrounding
 * quotes ('...', "..." or `...`) is ignored, so a name hashes the same in any letter case, quoted or not.
 */
public final class FnvHash {
    /**
     * The 64-bit FNV offset basis, the hash of the empty string. It is a constant expression, so
     * Constants' initializers see its value even while this class is still being initialized.
     */
    private static final long BASIC = 0xcbf29ce484222325L;
    /**
     * The 64-bit FNV prime. Each character is mixed in by xor and then multiplied by this value.
     */
    private static final long PRIME = 0x100000001b3L;

    /**
     * Only static members, so no instances.
     */
    private FnvHash() {
    }

    /**
     * A null name gives 0 and an empty name gives BASIC unchanged, so the two cases stay apart.
     */
    public static long hashCode64(String name) {
        if (name == null) {
            return 0;
        }
        // Runs before the loop, so whatever normalize removes or changes never reaches the hash.
        name = SQLUtils.normalize(name);
        long hash = BASIC;
        // Walks UTF-16 code units, not bytes. A character above 0xFF is xored in whole, as one
        // value up to 0xFFFF.
        for (int i = 0; i < name.length(); ++i) {
            char ch = name.charAt(i);
            // Only ASCII A to Z are folded. Other capitals, such as accented letters, hash as
            // written, so their case still matters.
            if (ch >= 'A' && ch <= 'Z') {
                // In ASCII each capital is 32 below its lower-case letter, for example 'A' (65)
                // becomes 'a' (97).
                ch = (char) (ch + 32);
            }
            // The xor comes before the multiply, which is the FNV-1a order. Swapping the two lines
            // would give different hashes and break every match against Constants.
            hash ^= ch;
            // The multiply wraps modulo 2^64 through long overflow, so the hash stays 64 bits and
            // needs no masking.
            hash *= PRIME;
        }
        // The result may be negative, because the whole long is used with no sign handling.
        return hash;
    }

    /**
     * Hashes of the type and function names that the optimizer rules test for; one constant
     * serves both as a type name and as a function name.
     */
    public static final class Constants {
        /**
         * A holder of constants only, never instantiated.
         */
        private Constants() {
        }

        /**
         * Each constant is computed when Constants is first used. The spelling of the argument
         * does not matter for case, since hashCode64 folds it, so "adddate" would give the same
         * value.
         */
        public static final long ADDDATE = hashCode64("ADDDATE");
        public static final long ADDTIME = hashCode64("ADDTIME");
        public static final long ADD_MONTHS = hashCode64("ADD_MONTHS");
        public static final long ANN = hashCode64("ANN");
        public static final long ANN_DISTANCE = hashCode64("ANN_DISTANCE");
        public static final long BIGINT = hashCode64("BIGINT");
        public static final long BITAND = hashCode64("BITAND");
        public static final long BOOLEAN = hashCode64("BOOLEAN");
        public static final long CHAR = hashCode64("CHAR");
        public static final long CHARACTER_LENGTH = hashCode64("CHARACTER_LENGTH");
        /**
         * CHAR_LENGTH and CHARACTER_LENGTH are different strings and get separate constants, so a
         * rule accepting either name must test both.
         */
        public static final long CHAR_LENGTH = hashCode64("CHAR_LENGTH");
        public static final long CLOB = hashCode64("CLOB");
        public static final long COALESCE = hashCode64("COALESCE");
        public static final long CONCAT = hashCode64("CONCAT");
        public static final long CONVERT_TZ = hashCode64("CONVERT_TZ");
        public static final long COUNT = hashCode64("COUNT");
        public static final long CURDATE = hashCode64("CURDATE");
        public static final long CURRENT_DATE = hashCode64("CURRENT_DATE");
        public static final long CURRENT_TIME = hashCode64("CURRENT_TIME");
        public static final long CURRENT_TIMESTAMP = hashCode64("CURRENT_TIMESTAMP");
        public static final long DATE = hashCode64("DATE");
        public static final long DATEADD = hashCode64("DATEADD");
        public static final long DATEDIFF = hashCode64("DATEDIFF");
        public static final long DATETIME = hashCode64("DATETIME");
        /**
         * The underscore is hashed like any other character, so DATE_ADD and DATEADD above differ
         * and both need listing.
         */
        public static final long DATE_ADD = hashCode64("DATE_ADD");
        public static final long DATE_FORMAT = hashCode64("DATE_FORMAT");
        public static final long DATE_SUB = hashCode64("DATE_SUB");
        public static final long DATE_TRUNC = hashCode64("DATE_TRUNC");
        public static final long DAYNAME = hashCode64("DAYNAME");
        public static final long DAYOFMONTH = hashCode64("DAYOFMONTH");
        public static final long DAYOFWEEK = hashCode64("DAYOFWEEK");
        public static final long DAYOFYEAR = hashCode64("DAYOFYEAR");
        public static final long DBTIMEZONE = hashCode64("DBTIMEZONE");
        public static final long DECIMAL = hashCode64("DECIMAL");
        public static final long DECODE = hashCode64("DECODE");
        public static final long DOUBLE = hashCode64("DOUBLE");
        public static final long FLOAT = hashCode64("FLOAT");
        public static final long FROM_UNIXTIME = hashCode64("FROM_UNIXTIME");
        public static final long GET_FORMAT = hashCode64("GET_FORMAT");
        public static final long GREATEST = hashCode64("GREATEST");
        public static final long GROUP_CONCAT = hashCode64("GROUP_CONCAT");
        public static final long HOUR = hashCode64("HOUR");
        public static final long IF = hashCode64("IF");
        public static final long IFNULL = hashCode64("IFNULL");
        public static final long INT = hashCode64("INT");
        public static final long INTEGER = hashCode64("INTEGER");
        public static final long INTERVAL = hashCode64("INTERVAL");
        public static final long ISNULL = hashCode64("ISNULL");
        public static final long JSON_ARRAY_GET = hashCode64("JSON_ARRAY_GET");
        public static final long JSON_EXTRACT = hashCode64("JSON_EXTRACT");
        public static final long JSON_EXTRACT_SCALAR = hashCode64("JSON_EXTRACT_SCALAR");
        public static final long LCASE = hashCode64("LCASE");
        public static final long LEAST = hashCode64("LEAST");
        public static final long LEFT = hashCode64("LEFT");
        public static final long LOCALTIME = hashCode64("LOCALTIME");
        public static final long LOCALTIMESTAMP = hashCode64("LOCALTIMESTAMP");
        public static final long LOCATE = hashCode64("LOCATE");
        public static final long LONG = hashCode64("LONG");
        public static final long MAX = hashCode64("MAX");
        public static final long MIN = hashCode64("MIN");
        public static final long MINUTE = hashCode64("MINUTE");
        public static final long MONTHNAME = hashCode64("MONTHNAME");
        public static final long MONTH_BETWEEN = hashCode64("MONTH_BETWEEN");
        public static final long NULLIF = hashCode64("NULLIF");
        public static final long NUMBER = hashCode64("NUMBER");
        public static final long NUMERIC = hashCode64("NUMERIC");
        public static final long NVL = hashCode64("NVL");
        /**
         * Digits are not folded, so NVL2 only matches a name spelled with the digit 2 at the end.
         */
        public static final long NVL2 = hashCode64("NVL2");
        public static final long POSITION = hashCode64("POSITION");
        public static final long REAL = hashCode64("REAL");
        public static final long REGEXP_SUBSTR = hashCode64("REGEXP_SUBSTR");
        public static final long RIGHT = hashCode64("RIGHT");
        public static final long ROUND = hashCode64("ROUND");
        public static final long SECOND = hashCode64("SECOND");
        public static final long SESSIONTIMEZONE = hashCode64("SESSIONTIMEZONE");
        public static final long SMALLINT = hashCode64("SMALLINT");
        public static final long SPACE = hashCode64("SPACE");
        public static final long STRING = hashCode64("STRING");
        public static final long STR_TO_DATE = hashCode64("STR_TO_DATE");
        public static final long SUBDATE = hashCode64("SUBDATE");
        public static final long SUBSTR = hashCode64("SUBSTR");
        /**
         * SUBSTR and SUBSTRING hash differently, so each spelling needs its own constant.
         */
        public static final long SUBSTRING = hashCode64("SUBSTRING");
        public static final long SUM = hashCode64("SUM");
        public static final long SYSTIMESTAMP = hashCode64("SYSTIMESTAMP");
        public static final long TEXT = hashCode64("TEXT");
        public static final long TIME = hashCode64("TIME");
        public static final long TIMEDIFF = hashCode64("TIMEDIFF");
        public static final long TIMESTAMP = hashCode64("TIMESTAMP");
        public static final long TIMESTAMPADD = hashCode64("TIMESTAMPADD");
        public static final long TIMESTAMPDIFF = hashCode64("TIMESTAMPDIFF");
        public static final long TINYINT = hashCode64("TINYINT");
        public static final long TO_BASE64 = hashCode64("TO_BASE64");
        public static final long TO_CHAR = hashCode64("TO_CHAR");
        public static final long TO_TIMESTAMP = hashCode64("TO_TIMESTAMP");
        public static final long TO_UNIXTIME = hashCode64("TO_UNIXTIME");
        public static final long TRIM = hashCode64("TRIM");
        public static final long TRUNC = hashCode64("TRUNC");
        public static final long TRUNCATE = hashCode64("TRUNCATE");
        public static final long UCASE = hashCode64("UCASE");
        public static final long UDF_SYS_ROWCOUNT = hashCode64("UDF_SYS_ROWCOUNT");
        public static final long UNIX_TIMESTAMP = hashCode64("UNIX_TIMESTAMP");
        public static final long VARCHAR = hashCode64("VARCHAR");
        public static final long WEEK = hashCode64("WEEK");
        public static final long WEEKOFYEAR = hashCode64("WEEKOFYEAR");
        /**
         * A new name is added as one more line. Its value comes from the same hash, so nothing
         * else needs updating.
         */
        public static final long YEARMONTH = hashCode64("YEARMONTH");
    }
}
