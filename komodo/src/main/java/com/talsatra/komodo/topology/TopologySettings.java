/*
 * Holds one node's view of the cluster topology. Abstract accessors expose the configured engines,
 * host lists and ports, and the concrete methods derive from them which services this machine
 * hosts, which peers are remote, and Kafka replication settings. The public fromConfig entry
 * points pick the DNS-backed or file-backed subclass from topology.useDNS. The protected
 * fromConfig reads the shared port and limit values and hands them to a HostParser, which builds
 * the instance. Local-host checks go through TalsatraTopologyParser.isLocalHost, so results depend
 * on the machine running the code.
 */
package com.talsatra.komodo.topology;

import static com.talsatra.komodo.config.EngineName.SHARDED;
import static com.talsatra.komodo.util.function.ImmutableCollectionCollectors.toImmutableSet;
import static com.talsatra.komodo.util.io.SocketUtils.isPortAvailable;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static komodo.shaded.com.google.common.base.Preconditions.checkState;

import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;
import com.talsatra.komodo.util.function.Predicates;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import komodo.shaded.com.google.common.base.Joiner;
import komodo.shaded.com.google.common.collect.ImmutableSet;
import komodo.shaded.com.google.common.net.HostAndPort;

public abstract class TopologySettings implements KafkaTopology {
  /**
   * Key names inside the topology section of the Typesafe config; fromConfig reads adminPort, the
   * metrics ports, execShardLimit and maxEngineReplicasNonWindows from that section, while
   * isLeadershipEligible is read from the root config.
   */
  public static final String ADMIN_PORT_KEY = "adminPort";
  public static final String TOPOLOGY_KEY = "topology";
  public static final String USE_DNS_KEY = "useDNS";
  public static final String ENGINES_KEY = "engines";
  public static final String MODE_KEY = "mode";
  public static final String LEADERSHIP_ELIGIBLE = "isLeadershipEligible";
  public static final String ZK_HOSTS_KEY = "zkServers";
  public static final String KAFKA_HOSTS_KEY = "kafkaServers";
  public static final String SOURCE_KAFKA_HOSTS_KEY = "sourceKafkaServers";
  public static final String MIRROR_MAKER_HOSTS_KEY = "mirrorMakerServers";
  public static final String CLUSTER_KOMODO_HOSTS_KEY = "clusterKomodoHosts";
  public static final String CLUSTER_ENGINES_KEY = "clusterEngines";
  public static final String EXEC_SHARD_LIMIT_KEY = "execShardLimit";
  public static final String METRICS_PROXY_INBOUND_PORT_KEY = "metricsInboundPort";
  public static final String KAFKA_METRICS_PORT_KEY = "kafkaMetricsPort";
  public static final String ZOOKEEPER_METRICS_PORT_KEY = "zookeeperMetricsPort";
  public static final String MIRROR_METRICS_PORT_KEY = "mirrorMetricsPort";
  public static final String MAX_ENGINE_REPLICAS_NON_WINDOWS_KEY = "maxEngineReplicasNonWindows";

  public abstract ImmutableSet<Engine> getEngines();
  public abstract int getAdminPort();
  public abstract List<String> getClusterKomodoHosts();
  public abstract ImmutableSet<Engine> getClusterEngines();
  public abstract ImmutableSet<EngineId> getClusterEngineIds();
  public abstract List<String> getZookeeperHosts();
  @Override
  public abstract List<String> getKafkaHosts();
  public abstract List<String> getSourceKafkaHosts();
  public abstract List<String> getMirrorMakerHosts();
  public abstract boolean isLeadershipEligible();
  public abstract int shardLimit();
  public abstract int getMetricsProxyInboundPort();
  public abstract int getKafkaMetricsPort();
  public abstract int getZookeeperMetricsPort();
  public abstract int getMirrorMetricsPort();
  public abstract int getMaxEngineReplicasNonWindows();
  public abstract boolean requiresServiceDiscovery();

  /**
   * Counts cluster engines whose id equals engineId, so it returns 0 when none match; the long
   * count is narrowed to int.
   */
  public int getNumberOfInstances(EngineId engineId) {
    return (int) getClusterEngines().stream()
            .filter(engine -> engine.getEngineId().equals(engineId))
            .count();
  }

  /**
   * Defaults to false here; subclasses can override it.
   */
  public boolean isDns() {
    return false;
  }

  /**
   * Always checks that the admin port is free before building the settings.
   */
  public static TopologySettings fromConfig(Config config) {
    return fromConfig(config, true);
  }

  public static TopologySettings fromConfig(Config config, boolean checkAdminPort) {
    // Reads the boolean at topology.useDNS; if the key is missing, Config.getBoolean throws
    // instead of falling back to the file-backed settings.
    if (config.getBoolean(String.format("%s.%s", TOPOLOGY_KEY, USE_DNS_KEY))) {
      return DNSBackedTopologySettings.fromConfig(config, checkAdminPort);
    } else {
      return FileBackedTopologySettings.fromConfig(config, checkAdminPort);
    }
  }

  /**
   * Shared parsing for the subclasses: reads the common integers and the leadership flag, then
   * leaves building the host lists and engines to hostParser, which gets only the topology
   * section.
   */
  protected static TopologySettings fromConfig(Config komodoConfig,
                                               boolean checkAdminPort,
                                               HostParser hostParser) {
    final Config topologyConfig = komodoConfig.getConfig(TOPOLOGY_KEY);
    final int adminPort = topologyConfig.getInt(ADMIN_PORT_KEY);

    // Make sure that our configured Admin port isn't already in use, unless the caller opts out
    if (checkAdminPort) {
      // Runs before any other key is read, so a busy port raises IllegalStateException even when
      // later keys are missing.
      ensureAdminPortAvailable(adminPort);
    }

    int metricsProxyInboundPort = topologyConfig.getInt(METRICS_PROXY_INBOUND_PORT_KEY);
    int kafkaMetricsPort = topologyConfig.getInt(KAFKA_METRICS_PORT_KEY);
    int zookeeperMetricsPort = topologyConfig.getInt(ZOOKEEPER_METRICS_PORT_KEY);
    int mirrorMetricsPort = topologyConfig.getInt(MIRROR_METRICS_PORT_KEY);
    final int shardLimit = topologyConfig.getInt(EXEC_SHARD_LIMIT_KEY);
    final int maxEngineReplicasNonWindows = topologyConfig.getInt(MAX_ENGINE_REPLICAS_NON_WINDOWS_KEY);
    // Read from the root config, not from the topology section.
    final boolean isLeadershipEligible = komodoConfig.getBoolean(LEADERSHIP_ELIGIBLE);

    return hostParser.parseHosts(
        topologyConfig,
        adminPort,
        shardLimit,
        metricsProxyInboundPort,
        kafkaMetricsPort,
        zookeeperMetricsPort,
        mirrorMetricsPort,
        maxEngineReplicasNonWindows,
        isLeadershipEligible);
  }

  /**
   * Builds the concrete settings from the topology section plus values fromConfig already parsed;
   * several parameters are adjacent ints, so the positional call in fromConfig must keep this
   * exact order.
   */
  interface HostParser {
    TopologySettings parseHosts(Config topologyConfig,
                                int configuredAdminPort,
                                int shardLimit,
                                int metricsProxyInboundPort,
                                int kafkaMetricsPort,
                                int zookeeperMetricsPort,
                                int mirrorMetricsPort,
                                int maxEngineReplicasNonWindows,
                                boolean leadershipEligible);
  }

  /**
   * Ids of the engines configured for this node, with duplicates collapsed into a set.
   */
  public ImmutableSet<EngineId> getLocalEngineIds() {
    return getEngines()
        .stream()
        .map(Engine::getEngineId)
        .collect(toImmutableSet());
  }

  /**
   * Keeps only ANALYTICS ids, in the iteration order of getClusterEngineIds.
   */
  public List<EngineId> getClusterAnalyticsEngineIds() {
    return getClusterEngineIds()
        .stream()
        .filter(engineId -> engineId.getName().equals(EngineName.ANALYTICS))
        .collect(toList());
  }

  public ImmutableSet<EngineId> getClusterExecutionEngineIds() {
    return getClusterEngineIds()
        .stream()
        .filter(engineId -> engineId.getName().equals(EngineName.EXECUTION))
        .collect(toImmutableSet());
  }

  /**
   * Maps each cluster engine whose id is in engines to the host of its gateway address; engines on
   * the same host collapse to one entry, and an empty engines set gives an empty result.
   */
  public Set<String> getEngineHostsManagingEngines(ImmutableSet<EngineId> engines) {
    return getClusterEngines()
        .stream()
        .filter(engine -> engines.contains(engine.getEngineId()))
        .map(engine -> engine.getGatewayAddress().getHost())
        .collect(toImmutableSet());
  }

  /**
   * Joins the entries unchanged, with commas and no spaces; for example, [a:9092, b:9092] gives
   * a:9092,b:9092.
   */
  public String getKafkaHostsAsCSVs() {
    return Joiner.on(',').join(getKafkaHosts());
  }

  @Override
  public String getZookeeperHostsAsCSVs() {
    return Joiner.on(',').join(getZookeeperHosts());
  }

  /**
   * HostAndPort.fromString throws IllegalArgumentException on an entry it cannot parse.
   */
  public Set<HostAndPort> getZookeeperHostsAndPorts() {
    return getZookeeperHosts()
        .stream()
        .map(HostAndPort::fromString)
        .collect(toImmutableSet());
  }

  /**
   * Needs at least 3 brokers to require 2 in-sync replicas: 5 brokers gives 2, 2 brokers gives 1,
   * and an empty list gives 1.
   */
  public int getMinInSyncReplicas() {
    return getKafkaHosts().size() >= 3 ? 2 : 1;
  }

  /**
   * Find the first host in the list of hosts specified in the config that is on this local host. If
   * no matching hosts are found, this will return {@link Optional#empty()}
   *
   * @return Effectively saying "(optional) this host is listed in {@link
   *     TopologySettings#getKafkaHosts()}
   */
  public Optional<HostAndPort> localKafkaHost() {
    // Uses the first local entry in list order when more than one matches.
    return findFirstLocalHostAndPort(getKafkaHosts());
  }

  public Optional<HostAndPort> localZookeeperHost() {
    return findFirstLocalHostAndPort(getZookeeperHosts());
  }

  /**
   * Tests each mirror maker entry as a whole string, while the Kafka and ZooKeeper checks split
   * off the port first.
   */
  public boolean isHostingMirrorMaker() {
    return getMirrorMakerHosts().stream().anyMatch(TalsatraTopologyParser::isLocalHost);
  }

  /**
   * Throws IllegalStateException when no cluster Komodo host is local; when several match, the
   * first in list order wins.
   */
  public String localKomodoHost() {
    return getClusterKomodoHosts().stream()
            .filter(TalsatraTopologyParser::isLocalHost)
            .findFirst()
            .orElseThrow(
                () -> new IllegalStateException(LOCAL_HOST_PORT_NOT_FOUND_ERROR_MESSAGE));
  }

  /**
   * Cluster Komodo hosts that are not this machine, with duplicates collapsed.
   */
  public ImmutableSet<String> getRemoteClusterHosts() {
    return getClusterKomodoHosts().stream()
            .filter(Predicates.not(TalsatraTopologyParser::isLocalHost))
            .collect(toImmutableSet());
  }

  /**
   * Gateway hosts of the engines with the given id, with this machine left out.
   */
  public ImmutableSet<String> getRemoteHostsByEngineId(EngineId id) {
    return getClusterEngines().stream()
        .filter(engine -> engine.getEngineId().equals(id))
        .map(engine -> engine.getGatewayAddress().getHost())
        .filter(Predicates.not(TalsatraTopologyParser::isLocalHost))
        .collect(toImmutableSet());
  }

  /**
   * Parses every entry and returns the first whose host part is local, keeping list order.
   */
  private Optional<HostAndPort> findFirstLocalHostAndPort(List<String> hostAndPorts) {
    return hostAndPorts.stream()
            .map(HostAndPort::fromString)
            .filter(hostAndPort -> TalsatraTopologyParser.isLocalHost(hostAndPort.getHost()))
            .findFirst();
  }

  /**
   * checkState throws IllegalStateException with the port filled into the message template.
   */
  protected static void ensureAdminPortAvailable(int port) {
    checkState(
        isPortAvailable(port),
        ERROR_MESSAGE_TEMPLATE,
        port);
  }

  /**
   * @return {@code true} if this host needs to start a local Kafka instance, {@code false}
   *     otherwise
   */
  public boolean hostingKafka() {
    // Takes only the host part of each broker entry before the local-host test.
    return getKafkaHosts()
      .stream()
      .map(broker -> HostAndPort.fromString(broker).getHost())
      .anyMatch(TalsatraTopologyParser::isLocalHost);
  }

  /**
   * @return {@code true} if this host needs to start a local ZooKeeper instance, {@code false}
   *     otherwise
   */
  public boolean hostingZk() {
    return getZookeeperHosts()
      .stream()
      .map(HostAndPort::fromString)
      .map(HostAndPort::getHost)
      .anyMatch(TalsatraTopologyParser::isLocalHost);
  }

  /**
   * @return true if this is a single node deployment (only 1 Kafka broker and 1 ZK node, false
   *     otherwise
   */
  public boolean isSingleNode() {
    // An empty list on either side makes this false.
    return getZookeeperHosts().size() == 1 && getKafkaHosts().size() == 1;
  }

  /**
   * Gets the integer ID for this local broker. This is the index of the broker (zero indexed)
   * within the list of all brokers.
   *
   * @return an {@code int} that is the ID of this broker
   */
  public int getLocalBrokerId() {
    // Requires a local Kafka host, since Optional.get throws NoSuchElementException otherwise. The
    // id is found by matching the HostAndPort's string form against the configured entries: with
    // hosts [a:9092, b:9092] and b local, the id is 1.
    return getKafkaHosts().indexOf(localKafkaHost().get().toString());
  }

  /**
   * @return true if this is a hot hot topology, false otherwise
   */
  public boolean isHotHot() {
    // Needs exactly 3 ZooKeeper hosts and at least 3 brokers; for example, 5 ZooKeeper hosts gives
    // false.
    return getZookeeperHosts().size() == 3 && getKafkaHosts().size() >= 3;
  }

  public void validate() {
    validateShardedEngines();
  }

  private void validateShardedEngines() {
    // Groups the shard numbers of sharded cluster engines by engine name, so a repeated shard
    // counts once. A group is invalid if any shard is below 0 or at least shardLimit. Every
    // sharded engine's shard Optional must be present, or get throws.
    List<String> invalidEngines = getClusterEngines()
        .stream()
        .map(Engine::getEngineId)
        .filter(eid -> SHARDED.contains(eid.getName()))
        .collect(groupingBy(EngineId::getName, mapping(eid -> eid.getShard().get(), toSet())))
        .entrySet()
        .stream()
        .filter(e -> Collections.min(e.getValue()) < 0 || Collections.max(e.getValue()) >= shardLimit())
        .map(e -> String.format(INVALID_SHARD_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, e.getValue().size(), e.getKey(), shardLimit()))
        .collect(toList());
    // The exception message is the list of per-name messages; for example, shardLimit 4 with
    // EXECUTION shards {0,1,4} is rejected because 4 >= 4, and the message reports 3 engines.
    checkState(invalidEngines.isEmpty(), invalidEngines);
  }

  private static final String LOCAL_HOST_PORT_NOT_FOUND_ERROR_MESSAGE = "This machine is not present"
          + " in the provided list of hosts";

  private static final String ERROR_MESSAGE_TEMPLATE = ("Configured Admin port %s already in use. "
          + "Do you have another Komodo process running?");

  /**
   * Filled with the number of distinct shards, the engine name and shardLimit.
   */
  private static final String INVALID_SHARD_TOPOLOGY_ERROR_MESSAGE_TEMPLATE =
        "Invalid topology: %d %s engines were specified, but the maximum allowed is %d.";
}
