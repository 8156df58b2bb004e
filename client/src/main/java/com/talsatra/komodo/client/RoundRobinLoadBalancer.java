/*
 * Cycles through the available subchannels in order, one per pick.
 */
package com.talsatra.komodo.client;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Simple round-robin LoadBalancer returning the next subchannel in a list.
 */
@NotThreadSafe
public class RoundRobinLoadBalancer extends AbstractLoadBalancer {

  private int currentIndex = -1;

  @Override
  EngineSubchannel internalPickSubchannel(List<EngineSubchannel> availableSubchannels) {
    if (availableSubchannels.isEmpty()) {
      return null;
    }
    // Starting at -1 makes the first pick index 0; when the counter reaches the list size it wraps
    // by modulo, e.g. size 3 and counter 3 gives 0, which also covers a list that shrank.
    int index = ++currentIndex;
    if (index >= availableSubchannels.size()) {
      index = index % availableSubchannels.size();
      currentIndex = index;
    }
    return availableSubchannels.get(index);
  }
}
