/*
 * Checks that DNSNameResolver turns SRV records served by a local dnsmasq into host:port endpoints
 * for the engine named in a topology. It also checks that an engine with no records yields an
 * empty list, and that the resolver keeps answering with its last result once the DNS server is
 * gone.
 */
package com.talsatra.komodo.client;

import static com.talsatra.komodo.topology.Dnsmasq.DOMAIN;
import static com.talsatra.komodo.topology.Dnsmasq.srv;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;
import com.talsatra.komodo.topology.Dnsmasq;
import com.talsatra.komodo.topology.EngineTopologyParser;
import com.talsatra.komodo.topology.ServerTopologyDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against dnsmasq; service names resolve through komodo's test hosts file (see the surefire configuration).
 */
class DNSNameResolverTest {

  @Test
  void resolvesEngineEndpointsAndKeepsTheLastOnesWhenALookupFails(@TempDir Path dir) throws Exception {
    // Two SRV records under the same headless service give the portal two endpoints, both on port
    // 5000.
    Dnsmasq dns = Dnsmasq.start(
        srv("engine", "service-manager-portal-headless", "service-manager-0", 5000),
        srv("engine", "service-manager-portal-headless", "service-manager-1", 5000));
    ServerTopologyDefinition topology = EngineTopologyParser.parseServerTopology(Files.writeString(dir.resolve("topology.xml"),
        "<topology><server host=\"service-manager-0.service-manager\"><engine name=\"portal\" gw-port=\"5000\"/></server></topology>"));
    DNSNameResolver portal = new DNSNameResolver(topology, EngineId.fromEngineName(EngineName.PORTAL));
    DNSNameResolver forums = new DNSNameResolver(topology, EngineId.fromEngineName(EngineName.FORUMS));
    List<String> endpoints;
    try {
      endpoints = portal.resolve();
      assertEquals(Set.of("service-manager-0.service-manager-portal-headless." + DOMAIN + ".:5000",
          "service-manager-1.service-manager-portal-headless." + DOMAIN + ".:5000"), Set.copyOf(endpoints));
      // No SRV record exists for the forums engine, so its lookup gives an empty list rather than
      // an error.
      assertEquals(List.of(), forums.resolve());
    } finally {
      dns.close();
    }
    // This runs after dnsmasq has stopped, so the lookup fails and the resolver must hand back the
    // endpoints it resolved before.
    assertEquals(endpoints, portal.resolve());
  }
}
