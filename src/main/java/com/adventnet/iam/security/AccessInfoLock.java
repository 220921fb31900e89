package com.adventnet.iam.security;

/**
 * AccessInfoLock - describes why and when the accesses of a key were locked: the
 * throttle rule whose threshold was violated and the time of the violation.
 */
public class AccessInfoLock
{
  private final ThrottlesRule throttlesRule;
  private final ThrottleRule violatedThrottle;
  private final long violatedTimeInMillis;

  /**
   * @param throttlesRule the rules of the locked access key.
   * @param violatedThrottle the rule whose threshold was violated.
   * @param violatedTimeInMillis unix time in milliseconds of the violation.
   */
  public AccessInfoLock(ThrottlesRule throttlesRule, ThrottleRule violatedThrottle, long violatedTimeInMillis)
  {
    this.throttlesRule = throttlesRule;
    this.violatedThrottle = violatedThrottle;
    this.violatedTimeInMillis = violatedTimeInMillis;
  }

  /**
   * @return the rule whose threshold was violated.
   */
  public ThrottleRule getViolatedThrottle()
  {
    return violatedThrottle;
  }

  /**
   * @return unix time in milliseconds of the violation.
   */
  public long getViolatedTimeInMillis()
  {
    return violatedTimeInMillis;
  }
}
