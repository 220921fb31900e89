package com.zoho.security.dos;

/**
 * TimeFrame - a window of time, from its start (inclusive) to its end (exclusive),
 * with the count of accesses seen in it.
 */
public class TimeFrame
{
  private final long startTime;
  private final long endTime;

  /**
   * count of accesses in this window.
   */
  protected int accessCount;

  /**
   * @param startTime unix time in milliseconds at which the window starts.
   * @param endTime unix time in milliseconds at which the window ends.
   * @param accessCount count of accesses already in the window.
   */
  public TimeFrame(long startTime, long endTime, int accessCount)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.accessCount = accessCount;
  }

  /**
   * @return unix time in milliseconds at which the window starts.
   */
  public long getStartTime()
  {
    return startTime;
  }

  /**
   * @return unix time in milliseconds at which the window ends.
   */
  public long getEndTime()
  {
    return endTime;
  }

  /**
   * @return count of accesses in the window.
   */
  public int getAccessCount()
  {
    return accessCount;
  }

  /**
   * @param accessCount new count of accesses in the window.
   */
  public void setAccessCount(int accessCount)
  {
    this.accessCount = accessCount;
  }

  /**
   * Adds the given credit to the access count.
   *
   * @param throttleCreditScore the amount to add.
   * @return the access count after the addition.
   */
  public int incrementAndGetAccessCount(int throttleCreditScore)
  {
    accessCount += throttleCreditScore;
    return accessCount;
  }

  /**
   * @param timeInMillis unix time in milliseconds.
   * @return true when the time is at or after the start and before the end.
   */
  public boolean isTimeInRange(long timeInMillis)
  {
    return timeInMillis >= startTime && timeInMillis < endTime;
  }
}
