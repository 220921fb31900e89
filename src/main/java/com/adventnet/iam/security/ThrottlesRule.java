package com.adventnet.iam.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ThrottlesRule - the throttle rules attached to one access key, in the order given.
 */
public class ThrottlesRule
{
  private final Map<Integer, ThrottleRule> throttleRuleMap;

  /**
   * @param throttleRules the rules of the access key; several may share a duration.
   */
  public ThrottlesRule(ThrottleRule... throttleRules)
  {
    Map<Integer, ThrottleRule> rules = new LinkedHashMap<Integer, ThrottleRule>();
    for(ThrottleRule throttleRule : throttleRules)
    {
      rules.put(rules.size(), throttleRule);
    }
    this.throttleRuleMap = Collections.unmodifiableMap(rules);
  }

  /**
   * @return the rules keyed by their position, iterated in the order given.
   */
  public Map<Integer, ThrottleRule> getThrottleRuleMap()
  {
    return throttleRuleMap;
  }
}
