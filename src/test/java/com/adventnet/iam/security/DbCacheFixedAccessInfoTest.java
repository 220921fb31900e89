/*
 * Exercises DbCacheFixedAccessInfo against a live Redis server: each test builds an access info
 * with accessInfo, drives tryLock with fixed millisecond times and checks the counts, locks and
 * Redis values that follow. Times lie near 130000 ms, so minute windows start at multiples of
 * 60000 and the hour window runs from 0 to 3600000. The default time zone is set to UTC before all
 * tests and restored after them, because windows are floored in that zone. Each test uses its own
 * throttles key, so their Redis counts stay apart.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.jedis.v320.exceptions.JedisException;
import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.dos.TimeFrame;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * DbCacheFixedAccessInfo at work, against the Redis server at redis.host and redis.port.
 * Windows are floored in the default time zone, which is UTC here.
 */
class DbCacheFixedAccessInfoTest
{
  static final String HOST = System.getProperty("redis.host", "localhost");
  static final int PORT = Integer.getInteger("redis.port", 6379);
  static final CacheConfiguration CACHE = new CacheConfiguration(HOST, PORT);
  /**
   * MINUTE permits 10 credits per 60000 ms window, and HOUR permits 100 per 3600000 ms window.
   */
  static final ThrottleRule MINUTE = new ThrottleRule(60000, 10);
  static final ThrottleRule HOUR = new ThrottleRule(3600000, 100);
  /**
   * Zone in force before the tests, kept so restoreZone can put it back.
   */
  static TimeZone defaultZone;

  @BeforeAll
  static void useUtc()
  {
    defaultZone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  @AfterAll
  static void restoreZone()
  {
    TimeZone.setDefault(defaultZone);
  }

  static DbCacheFixedAccessInfo accessInfo(String key, CacheConfiguration cache, ThrottleRule... rules)
  {
    return new DbCacheFixedAccessInfo(key, new ThrottlesRule(rules), cache);
  }

  @Test
  void tryLockCountsUpToTheThresholdAndLocksForTheRestOfTheWindow()
  {
    DbCacheFixedAccessInfo info = accessInfo("threshold", CACHE, MINUTE);
    for(int i = 0; i < 9; i++)
    {
      // Nine accesses of credit 1 at 130000 bring window 120000-180000 to count 9, all under
      // threshold 10.
      assertNull(info.tryLock(130000, 1));
    }
    assertNotNull(info.tryLock(130000, 2), "count 9 with credit 2 passes threshold 10");
    // Unlocking after the refused access shows its credit was not counted, so a credit of 1 still
    // fits.
    info.unLock();
    assertFalse(info.isLocked());
    assertNull(info.tryLock(130000, 1), "count 9 with credit 1 reaches threshold 10 and is counted");

    // The count is now 10, so any further credit passes the threshold; 140000 still lies in window
    // 120000-180000, which the lock records.
    AccessInfoLock lock = info.tryLock(140000, 1);
    assertSame(MINUTE, lock.getViolatedThrottle());
    assertEquals(140000, lock.getViolatedTimeInMillis());
    TimeFrame window = ((FixedWindowAccessInfoLock) lock).getViolatedTimeFrame();
    assertEquals(120000, window.getStartTime());
    assertEquals(180000, window.getEndTime());
    assertSame(lock, info.getLock());

    // 179999 is the last millisecond before the window end, so the same lock comes back.
    assertSame(lock, info.tryLock(179999, 1));
    assertEquals(10, info.getAccessCount(60000), "locked calls count nothing");
    // 180000 opens window 180000-240000, whose count starts again with this access.
    assertNull(info.tryLock(180000, 1), "a new window releases the lock");
    assertEquals(1, info.getAccessCount(60000));
  }

  @Test
  void lockNamesTheLastViolatedRuleInRuleOrder()
  {
    // Both rules have threshold 1 and both windows hold 130000, so the second access violates
    // both; the lock names the hour rule, given second.
    ThrottleRule first = new ThrottleRule(60000, 1);
    ThrottleRule second = new ThrottleRule(3600000, 1);
    DbCacheFixedAccessInfo info = accessInfo("violations", CACHE, first, second);
    assertNull(info.tryLock(130000, 1));
    assertSame(second, info.tryLock(130000, 1).getViolatedThrottle());
  }

  @Test
  void getAccessCountGivesTheCurrentWindowOfEachRule()
  {
    DbCacheFixedAccessInfo info = accessInfo("window-counts", CACHE, MINUTE, HOUR);
    assertEquals(0, info.getAccessCount(60000));
    // Two accesses fall in 120000-180000 and one in 180000-240000, so the minute count shows only
    // the latest window while the hour window 0-3600000 holds all three.
    info.tryLock(130000, 1);
    info.tryLock(130000, 1);
    info.tryLock(190000, 1);
    assertEquals(1, info.getAccessCount(60000));
    assertEquals(3, info.getAccessCount(3600000));
  }

  @Test
  void updateAccessAddsTheLastCreditToEveryWindow()
  {
    DbCacheFixedAccessInfo info = accessInfo("update-access", CACHE, MINUTE, HOUR);
    // The last credit was 2, so updateAccess brings each window to 2 + 2 = 4.
    info.tryLock(130000, 2);
    info.updateAccess(131000);
    assertEquals(4, info.getAccessCount(60000));
    assertEquals(4, info.getAccessCount(3600000));
  }

  @Test
  void expiresAfterTheLatestWindowEndAndIsCachedByKey()
  {
    DbCacheFixedAccessInfo info = accessInfo("expiry", CACHE, MINUTE, HOUR, new ThrottleRule(1000, 5));
    assertEquals(108, info.getWeight());
    assertFalse(info.isExpired(Long.MAX_VALUE), "never expired before the first access");
    info.tryLock(130000, 1);
    // The hour window of 130000 ends at 3600000, the latest end of the three rules, so expiry
    // comes only after it.
    assertFalse(info.isExpired(3600000));
    assertTrue(info.isExpired(3600001));

    DbCacheFixedAccessInfo.ACCESSINFO_CACHE.put("expiry", info);
    assertSame(info, DbCacheFixedAccessInfo.ACCESSINFO_CACHE.get("expiry"));
  }

  @Test
  void lruCacheMapDropsTheLeastRecentlyUsedAndTheUnusedEntries() throws InterruptedException
  {
    // Room for 2 entries: reading a leaves b least recently used, so putting c drops b.
    LRUCacheMap<String, Integer> map = new LRUCacheMap<String, Integer>(2, 2, 1, TimeUnit.HOURS);
    map.put("a", 1);
    map.put("b", 2);
    map.get("a");
    map.put("c", 3);
    assertEquals(2, map.size());
    assertFalse(map.containsKey("b"));

    // Entries unused for 50 ms are dropped, and sleeping 100 ms leaves a unused past that.
    LRUCacheMap<String, Integer> shortLived = new LRUCacheMap<String, Integer>(2, 2, 50, TimeUnit.MILLISECONDS);
    shortLived.put("a", 1);
    Thread.sleep(100);
    assertNull(shortLived.get("a"));
  }

  @Test
  void holdersOfOneKeyShareTheWindowCountThroughRedis()
  {
    ThrottleRule rule = new ThrottleRule(60000, 5);
    try (Jedis jedis = new Jedis(HOST, PORT))
    {
      // The cache key is throttlesKey_duration_threshold; the leftover 42 is replaced by 1 on the
      // first access of the new window.
      jedis.set("shared_60000_5", "42");
      DbCacheFixedAccessInfo first = accessInfo("shared", CACHE, rule);
      DbCacheFixedAccessInfo second = accessInfo("shared", new CacheConfiguration(HOST, PORT), rule);
      first.tryLock(130000, 1);
      assertEquals("1", jedis.get("shared_60000_5"), "a new window starts from 0");
      // At 130000 the window 120000-180000 has 50000 ms left, which bounds the key's remaining
      // life.
      long ttl = jedis.pttl("shared_60000_5");
      assertTrue(ttl > 0 && ttl <= 50000, "expires at the window's end: " + ttl);

      // Four accesses alternate between two holders on separate pools, yet their counts read 2 and
      // 3, so a holder's count need not match the Redis total at once.
      second.tryLock(130000, 1);
      first.tryLock(131000, 1);
      second.tryLock(132000, 1);
      assertEquals(2, first.getAccessCount(60000));
      assertEquals(3, second.getAccessCount(60000));
    }
  }

  @Test
  void redisFailureOnAPushReachesTheCaller()
  {
    // A pool of its own, so closing it leaves CACHE usable by the other tests.
    CacheConfiguration cache = new CacheConfiguration(HOST, PORT);
    DbCacheFixedAccessInfo info = accessInfo("redis-failure", cache, new ThrottleRule(60000, 5));
    // The first access succeeds; once the pool is closed, the next access reaches Redis and fails
    // with the com.zoho.jedis.v320 JedisException.
    info.tryLock(130000, 1);
    cache.getJedisPool().close();
    assertThrows(JedisException.class, () -> info.tryLock(131000, 1));
  }
}
