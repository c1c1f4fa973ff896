/*
 * Formats a date as a relative label: a same-day or previous-day label with the HH:mm time,
 * otherwise a whole-day count.
 */
package com.obvovia.rss.reader.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getDateDifference(Date showDate) {

        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();

        calendarStart.setTime(new Date());
        calendarEnd.setTime(showDate);

        DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

        // Whole days elapsed, truncated: a date 30 hours ago gives 1 and the second label, and any
        // future date gives a value below 1 and the first.
        long days = (calendarStart.getTimeInMillis() - calendarEnd.getTimeInMillis()) / (1000 * 60 * 60 * 24);

        if (days < 1) {
            return "Idag, " + sdf.format(showDate);
        } else if (days < 2) {
            return "Ig\u00e5r, " + sdf.format(showDate);
        } else {
            return days + " dagar sedan";
        }

    }

}
