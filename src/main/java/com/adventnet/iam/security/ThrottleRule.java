package com.adventnet.iam.security;

/**
 * ThrottleRule - one throttle of an access key: at most threshold accesses (counted with
 * their credit) in each fixed window of the given duration.
 */
public class ThrottleRule
{
  private final long duration;
  private final int threshold;

  /**
   * @param duration length of the window in milliseconds.
   * @param threshold highest access count permitted within one window.
   */
  public ThrottleRule(long duration, int threshold)
  {
    this.duration = duration;
    this.threshold = threshold;
  }

  /**
   * @return length of the window in milliseconds.
   */
  public long getDuration()
  {
    return duration;
  }

  /**
   * @return highest access count permitted within one window.
   */
  public int getThreshold()
  {
    return threshold;
  }
}
