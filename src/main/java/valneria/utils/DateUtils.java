/*
 * Date helpers that turn "yyyyMMdd"-style strings into Date objects, measure day and second gaps
 * between millisecond timestamps, and build "yyyy/MM/dd" text for today, a week, a month period or
 * a year. Ranges are joined as "start~end", and a mode argument picks the range, the start only or
 * the end only. A mode that matches no branch gives an empty string. Week ranges read
 * main.startMonday to choose a Sunday or Monday start. Month ranges read the day numbers stored
 * under keyMonthStart and keyMonthEnd in the default SharedPreferences, where 0 means the plain
 * calendar month.
 */
package valneria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lib.valneria.main;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 提供給全系統使用的程式區
 */
public class DateUtils {

    /**
     * Returns null when fewer than 8 characters remain after separators are removed. Characters
     * past the eighth are ignored, a non-digit field throws NumberFormatException, and a null
     * argument throws NullPointerException. The time of day is left at the moment of the call, so
     * two calls on the same string give different Dates.
     */
    public static Date parseDate(String date)
    {
        Date returnDate = null;
        // Stripping both separators lets "2024/03/05", "2024-03-05" and "20240305" all reduce to
        // "20240305", which is read as year 2024, month 3, day 5.
        date = date.replace("/", "");
        date = date.replace("-", "");
        if(date.length() >= 8) {
            int year = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(4,6));
            int day = Integer.parseInt(date.substring(6,8));


            Calendar cal = Calendar.getInstance();
            // Calendar months count from 0, so month 3 is stored as 2. The calendar is lenient, so
            // month 13 rolls into January of the next year.
            cal.set(year, month - 1, day);

            returnDate = cal.getTime();
        }

        return returnDate;
    }

    /**
     * Parses the same way as parseDate, then moves by days, which may be negative. For example,
     * "2024-12-30" with 3 gives 2025/01/02.
     */
    public static Date parseDateAddDays(String date, int days){
        Date returnDate = null;
        date = date.replace("/", "");
        date = date.replace("-", "");
        if(date.length() >= 8) {
            int year = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(4,6));
            int day = Integer.parseInt(date.substring(6,8));

            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day);
            // Only the hour is reset. Minutes, seconds and milliseconds keep the values from the
            // moment of the call.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.add(Calendar.DAY_OF_YEAR,days);

            returnDate = cal.getTime();
        }
        return returnDate;
    }

    /**
     * Here year is the number of years to add, and the local years holds the parsed year. Adding
     * from 29 February clamps to the 28th, so "20240229" with 1 gives 2025/02/28.
     */
    public static Date parseDateAddYears(String date, int year){
        Date returnDate = null;
        date = date.replace("/", "");
        date = date.replace("-", "");
        if(date.length() >= 8) {
            int years = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(4,6));
            int day = Integer.parseInt(date.substring(6,8));

            Calendar cal = Calendar.getInstance();
            cal.set(years, month - 1, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.add(Calendar.YEAR, year);

            returnDate = cal.getTime();
        }
        return  returnDate;
    }

    /**
     * Adding months clamps the day to the target month's length, so "20240131" with 1 gives
     * 2024/02/29.
     */
    public static Date parseDateAddMonths(String date, int months){
        Date returnDate = null;
        date = date.replace("/", "");
        date = date.replace("-", "");
        if(date.length() >= 8) {
            int year = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(4,6));
            int day = Integer.parseInt(date.substring(6,8));

            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.add(Calendar.MONTH, months);

            returnDate = cal.getTime();
        }
        return returnDate;
    }

    public static Date parseDateAddWeeks(String date, int weeks){
        Date returnDate = null;
        date = date.replace("/", "");
        date = date.replace("-", "");
        if(date.length() >= 8) {
            int year = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(4,6));
            int day = Integer.parseInt(date.substring(6,8));

            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            // Weeks are turned into a plain day count, so "20240101" with 2 weeks gives
            // 2024/01/15.
            cal.add(Calendar.DAY_OF_YEAR, weeks * 7);

            returnDate = cal.getTime();
        }
        return returnDate;
    }


    // 找出過了多少天
    public static int daysSince(long timestampFrom) {

        //先取出現在時間
        long timeNow = System.currentTimeMillis();

        //建立現在時間的日期物件
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timeNow);

        //建立傳入時間的日期物件
        Calendar cal3 = Calendar.getInstance();
        cal3.setTimeInMillis(timestampFrom);

        //取得兩個間隔日期
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal3.get(Calendar.YEAR);

        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal3.get(Calendar.DAY_OF_YEAR);

        //回傳差異天數
        if ((year1 - year2) > 0) {
            // The timestamp lies in an earlier year, so the full lengths of the years from its
            // year up to the current one are added. From 2023/12/31 to now 2024/01/02 gives 2 -
            // 365 + 365 = 2.
            return (day1 - day2) + yearDays(cal3, year1);
        } else if ((year1 - year2) < 0) {
            // The timestamp lies in a later year, so the result is negative. From 2025/01/01 with
            // now 2024/12/31 gives 366 - 1 - 366 = -1.
            return (day1 - day2) - yearDays(cal1, year2);
        } else {
            return day1 - day2;
        }
    }

    /**
     * 輸入兩個時間，計算過了多少天
     *
     * @param timestampFrom 起始時間
     * @param timestampTo 結束時間
     * @return 相隔天數
     */
    public static int daysBetween(long timestampFrom, long timestampTo) {

        //建立與現在較小時間的日期物件
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestampFrom);

        //建立與現在較大時間的日期物件
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(timestampTo);

        //取得兩個間隔日期
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);

        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        //回傳差異天數
        if ((year1 - year2) > 0) {
            // timestampFrom lies in the later year, so the lengths of the years from timestampTo's
            // year up to timestampFrom's are added.
            // Example: from 2024/01/01, to 2023/12/31 gives 1 - 365 + 365 = 1.
            return (day1 - day2) + yearDays(cal2, year1);
        } else if ((year1 - year2) < 0) {
            // timestampTo lies in the later year, so the lengths of the years from timestampFrom's
            // year up to timestampTo's are subtracted.
            // Example: from 2023/12/31 to 2024/01/01 gives 365 - 1 - 365 = -1.
            return (day1 - day2) - yearDays(cal1, year2);
        } else {
            // Within one year the DAY_OF_YEAR values subtract directly. For example, 10 March 2024
            // (day 70) minus 1 March (day 61) gives 9.
            return day1 - day2;
        }
    }

    /**
     * Sums the length of each year, 365 or 366, from the year of from up to but not including
     * toYear. It gives 0 when from is already in toYear or later. From a 2023 date to toYear 2025
     * gives 365 + 366 = 731.
     */
    private static int yearDays(Calendar from, int toYear) {
        // Works on a clone so the caller's calendar is not moved forward by the loop.
        Calendar c = (Calendar) from.clone();
        int days = 0;
        while (c.get(Calendar.YEAR) < toYear) {
            days += c.getActualMaximum(Calendar.DAY_OF_YEAR);
            c.add(Calendar.YEAR, 1);
        }
        return days;
    }

    /**
     * 輸入兩個時間，計算相隔秒數
     * @param timestampFrom 起始時間
     * @param timestampTo 結束時間
     * @return 相隔秒數
     */
    public static long secondsBetween(long timestampFrom, long timestampTo) {

        //建立與現在較小時間的日期物件
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestampFrom);

        //建立與現在較大時間的日期物件
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(timestampTo);

        //取得兩個間隔日期
        long sec1 = cal1.getTimeInMillis() / 1000;
        long sec2 = cal2.getTimeInMillis() / 1000;

        //回傳差異秒數
        if (sec2 > sec1) {
            return sec2 - sec1;
        } else{
            return sec1 - sec2;
        }
    }

    /**
     * The formatter uses the default locale. A pattern that does not match the text prints the
     * ParseException and returns null, while an invalid pattern throws IllegalArgumentException
     * from the constructor.
     */
    public static Date parseDateWithPattern(String dateString, String pattern)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try
        {
            date = sdf.parse(dateString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return date;
    }


    /**
     * 產生今天日期
     * @param mode 0: yyyy/MM/dd, 1:yyyy/MM/dd HH:mm:ss, 2:yyyyMMdd
     * @return 格式化後今日日期
     */
    public static String formatToday(int mode){

        // 宣告回傳值
        StringBuilder sReturn  = new StringBuilder();
        sReturn.append("");

        Calendar calendar = Calendar.getInstance();

        // 先取得今天年月日
        Integer year1 = calendar.get(Calendar.YEAR);
        // MONTH counts from 0, hence the +1 before padding. The year is appended without padding.
        Integer month1 = calendar.get(Calendar.MONTH);
        Integer day1 = calendar.get(Calendar.DAY_OF_MONTH);

        // 產生formatToday
        if(mode == 0){
            sReturn = new StringBuilder();
            sReturn.append(year1);
            sReturn.append("/");
            sReturn.append(padTwoDigits(month1 + 1));
            sReturn.append("/");
            sReturn.append(padTwoDigits(day1));
        }
        else if (mode == 1)
        {
            // Mode 1 reads the clock again through a new Date instead of the calendar fields read
            // above, and it formats with the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            Date currentTime = new Date();
            sReturn = new StringBuilder();
            sReturn.append(sdf.format(currentTime));
        }
        else if (mode == 2)
        {
            sReturn = new StringBuilder();
            // Mode 2 joins the fields with no separator, so 5 March 2024 becomes "20240305".
            sReturn.append(year1);
            sReturn.append("");
            sReturn.append(padTwoDigits(month1 + 1));
            sReturn.append("");
            sReturn.append(padTwoDigits(day1));
        }

        // 回傳formatToday
        return sReturn.toString();
    }

    /**
     * 產生今天日期
     * @param mode 0: yyyy/MM/dd, 1:yyyy/MM/dd HH:mm:ss
     * @param days int 相差天數
     * @return 格式化後今日日期
     */
    public static String formatDayShifted(Integer mode, int days){

        // 宣告回傳值
        StringBuilder sReturn  = new StringBuilder();
        sReturn.append("");

        Calendar calendar = Calendar.getInstance();
        // The lenient calendar rolls a day-of-year past either end of the year into the
        // neighbouring year. On 30 December 2023 (day 364), 5 days becomes day 369, which is
        // 2024/01/04.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+ days);

        // 先取得今天年月日
        Integer year1 = calendar.get(Calendar.YEAR);
        Integer month1 = calendar.get(Calendar.MONTH);
        Integer day1 = calendar.get(Calendar.DAY_OF_MONTH);
        Integer hour1 = calendar.get(Calendar.HOUR_OF_DAY);
        Integer minute1 = calendar.get(Calendar.MINUTE);
        Integer second1 = calendar.get(Calendar.SECOND);

        // 產生formatToday
        if(mode == 1){
            // Mode 1 builds the date and time by hand with a 24-hour clock, for example
            // "2024/03/05 14:07:09". Mode 0 gives only the date.
            sReturn = new StringBuilder();
            sReturn.append(year1);
            sReturn.append("/");
            sReturn.append(padTwoDigits(month1 + 1));
            sReturn.append("/");
            sReturn.append(padTwoDigits(day1));
            sReturn.append(" ");
            sReturn.append(padTwoDigits(hour1));
            sReturn.append(":");
            sReturn.append(padTwoDigits(minute1));
            sReturn.append(":");
            sReturn.append(padTwoDigits(second1));
        }

        if(mode == 0){
            sReturn = new StringBuilder();
            sReturn.append(year1);
            sReturn.append("/");
            sReturn.append(padTwoDigits(month1 + 1));
            sReturn.append("/");
            sReturn.append(padTwoDigits(day1));
        }

        // 回傳formatToday
        return sReturn.toString();

    }

    /**
     * 產生這星期起始與終止日期
     * @param mode 1:起始日~終止日 2:起始日  3:終止日
     */
    public static String formatWeekRange(Integer mode)
        {
            // 宣告回傳值
            StringBuilder sReturn = new StringBuilder();
            sReturn.append("");

            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the week starts at 1 or, with
            // main.startMonday, at 2.
            int firstDayOfWeek = Calendar.SUNDAY;
            if (main.startMonday){
                firstDayOfWeek = Calendar.MONDAY;
            }

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // This is true only with a Monday start on a Sunday (1 < 2). The week then began six
            // days earlier, on the previous Monday.
            if (dayOfWeek < firstDayOfWeek)
            {
                calendar.add(Calendar.DAY_OF_MONTH, -6);
            }
            else
            {
                // Steps back to the week's first day. With a Monday start on a Wednesday (4), it
                // goes back 2 days to Monday.
                calendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - firstDayOfWeek));
            }

            // 先取得星期起始年月日
            Integer year1 = calendar.get(Calendar.YEAR);
            Integer month1 = calendar.get(Calendar.MONTH);
            Integer day1 = calendar.get(Calendar.DAY_OF_MONTH);

            // 組合起始年月日(年月日)
            StringBuilder sFirstDay = new StringBuilder();
            sFirstDay.append(year1);
            sFirstDay.append("/");
            sFirstDay.append(padTwoDigits(month1 + 1));
            sFirstDay.append("/");
            sFirstDay.append(padTwoDigits(day1));

            //取得星期結束年月日
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            Integer year2 = calendar.get(Calendar.YEAR);
            Integer month2 = calendar.get(Calendar.MONTH);
            Integer day2 = calendar.get(Calendar.DAY_OF_MONTH);

            // 組合終止年月日(年月日)
            StringBuilder sLastDay = new StringBuilder();
            sLastDay.append(year2);
            sLastDay.append("/");
            sLastDay.append(padTwoDigits(month2 + 1));
            sLastDay.append("/");
            sLastDay.append(padTwoDigits(day2));

            //產生formatWeekPeriod1
            if (mode == 1){
                sReturn.append(sFirstDay.toString());
                sReturn.append("~");
                sReturn.append(sLastDay.toString());
            }

            //產生formatWeekPeriod2
            if(mode == 2){
                sReturn.append(sFirstDay.toString());
            }

            //產生formatWeekPeriod3
            if (mode == 3){
                sReturn.append(sLastDay.toString());
            }

            return sReturn.toString();
        }

    /**
     * 產生這星期起始與終止日期(移動星期)
     * @param mode      1:起始日~終止日 2:起始日 3:終止日
     * @param days      int 相差週數
     * @param startDate boolean 未使用
     * @return 起始與終止日期/起始日/終止日
     */
    public static String formatWeekRangeOffset(Integer mode, int days, boolean startDate)
    {
        // 宣告回傳值
        StringBuilder sReturn = new StringBuilder();
        sReturn.append("");

        Calendar calendar = Calendar.getInstance();
        int firstDayOfWeek = Calendar.SUNDAY;
        if (main.startMonday){
            firstDayOfWeek = Calendar.MONDAY;
        }

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek < firstDayOfWeek)
        {
            // Here days counts weeks. Each unit shifts the found week start by 7 days, so -1 gives
            // the previous week and 1 the next.
            calendar.add(Calendar.DAY_OF_MONTH, -6 + (7 *days));
        }
        else
        {
            calendar.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - firstDayOfWeek) + (7 * days));
        }

        // 先取得星期起始年月日
        Integer year1 = calendar.get(Calendar.YEAR);
        Integer month1 = calendar.get(Calendar.MONTH);
        Integer day1 = calendar.get(Calendar.DAY_OF_MONTH);

        // 組合起始年月日(年月日)
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(year1);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(month1 + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(day1));

        //取得星期結束年月日
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        Integer year2 = calendar.get(Calendar.YEAR);
        Integer month2 = calendar.get(Calendar.MONTH);
        Integer day2 = calendar.get(Calendar.DAY_OF_MONTH);

        // 組合終止年月日(年月日)
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(year2);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(month2 + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(day2));

        //產生formatWeekPeriod1
        if (mode == 1){
            sReturn.append(sFirstDay.toString());
            sReturn.append("~");
            sReturn.append(sLastDay.toString());
        }

        //產生formatWeekPeriod2
        if(mode == 2){
            sReturn.append(sFirstDay.toString());
        }

        //產生formatWeekPeriod3
        if (mode == 3){
            sReturn.append(sLastDay.toString());
        }

        return sReturn.toString();
    }

    /**
     * Reads keyMonthStart as the day the period starts and keyMonthEnd as the day it ends in the
     * following month. A stored value that is not a number throws NumberFormatException. For
     * example, on 2024/03/10 with start 25 and end 24, the result is "2024/02/25~2024/03/24".
     */
    public static String formatMonthRange(Context context, int mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);


        int monthS = Integer.parseInt(preferences.getString("keyMonthStart", "0"));
        int monthE = Integer.parseInt(preferences.getString("keyMonthEnd", "0"));

        Calendar c1 = Calendar.getInstance();
        Calendar c2 =  Calendar.getInstance();

        // A start of 0 means the period is the calendar month, starting on the 1st.
        if (monthS == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthS);
            // c2 is the current time. If the start day in this month is still ahead, the period
            // began in the previous month. On the start day itself, c1 keeps the earlier time of
            // its own creation, so the current month is used.
            if(c2.compareTo(c1) < 0){
                // Moving to the 1st before stepping the month back keeps a day such as 31 from
                // overflowing into the wrong month. A month of -1 rolls to December of the
                // previous year.
                c1.set(Calendar.DAY_OF_MONTH, 1);
                c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) - 1);
                // Clamps the start day to the previous month's length. With start 31 and a
                // February 2024 period, this gives 29.
                c1.set(Calendar.DAY_OF_MONTH, Math.min(monthS, c1.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
        }

        Integer sFirstYEAR = c1.get(Calendar.YEAR);
        Integer sFirstMONTH = c1.get(Calendar.MONTH);
        Integer sFirstDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生起始年月日
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(sFirstYEAR);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstMONTH + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstDATE));

        // An end of 0 closes the period on the last day of the start's month. Otherwise the end is
        // that day in the month after the start.
        if (monthE == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthE);
            // c1.get resolves the new day against the start's month before adding one month. With
            // end 24 and a start of 2024/02/25, this gives 2024/03/24. An end day too large for
            // the next month rolls over, so end 30 after January gives 2024/03/01.
            c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) + 1);
        }

        Integer sLastYEAR = c1.get(Calendar.YEAR);
        Integer sLastMONTH = c1.get(Calendar.MONTH);
        Integer sLastDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生終止年月日
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(sLastYEAR);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastMONTH + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastDATE));


        // 宣告回傳值

        String sReturn = "";

        if (mode == 1){
            sReturn = sFirstDay.toString() + "~" + sLastDay.toString() ;
        }

        if(mode == 2){
            sReturn = sFirstDay.toString();
        }

        if (mode == 3){
            sReturn = sLastDay.toString();
        }

        return sReturn;

    }

    /**
     *
     * @param mode 1:每月起始日~終止日, 2:每月起始日, 3:每月終止日
     * @param months 相差月數
     */
    public static String formatMonthRangeOffset(Context context, Integer mode, int months) {

        // 讀取保存 - keyMonthStart - keyMonthEnd - 月份起始日 - 月份終日
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int monthS = Integer.parseInt(preferences.getString("keyMonthStart", "0"));
        int monthE = Integer.parseInt(preferences.getString("keyMonthEnd", "0"));

        Calendar c1 = Calendar.getInstance();
        Calendar c2 =  Calendar.getInstance();

        if (monthS == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthS);
            if(c2.compareTo(c1) < 0){
                // The period is moved back a month without first resetting the day, so the lenient
                // calendar normalizes a start day past that month's length into the following
                // month.
                c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) - 1);
            }

        }

        // Shifts the whole period by months. The lenient calendar carries month values below 0 or
        // above 11 into the neighbouring years.
        c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) + months);

        Integer sFirstYEAR = c1.get(Calendar.YEAR);
        Integer sFirstMONTH = c1.get(Calendar.MONTH);
        Integer sFirstDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生起始年月日
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(sFirstYEAR);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstMONTH + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstDATE));

        if (monthE == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthE);
            c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) + 1);
        }

        Integer sLastYEAR = c1.get(Calendar.YEAR);
        Integer sLastMONTH = c1.get(Calendar.MONTH);
        Integer sLastDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生終止年月日
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(sLastYEAR);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastMONTH + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastDATE));


        // 宣告回傳值

        String sReturn = "";

        if (mode == 1){
            sReturn = sFirstDay.toString() + "~" + sLastDay.toString() ;
        }

        if(mode == 2){
            sReturn = sFirstDay.toString();
        }

        if (mode == 3){
            sReturn = sLastDay.toString();
        }


        // Writes the month offset to the log at error level under the tag "DATE".
        Log.e("DATE",Integer.toString(months));

        return sReturn;

    }


    /**
     * Works like formatMonthRangeOffset, but it anchors on the given date instead of today.
     */
    public static String formatMonthRangeFromDate(Context context,String date, Integer mode, int months) {

        // 讀取保存 - keyMonthStart - keyMonthEnd - 月份起始日 - 月份終日
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int monthS = Integer.parseInt(preferences.getString("keyMonthStart", "0"));
        int monthE = Integer.parseInt(preferences.getString("keyMonthEnd", "0"));
        // parseDate returns null for fewer than 8 digits, and Calendar.setTime then throws
        // NullPointerException.
        Date date1 = parseDate(date);
        Calendar c1 = Calendar.getInstance();
        Calendar c2 =  Calendar.getInstance();

        // Both calendars hold the same instant, so the comparison below depends only on whether
        // the date's day falls before day monthS.
        c1.setTime(date1);
        c2.setTime(date1);

        if (monthS == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthS);
            if(c2.compareTo(c1) < 0){
                c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) - 1);
            }

        }

        c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) + months);

        Integer sFirstYEAR = c1.get(Calendar.YEAR);
        Integer sFirstMONTH = c1.get(Calendar.MONTH);
        Integer sFirstDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生起始年月日
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(sFirstYEAR);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstMONTH + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstDATE));

        if (monthE == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthE);
            c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) + 1);
        }

        Integer sLastYEAR = c1.get(Calendar.YEAR);
        Integer sLastMONTH = c1.get(Calendar.MONTH);
        Integer sLastDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生終止年月日
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(sLastYEAR);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastMONTH + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastDATE));


        // 宣告回傳值

        String sReturn = "";

        if (mode == 1){
            sReturn = sFirstDay.toString() + "~" + sLastDay.toString() ;
        }

        if(mode == 2){
            sReturn = sFirstDay.toString();
        }

        if (mode == 3){
            sReturn = sLastDay.toString();
        }


        Log.e("DATE",Integer.toString(months));

        return sReturn;

    }

    /**
     * 產生今年年初與年尾日期
     * @param mode      1:年初~年尾 2: 年初 3: 年尾 4: 8個月前 5: 今天
     */
    public static String formatYearRange(Integer mode)
    {
        // 宣告回傳值
        StringBuilder sReturn = new StringBuilder();
        sReturn.append("");

        Calendar calendar = Calendar.getInstance();
        // Day-of-year 1 is 1 January of the current year.
        calendar.set(Calendar.DAY_OF_YEAR, 1);

        // 先取得年初年月日
        Integer year1 = calendar.get(Calendar.YEAR);
        Integer month1 = calendar.get(Calendar.MONTH);
        Integer day1 = calendar.get(Calendar.DAY_OF_MONTH);

        // 組合起始年月日(年月日)
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(year1);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(month1 + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(day1));

        //取得年尾年月日
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Integer year2 = calendar.get(Calendar.YEAR);
        Integer month2 = calendar.get(Calendar.MONTH);
        Integer day2 = calendar.get(Calendar.DAY_OF_MONTH);

        // 組合終止年月日(年月日)
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(year2);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(month2 + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(day2));

        //產生formatYearPeriod1
        if (mode == 1){
            sReturn.append(sFirstDay.toString());
            sReturn.append("~");
            sReturn.append(sLastDay.toString());
        }

        //產生formatYearPeriod2
        if(mode == 2){
            sReturn.append(sFirstDay.toString());
        }

        //產生formatYearPeriod3
        if (mode == 3){
            sReturn.append(sLastDay.toString());
        }

        //產生formatYearPeriod4
        if (mode == 4){
            Calendar calendar2 = Calendar.getInstance();
            // Subtracting months clamps the day, so from 2024/10/31, 8 months back gives
            // 2024/02/29.
            calendar2.add(Calendar.MONTH, -8);

            Integer year3 = calendar2.get(Calendar.YEAR);
            Integer month3 = calendar2.get(Calendar.MONTH);
            Integer day3 = calendar2.get(Calendar.DAY_OF_MONTH);

            sReturn.append(year3);
            sReturn.append("/");
            sReturn.append(padTwoDigits(month3 + 1));
            sReturn.append("/");
            sReturn.append(padTwoDigits(day3));

        }

        //產生formatYearPeriod5
        if (mode == 5){
            Calendar calendar2 = Calendar.getInstance();

            Integer year3 = calendar2.get(Calendar.YEAR);
            Integer month3 = calendar2.get(Calendar.MONTH);
            Integer day3 = calendar2.get(Calendar.DAY_OF_MONTH);

            sReturn.append(year3);
            sReturn.append("/");
            sReturn.append(padTwoDigits(month3 + 1));
            sReturn.append("/");
            sReturn.append(padTwoDigits(day3));

        }

        return sReturn.toString();
    }

    public static String formatYearRangeOffset(Integer mode, int years)
    {
        // 宣告回傳值
        StringBuilder sReturn = new StringBuilder();
        sReturn.append("");

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        // The year is changed after moving to 1 January, a date every year has, so no day clamping
        // can happen.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + years);

        // 先取得年初年月日
        Integer year1 = calendar.get(Calendar.YEAR);
        Integer month1 = calendar.get(Calendar.MONTH);
        Integer day1 = calendar.get(Calendar.DAY_OF_MONTH);

        // 組合起始年月日(年月日)
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(year1);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(month1 + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(day1));

        //取得年尾年月日
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Integer year2 = calendar.get(Calendar.YEAR);
        Integer month2 = calendar.get(Calendar.MONTH);
        Integer day2 = calendar.get(Calendar.DAY_OF_MONTH);

        // 組合終止年月日(年月日)
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(year2);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(month2 + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(day2));

        //產生formatYearPeriod1
        if (mode == 1){
            sReturn.append(sFirstDay.toString());
            sReturn.append("~");
            sReturn.append(sLastDay.toString());
        }

        //產生formatYearPeriod2
        if(mode == 2){
            sReturn.append(sFirstDay.toString());
        }

        //產生formatYearPeriod3
        if (mode == 3){
            sReturn.append(sLastDay.toString());
        }

        return sReturn.toString();
    }

    /**
     * 轉換為2位數字
     * @param value value 數字
     * @return
     * String 含前導"0"兩位數字
     */
    public static String padTwoDigits(int value){
        String sReturn = value + "";
        // Pads only values that print as one character. For example, 0 becomes "00", while 12, 123
        // and -5 are returned unchanged.
        if(sReturn.length() == 1){
            sReturn = "0" + sReturn;
        }
        return sReturn;
    }

    /**
     * Formats the current date with the stand-alone short month pattern LLL. It uses the Taiwan
     * locale when main.languageCode is "zh-TW" or "zh" in any letter case, and English otherwise.
     */
    public static String monthName(int value){
        StringBuilder sReturn = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        if (main.languageCode.equalsIgnoreCase("zh-TW") || main.languageCode.equalsIgnoreCase("zh")) {
            sReturn.append(new SimpleDateFormat("LLL", Locale.TAIWAN).format(cal.getTime()));
        }
        else{
            sReturn.append(new SimpleDateFormat("LLL", Locale.ENGLISH).format(cal.getTime()));
        }
        return sReturn.toString();
    }

    /**
     * Formats the current date's full weekday name, choosing the Taiwan or English locale the same
     * way as monthName.
     */
    public static String weekdayName(int value){
        StringBuilder sReturn = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        if (main.languageCode.equalsIgnoreCase("zh-TW") || main.languageCode.equalsIgnoreCase("zh")) {
            sReturn.append(new SimpleDateFormat("EEEE", Locale.TAIWAN).format(cal.getTime()));
        }
        else{
            sReturn.append(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(cal.getTime()));
        }


        return sReturn.toString();
    }

    public static String  weekdayAbbrev(int value){
        String sReturn = "";
        Calendar cal = Calendar.getInstance();
        // %ta gives the current date's abbreviated weekday name in the default locale.
        sReturn = String.format("%ta", cal);
        return sReturn;
    }



    public static String daysInMonth(int year, int month){
        StringBuilder sReturn = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        // Setting the 1st before the year and month keeps a current day such as 31 from rolling
        // into the next month. For example, (2024, 1) gives "29".
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        sReturn.append(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

        return sReturn.toString();
    }

    /**
     * @param month 月份(0起算)
     * @param mode 1:每月起始日~終止日, 2:每月起始日, 3:每月終止日
     * @param yearOffset 相差年數
     */
    public static String formatMonthRangeByYear (Context context, int month, int mode, int yearOffset) {
        // month counts from 0. Unlike formatMonthRange, the start is placed in the requested month
        // without comparing it to today. Year 2024, month 11, start 25 and end 24 give
        // "2024/12/25~2025/01/24".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);


        int monthS = Integer.parseInt(preferences.getString("keyMonthStart", "0"));
        int monthE = Integer.parseInt(preferences.getString("keyMonthEnd", "0"));

        Calendar c1 = Calendar.getInstance();

        if (monthS == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthS);

        }


        // c1.get here resolves the pending day change against the current month first. A start day
        // past the current month's length has already spilled into the next day before the year
        // and month are set.
        c1.set(Calendar.YEAR, Integer.valueOf(c1.get(Calendar.YEAR)) + yearOffset);
        c1.set(Calendar.MONTH, month);


        Integer sFirstYEAR = c1.get(Calendar.YEAR);
        Integer sFirstMONTH = c1.get(Calendar.MONTH);
        Integer sFirstDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生起始年月日
        StringBuilder sFirstDay = new StringBuilder();
        sFirstDay.append(sFirstYEAR);
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstMONTH + 1));
        sFirstDay.append("/");
        sFirstDay.append(padTwoDigits(sFirstDATE));

        if (monthE == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else{
            c1.set(Calendar.DAY_OF_MONTH, monthE);
            // For month 11 this sets month 12, which the lenient calendar turns into January of
            // the next year.
            c1.set(Calendar.MONTH, month + 1);
        }

        Integer sLastYEAR = c1.get(Calendar.YEAR);
        Integer sLastMONTH = c1.get(Calendar.MONTH);
        Integer sLastDATE = c1.get(Calendar.DAY_OF_MONTH);

        // 產生終止年月日
        StringBuilder sLastDay = new StringBuilder();
        sLastDay.append(sLastYEAR);
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastMONTH + 1));
        sLastDay.append("/");
        sLastDay.append(padTwoDigits(sLastDATE));


        // 宣告回傳值

        String sReturn = "";

        if (mode == 1){
            sReturn = sFirstDay.toString() + "~" + sLastDay.toString() ;
        }

        if(mode == 2){
            sReturn = sFirstDay.toString();
        }

        if (mode == 3){
            sReturn = sLastDay.toString();
        }

        return sReturn;

    }






}
