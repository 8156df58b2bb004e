/*
 * Collects, once in the constructor, a "host:gatewayPort" string for each engine definition across
 * all servers in the topology whose engine id equals the given one. resolve then hands back that
 * fixed list, which SubchannelManager parses with HostAndPort.fromString. The list is empty when
 * nothing matches.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.topology.EngineDefinition;
import com.talsatra.komodo.topology.ServerDefinition;
import com.talsatra.komodo.topology.ServerTopologyDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the list of available engine servers from a {@link ServerTopologyDefinition}.
 */
public class TopologyFileNameResolver implements NameResolver {
  private final static String HOST_PORT_SEPARATOR = ":";
  List<String> engineInstancesPorts;
  EngineId engineId;

  public TopologyFileNameResolver(ServerTopologyDefinition serverTopology, EngineId engineId) {
    this.engineId = engineId;
    this.engineInstancesPorts = new ArrayList<>();
    for (ServerDefinition serverDefinition : serverTopology.getServerDefinitions()) {
      for (EngineDefinition engineDefinition : serverDefinition.getEngineDefinitions()) {
        // A server holding two matching engine definitions adds two entries, one per gateway port.
        if (engineDefinition.getEngineId().equals(this.engineId)) {
          String hp = serverDefinition.getHost() + HOST_PORT_SEPARATOR
              + engineDefinition.getGatewayPort();
          engineInstancesPorts.add(hp);
        }
      }
    }
  }

  @Override
  public List<String> resolve() {
    // The same list instance is returned on every call, so repeated resolves always yield the same
    // endpoints.
    return this.engineInstancesPorts;
  }
}
