/*
 * Chooses the engine subchannel a request goes out on and supplies listeners for subchannel state
 * changes.
 */
package com.talsatra.komodo.client;

import java.util.List;

public interface LoadBalancer {
  EngineSubchannel pickSubchannel();
  EngineSubchannel.Listener getSubchannelListener();
  EngineSubchannel.Listener getPrimaryListener();
  EngineSubchannel getPrimarySubchannel();
  List<EngineSubchannel> getAvailableSubchannels();
}
