/*
 * Date helpers built on Calendar and SimpleDateFormat. getDeFaultExpDate parses its constant
 * through parseShortDate, so both use the same strict yyyy-MM-dd parsing.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：当天零点、价格记录的默认失效日期、短日期解析。
 */
public final class DateUtils {
    private static final String DEFAULT_EXP_DATE = "2999-12-31";

    private DateUtils() {
    }

    /** 当天零点；null 返回 null。 */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar uses the default time zone, so the start of day is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 未失效价格记录的默认失效日期。 */
    public static Date getDeFaultExpDate() {
        return parseShortDate(DEFAULT_EXP_DATE);
    }

    /** 解析 yyyy-MM-dd；空文本或无法解析时返回 null。 */
    public static Date parseShortDate(String text) {
        if (CadEmptyUtils.isEmpty(text)) {
            return null;
        }
        // A new formatter per call, since SimpleDateFormat keeps state; non-lenient parsing
        // rejects dates such as 2024-02-30 instead of rolling them over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            // Surrounding spaces are trimmed before parsing.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
