/*
 * Formats times for display: media durations as mm:ss or hh:mm:ss, chat timestamps relative to a
 * cached current date, plain dates, and the current weekday with a 12-hour clock.
 * refreshCurrentDate fills the static current fields that formatChatTime compares against. It must
 * run first and again after the date changes, because until then those fields are 0.
 */
package com.pelledor.alade.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtil {

    /**
     * A shared snapshot of the date, written only by refreshCurrentDate. currentMonth is
     * zero-based like Calendar.MONTH.
     */
    public static int currentYear;
    public static int currentMonth;
    public static int currentWeek;
    public static int currentDay;

    public static int weekdayToNumber(String weekday){
        // Matches without regard to case and returns Calendar's DAY_OF_WEEK numbering, Sunday 1 to
        // Saturday 7. Any other text gives -1.
        switch (weekday.toLowerCase()){
            case "sunday":
                return 1;
            case "monday":
                return 2;
            case "tuesday":
                return 3;
            case "wednesday":
                return 4;
            case "thursday":
                return 5;
            case "friday":
                return 6;
            case "saturday":
                return 7;
            default:
                return -1;
        }
    }

    public static String formatDuration(int millisDuration) {

        // 86400000 is one day in milliseconds, and any longer value prints as 00:00.
        if (millisDuration >= 86400000) { // 正常情况下不会超过1天
            millisDuration = 0;
        }

        // Hours appear only from 3600000 ms up: 3725000 gives 01:02:05, while 65000 gives 01:05.
        return formatMillis(millisDuration, millisDuration >= 3600000);
    }

    public static String formatDurationPair(int millisDurationNow, int millisDurationTotal) {

        if (millisDurationTotal >= 86400000) { // 正常情况下不会超过1天
            millisDurationTotal = 0;
        }

        // Both halves use the total's hour decision so they line up, e.g. now 65000 with total
        // 3725000 gives 00:01:05 / 01:02:05.
        boolean isOverAnHour = millisDurationTotal >= 3600000;

        String now = formatMillis(millisDurationNow, isOverAnHour);
        String total = formatMillis(millisDurationTotal, isOverAnHour);

        return now + " / " + total;
    }

    public static String formatMillis(int millisDuration, boolean isOverAnHour) {
        // Negative input prints as 00:00.
        if (millisDuration < 0) {
            millisDuration = 0;
        }

        // Whole hours, then minutes, then seconds are taken off in turn, and leftover milliseconds
        // are dropped.
        int hour = millisDuration / 3600000;
        millisDuration -= hour * 3600000;
        int minute = millisDuration / 60000;
        millisDuration -= minute * 60000;
        int second = millisDuration / 1000;

        String text = String.format("%02d:%02d", minute, second);
        // When hours are not requested they are left out, so 3725000 with false shows 02:05.
        if (isOverAnHour) {
            text = String.format("%02d:", hour) + text;
        }
        return text;
    }

    public static String formatChatTime(long timeInMillis) {

        GregorianCalendar ca = new GregorianCalendar();
        ca.setTimeInMillis(timeInMillis); // 时间戳转换成Date

        SimpleDateFormat dateFormat; // 设置时间格式

        // 判断是今天，昨天，去年
        if (ca.get(Calendar.YEAR) < currentYear)
        { // 如果是去年
            // Any year before currentYear gets the full date with time.
            dateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA); // 如 2015年9月9日 19:45
        }
        else if (ca.get(Calendar.MONTH) == currentMonth && currentDay - ca.get(Calendar.DAY_OF_MONTH) <= 1)
        { // 如果是今年同月
            // Reached only in currentMonth with a day no more than one before currentDay. A gap of
            // exactly 1 gives the 昨天 form, e.g. day 14 when currentDay is 15. A gap of 0 or less
            // shows only the time.
            if (currentDay - ca.get(Calendar.DAY_OF_MONTH) == 1)
            { // 如果是昨天
                dateFormat = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            }
            else
            { // 如果是今天
                dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            }
        }
        else
        { // 如果上个月或大前天
            // Other months, and days two or more back, get the full date.
            dateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA);
        }

        return dateFormat.format(new Date(timeInMillis));
    }

    public static String formatDateTime(Date date)
    {
        // Uses the default locale, unlike the CHINA locale in the other formatters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static void refreshCurrentDate() {
        GregorianCalendar ca = new GregorianCalendar();

        currentYear = ca.get(Calendar.YEAR);
        currentMonth = ca.get(Calendar.MONTH);
        currentWeek = ca.get(Calendar.WEEK_OF_MONTH);
        // Calendar.DATE is the day of the month, which formatChatTime compares with DAY_OF_MONTH.
        currentDay = ca.get(Calendar.DATE);
    }

    public static String formatYearMonth(long timeInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);

        return dateFormat.format(new Date(timeInMillis));
    }
    /**
     * 获取当前时间，返回一个String
     * @return formatTime
     */
    public static String getWeekTimeText() {
        StringBuilder text = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int week = cal.get(Calendar.DAY_OF_WEEK);
        // HOUR is the 12-hour field from 0 to 11, so noon shows as 下午0.
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int ampm = cal.get(Calendar.AM_PM);

        text.append("星期");
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Each case adds the day name, a
        // space, the AM or PM label, the unpadded hour and a two-digit minute, e.g. Monday 14:05
        // gives 星期一 下午2:05.
        switch (week) {
            case 1:
                text.append("日");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            case 2:
                text.append("一");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            case 3:
                text.append("二");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            case 4:
                text.append("三");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            case 5:
                text.append("四");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            case 6:
                text.append("五");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            case 7:
                text.append("六");
                text.append(" ");
                text.append(ampm == 0?"上午":"下午");
                text.append(""+hour);
                text.append(":"+(minute<10?("0"+minute):minute));
                break;
            default:
                break;
        }
        // Logs the text at error level on every call.
        Log.e("TimeUtil",text.toString());
        return text.toString();
    }



}
