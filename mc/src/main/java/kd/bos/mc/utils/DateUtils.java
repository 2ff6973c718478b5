/*
 * Date helpers built on commons-lang: formatting the current time or a given Date with fixed
 * patterns, parsing "yyyy-MM-dd HH:mm:ss" text back into a Date, converting text between two
 * patterns, and simple day arithmetic. Parse failures become null or an empty string instead of
 * exceptions.
 */
package kd.bos.mc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;

/**
 * Extends the commons-lang DateUtils so its static helpers, such as parseDate, can be called
 * through this class.
 */
public class DateUtils extends org.apache.commons.lang.time.DateUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DateUtils.class);

    public static String getDate() {
        return getDate("yyyy-MM-dd");
    }

    public static String getDate(String pattern) {
        return DateFormatUtils.format(new Date(), pattern);
    }

    public static String getDate(Date date) {
        // A null date gives an empty string instead of throwing.
        if (Objects.isNull(date)) {
            return StringUtils.getEmpty();
        }
        return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getDate(long fastTime, String pattern) {
        return DateFormatUtils.format(new Date(fastTime), pattern);
    }

    public static Date getDateWithoutMs(Date date) {
        if (Objects.isNull(date)) {
            return null;
        }
        // Formats to whole seconds and parses back, dropping milliseconds; returns null if that
        // parse fails.
        return getDateByString(getDate(date.getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    public static Date getDateByString(String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            // Only this one pattern is tried; any other layout is logged and yields null.
            return parseDate(dateStr, new String[]{"yyyy-MM-dd HH:mm:ss"});
        } catch (Exception e) {
            LOGGER.error(String.format("时间[%s]转换异常：", dateStr), e);
        }
        return null;
    }

    public static String formatDate(Date date, Object... pattern) {
        if (date == null) {
            return null;
        }
        String formatDate;
        if (pattern != null && pattern.length > 0) {
            // Only the first pattern is used, through toString; with none, the date-only pattern
            // applies.
            formatDate = DateFormatUtils.format(date, pattern[0].toString());
        } else {
            formatDate = DateFormatUtils.format(date, "yyyy-MM-dd");
        }

        return formatDate;
    }

    public static String getTime() {
        return formatDate(new Date(), "HH:mm:ss");
    }

    public static String getInFormatDateTime() {
        // Produces the compact layout, with no separator between date and time, that
        // translateFormat(String, String) expects as input.
        return formatDate(new Date(), "yyyy-MM-ddHHmmss");
    }

    public static String translateFormat(String timeStr, String oldPattern, String newPattern) {
        if (StringUtils.isEmpty(timeStr)) {
            return StringUtils.getEmpty();
        }
        // Built per call because SimpleDateFormat is not thread-safe; text that fails to parse
        // returns an empty string.
        SimpleDateFormat sdf = new SimpleDateFormat(oldPattern);
        try {
            Date date = sdf.parse(timeStr);
            return DateFormatUtils.format(date, newPattern);
        } catch (ParseException e) {
            return StringUtils.getEmpty();
        }
    }

    public static String translateFormat(String timeStr, String pattern) {
        return translateFormat(timeStr, "yyyy-MM-ddHHmmss", pattern);
    }

    public static String getFormatDateTime() {
        return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 天转时间戳
     *
     * @param day 天数
     * @return 时间戳
     */
    public static long getDayTimestamp(int day) {
        // The long literal forces 64-bit multiplication: 30 days is 2,592,000,000 ms, beyond the
        // int range.
        return day * 86400000L;
    }

    public static Date getExpireTime() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Adds 90 calendar days to the current time in the default time zone.
        instance.add(Calendar.DATE, 90);
        return instance.getTime();

    }
}
