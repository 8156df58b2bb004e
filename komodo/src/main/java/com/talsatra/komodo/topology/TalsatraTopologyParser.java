/*
 * Turns topology XML into a TalsatraTopology by unmarshalling it with JAXB into a
 * TopologyDefinition and then converting each section. The cluster engines are the engines of
 * every server. The primary and replica engines come from the first server or replica server whose
 * host resolves to this machine. Kafka, source Kafka and ZooKeeper entries become "host:port"
 * strings, while mirror-maker entries keep only the host. Each call to isLocalHost goes through a
 * static cache of hosts already found to be local, so parsing may perform DNS lookups and updates
 * shared state.
 */
package com.talsatra.komodo.topology;

import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineName;
import com.talsatra.komodo.util.function.ImmutableCollectionCollectors;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableSet;
import komodo.shaded.com.google.common.net.HostAndPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalsatraTopologyParser {
  private static final Logger LOG = LoggerFactory.getLogger(TalsatraTopologyParser.class);

  /**
   * Holds host strings already proven local. Only positive results are stored, and nothing removes
   * them.
   */
  private static final Set<String> LOCAL_HOST_SET = new HashSet<>();

  /**
   * Parse TalsatraTopology from a file. If the (nullable) file does not exist, it will parse from the bundled
   * default-topology.xml resource.
   *
   * @param topologyFile the possibly null or not existing file
   * @return the parsed TalsatraTopology
   */
  public static TalsatraTopology parseTopology(Path topologyFile) {
    // A null or absent path falls through to the bundled default resource rather than failing. A
    // file that exists but cannot be read raises IllegalArgumentException.
    if (topologyFile != null && Files.exists(topologyFile)) {
      try (Reader reader = Files.newBufferedReader(topologyFile, StandardCharsets.UTF_8)) {
        return TalsatraTopologyParser.parseTopology(reader);
      } catch (IOException e) {
        throw new IllegalArgumentException(String.format("Unable to read topology file %s", topologyFile), e);
      }
    }
    // otherwise parse default file
    try (Reader reader = new InputStreamReader(TalsatraTopologyParser.class.getResourceAsStream("/default-topology.xml"), StandardCharsets.UTF_8)) {
      return TalsatraTopologyParser.parseTopology(reader);
    } catch (IOException e) {
      throw new IllegalArgumentException(String.format("Unable to parse default topology file %s", topologyFile), e);
    }
  }

  public static TalsatraTopology parseTopology(Reader reader) {
    final TopologyDefinition topologyDefinition = parseTopologyDefinition(reader);

    // Engines from all servers are merged into one set, so equal engines listed under several
    // servers appear once.
    final ImmutableSet<Engine> allClusterEngines = topologyDefinition.streamServerDefinitions()
      .flatMap(server -> parseEngines(server).stream())
      .collect(ImmutableCollectionCollectors.toImmutableSet());

    // Only the first server that matches this machine counts. If hosts a and b both resolve
    // locally, only a's engines are used; if none match, the set is empty.
    final ImmutableSet<Engine> primaryEngines = topologyDefinition.streamServerDefinitions()
      .filter(server -> isLocalHost(server.getHost()))
      .findFirst()
      .map(TalsatraTopologyParser::parseEngines)
      .orElse(ImmutableSet.of());
    final ImmutableSet<Engine> replicaEngines = topologyDefinition.streamReplicaServerDefinitions()
      .filter(server -> isLocalHost(server.getHost()))
      .findFirst()
      .map(TalsatraTopologyParser::parseEngines)
      .orElse(ImmutableSet.of());

    // Hosts are kept in document order, and duplicates are kept.
    final List<String> servers = topologyDefinition.streamServerDefinitions().map(ServerDefinition::getHost).collect(Collectors.toList());

    return TalsatraTopology.from(
      primaryEngines,
      replicaEngines,
      allClusterEngines,
      servers,
      parseBrokers(topologyDefinition.getKafkaClusterDefinition()),
      parseBrokers(topologyDefinition.getSourceKafkaClusterDefinition()),
      parseMirrorMaker(topologyDefinition.getMirrorMakerClusterDefinition()),
      parseZookeepers(topologyDefinition.getZookeeperClusterDefinition()));
  }

  /**
   * JAXB.unmarshal reports malformed or unreadable XML with the unchecked DataBindingException.
   */
  public static TopologyDefinition parseTopologyDefinition(Reader reader) {
    return JAXB.unmarshal(reader, TopologyDefinition.class);
  }

  /**
   * Each engine's K address pairs the server's host with that engine's own K port.
   */
  public static ImmutableSet<Engine> parseEngines(ServerDefinition serverDefinition) {
    return serverDefinition.getEngineDefinitions().stream().map(engineDefinition -> Engine.fromParts(
      EngineName.fromTopologyName(engineDefinition.getEngineName()),
      engineDefinition.getShard(),
      engineDefinition.getGatewayPort(),
      HostAndPort.fromParts(serverDefinition.getHost(), engineDefinition.getKPort())))
        .collect(ImmutableCollectionCollectors.toImmutableSet());
  }

  /**
   * A missing section or a missing broker list yields an empty list. HostAndPort formats host
   * "kb1" with port 9092 as "kb1:9092" and brackets IPv6 literals, so "::1" becomes "[::1]:9092".
   */
  private static ImmutableList<String> parseBrokers(KafkaClusterDefinition kafka) {
    if (kafka == null || kafka.getBrokerDefinitions() == null) {
      return ImmutableList.of();
    }

    return kafka.getBrokerDefinitions().stream()
        .map(broker -> HostAndPort.fromParts(broker.getHost(), broker.getPort()).toString())
        .collect(ImmutableCollectionCollectors.toImmutableList());
  }

  /**
   * Only hosts are taken; no port is included.
   */
  private static ImmutableList<String> parseMirrorMaker(MirrorMakerClusterDefinition mirrorMaker) {
    if (mirrorMaker == null || mirrorMaker.getInstanceDefinitions() == null) {
      return ImmutableList.of();
    }

    return mirrorMaker.getInstanceDefinitions().stream()
        .map(MirrorMakerInstanceDefinition::getHost)
        .collect(ImmutableCollectionCollectors.toImmutableList());
  }

  private static ImmutableList<String> parseZookeepers(ZookeeperClusterDefinition zookeeper) {
    if (zookeeper == null || zookeeper.getZookeeperDefinitions() == null) {
      return ImmutableList.of();
    }

    return zookeeper.getZookeeperDefinitions().stream()
        .map(zk -> HostAndPort.fromParts(zk.getHost(), zk.getPort()).toString())
        .collect(ImmutableCollectionCollectors.toImmutableList());
  }

  /**
   * Unknown hosts are logged at warn level here.
   */
  public static boolean isLocalHost(String host) {
    return isLocalHost(host, false);
  }

  public static boolean isLocalHost(String host, boolean suppressUnknownHost) {
    // A cache hit skips resolution entirely. A host that was found non-local is resolved again on
    // every call.
    if (LOCAL_HOST_SET.contains(host)) {
      return true;
    }
    try {
      InetAddress hostAddress = InetAddress.getByName(host);

      // A host counts as local if it resolves to the wildcard address, to a loopback address such
      // as the one for "localhost", or to an address bound to one of this machine's network
      // interfaces.
      if (hostAddress.isAnyLocalAddress()
        || hostAddress.isLoopbackAddress()
        || NetworkInterface.getByInetAddress(hostAddress) != null) {
        LOCAL_HOST_SET.add(host);
        return true;
      } else {
        LOG.debug("Fail to detected network interface for host {} at address {}", host, hostAddress);
        return false;
      }
    } catch (SocketException e) {
      LOG.debug("Failed to detected network interface for host: {}\n{}", host, e.getLocalizedMessage());
      return false;
    } catch (UnknownHostException e) {
      // The flag only lowers the log level from warn to debug. The result is false either way, and
      // the exception itself is logged at debug level in both cases.
      if (suppressUnknownHost) {
        LOG.debug("Unknown host: {}", host);
      } else {
        LOG.warn("Unknown host: {}", host);
      }
      LOG.debug("Unknown host", e);
      return false;
    }
  }
}
