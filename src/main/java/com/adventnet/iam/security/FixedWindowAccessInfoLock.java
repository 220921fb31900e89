package com.adventnet.iam.security;

import com.zoho.security.dos.TimeFrame;

/**
 * FixedWindowAccessInfoLock - the lock of a fixed window access info; it lasts as long as
 * the window in which the threshold was violated.
 */
public class FixedWindowAccessInfoLock extends AccessInfoLock
{
  private final TimeFrame violatedTimeFrame;

  /**
   * @param throttlesRule the rules of the locked access key.
   * @param violatedThrottle the rule whose threshold was violated.
   * @param violatedTimeInMillis unix time in milliseconds of the violation.
   * @param violatedTimeFrame the window of the violated rule at the time of the violation.
   */
  public FixedWindowAccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame)
  {
    super(throttlesRule, violatedThrottle, violatedTimeInMillis);
    this.violatedTimeFrame = violatedTimeFrame;
  }

  /**
   * @return the window in which the threshold was violated.
   */
  public TimeFrame getViolatedTimeFrame()
  {
    return violatedTimeFrame;
  }
}
