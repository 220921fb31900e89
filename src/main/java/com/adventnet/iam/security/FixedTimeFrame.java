package com.adventnet.iam.security;

import com.zoho.jedis.v320.exceptions.JedisException;
import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.cache.RedisCacheAPI;
import com.zoho.security.dos.TimeFrame;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class extends time frame class from {@link TimeFrame} fixed window implementation.
 * Maintains the start and end window time for which access count is calculated and maintained
 * for each throttle in-attached to throttles key.
 */
public class FixedTimeFrame extends TimeFrame
{
  
  public static final Logger LOGGER = Logger.getLogger(FixedTimeFrame.class.getName());
  
  private TimeFrame smallTimeFrame = null;

  /** countLimit at which the smallTimeFrame access count is incremented in Redis cache */
  private long countLimit = 1;
  /** countLimitZero to check whether countLimit updated for 50% access of threshold */
  private boolean countLimitZero = true;

  private long threshold;
  private long duration;
  /** smallDuration is based on timeFactor; Redis cache is incremented when it is exceeded */
  private long smallDuration;

  private String throttlesKey;
  private CacheConfiguration cacheConfiguration;

  /**
   * constructor for FixedTimeFrame.
   * 
   * sets start and end epoch time for time frame.
   * Initializes access count for given time frame from the reset Redis cache value.
   * 
   * @param intervalStartTime Epoch time from which access count for throttle attached to Throttles key is bounded to.
   * @param intervalEndTime Epoch time till which access count for throttle attached to Throttles key is calculated.
   * @param throttleRule with set of {@link ThrottleRule} with its attribute
   * @param countFactor to get smallTimeFrame with countLimit.
   * @param timeFactor to get smallTimeFrame with timeLimit(based on duration)
   * @param throttlesKey is the unique key for the throttle in cache
   * @param cacheConfiguration configuration information about cache name and cache operation handler
   */
  public FixedTimeFrame(long intervalStartTime, long intervalEndTime, ThrottleRule throttleRule, long countFactor, int timeFactor, String throttlesKey, CacheConfiguration cacheConfiguration)
  {
    // The Redis key is deleted and read back before any field is set, so each new window starts
    // from the value Redis holds after the delete. A static helper is needed because instance
    // methods cannot run before super.
    super(intervalStartTime, intervalEndTime, resetRedisData(throttlesKey, cacheConfiguration));

    this.threshold = throttleRule.getThreshold();
    this.duration = throttleRule.getDuration();
    this.throttlesKey = throttlesKey;
    this.cacheConfiguration = cacheConfiguration;

    // Integer division: threshold 100 and countFactor 10 give a count limit of 10, while a
    // threshold below countFactor gives 0, which pushes to Redis on every access. Duration 60000
    // and timeFactor 10 give 6000 ms sub-windows; a zero smallDuration makes increment() divide by
    // zero.
    this.countLimit = this.threshold/countFactor;
    this.smallDuration = this.duration/timeFactor;
  }

  /**
   * Returns access count from Redis cache after deleting Redis key value
   * @param throttlesKey is the unique key for the throttle in cache
   * @param cacheConfiguration configuration information about cache name and cache operation handler
   * @return int access count from Redis Cache
   */
  public static int resetRedisData(String throttlesKey, CacheConfiguration cacheConfiguration)
  {
    // Delete previous inconsistent values from Redis before updating access limits for new time frame
    RedisCacheAPI.removeData(throttlesKey, cacheConfiguration);
    // Incrementing by 0 reads the current value, which is then narrowed to int.
    return (int) RedisCacheAPI.incrementAndGetValue(throttlesKey, 0L, cacheConfiguration);
  }

  /**
   * Increments value in Redis Cache by the smallTimeFrame access count
   * and updates the window access count. Clears the smallTimeFrame access count on failure.
   */
  public void incrementAndGetValueFromCache()
  {
    // The local count is replaced by the Redis total, which includes increments from every holder
    // of this key. smallTimeFrame must be non-null here.
    try
    {
      // Increment value in Redis Cache
      accessCount = (int) RedisCacheAPI.incrementAndGetValue(throttlesKey, smallTimeFrame.getAccessCount(), cacheConfiguration);
    }
    catch(JedisException e)
    {
      // Pending local increments are dropped instead of retried, and the exception still reaches
      // the caller.
      smallTimeFrame.setAccessCount(0);
      LOGGER.log(Level.INFO, "JedisException occured while incrementing accesscount in Redis Cache. Error-msg: {0}", new Object[]{e.getMessage()});
      throw e;
    }
  }

  /**
   * Sets expireTime for ThrottlesKey in Redis Cache
   * @param currentAccessTimeInMillis is reported access time in milliseconds
   */
  protected void setExpireTime(long currentAccessTimeInMillis)
  {
    // Expiring throttlesKey after the currentTimeframe
    // to avoid repeated reset of values
    long expireTimeInMillis = getEndTime()-currentAccessTimeInMillis;

    RedisCacheAPI.pexpireAt(throttlesKey, expireTimeInMillis, cacheConfiguration);
  }

  /**
   * Increments the current access count that already seen in the window for smallTimeFrame.
   * 
   * @param currentTimeInMillis is reported access time in milliseconds
   * @param throttleCreditScore is the given incrementation count for one access
   */
  public void increment(long currentTimeInMillis, int throttleCreditScore)
  {
    // Counts still pending from a sub-window that has ended are pushed before a new sub-window
    // starts.
    if(smallTimeFrame != null && !smallTimeFrame.isTimeInRange(currentTimeInMillis))
    {
      // Access count has crossed the smallTimeFrame
      incrementAndGetValueFromCache();
      LOGGER.log(Level.INFO, "Time interval for Redis cache update exceeded. Incremented value {0} in redis access count for key {1} at TimeStamp: {2}. Current window access count: {3}",
          new Object[]{smallTimeFrame.getAccessCount(), throttlesKey, currentTimeInMillis, accessCount});
      
      smallTimeFrame = null;
    }
    if(smallTimeFrame == null)
    {
      // Start a new Time frame for updating the Redis cache
      long timeDiff = currentTimeInMillis-getStartTime();
      // Sub-windows are aligned to multiples of smallDuration from the window start. For example,
      // start 120000, smallDuration 6000 and time 133500 give 132000 to 138000.
      long smallTimeFrameFactor = timeDiff/smallDuration;
      long smallTimeFrameStartTime = getStartTime()+(smallTimeFrameFactor*smallDuration); 
      smallTimeFrame = new TimeFrame(smallTimeFrameStartTime, smallTimeFrameStartTime+smallDuration, 0);
    }
    smallTimeFrame.incrementAndGetAccessCount(throttleCreditScore);
    // The local count runs ahead of Redis until the next push overwrites it.
    accessCount += throttleCreditScore;
    
    // Adapting countLimit according to thershold
    long percent = accessCount*100/threshold;
    // threshold must be non-zero. Above 80% every access is pushed; above 50% the limit is halved,
    // for example from 10 to 5, at most once per frame as tracked by countLimitZero.
    if(percent > 80)
    {
      countLimit = 1;
    }
    else if(countLimitZero && percent > 50)
    {
      countLimit /= 2;
      countLimitZero = false;
    }
    if(smallTimeFrame.getAccessCount() >= countLimit)
    {
      // Access count has crossed the countLimit
      incrementAndGetValueFromCache();
      LOGGER.log(Level.INFO, "Count limit for Redis cache update exceeded. Incremented value {0} in redis access count for key {1} at TimeStamp: {2}. Current window access count: {3}",
          new Object[]{smallTimeFrame.getAccessCount(), throttlesKey, currentTimeInMillis, accessCount});
      // The pending count is cleared only after a successful push; the sub-window itself is kept.
      smallTimeFrame.setAccessCount(0);
    }
  }
}
