/*
 * Drives a FixedTimeFrame for window 120000-180000 of a 60000 ms, threshold 100 rule directly,
 * reading its Redis key after each increment to see when the pending count is pushed. Each test
 * uses its own key.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.jedis.v320.exceptions.JedisException;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * When FixedTimeFrame pushes its pending count to Redis. Threshold 100 with the default
 * factors gives a count limit of 10 and sub-windows of 6000 ms.
 */
class FixedTimeFrameTest
{
  static final ThrottleRule RULE = new ThrottleRule(60000, 100);

  static FixedTimeFrame frame(String key)
  {
    return new FixedTimeFrame(120000, 180000, RULE, DbCacheFixedAccessInfo.DEFAULT_COUNT_FACTOR, DbCacheFixedAccessInfo.DEFAULT_TIME_FACTOR, key, DbCacheFixedAccessInfoTest.CACHE);
  }

  static Jedis redis()
  {
    return new Jedis(DbCacheFixedAccessInfoTest.HOST, DbCacheFixedAccessInfoTest.PORT);
  }

  @Test
  void pushesAtTheCountLimitWhichHalvesPastHalfAndIsOnePastEightyPercent()
  {
    FixedTimeFrame frame = frame("limits");
    try (Jedis jedis = redis())
    {
      int pushed = 0;
      for(int count = 1; count <= 85; count++)
      {
        frame.increment(121000, 1);
        // Expected pushes: every 10 accesses up to 50, every 5 from 51 to 80, then each access, so
        // 10, 20 through 50, 55 through 80, 81 through 85.
        if(count > 80 || count % (count > 50 ? 5 : 10) == 0)
        {
          pushed = count;
        }
        assertEquals(String.valueOf(pushed), jedis.get("limits"), "after access " + count);
      }
    }
  }

  @Test
  void anEndedSubWindowIsPushedOnTheNextAccess()
  {
    FixedTimeFrame frame = frame("subwindow");
    try (Jedis jedis = redis())
    {
      // Credit 3 stays pending in sub-window 120000-126000; at 126000 a new sub-window begins, so
      // the 3 is pushed and the new credit stays pending.
      frame.increment(121000, 3);
      assertEquals("0", jedis.get("subwindow"));
      frame.increment(126000, 1);
      assertEquals("3", jedis.get("subwindow"));
      assertEquals(4, frame.getAccessCount());
    }
  }

  @Test
  void aFailedPushDropsThePendingCount()
  {
    FixedTimeFrame frame = frame("failure");
    try (Jedis jedis = redis())
    {
      jedis.set("failure", "not a number");
      // Nine credits stay pending; the tenth reaches the count limit, and its push fails because
      // INCRBY rejects a non-numeric value.
      frame.increment(121000, 9);
      assertThrows(JedisException.class, () -> frame.increment(121000, 1));
      jedis.set("failure", "0");
      // This access opens a new sub-window, yet Redis stays at 0.
      frame.increment(126000, 1);
      assertEquals("0", jedis.get("failure"), "the ten accesses of the failed push are not pushed again");
    }
  }
}
