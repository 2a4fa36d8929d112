/*
 * Formats elapsed time as short labels: "Ahora" under one minute, then minutes "m", hours "h" and
 * days "d". formatRelativeDate measures from now through millisSince and shows dates 360 or more
 * days away as day, month abbreviation and year; formatSecondsAgo takes a count of seconds and
 * returns "?" in that range.
 */
package net.renlabex.mobile.v1.utils;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    private static final String TAG = TimeUtils.class.getSimpleName();

    /**
     * Indexed directly by Calendar.MONTH, which is zero-based.
     */
    private static String[] MONTHS = {"ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"};


    /**
     * Each unit is truncated. Example: 90 minutes is not under 60, so the label is "1h".
     */
    public static String formatRelativeDate(Date date) {
        long diffInMillise = millisSince(date);

        long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillise);
        long diffInHours = TimeUnit.MILLISECONDS.toHours(diffInMillise);
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMillise);

        StringBuffer dateLabel = new StringBuffer();

        if (diffInMinutes < 60) {
            if (diffInMinutes == 0) {
                return "Ahora";
            }
            dateLabel.append(diffInMinutes + "m");
        } else if (diffInHours < 24) {
            dateLabel.append(diffInHours + "h");
        } else if (diffInDays < 360) {
            dateLabel.append(diffInDays + "d");
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);
            // Example: day 5 with month index 2 gives "5 mar" followed by the year.
            return day + " " + MONTHS[month] + " " + year;
        }

        return dateLabel.toString();
    }

    /**
     * The absolute value makes future dates read like past ones.
     */
    public static long millisSince(Date date) {
        long diffInMillis = new Date().getTime() - date.getTime();
        Log.d(TAG, "diffInMillis: " + diffInMillis);
        return Math.abs(diffInMillis);
    }

    /**
     * Same thresholds as formatRelativeDate. Example: 7200 seconds is 120 minutes, giving "2h".
     */
    public static String formatSecondsAgo(Long seconds) {
        long diffInMinutes = TimeUnit.SECONDS.toMinutes(seconds);
        long diffInHours = TimeUnit.SECONDS.toHours(seconds);
        long diffInDays = TimeUnit.SECONDS.toDays(seconds);

        StringBuffer dateLabel = new StringBuffer();

        if (diffInMinutes < 60) {
            if (diffInMinutes == 0) {
                return "Ahora";
            }
            dateLabel.append(diffInMinutes + "m");
        } else if (diffInHours < 24) {
            dateLabel.append(diffInHours + "h");
        } else if (diffInDays < 360) {
            dateLabel.append(diffInDays + "d");
        } else {
            return "?";
        }

        return dateLabel.toString();
    }
}
