/*
 * Formats a past timestamp as a short relative label. A process-wide singleton holds the
 * application context. The public method passes the current time to the overload that takes now,
 * which picks one of four forms: "right now", a pluralized minute count, a pluralized hour count,
 * or a date formatted by DateUtils.
 */
package com.google.apps.dots.android.app.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.android.apps.currents.R;

import java.util.Calendar;

public class RelDate {

  private static RelDate singleton;

  private final Context context;

  public static RelDate getInstance(Context context) {
    // Once the instance exists, later calls ignore their context argument.
    if (singleton == null) {
      singleton = new RelDate(context);
    }
    return singleton;
  }

  private RelDate(Context context) {
    // The singleton keeps this context for the life of the process, so it stores the application
    // context rather than the caller's.
    this.context = context.getApplicationContext();
  }

  public String relativePastTimeString(long timeMillis) {
    return relativePastTimeString(timeMillis, Calendar.getInstance());
  }

  protected String relativePastTimeString(long timeMillis, Calendar now) {
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(timeMillis);

    long diffMs = now.getTimeInMillis() - timeMillis;
    final long oneMinute = 60 * 1000L;
    final long oneHour = 60 * oneMinute;
    final long sixHours = 6 * oneHour;
    final long oneDay = 24 * oneHour;
    final long oneWeek = 7 * oneDay;
    // Six months here is 24 weeks, that is 168 days.
    final long sixMonths = 4 * oneWeek * 6;

    String str;
    if (diffMs < oneMinute) {
      str = context.getString(R.string.right_now);
    } else if (diffMs < oneHour) {
      long minutesAgo = diffMs / oneMinute;
      str = getPlural(context, R.plurals.minute_count, (int) minutesAgo);
    } else if (diffMs < oneDay) {
      long hoursAgo = diffMs / oneHour;
      str = getPlural(context, R.plurals.hour_count, (int) hoursAgo);
    } else {
      int flags = DateUtils.FORMAT_SHOW_DATE;
      // A time between one day and one week back that falls on another weekday shows only the
      // weekday name, for example 3 days ago.
      if (diffMs < oneWeek && then.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
        flags = DateUtils.FORMAT_SHOW_WEEKDAY;
      } else if ((then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) && diffMs > sixMonths) {
        flags |= DateUtils.FORMAT_SHOW_YEAR;
      } else {
        flags |= DateUtils.FORMAT_NO_YEAR;
      }
      str = DateUtils.formatDateTime(context, timeMillis, flags);
    }
    return str;
  }

  private String getPlural(Context context, int resource, int number) {
    // The count is both the plural selector and the format argument, so 5 picks the many-form
    // string and fills in 5.
    return context.getResources().getQuantityString(resource, number, number);
  }
}
