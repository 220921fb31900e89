package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.dos.TimeFrame;

/**
 * Plays the library's caller: throttles one access key against Redis at the system
 * properties redis.host and redis.port (default localhost and 6379).
 * Arguments: the throttles key, the number of accesses, then rules as durationMillis:threshold.
 */
public class FixedWindowExample
{
  /**
   * @param args throttles key, number of accesses, one or more durationMillis:threshold.
   */
  public static void main(String[] args)
  {
    String throttlesKey = args[0];
    int accesses = Integer.parseInt(args[1]);
    ThrottleRule[] rules = new ThrottleRule[args.length - 2];
    for(int i = 0; i < rules.length; i++)
    {
      String[] rule = args[i + 2].split(":");
      rules[i] = new ThrottleRule(Long.parseLong(rule[0]), Integer.parseInt(rule[1]));
    }
    ThrottlesRule throttlesRule = new ThrottlesRule(rules);
    CacheConfiguration cacheConfiguration = new CacheConfiguration(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));

    DbCacheFixedAccessInfo accessInfo = DbCacheFixedAccessInfo.ACCESSINFO_CACHE.get(throttlesKey);
    if(accessInfo == null)
    {
      accessInfo = new DbCacheFixedAccessInfo(throttlesKey, throttlesRule, cacheConfiguration);
      DbCacheFixedAccessInfo.ACCESSINFO_CACHE.put(throttlesKey, accessInfo);
    }
    for(int access = 1; access <= accesses; access++)
    {
      AccessInfoLock lock = accessInfo.tryLock(System.currentTimeMillis(), 1);
      StringBuilder line = new StringBuilder("access " + access + ": ");
      if(lock == null)
      {
        line.append("allowed, counts");
        for(ThrottleRule rule : rules)
        {
          line.append(' ').append(rule.getDuration()).append("ms=").append(accessInfo.getAccessCount(rule.getDuration()));
        }
      }
      else
      {
        TimeFrame window = ((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame();
        line.append("locked by ").append(lock.getViolatedThrottle().getDuration()).append("ms:").append(lock.getViolatedThrottle().getThreshold())
            .append(" in window ").append(window.getStartTime()).append('-').append(window.getEndTime());
      }
      System.out.println(line);
    }
    cacheConfiguration.getJedisPool().close();
  }
}
