package com.talsatra.komodo.topology;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.config.Engine;
import com.google.auto.value.AutoValue;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import komodo.shaded.com.google.common.base.Joiner;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableSet;
import komodo.shaded.com.google.common.collect.Maps;

/**
 * An immutable snapshot of the topology, turned into the Config shape that
 * FileBackedTopologySettings reads.
 */
@AutoGson
@AutoValue
public abstract class TalsatraTopology implements KafkaTopology {
  public static TalsatraTopology from(
      Set<Engine> engines,
      Set<Engine> replicaEngines,
      Set<Engine> clusterEngines,
      Collection<String> servers,
      Collection<String> brokers,
      Collection<String> sourceBrokers,
      Collection<String> mirrorMakers,
      Collection<String> zookeepers) {
    // Every input is copied into an immutable collection, so a null element throws here rather
    // than later.
    return new AutoValue_TalsatraTopology(
        ImmutableSet.copyOf(engines),
        ImmutableSet.copyOf(replicaEngines),
        ImmutableSet.copyOf(clusterEngines),
        ImmutableList.copyOf(servers),
        ImmutableList.copyOf(brokers),
        ImmutableList.copyOf(sourceBrokers),
        ImmutableList.copyOf(mirrorMakers),
        ImmutableList.copyOf(zookeepers));
  }

  abstract ImmutableSet<Engine> getPrimaryEngines();

  abstract ImmutableSet<Engine> getReplicaEngines();

  // The engines of all servers in the cluster.
  abstract ImmutableSet<Engine> getClusterEngines();

  // No guarantees given for the ordering of the servers in the file.
  public abstract ImmutableList<String> getServers();

  // No guarantees given for the ordering of the brokers in the file.
  public abstract ImmutableList<String> getKafkaBrokers();

  // No guarantees given for the ordering of the brokers in the file.
  public abstract ImmutableList<String> getSourceKafkaBrokers();

  // No guarantees given for the ordering of the instances in the file.
  public abstract ImmutableList<String> getMirrorMakerInstances();

  // No guarantees given for the ordering of the Zookeepers in the file.
  public abstract ImmutableList<String> getZookeepers();

  /**
   * Returns a view of the engines that this server is responsible for managing.
   * If there are primary engines registered, use them and ignore any replicas.
   * If there are no primary engines, use the replicas directly.
   */
  private ImmutableSet<Engine> getManagedEngines() {
    if (!getPrimaryEngines().isEmpty()) {
      return getPrimaryEngines();
    } else {
      return getReplicaEngines();
    }
  }

  public Config asConfig() {
    final Map<String, Object> config = new HashMap<>();
    // A server is leadership-eligible only when it holds no replica engines.
    config.put(TopologySettings.LEADERSHIP_ELIGIBLE, getReplicaEngines().isEmpty());
    final Map<String, Object> topologyMap = new HashMap<>();
    config.put(TopologySettings.TOPOLOGY_KEY, topologyMap);
    // The engines key gets primaries if there are any, otherwise replicas. The cluster list always
    // holds every engine.
    topologyMap.put(TopologySettings.ENGINES_KEY, getManagedEngines().stream().map(TalsatraTopology::engineToConfigMap).collect(Collectors.toList()));
    topologyMap.put(TopologySettings.CLUSTER_ENGINES_KEY, getClusterEngines().stream().map(TalsatraTopology::engineToConfigMap).collect(Collectors.toList()));
    // Empty lists are left out so readers see an absent key rather than an empty one.
    if (!getServers().isEmpty()) {
      topologyMap.put(TopologySettings.CLUSTER_KOMODO_HOSTS_KEY, getServers());
    }
    if (!getZookeepers().isEmpty()) {
      topologyMap.put(TopologySettings.ZK_HOSTS_KEY, getZookeepers());
    }
    if (!getKafkaBrokers().isEmpty()) {
      topologyMap.put(TopologySettings.KAFKA_HOSTS_KEY, getKafkaBrokers());
    }
    if (!getSourceKafkaBrokers().isEmpty()) {
      topologyMap.put(TopologySettings.SOURCE_KAFKA_HOSTS_KEY, getSourceKafkaBrokers());
    }
    if (!getMirrorMakerInstances().isEmpty()) {
      topologyMap.put(TopologySettings.MIRROR_MAKER_HOSTS_KEY, getMirrorMakerInstances());
    }

    // The description names the origin shown in Config error messages.
    return ConfigFactory.parseMap(config, "talsatra-topology.xml");
  }

  private static Map<String, Object> engineToConfigMap(Engine e) {
    final Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);

    map.put(Engine.GATEWAY_PORT, e.getGatewayAddress().getPort());
    map.put(Engine.K_PORT_KEY, e.getKAddress().getPort());
    map.put(Engine.NAME_KEY, e.getEngineId().getName().toExternalName());
    // The host is taken from the K address, not the gateway address.
    map.put(Engine.HOST_KEY, e.getKAddress().getHost());
    // Only want to set shard to non-null so that Config does not attempt to convert a null value.
    e.getEngineId().getShard().ifPresent(shard -> map.put(Engine.SHARD_KEY, shard));
    return map;
  }

  @Override
  public String getZookeeperHostsAsCSVs() {
    // For example, ["zk1:2181","zk2:2181"] becomes "zk1:2181,zk2:2181", and an empty list gives
    // "".
    return Joiner.on(',').join(getZookeepers());
  }

  @Override
  public List<String> getKafkaHosts() {
    return getKafkaBrokers();
  }
}
