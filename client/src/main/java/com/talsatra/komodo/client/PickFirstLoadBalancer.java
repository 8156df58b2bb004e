package com.talsatra.komodo.client;

import java.util.List;

/**
 * Always picks the first available subchannel to send a request on.
 */
public class PickFirstLoadBalancer extends AbstractLoadBalancer {
  @Override
  EngineSubchannel internalPickSubchannel(List<EngineSubchannel> availableSubchannels) {
    // An empty list gives null. Otherwise the list order alone decides the pick.
    return availableSubchannels.isEmpty() ? null : availableSubchannels.get(0);
  }
}
