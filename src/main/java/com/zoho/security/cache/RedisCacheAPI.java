package com.zoho.security.cache;

import com.zoho.jedis.v320.exceptions.JedisException;

import java.util.function.Function;

import redis.clients.jedis.Jedis;

/**
 * RedisCacheAPI - the Redis operations used to share access counts. Each call borrows a
 * connection from the pool of the given {@link CacheConfiguration} and returns it afterwards.
 * A failure of the Redis client is rethrown as {@link JedisException}.
 */
public final class RedisCacheAPI
{
  private RedisCacheAPI()
  {
  }

  /**
   * Deletes the given key.
   *
   * @param key Redis key.
   * @param cacheConfiguration the Redis server to use.
   */
  public static void removeData(String key, CacheConfiguration cacheConfiguration)
  {
    execute(cacheConfiguration, jedis -> jedis.del(key));
  }

  /**
   * Increments the value of the given key (INCRBY), starting from 0 when the key is absent.
   *
   * @param key Redis key.
   * @param incrementBy the amount to add; 0 reads the value.
   * @param cacheConfiguration the Redis server to use.
   * @return the value after the increment.
   */
  public static long incrementAndGetValue(String key, long incrementBy, CacheConfiguration cacheConfiguration)
  {
    return execute(cacheConfiguration, jedis -> jedis.incrBy(key, incrementBy));
  }

  /**
   * Makes the given key expire the given number of milliseconds from now (PEXPIRE).
   *
   * @param key Redis key.
   * @param expireTimeInMillis milliseconds from now after which the key is removed.
   * @param cacheConfiguration the Redis server to use.
   */
  public static void pexpireAt(String key, long expireTimeInMillis, CacheConfiguration cacheConfiguration)
  {
    execute(cacheConfiguration, jedis -> jedis.pexpire(key, expireTimeInMillis));
  }

  /**
   * Runs one command on a connection borrowed from the pool, and returns the connection.
   */
  private static <T> T execute(CacheConfiguration cacheConfiguration, Function<Jedis, T> command)
  {
    try (Jedis jedis = cacheConfiguration.getJedisPool().getResource())
    {
      return command.apply(jedis);
    }
    catch(redis.clients.jedis.exceptions.JedisException e)
    {
      throw new JedisException(e.getMessage(), e);
    }
  }
}
