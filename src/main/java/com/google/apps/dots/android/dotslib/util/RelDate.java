package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.apps.dots.android.dotslib.R;

import java.util.Calendar;

/**
 * Supports relative date formats.
 */
public class RelDate {

  // For use across app.
  private static RelDate singleton;

  /**
   * Created once on first call; contexts passed to later calls are ignored.
   */
  public static RelDate getInstance(Context context) {
    if (singleton == null) {
      singleton = new RelDate(context);
    }
    return singleton;
  }

  private final Context appContext;

  private RelDate(Context context) {
    // Keeps the application context so the shared instance does not hold on to an activity.
    appContext = context.getApplicationContext();
  }

  /** Returns the nice-formatted time string representing the given date in the past. */
  public String relativePastTimeString(long timeInMillis) {
    Calendar now = Calendar.getInstance();
    return relativePastTimeString(timeInMillis, now);
  }

  /**
   * Return nice-formatted time string representing the time since "now" until "date". Date is
   * assumed to be earlier than "now".
   */
  protected String relativePastTimeString(long timeInMillis, Calendar now) {
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(timeInMillis);
    long delta = now.getTimeInMillis() - timeInMillis;

    // Millisecond factors
    long minute = 1000L * 60;
    long hour = 60 * minute;
    long sixHours = 6 * hour;
    long day = 24 * hour;
    long week = 7 * day;
    // 4 * 6 weeks is 168 days, used as roughly six months.
    long sixMonths = 4 * 6 * week;

    String dateString;
    // Under a minute, including a negative delta for a time after now, shows the right-now text.
    if (delta < minute) {
      dateString = appContext.getString(R.string.right_now);
    } else if (delta < hour) {
      long minutes = delta / minute;
      // For example, a delta of 150,000 ms gives 2 minutes.
      dateString = getPlural(appContext, R.plurals.minute_count, (int) minutes);
    } else if (delta < day) {
      long hours = delta / hour;
      dateString = getPlural(appContext, R.plurals.hour_count, (int) hours);
    } else {
      int dateFlags = DateUtils.FORMAT_SHOW_DATE;

      boolean diffYear = date.get(Calendar.YEAR) != now.get(Calendar.YEAR);
      // Weekday only for dates from one to seven days back that fall on a different weekday than
      // today.
      if (delta < week && date.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
        // if within a week, weekday only
        dateFlags = DateUtils.FORMAT_SHOW_WEEKDAY;
      } else if (diffYear && delta > sixMonths) {
        // Show the year only for a different year more than six months ago
        dateFlags |= DateUtils.FORMAT_SHOW_YEAR;
      } else {
        // Omit the year
        dateFlags |= DateUtils.FORMAT_NO_YEAR;
      }
      dateString = DateUtils.formatDateTime(appContext, timeInMillis, dateFlags);
    }
    return dateString;
  }

  private String getPlural(Context context, int resource, int count) {
    // The count is passed twice: once to pick the plural form and once as the format argument.
    return context.getResources().getQuantityString(resource, count, count);
  }

}
