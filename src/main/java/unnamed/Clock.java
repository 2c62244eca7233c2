/*
 * Keeps one shared wall-clock snapshot split into year, month, day, hour, minute and second.
 * getInstance creates the object on first use and re-reads the system time on every call,
 * recomputing every field. update re-reads the time more cheaply: it moves the minute only when
 * the second wraps back, the hour only when the minute also wraps back, and recomputes the date
 * only when the hour decreases. formatTime returns an "HH:mm" string only when the minute differs
 * from the one it last formatted, so callers can skip a redraw when it returns null.
 */
package unnamed;

import java.util.Calendar;

/**
 * 时间类
 **/
public final class Clock {
    /** 当前时间全局变量 */
    private static Clock instance;

    private long zoneOffset;

    private long timeMillis;

    /** 日期时间 */
    private int hour;

    private int minute;

    private int second;

    private int lastMinute = -1;

    public int year;

    public int month;

    public int day;

    private Clock() {
    }

    /** 获取当前时间全局变量 */
    public static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        // 计算标准时间
        Clock clock = instance;
        int tmp;
        // The raw offset leaves out daylight saving; it is kept in a field so update can reuse it
        // without another Calendar lookup.
        clock.zoneOffset = Calendar.getInstance().getTimeZone().getRawOffset();
        clock.timeMillis = System.currentTimeMillis();
        // With the emulator flag set, a fixed eight-hour shift replaces the device offset. From
        // here on timeMillis is local time, so the plain modulo arithmetic below yields local
        // fields.
        if (Application.a.isWtk) {
            clock.timeMillis += 8 * 3600 * 1000;
        } else {
            clock.timeMillis += clock.zoneOffset;
        }
        instance.computeDate();
        // Example: timeMillis 90061000 (one day, 1 h, 1 min, 1 s) gives hour 90061000 % 86400000 /
        // 3600000 = 1, and likewise minute 1 and second 1.
        tmp = (int) (instance.timeMillis % (24 * 3600 * 1000) / (3600 * 1000));
        instance.hour = tmp;
        tmp = (int) (instance.timeMillis % (3600 * 1000) / (60 * 1000));
        instance.minute = tmp;
        tmp = (int) (instance.timeMillis % (60 * 1000) / 1000);
        instance.second = tmp;
        
        return instance;
    }

    public final String formatTime() {
        // lastMinute starts at -1, so the first call always returns a string.
        if (lastMinute != minute) {
            lastMinute = minute;
            return new StringBuffer().append(padTwo(String.valueOf(instance.hour))).append(":")
                    .append(padTwo(String.valueOf(instance.minute))).toString();
        }
        return null;
    }

    public final void update() {
        timeMillis = System.currentTimeMillis();
        if (Application.a.isWtk) {
            timeMillis += 8 * 3600 * 1000;
        } else {
            timeMillis += zoneOffset;
        }
        int newSecond = (int) (timeMillis % (60 * 1000) / 1000);
        // Fields cascade: a smaller new second means the minute rolled over, a smaller new minute
        // means the hour rolled over, and a smaller new hour means midnight passed, so the date is
        // recomputed.
        if (newSecond != second) {
            if (newSecond < second) {
                int newMinute = (int) (timeMillis % (3600 * 1000) / (60 * 1000));
                if (newMinute != minute) {
                    if (newMinute < minute) {
                        int newHour = (int) (timeMillis % (24 * 3600 * 1000) / (3600 * 1000));
                        if (newHour != hour) {
                            if (newHour < hour) {
                                computeDate();
                            }
                            hour = newHour;
                        }
                    }
                    minute = newMinute;
                }
            }
            second = newSecond;
        }
        return;
    }

    /** 解析日期 */
    private void computeDate() {
        // Counts whole days since the epoch, subtracts year lengths from 1970 upward, then month
        // lengths, and leaves a 1-based day. Example: day count 31 is past the 31 days of January
        // 1970, which yields month 2, day 1.
        year = 1970;
        long tmpSeq = timeMillis / (24 * 3600 * 1000);
        int tmpYear = isLeapYear(year) ? 366 : 365;
        // After this loop tmpYear holds the days through the end of the current year, so the next
        // step subtracts that year to leave the days before it.
        while ((tmpSeq - tmpYear) >= 0) {
            year++;
            tmpYear += isLeapYear(year) ? 366 : 365;
        }
        tmpYear -= isLeapYear(year) ? 366 : 365;
        month = 1;
        int preddayOfYear = (int) tmpSeq - tmpYear;
        tmpYear = 0;
        tmpSeq = 0;
        // month++ moves past each month whose length is added. When the sum overshoots, the last
        // month is taken back below.
        while ((preddayOfYear - tmpYear) > 0) {
            switch (month++) {
                case 4:
                case 6:
                case 9:
                case 11:
                    tmpSeq = 30;
                    break;
                case 2:
                    if (isLeapYear(year)) {
                        tmpSeq = 29;
                    } else {
                        tmpSeq = 28;
                    }
                    break;
                default:
                    tmpSeq = 31;
                    break;
            }
            tmpYear += tmpSeq;
        }
        // Equal sums mean the day count lands exactly on a month start, where month has already
        // advanced, so day is 1.
        if (preddayOfYear < tmpYear) {
            month--;
            tmpYear -= tmpSeq;
            day = preddayOfYear - tmpYear + 1;
        } else {
            day = 1;
        }
    }

    
    /** 判断闰年 */
    private static boolean isLeapYear(int year) {
        // Gregorian rule: 2000 is a leap year, 1900 is not.
        return (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0));
    }

    private static String padTwo(String str) {
        // Pads one digit with a zero, so "7" becomes "07". Longer strings pass through unchanged.
        if (str.length() < 2) {
            str = new StringBuffer().append("0").append(str).toString();
        }
        return str;
    }
}
