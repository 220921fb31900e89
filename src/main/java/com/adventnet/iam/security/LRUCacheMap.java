package com.adventnet.iam.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingConcurrentMap;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * LRUCacheMap - a thread-safe map that drops its least recently used entry once it holds
 * more than maxSize entries, and drops the entries not used for the given duration.
 *
 * @param <K> type of the keys.
 * @param <V> type of the values.
 */
public class LRUCacheMap<K, V> extends ForwardingConcurrentMap<K, V>
{
  private final ConcurrentMap<K, V> map;

  /**
   * @param maxSize highest number of entries kept.
   * @param initialCapacity number of entries room is made for at first.
   * @param duration time after its last use at which an entry is dropped.
   * @param unit unit of the duration.
   */
  public LRUCacheMap(int maxSize, int initialCapacity, long duration, TimeUnit unit)
  {
    this.map = CacheBuilder.newBuilder().maximumSize(maxSize).initialCapacity(initialCapacity).expireAfterAccess(duration, unit).<K, V>build().asMap();
  }

  @Override
  protected ConcurrentMap<K, V> delegate()
  {
    return map;
  }
}
