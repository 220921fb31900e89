package com.zoho.security.dos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class UtilTest
{
  static Calendar at(long timeInMillis, String zone)
  {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
    calendar.setTimeInMillis(timeInMillis);
    return calendar;
  }

  @Test
  void floorsToTheStartOfTheWindow()
  {
    assertEquals(120000, Util.getFloorTimeInMillis(60000, at(133500, "UTC")));
  }

  @Test
  void alignsWindowsInTheCalendarsTimeZone()
  {
    // 00:10 UTC is 05:40 at +05:30, whose hour starts at 05:00 local, 23:30 UTC the day before.
    assertEquals(-1800000, Util.getFloorTimeInMillis(3600000, at(600000, "GMT+05:30")));
    // 2026-07-01 23:30 UTC is 01:30 on July 2 in summer time at Paris (+02:00), whose day starts
    // at 22:00 UTC.
    assertEquals(1782943200000L, Util.getFloorTimeInMillis(86400000, at(1782948600000L, "Europe/Paris")));
  }
}
