package com.zoho.security.cache;

import redis.clients.jedis.JedisPool;

/**
 * CacheConfiguration - tells {@link RedisCacheAPI} how to reach the Redis server
 * that holds the shared access counts: a pool of connections to its host and port.
 */
public class CacheConfiguration
{
  private final JedisPool jedisPool;

  /**
   * Creates a connection pool for the Redis server at the given host and port.
   *
   * @param host host name of the Redis server.
   * @param port port of the Redis server.
   */
  public CacheConfiguration(String host, int port)
  {
    this.jedisPool = new JedisPool(host, port);
  }

  /**
   * @return the pool from which {@link RedisCacheAPI} borrows its connections.
   */
  public JedisPool getJedisPool()
  {
    return jedisPool;
  }
}
