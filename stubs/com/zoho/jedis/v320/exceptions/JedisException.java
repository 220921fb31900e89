/*
 * Stand-in for the JedisException of a repackaged Jedis 3.2.0 (package com.zoho.jedis.v320) that no
 * registry serves. RedisCacheAPI rethrows the real Jedis client's exceptions as this type.
 */
package com.zoho.jedis.v320.exceptions;

/**
 * Thrown when a call to the Redis server fails.
 */
public class JedisException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed.
   * @param cause the exception of the Redis client.
   */
  public JedisException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
