/*
 * Converts between UTC milliseconds and a decimal timestamp whose digits read, from left to right,
 * year, month, day, hour, minute, second and milliseconds. Both directions work in GMT.
 */
package com.velnenor.photoanalyzer.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * TimeStamp Util class.
 */
public final class TimeUtil {

    /**
     * @param tsTime TimeStamp.
     * @return UTC Time.
     */
    public static long decode(final long tsTime) {
        long t = tsTime;
        // Digits are peeled off from the right: three for milliseconds, then two each for second,
        // minute, hour, day and month, leaving the year.
        long tsMil = t % 1000;
        t = t / 1000;
        int tsSec = (int) (t % 100);
        t = t / 100;
        int tsMin = (int) (t % 100);
        t = t / 100;
        int tsHour = (int) (t % 100);
        t = t / 100;
        int tsDay = (int) (t % 100);
        t = t / 100;
        // Timestamp months run from 1 to 12 while Calendar months start at 0, hence the -1 here
        // and the +1 in encode.
        int tsMon = (int) (t % 100) - 1;
        int tsYear = (int) (t / 100);
        GregorianCalendar cal = new GregorianCalendar(tsYear, tsMon, tsDay, tsHour,
                tsMin, tsSec);
        // The zone is set before getTimeInMillis, which is where the fields are turned into
        // milliseconds, so they are read as GMT.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return tsMil + cal.getTimeInMillis();
    }

    /**
     * @param utcTime UTC Time.
     * @return TimeStamp.
     */
    public static long encode(final long utcTime) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(utcTime);
        long tsYear = cal.get(Calendar.YEAR);
        // Each field is shifted into its digit slot: year by 10^13, month by 10^11, day by 10^9,
        // hour by 10^7, minute by 10^5 and second by 10^3. A four-digit year gives 17 digits,
        // which fits in a long.
        tsYear = tsYear * 10000000000000L;
        long tsMon = cal.get(Calendar.MONTH) + 1;
        tsMon = tsMon * 100000000000L;
        long tsDay = cal.get(Calendar.DAY_OF_MONTH);
        tsDay = tsDay * 1000000000;
        long tsHour = cal.get(Calendar.HOUR_OF_DAY);
        tsHour = tsHour * 10000000;
        long tsMin = cal.get(Calendar.MINUTE);
        tsMin = tsMin * 100000;
        long tsSec = cal.get(Calendar.SECOND);
        tsSec = tsSec * 1000;
        long tsMil = cal.get(Calendar.MILLISECOND);

        return tsYear + tsMon + tsDay + tsHour + tsMin + tsSec + tsMil;
    }
}
