package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DbCacheAccessInfo - the access information of one access key whose counts are shared
 * through the cache: the key, its throttle rules and the cache to use, the credit of the
 * latest access, the lock raised when a threshold is violated and the access count per
 * throttle duration.
 */
public abstract class DbCacheAccessInfo
{
  /**
   * the access key.
   */
  protected final String throttlesKey;

  /**
   * the throttle rules of the access key.
   */
  protected final ThrottlesRule throttlesRule;

  /**
   * configuration of the cache that shares the access counts.
   */
  protected final CacheConfiguration cacheConfiguration;

  /**
   * credit of the latest access.
   */
  protected int throttleCreditScore;

  /**
   * lock raised when a threshold was violated, null while unlocked.
   */
  protected AccessInfoLock lock;

  /**
   * access count of the current window of each throttle duration, in the order the
   * durations were first evaluated.
   */
  protected Map<Long, Integer> throttleDurationVsAccessCount = new LinkedHashMap<Long, Integer>();

  /**
   * @param throttlesKey access key.
   * @param throttlesRule with set of {@link ThrottleRule} with its attribute.
   * @param cacheConfiguration configuration information about cache name and cache operation handler.
   */
  protected DbCacheAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration)
  {
    this.throttlesKey = throttlesKey;
    this.throttlesRule = throttlesRule;
    this.cacheConfiguration = cacheConfiguration;
  }

  /**
   * Constructs the cache key under which the count of the given rule of this access key is kept.
   *
   * @param throttleRule a rule of this access key.
   * @return the cache key.
   */
  protected String constructThrottleUniqueKey(ThrottleRule throttleRule)
  {
    return throttlesKey + "_" + throttleRule.getDuration() + "_" + throttleRule.getThreshold();
  }

  /**
   * Counts the access, or locks the access key when the access would violate a threshold.
   *
   * @param currentAccessTimeInMillis unix time in milliseconds of the access.
   * @param throttleCreditScore the credit of the access.
   * @return the lock when the access key is locked, else null.
   */
  public abstract AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore);

  /**
   * Unlocks the access key.
   */
  public abstract void unLock();

  /**
   * @param throttleDuration duration of a throttle rule.
   * @return the access count of the current window of that duration.
   */
  public abstract int getAccessCount(long throttleDuration);

  /**
   * @return the lock of the access key, null while unlocked.
   */
  public abstract AccessInfoLock getLock();

  /**
   * Reads the access information kept in Redis.
   */
  protected abstract Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock);

  /**
   * Sets the lock from the given access information.
   */
  protected abstract void setLockInfo(Map<String, String> info, boolean isLockedNow);

  /**
   * @return true when the given lock no longer holds at the given time.
   */
  protected abstract boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock);

  /**
   * @return true while the access key is locked.
   */
  protected abstract boolean isLocked();
}
