package com.alibaba.fastsql.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date helpers for MySQL text: parsing date literals and translating DATE_FORMAT patterns.
 */
public final class MySqlUtils {
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?: (\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?)?");

    private MySqlUtils() {
    }

    /**
     * Parses yyyy-MM-dd or yyyy-MM-dd HH:mm:ss, with an optional fraction of up to nine digits, in
     * the given zone (the JVM default zone when null). Any other text, or a day that does not
     * exist, gives null.
     */
    public static Date parseDate(String text, TimeZone timeZone) {
        if (text == null) {
            return null;
        }
        Matcher matcher = DATE_TIME.matcher(text.trim());
        if (!matcher.matches()) {
            return null;
        }

        Calendar calendar = timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
        calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
        if (matcher.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }
        String fraction = matcher.group(7);
        if (fraction != null) {
            String millis = (fraction + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
        }

        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Translates a MySQL DATE_FORMAT pattern such as '%Y-%m-%d %H:%i:%s' into the equivalent
     * SimpleDateFormat ('yyyy-MM-dd HH:mm:ss'). Text outside the specifiers is kept literally.
     */
    public static SimpleDateFormat toJavaFormat(String format) {
        StringBuilder pattern = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < format.length(); ++i) {
            char ch = format.charAt(i);
            if (ch == '%' && i + 1 < format.length()) {
                String javaPart = javaPattern(format.charAt(++i));
                if (javaPart != null) {
                    pattern.append(javaPart);
                    quoted = false;
                    continue;
                }
                ch = format.charAt(i);
            }
            quoted = appendLiteral(pattern, ch, quoted);
        }
        return new SimpleDateFormat(pattern.toString());
    }

    private static String javaPattern(char specifier) {
        switch (specifier) {
            case 'Y':
                return "yyyy";
            case 'y':
                return "yy";
            case 'm':
                return "MM";
            case 'c':
                return "M";
            case 'd':
                return "dd";
            case 'e':
                return "d";
            case 'H':
                return "HH";
            case 'k':
                return "H";
            case 'h':
            case 'I':
                return "hh";
            case 'l':
                return "h";
            case 'i':
                return "mm";
            case 's':
            case 'S':
                return "ss";
            case 'f':
                return "SSS";
            case 'p':
                return "a";
            case 'M':
                return "MMMM";
            case 'b':
                return "MMM";
            case 'W':
                return "EEEE";
            case 'a':
                return "EEE";
            case 'j':
                return "DDD";
            case 'T':
                return "HH:mm:ss";
            case 'r':
                return "hh:mm:ss a";
            default:
                return null;
        }
    }

    /**
     * Appends one literal character. Letters are quoted, a run of them inside one pair of quotes;
     * returns whether the pattern now ends in such a quoted run.
     */
    private static boolean appendLiteral(StringBuilder pattern, char ch, boolean quoted) {
        boolean letter = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
        if (quoted && (letter || ch == '\'')) {
            pattern.insert(pattern.length() - 1, ch == '\'' ? "''" : String.valueOf(ch));
            return true;
        }
        if (ch == '\'') {
            pattern.append("''");
        } else if (letter) {
            pattern.append('\'').append(ch).append('\'');
        } else {
            pattern.append(ch);
        }
        return letter;
    }
}
