package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.dos.TimeFrame;
import com.zoho.security.dos.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * DbCacheFixedAccessInfo - This class holds the access information of a given
 * key for permitted accesses to violate the threshold within a window. It stores
 * and increments the access count within given window utilizing the functionality
 * provided by {@link FixedTimeFrame}. Moreover this class also provides functionality
 * to check the expiration of the accessinfo record based of throttle durations and
 * also handles threshold violation of throttle rules attached with this accessinfo record.
 *
 * Based on throttle durations {@link DbCacheFixedAccessInfo#expireUnixTimeInMillis} for the given
 * accessinfo record gets updated and find whether the given access info record is expired
 * using method {@link DbCacheFixedAccessInfo#isExpired}.
 */
public class DbCacheFixedAccessInfo extends DbCacheAccessInfo {
  
  /**
   * ACCESSINFO_CACHE contain map for access info with given key 
   */
  public static final LRUCacheMap<String, DbCacheFixedAccessInfo> ACCESSINFO_CACHE = new LRUCacheMap<String, DbCacheFixedAccessInfo>(1000000, 100000, 1, TimeUnit.HOURS);
  
  /**
   * throttleTimeFrameArray contain time frame array for every throttle durations 
   */
  protected final FixedTimeFrame[] throttleTimeFrameArray = new FixedTimeFrame[this.throttlesRule.getThrottleRuleMap().size()];
  
  /**
   * weight of accessinfo record calculated based of the number of access time-frames record objects present in it.
   */
  protected final int weight = 12 + (32 * throttleTimeFrameArray.length);
  
  /**
   * DEFAULT_COUNT_FACTOR - default count factor value
   */
  public static final int DEFAULT_COUNT_FACTOR = 10;
  
  /**
   * DEFAULT_TIME_FACTOR - default time factor value
   */
  public static final int DEFAULT_TIME_FACTOR = 10;
  
  /**
   * countFactor used to get smallTimeFrame with countLimit. 
   */
  protected int countFactor = DEFAULT_COUNT_FACTOR;
  
  /**
   * timeFactor used to get smallTimeFrame with timeLimit(based on duration)
   */
  protected int timeFactor = DEFAULT_TIME_FACTOR;
  
  
  /**
   * access info expire unix time in milliSeconds to expire this accessinfo record,
   * set to the latest end time of the throttle time frames.
   */
  protected long expireUnixTimeInMillis = -1;
  
  /**
   * throttle unique keys constructed from the throttle rules
   */
  protected List<String> throttleUniquekeyList = null;
  
  /**
   * Constructor for {@link DbCacheFixedAccessInfo} providing throttlesKey, throttlesRule with various
   * throttle duration-threshold-count attributed with it and cacheConfiguration used to call access 
   * info cache APIs.
   * 
   * @param throttlesKey access key.
   * @param throttlesRule with set of {@link ThrottleRule} with its attribute.
   * @param cacheConfiguration configuration information about cache name and cache operation handler.
   */
  DbCacheFixedAccessInfo(String throttlesKey, ThrottlesRule throttlesRule, CacheConfiguration cacheConfiguration)
  {
    // Field initializers such as throttleTimeFrameArray run only after this call returns, so they
    // see the throttlesRule stored by the super constructor.
    super(throttlesKey, throttlesRule, cacheConfiguration);
    // Keys follow the iteration order of getThrottleRuleMap().values(). Index i here, in
    // throttleTimeFrameArray and in the loop of lockAccessWhenViolatesThreshold must name the same
    // rule.
    this.throttleUniquekeyList = constrcutAndGetKeys();
  }

  /**
   * Locks the accessInfo when any throttle violates the threshold. To stop further
   * access of given key to increase accessInfo count.
   * 
   * @param currentAccessTimeInMillis unix time in MilliSeconds.
   * @param throttleCreditScore given for accessInfo in case.
   * @return accessInfoLock which only contain info about violated throttle and current unix access time.
   */
  @Override
  public synchronized AccessInfoLock tryLock(long currentAccessTimeInMillis, int throttleCreditScore)
  {
    // Stored before the lock check so that updateAccess and the evaluation below both use the
    // credit of this call.
    this.throttleCreditScore = throttleCreditScore;
    if(isLocked())
    {
      // While the current time is still inside the violated window, the existing lock is returned
      // and nothing is counted.
      if(!isLockReleasedNow(currentAccessTimeInMillis))
      {
        return lock;
      }
      unLock();
    }

    // The lock field is null at this point, either because it was never set or because it was just
    // cleared.
    AccessInfoLock lock = lockAccessWhenViolatesThreshold(currentAccessTimeInMillis);
    this.lock = lock;
    // Must follow the evaluation above. It reads every slot of throttleTimeFrameArray, and those
    // slots are filled only once each rule has been evaluated.
    setAccessInfoExpireTime(currentAccessTimeInMillis);
    return lock;
  }
  
  /**
   * Unlock the access info to increase the access count further.
   */
  @Override
  public void unLock()
  {
      lock = null;
  }
  
  /**
   * Not used for fixed window access info; always returns null.
   */
  @Override
  protected Map<String, String> fetchInfoFromRedis(long currentAccessTimeInMillis, boolean validateAndLock)
  {
    return null;
  }
  
  /**
   * Get access count within the given violation throttle duration. 
   * 
   * @param throttleDuration, violating checked throttle duartion.
   */
  @Override
  public int getAccessCount(long throttleDuration)
  {
    // Durations that have not been evaluated yet report 0.
    Integer accessCount = throttleDurationVsAccessCount.get(throttleDuration);
    return accessCount != null ? accessCount : 0;
  }

  
  /**
   * return AccessInfoLock for given key if its violates the threshold.
   * 
   * @return accessInfoLock object discritbe about throttle violation.
   */
  @Override
  public AccessInfoLock getLock()
  {
    return lock;
  }
  
  /**
   * construct and get throttle unique keys.
   * 
   * @return throttleUniquekeyList list.
   */
  private List<String> constrcutAndGetKeys()
  {
    List<String> keys = new ArrayList<String>();
    for(ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values())
    {
      keys.add(constructThrottleUniqueKey(throttleRule));
    }
    return keys;
  }
  
  @Override
  protected void setLockInfo(Map<String, String> info, boolean isLockedNow){
    // Do nothing, Throttle violation info is already added in tryLock method.
  }
  
  @Override
  protected boolean isLockPeriodExpired(long currentAccessTimeInMillis, AccessInfoLock lock) {
    // The lock lasts until the current time leaves the window it was raised in. The cast holds
    // because lock() only creates FixedWindowAccessInfoLock.
    return !((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame().isTimeInRange(currentAccessTimeInMillis);
  }

  /**
   * Returns true if lock is released now.
   * @param currentAccessTimeInMillis
   * @return true if lock is released now
   */
  protected boolean isLockReleasedNow(long currentAccessTimeInMillis)
  {
    if(!isLockPeriodExpired(currentAccessTimeInMillis, lock))
    {
      return false;
    }
    return true;
  }

  @Override
  protected boolean isLocked() {
    return lock != null;
  }

  /**
   * lock the access info violated threshold.
   * 
   * @param violatedThrottle, violated throttle rule.
   * @param violatedTimeInMillis, unix time in MilliSeconds of the violation.
   * @param violatedTimeFrame, time frame in which the threshold was violated.
   * @return AccessInfoLock, Instance of "FixedWindowAccessInfoLock".
   */
  private AccessInfoLock lock(ThrottleRule violatedThrottle, long violatedTimeInMillis, TimeFrame violatedTimeFrame)
  {
    return new FixedWindowAccessInfoLock(throttlesRule, violatedThrottle, violatedTimeInMillis, violatedTimeFrame);
  }

  /**
   * lock the access info when threshold violates all the time-frame retrieved from cache
   * updated with the current access time.
   * 
   * @param currentAccessTimeInMillis, current access unix time in MilliSeconds.
   * @return AccessInfoLock, Instance of "FixedWindowAccessInfoLock" created when threshold violates.
   */
  protected AccessInfoLock lockAccessWhenViolatesThreshold(long currentAccessTimeInMillis){
    
    AccessInfoLock lock = null; 
    // The calendar carries the JVM default time zone into Util.getFloorTimeInMillis.
    Calendar currentCalendar = Calendar.getInstance();
    currentCalendar.setTimeInMillis(currentAccessTimeInMillis);

    // Starts at -1 and is incremented at the top of the loop, so the first rule uses index 0 of
    // the key list and of the frame array.
    int throttleRuleIndex = -1; 
    for(ThrottleRule throttleRule : throttlesRule.getThrottleRuleMap().values())
    {
      throttleRuleIndex++;
      String throttleUniqueKey = throttleUniquekeyList.get(throttleRuleIndex);
      FixedTimeFrame throttleTimeFrame = getTimeFrame(throttleRule, currentCalendar, throttleUniqueKey, throttleRuleIndex, currentAccessTimeInMillis);
      int accesscount = throttleTimeFrame.getAccessCount();
      // The lock field stays null during this loop, so every rule over its threshold replaces the
      // local lock, and the last such rule in rule order is returned. A rule is violated only when
      // the credit would take it past the threshold: threshold 100, count 95 and credit 10 give
      // 105 and lock, while count 90 gives exactly 100 and is counted.
      if(!isLocked() && accesscount + throttleCreditScore > throttleRule.getThreshold())
      {
        // A violated rule is not incremented. The lock gets its own TimeFrame copy of start, end
        // and count, so it keeps that window after this slot is replaced by a newer frame.
        lock = lock(throttleRule, currentAccessTimeInMillis, new TimeFrame(throttleTimeFrame.getStartTime(), throttleTimeFrame.getEndTime(), throttleTimeFrame.getAccessCount()));
      }
      else
      {
        throttleTimeFrame.increment(currentAccessTimeInMillis, throttleCreditScore);
      }
      // Keyed by duration, so rules sharing a duration overwrite each other's count.
      this.throttleDurationVsAccessCount.put(throttleRule.getDuration(), throttleTimeFrame.getAccessCount());
    }

    return lock;
  }

  /**
   * This method returns time frame for a given throttle rule.
   * If time frame already present returns it.
   * Else creates new time frame for the given throttle rule and returns it.
   * 
   * @param throttleRule, ThrottleRule.
   * @param currentCalendar, Calendar instance with the specified time.
   * @param throttleUniqueKey, Unique key for given throttle rule.
   * @param throttleRuleIndex, Index of throttle rule in the ThrottlesRule.
   * @param currentAccessTimeInMillis, Current access time in unix milli seconds.
   * @return {@link FixedTimeFrame} Fixed time frame object for the given throttle rule. 
   */
  private FixedTimeFrame getTimeFrame(ThrottleRule throttleRule, Calendar currentCalendar, String throttleUniqueKey, int throttleRuleIndex, long currentAccessTimeInMillis) {
    FixedTimeFrame throttleTimeFrame = throttleTimeFrameArray[throttleRuleIndex];
    // A fixed window is replaced once the current time falls outside it, and the old count is
    // discarded with it.
    if(throttleTimeFrame == null || !throttleTimeFrame.isTimeInRange(currentCalendar.getTimeInMillis()))
    {
      throttleTimeFrameArray[throttleRuleIndex] = throttleTimeFrame = createTimeFrame(throttleRule, currentCalendar, throttleUniqueKey, currentAccessTimeInMillis);
    }
    return throttleTimeFrame;
  }
  
  /**
   * Creates new time frame instance and returns it.
   * 
   * @param throttleRule, ThrottleRule.
   * @param currentCalendar, Calendar instance with the specified time.
   * @param throttleUniqueKey, Unique key for given throttle rule.
   * @param currentAccessTimeInMillis, Current access time in unix milli seconds.
   * @return {@link FixedTimeFrame} Fixed time frame object for the given throttle rule. 
   */
  protected FixedTimeFrame createTimeFrame(ThrottleRule throttleRule, Calendar currentCalendar, String throttleUniqueKey, long currentAccessTimeInMillis){
    // The window spans exactly one duration from the floor time. For example, floor 120000 and
    // duration 60000 give 120000 to 180000.
    long floorTimeInMillis = Util.getFloorTimeInMillis(throttleRule.getDuration(), currentCalendar);
    FixedTimeFrame timeFrame = new FixedTimeFrame(floorTimeInMillis, floorTimeInMillis + throttleRule.getDuration(), throttleRule, countFactor, timeFactor, throttleUniqueKey, cacheConfiguration);
    timeFrame.setExpireTime(currentAccessTimeInMillis);
    return timeFrame;
  }
  
  /**
   * Increments the access count of every throttle time frame and updates the stored counts.
   * 
   * @param currentAccessTimeInMillis, Current access time in unix milli seconds.
   */
  protected void updateAccess(long currentAccessTimeInMillis)
  {
    int throttleTimeFrameIndex = 0;
    // The n-th map entry is paired with the n-th frame. The map's iteration order must therefore
    // match the rule order, and the map must hold no more entries than there are frames.
    for (Map.Entry<Long, Integer> entry : this.throttleDurationVsAccessCount.entrySet())
    {
      int accessCount = throttleTimeFrameArray[throttleTimeFrameIndex++].incrementAndGetAccessCount(throttleCreditScore);
      // This only replaces the value of a key that is already present.
      this.throttleDurationVsAccessCount.put(entry.getKey(), accessCount);
    }
  }
  
  /**
   * Gets unix expire time from throttle time frame and updates it
   * when its greater than the existing accessInfo expire time.
   * 
   * @param currentAccessTimeInMillis, Current access time in unix milli seconds.
   */
  protected void setAccessInfoExpireTime(long currentAccessTimeInMillis)
  {
    // Every slot must be non-null here. The expire time only moves forward, to the latest window
    // end seen.
    for (int i = 0; i < throttlesRule.getThrottleRuleMap().size(); i++)
    {
      long expireTime = throttleTimeFrameArray[i].getEndTime();
      if(expireTime > this.expireUnixTimeInMillis)
      {
        this.expireUnixTimeInMillis = expireTime; 
      }
    }
  }
  
  /**
   * Returns true when accessInfo record get expired.
   * 
   * @param accessTimeInMillis, unix time in MilliSeconds.
   * @return boolean 
   */
  public boolean isExpired(long accessTimeInMillis)
  {
    // -1 means no window has been evaluated yet, so the record never counts as expired. A time
    // equal to the end is not expired.
    if(expireUnixTimeInMillis != -1 && accessTimeInMillis > expireUnixTimeInMillis)
    {
      return true;
    }
    return false;
  }
  
  public long getWeight() {
    // Fixed at construction: three rules give 12 + 32 * 3 = 108.
    return weight;
  }

}
