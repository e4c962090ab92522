/*
 * Checks that ADSRewrite turns MySQL function and aggregate calls into the expected forms. Each
 * input select list is wrapped as a select over t, resolved against a freshly declared schema,
 * visited by the rule, and printed back. Resolution must run before the rule, because the declared
 * column types decide casts such as CAST(d AS TIMESTAMP). The zone argument picks the rule's
 * constructor, and the folding test shows that constant INTERVAL and two-argument date arithmetic
 * folds only when a zone is given.
 */
package com.alibaba.fastsql.sql.optimizer.rules;

import com.alibaba.fastsql.DbType;
import com.alibaba.fastsql.sql.SQLUtils;
import com.alibaba.fastsql.sql.ast.SQLStatement;
import com.alibaba.fastsql.sql.repository.SchemaRepository;
import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * ADSRewrite on function and aggregate calls: each pair is a select list over table t, rewritten
 * by a rule with the given time zone (none when null).
 */
public class ADSRewriteFunctionTest {
    /**
     * A zone with daylight saving, so the folding test can cross the 2020-03-08 gap, where 01:30
     * plus one hour prints as 03:30.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    /**
     * pairs alternates an input select list with its expected rewrite, so an odd count makes
     * pairs[i + 1] throw ArrayIndexOutOfBoundsException on the last input.
     */
    private static void check(TimeZone timeZone, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // A new repository per pair keeps each case's resolution apart from the others.
            SchemaRepository repo = new SchemaRepository(DbType.mysql);
            // These types drive the expected casts: s is VARCHAR, so to_base64 wraps it in CAST(s
            // AS VARBINARY), and d is DATE, so dayofyear casts it to TIMESTAMP. Names such as x, y
            // and z are not columns of t, so the cases that use them show how an operand of
            // unknown type is treated, for example nvl(x, 1.5) becoming COALESCE(TRY_CAST(x AS
            // DOUBLE), 1.5).
            repo.acceptDDL("CREATE TABLE t (id BIGINT, i INT, s VARCHAR(20), c CHAR(4), d DATE, ts TIMESTAMP,"
                    + " tm TIME, dec DECIMAL(10, 2), f FLOAT, b BOOLEAN, j VARCHAR(100))");
            // The input is wrapped exactly as the expected text is wrapped in the assertion below,
            // so the comparison covers only the select list.
            List<SQLStatement> stmts = SQLUtils.parseStatements("SELECT " + pairs[i] + " FROM t", DbType.mysql);
            // A rule is built per pair; with a null zone the no-argument constructor is used.
            ADSRewrite rule = timeZone == null ? new ADSRewrite() : new ADSRewrite(timeZone);
            for (SQLStatement stmt : stmts) {
                // Binding columns to the DDL first gives them the types the rule reads when it
                // chooses casts.
                repo.resolve(stmt);
                stmt.accept(rule);
            }
            // The input list is the assertion message, so a failure names the pair that broke.
            assertEquals(pairs[i], "SELECT " + pairs[i + 1] + " FROM t", SQLUtils.toSQLString(stmts, DbType.mysql));
        }
    }

    /**
     * Each case renames or reshapes a call by name, argument count or argument type. For example,
     * LOCATE('b', s, 3) becomes IF(STRPOS(SUBSTR(s, 3), 'b') > 0, STRPOS(SUBSTR(s, 3), 'b') + 2,
     * 0): a match at position 1 of the suffix lies at 1 + 2 = 3 in s. A start of 0 prints - 1, and
     * a column start prints + (i - 1).
     */
    @Test
    public void renamesAndReshapesCalls() {
        // Constant null handling folds: IFNULL(NULL, 5) prints 5 and nvl('a', 'b') prints 'a'.
        // Calls of an unsupported shape stay as written, such as decode(i, 1) and
        // GROUP_CONCAT('x'). Bare CURRENT_TIMESTAMP and current_date become now() and curdate().
        check(NEW_YORK,
                "dayofmonth(d), DayOfWeek(d), dayname(d), MonthName(d), dayofyear(d), DAYOFYEAR('2020-01-01')",
                "DAY_OF_MONTH(d), DAY_OF_WEEK(d), DATE_FORMAT(d, '%W'), DATE_FORMAT(d, '%M'),"
                        + " DAY_OF_YEAR(CAST(d AS TIMESTAMP)), DAY_OF_YEAR(TIMESTAMP '2020-01-01')",
                "From_Unixtime(i, '%Y-%m-%d %H:%i:%s UTC'), from_unixtime(i, 'yyyy'), to_base64(s), month_between(d, ts)",
                "From_Unixtime(i, 'yyyy-MM-dd HH:mm:ss ''UTC'''), from_unixtime(i, 'yyyy'), to_base64(CAST(s AS VARBINARY)),"
                        + " DATE_DIFF('MONTH', d, ts)",
                "hour(ts), Minute('10:00:00'), SECOND(t.ts)",
                "hour(CAST(ts AS TIME)), Minute(CAST('10:00:00' AS TIME)), SECOND(t.ts)",
                "TimestampAdd(DAY, 1, '2020-01-01'), timestampadd(HOUR, 1, '2020-01-01 00:00:00'),"
                        + " TIMESTAMPDIFF(DAY, d, ts), timestampdiff(SECOND, '10:00:00', '2020-01-01 00:00:00')",
                "DATE_ADD('DAY', 1, DATE '2020-01-01'), DATE_ADD('HOUR', 1, TIMESTAMP '2020-01-01 00:00:00'),"
                        + " DATE_DIFF('DAY', CAST(d AS TIMESTAMP), CAST(ts AS TIMESTAMP)),"
                        + " DATE_DIFF('SECOND', TIME '10:00:00', TIMESTAMP '2020-01-01 00:00:00')",
                "decode(i, 1, 'a', 2, 'b', 'c'), DECODE(i, 1, 'a'), decode(i, 1)",
                "CASE i WHEN 1 THEN 'a' WHEN 2 THEN 'b' ELSE 'c' END, CASE i WHEN 1 THEN 'a' END, decode(i, 1)",
                "WeekOfYear(d), position('a', s), POSITION('a', s, 2), yearmonth(d), YEARMONTH(CAST(s AS DATE))",
                "WEEK(d, 3), STRPOS('a', s), STRPOS(SUBSTR(s, 2), 'a'), DATE_FORMAT(CAST(d AS TIMESTAMP), '%Y-%m'),"
                        + " DATE_FORMAT(CAST(s AS DATE), '%Y-%m')",
                "timestamp(s, 'yyyy-MM-dd HH:mm:ss'), To_Timestamp(s, 'x'), date_sub(d, INTERVAL 3 DAY), SubDate(ts, 2),"
                        + " AddDate(i, 2)",
                "timestamp(s, '%Y-%m-%d %H:%i:%s'), DATE_PARSE(s, 'x'), DATE_ADD('DAY', -3, d), DATE_ADD('Day', -2, ts),"
                        + " DATE_ADD('Day', 2, i)",
                "curdate(), SysTimestamp(), timediff(ts, '10:00:00'), AddTime(tm, '01:00:00'), nvl2(s, 1, 2)",
                "CURDATE(), CURRENT_TIMESTAMP(), timediff(CAST(ts AS VARCHAR), '10:00:00'),"
                        + " AddTime(CAST(tm AS VARCHAR), '01:00:00'), IF(s IS NULL, 2, 1)",
                "Locate('a', s), LOCATE('b', s, 3), locate('b', s, 0), locate('b', s, i)",
                "STRPOS(s, 'a'), IF(STRPOS(SUBSTR(s, 3), 'b') > 0, STRPOS(SUBSTR(s, 3), 'b') + 2, 0),"
                        + " IF(STRPOS(SUBSTR(s, 0), 'b') > 0, STRPOS(SUBSTR(s, 0), 'b') - 1, 0),"
                        + " IF(STRPOS(SUBSTR(s, i), 'b') > 0, STRPOS(SUBSTR(s, i), 'b') + (i - 1), 0)",
                "trim(BOTH 'x' FROM s), Udf_Sys_RowCount(i), truncate(1.5, 0), left(s, 2), Right(s, 2)",
                "trim(s, 'x'), COUNT(i), truncate(DECIMAL '1.5', 0), PRESTO_LEFT(s, 2), PRESTO_RIGHT(s, 2)",
                "regexp_substr(s, 'a'), LCase(s), ucase(s), SUBSTRING(s FROM 2 FOR 3), substring(s FROM 2), space(3)",
                "REGEXP_EXTRACT(s, 'a'), LOWER(s), UPPER(s), SUBSTR(s, 2, 3), SUBSTRING(s FROM 2), rpad('', 3, ' ')",
                "LocalTimestamp(), localtime(), SessionTimeZone(), dbtimezone(), bitand(i, 3), Current_Time(),"
                        + " current_date(), CURRENT_TIMESTAMP()",
                "LOCALTIMESTAMPFUNC(), LOCALTIMEFUNC(), CURRENT_TIMEZONE(), CURRENT_TIMEZONE(), BITWISE_AND(i, 3),"
                        + " CURRENTTIMEFUNC(), curdate(), now()",
                "CURRENT_TIMESTAMP, current_date, Current_Time, LOCALTIME, localtimestamp",
                "now(), curdate(), CURRENTTIMEFUNC(), LOCALTIMEFUNC(), LOCALTIMESTAMPFUNC()",
                "JSON_EXTRACT_SCALAR(JSON_EXTRACT(j, '$.a'), '$.b'), json_extract(j, '$.a'), date_trunc('month', d),"
                        + " Char_Length(s), CHARACTER_LENGTH(s), char('65', i)",
                "JSON_EXTRACT_SCALAR(j, '$.a.b'), json_extract(j, '$.a'), date_trunc('month', d),"
                        + " LENGTH(s), LENGTH(s), char(65, CAST(i AS BIGINT))",
                "IFNULL(NULL, 5), nvl('a', 'b'), coalesce(x, y, z), ISNULL(s), isnull(x, y, z)",
                "5, 'a', COALESCE(x, y, z), s IS NULL, COALESCE(x, y, z)",
                "convert_tz(ts, '+00:00', '+08:00'), count(DISTINCT i, s), Group_Concat(i, s), GROUP_CONCAT('x')",
                "convert_tz(CAST(ts AS VARCHAR), '+00:00', '+08:00'), count(DISTINCT (i, s)),"
                        + " Group_Concat(CONCAT(CAST(i AS VARCHAR), s)), GROUP_CONCAT('x')");
    }

    /**
     * Literal date arithmetic is computed and printed as a DATE or TIMESTAMP literal. January 31
     * plus one month gives DATE '2020-02-29', and '2020-01-01 10:00:00' plus two hours gives
     * TIMESTAMP '2020-01-01 12:00:00'.
     */
    @Test
    public void foldsConstantDateArithmeticInTheTimeZone() {
        // Cases that stay as written: a text that is not a date ('abc', 'zz'), a WEEK unit, and a
        // 'year' unit. A bare date string with an hour unit is cast to DATE instead of folded.
        // Inside ts > ..., the bare date '2020-01-31' plus a day folds to a TIMESTAMP literal, to
        // match the compared column.
        check(NEW_YORK,
                "DATE_ADD('2020-01-31', INTERVAL 1 MONTH), date_add('2020-01-01 10:00:00', INTERVAL 2 HOUR)",
                "DATE '2020-02-29', TIMESTAMP '2020-01-01 12:00:00'",
                // the clocks skip 02:00-03:00 that night; midnight from a timestamp stays a timestamp
                "AddDate('2020-03-08 01:30:00', INTERVAL 1 HOUR), DateAdd(TIMESTAMP '2020-01-01 00:00:00', 1),"
                        + " date_add('2020-01-01', INTERVAL 1 SECOND)",
                "TIMESTAMP '2020-03-08 03:30:00', TIMESTAMP '2020-01-02 00:00:00', TIMESTAMP '2020-01-01 00:00:01'",
                "date_add('abc', INTERVAL 1 DAY), date_add(DATE '2020-01-01', INTERVAL 1 WEEK)",
                "date_add('abc', INTERVAL 1 DAY), date_add(DATE '2020-01-01', INTERVAL 1 WEEK)",
                "DATE_ADD(DATE '2020-01-01', 3, 'day'), date_add('MONTH', 1, DATE '2020-01-31'),"
                        + " date_add(TIMESTAMP '2020-01-31 10:00:00', 1, 'month'),"
                        + " date_add('Day', 1, TIMESTAMP '2020-01-31 10:00:00'), date_add('year', 1, DATE '2020-01-01')",
                "DATE '2020-01-04', DATE '2020-02-29', TIMESTAMP '2020-02-29 10:00:00', TIMESTAMP '2020-02-01 10:00:00',"
                        + " date_add('year', 1, DATE '2020-01-01')",
                "date_add('day', 3, '2020-01-31'), date_add('month', 1, '2020-01-31 10:00:00'),"
                        + " date_add('hour', 1, '2020-01-31'), date_add('day', 1, 'zz'), ts > date_add('day', 1, '2020-01-31')",
                "DATE '2020-02-03', TIMESTAMP '2020-02-29 10:00:00', date_add('hour', 1, CAST('2020-01-31' AS DATE)),"
                        + " date_add('day', 1, 'zz'), ts > TIMESTAMP '2020-02-01 00:00:00'",
                // DATE_SUB negates the amount as an expression, which the folding does not take
                "date_sub('2020-03-01', INTERVAL 1 DAY)", "DATE_ADD('DAY', -1, CAST('2020-03-01' AS DATE))");
        // without a time zone only the three-argument forms fold
        check(null,
                "DATE_ADD('2020-01-31', INTERVAL 1 MONTH), date_add(DATE '2020-01-01', 1), DATE_ADD(DATE '2020-01-01', 3, 'day')",
                "DATE_ADD('2020-01-31', INTERVAL 1 MONTH), date_add(DATE '2020-01-01', 1), DATE '2020-01-04'");
    }

    /**
     * No zone is given, so every rewrite here comes from argument types alone, not from folding.
     */
    @Test
    public void castsByArgumentType() {
        // DATEDIFF(a, b) becomes DATE_DIFF('DAY', b, a) with the operands reversed, and a non-date
        // operand is cast to DATE. With an unknown first operand, DATEDIFF(x, d) stays.
        // to_unixtime(ts - ts) collapses to ts - ts. In coalesce, an operand of a clashing type is
        // wrapped in TRY_CAST to the other operand's type: d next to i becomes TRY_CAST(d AS
        // BIGINT).
        check(null,
                "DateDiff(d, '2020-01-01'), datediff(s, 20200101), DATEDIFF(x, d), Add_Months(d, 1), ADD_MONTHS(s, 2)",
                "DATE_DIFF('DAY', DATE '2020-01-01', CAST(d AS DATE)), DATE_DIFF('DAY', DATE '20200101', CAST(s AS DATE)),"
                        + " DATEDIFF(x, d), DATE_ADD('MONTH', 1, d), DATE_ADD('MONTH', 2, CAST(s AS DATE))",
                "unix_timestamp(s), UNIX_TIMESTAMP(d), to_unixtime(ts - ts), To_UnixTime(ts + d)",
                "unix_timestamp(CAST(s AS TIMESTAMP)), UNIX_TIMESTAMP(d), ts - ts, To_UnixTime(ts + d)",
                "week(d), Week(i), WEEK(s, 1), week(d, 1), trunc(dec), Trunc(s), substr(d, 1, 4), Substring(c, 1)",
                "week(d, 0), Week(CAST(CAST(i AS VARCHAR) AS DATE), 0), WEEK(CAST(s AS DATE), 1), week(d, 1),"
                        + " TRUNCATE(dec), Trunc(s), SUBSTR(CAST(d AS VARCHAR), 1, 4), SUBSTR(c, 1)",
                "concat(i), CONCAT(s), concat(s, i, CAST(s AS VARCHAR), CAST(i AS CHAR), json_extract(j, '$.a'), x)",
                "concat(CAST(i AS VARCHAR), ''), CONCAT(s, ''), concat(s, CAST(i AS VARCHAR), s, CAST(i AS VARCHAR),"
                        + " JSON_EXTRACT_SCALAR(j, '$.a'), CAST(x AS VARCHAR))",
                "greatest(d, '2020-01-01', s), Least(ts, s), GREATEST(s, d)",
                "greatest(d, CAST('2020-01-01' AS DATE), CAST(s AS DATE)), Least(ts, CAST(s AS TIMESTAMP)), GREATEST(s, d)",
                "to_char(s, '%Y'), To_Char('2020-01-01', '%Y'), TO_CHAR(d, '%Y')",
                "DATE_FORMAT(CAST(s AS TIMESTAMP), '%Y'), DATE_FORMAT(TIMESTAMP '2020-01-01', '%Y'), DATE_FORMAT(d, '%Y')",
                "date_add(d, INTERVAL 3 HOUR), DATE_ADD(HOUR, 1, d), date_add('hour', 1, d), date_add('day', 1, s),"
                        + " date_add('day', 1, ts)",
                "DATE_ADD('HOUR', 3, CAST(d AS TIMESTAMP)), DATE_ADD(HOUR, 1, CAST(d AS TIMESTAMP)),"
                        + " date_add('hour', 1, CAST(d AS TIMESTAMP)), date_add('day', 1, CAST(s AS TIMESTAMP)),"
                        + " date_add('day', 1, ts)",
                "nullif('5', i), NULLIF(s, 5)", "nullif(5, i), NULLIF(CAST(s AS BIGINT), 5)",
                "coalesce(i, 0), nvl(x, 1.5), IFNULL(i, x), coalesce(s, c), coalesce(i, id)",
                "COALESCE(i, 0), COALESCE(TRY_CAST(x AS DOUBLE), 1.5), COALESCE(i, x), COALESCE(s, c), COALESCE(i, id)",
                "sum(coalesce(s, 0)), coalesce(i, 'x'), coalesce(s, 0), coalesce(f, i)",
                "sum(COALESCE(TRY_CAST(s AS BIGINT), 0)), COALESCE(TRY_CAST(i AS VARCHAR), 'x'),"
                        + " COALESCE(s, CAST(0 AS VARCHAR)), COALESCE(f, CAST(i AS DOUBLE))",
                "coalesce(d, i), coalesce(d, dec), IsNull(d, ts)",
                "COALESCE(TRY_CAST(d AS BIGINT), i), COALESCE(TRY_CAST(d AS DOUBLE), dec), COALESCE(TRY_CAST(d AS TIMESTAMP), ts)");
    }
}
