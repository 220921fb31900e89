package com.zoho.security.dos;

import java.util.Calendar;

/**
 * Util - time helpers for the throttling windows.
 */
public final class Util
{
  private Util()
  {
  }

  /**
   * Returns the start of the window of the given length that holds the calendar's time.
   * Windows are aligned in the calendar's time zone, its daylight saving offset included,
   * so that a one hour window starts on the local hour.
   *
   * @param durationInMillis length of the window in milliseconds.
   * @param calendar the time, in its time zone.
   * @return unix time in milliseconds at which the window starts.
   */
  public static long getFloorTimeInMillis(long durationInMillis, Calendar calendar)
  {
    long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    long localTimeInMillis = calendar.getTimeInMillis() + offset;
    return localTimeInMillis - Math.floorMod(localTimeInMillis, durationInMillis) - offset;
  }
}
