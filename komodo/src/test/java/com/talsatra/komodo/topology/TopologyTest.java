/*
 * Exercises the XML topology parsers, per-server port assignment, and file-backed TopologySettings
 * built from parsed topologies. CLUSTER_XML is the shared fixture: three servers share portal, a
 * local analytics engine has explicit ports, a replica server holds forums, and Kafka and
 * ZooKeeper each run three nodes. settingsConfig turns any topology XML into a Config by parsing
 * it, calling asConfig, and laying explicit topology keys over the result. The settings and
 * replication helpers wrap it for the common cases, while the server and engine helpers build
 * definitions by hand so that init can be driven directly.
 */
package com.talsatra.komodo.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote hosts are address literals in the documentation range: they are parsed, never contacted.
 */
class TopologyTest {

  private static final String REMOTE_1 = "192.0.2.11";
  private static final String REMOTE_2 = "192.0.2.12";

  /**
   * Base port 6000 applies to engines without explicit ports. localhost carries three engines, and
   * analytics has its own ports 7100 and 7200. The remote servers add portal and a second
   * execution shard, and forums sits only on the replica server.
   */
  static final String CLUSTER_XML = "<topology port=\"6000\">"
      + "<server host=\"localhost\">"
      + "<engine name=\"portal\"/><engine name=\"process-execution0\"/><engine name=\"process-analytics2\" gw-port=\"7100\" k-port=\"7200\"/>"
      + "</server>"
      + "<server host=\"" + REMOTE_1 + "\"><engine name=\"portal\"/><engine name=\"process-execution1\"/></server>"
      + "<server host=\"" + REMOTE_2 + "\"><engine name=\"portal\"/></server>"
      + "<replica-server host=\"localhost\"><engine name=\"forums\"/></replica-server>"
      + "<kafkaCluster><broker host=\"localhost\" port=\"9092\"/><broker host=\"" + REMOTE_1 + "\" port=\"9092\"/>"
      + "<broker host=\"" + REMOTE_2 + "\" port=\"9092\"/></kafkaCluster>"
      + "<zookeeperCluster><zookeeper host=\"localhost\" port=\"2181\"/><zookeeper host=\"" + REMOTE_1 + "\" port=\"2181\"/>"
      + "<zookeeper host=\"" + REMOTE_2 + "\" port=\"2181\"/></zookeeperCluster>"
      + "</topology>";

  @Test
  void parsesTopologyFromFileAndReader(@TempDir Path dir) throws IOException {
    // Writes the same XML to a file so that the path parser and the reader parser can be checked
    // for equal results.
    Path file = Files.writeString(dir.resolve("topology.xml"), CLUSTER_XML);
    TalsatraTopology topology = TalsatraTopologyParser.parseTopology(file);
    assertEquals(topology, TalsatraTopologyParser.parseTopology(new StringReader(CLUSTER_XML)));

    // Primary engines are those of the first server. process-execution0 and process-analytics2
    // appear as external ids execution00 and analytics02, with the shard padded to two digits.
    assertEquals(Set.of("portal", "execution00", "analytics02"), externalIds(topology.getPrimaryEngines()));
    assertEquals(Set.of("forums"), externalIds(topology.getReplicaEngines()));
    // Cluster engines span the regular servers but not the replica server. externalIds collapses
    // repeats, so 4 ids stand for 6 engines: portal three times, execution00, analytics02 and
    // execution01.
    assertEquals(Set.of("portal", "execution00", "analytics02", "execution01"),
        externalIds(topology.getClusterEngines()));
    assertEquals(6, topology.getClusterEngines().size());
    // One entry per regular server in document order. The replica server's localhost adds no
    // entry.
    assertEquals(List.of("localhost", REMOTE_1, REMOTE_2), topology.getServers());
    assertEquals(List.of("localhost:9092", REMOTE_1 + ":9092", REMOTE_2 + ":9092"), topology.getKafkaBrokers());
    assertEquals(List.of("localhost:2181", REMOTE_1 + ":2181", REMOTE_2 + ":2181"), topology.getZookeepers());
    // The same entries joined with commas and no spaces.
    assertEquals("localhost:2181," + REMOTE_1 + ":2181," + REMOTE_2 + ":2181", topology.getZookeeperHostsAsCSVs());

    Config config = topology.asConfig();
    // The three-server topology is not leadership eligible, while the one-server topology in
    // parsesReplicationClusters is.
    assertFalse(config.getBoolean("isLeadershipEligible"));
    assertEquals(3, config.getConfigList("topology.engines").size());
    assertEquals(6, config.getConfigList("topology.clusterEngines").size());
    assertEquals(topology.getServers(), config.getStringList("topology.clusterKomodoHosts"));
    assertEquals(topology.getKafkaBrokers(), config.getStringList("topology.kafkaServers"));
    assertEquals(topology.getZookeepers(), config.getStringList("topology.zkServers"));
    // With no source cluster the key is absent, not an empty list.
    assertFalse(config.hasPath("topology.sourceKafkaServers"));
  }

  @Test
  void parsesReplicationClusters() {
    // A one-server topology with a source Kafka cluster and one MirrorMaker instance.
    TalsatraTopology topology = TalsatraTopologyParser.parseTopology(new StringReader(
        "<topology><server host=\"localhost\"><engine name=\"portal\"/></server>"
            + "<kafkaCluster><broker host=\"localhost\" port=\"9093\"/></kafkaCluster>"
            + "<sourceKafkaCluster><broker host=\"" + REMOTE_1 + "\" port=\"9094\"/></sourceKafkaCluster>"
            + "<mirrorMakerCluster><instance host=\"localhost\"/></mirrorMakerCluster></topology>"));
    assertEquals(List.of(REMOTE_1 + ":9094"), topology.getSourceKafkaBrokers());
    assertEquals(List.of("localhost"), topology.getMirrorMakerInstances());
    assertEquals(List.of(REMOTE_1 + ":9094"), topology.asConfig().getStringList("topology.sourceKafkaServers"));
    assertEquals(List.of("localhost"), topology.asConfig().getStringList("topology.mirrorMakerServers"));
    assertTrue(topology.asConfig().getBoolean("isLeadershipEligible"));
  }

  @Test
  void missingOrNullTopologyFileFallsBackToBundledDefault(@TempDir Path dir) {
    // A null path and a path to an absent file both give the same bundled default topology.
    TalsatraTopology topology = TalsatraTopologyParser.parseTopology((Path) null);
    assertEquals(topology, TalsatraTopologyParser.parseTopology(dir.resolve("absent.xml")));
    assertEquals(Set.of("portal", "forums", "execution01"), externalIds(topology.getPrimaryEngines()));
    assertEquals(List.of("localhost:9092"), topology.getKafkaBrokers());
    assertEquals(List.of("localhost:2181"), topology.getZookeepers());

    // The server parser's default likewise uses base port 5000 and three engines on its first
    // server.
    ServerTopologyDefinition server = EngineTopologyParser.parseServerTopology(null);
    assertEquals(5000, server.getPort());
    assertEquals(3, server.getServerDefinitions().get(0).getEngineDefinitions().size());
  }

  @Test
  void serverTopologyAssignsPortsFromBasePortAndKeepsExplicitOnes(@TempDir Path dir) throws IOException {
    ServerTopologyDefinition topology = EngineTopologyParser.parseServerTopology(
        Files.writeString(dir.resolve("t.xml"), CLUSTER_XML));
    List<ServerDefinition> servers = topology.getServerDefinitions();
    assertEquals(3, servers.size());
    List<EngineDefinition> local = servers.get(0).getEngineDefinitions();
    // portal takes 6000 and 6001, and process-execution0 takes the next pair, 6002 and 6003.
    // analytics keeps its explicit 7100 and 7200.
    assertEquals(List.of(6000, 6001), List.of(local.get(0).getGatewayPort(), local.get(0).getKPort()));
    assertEquals(List.of(6002, 6003), List.of(local.get(1).getGatewayPort(), local.get(1).getKPort()));
    assertEquals(List.of(7100, 7200), List.of(local.get(2).getGatewayPort(), local.get(2).getKPort()));
    assertEquals(EngineId.fromParts(EngineName.EXECUTION, 0), local.get(1).getEngineId());
    // getEngineName keeps the name without its shard digit, while getEngineId carries shard 0.
    assertEquals("process-execution", local.get(1).getEngineName());

    ServerDefinition ownPort = servers.get(1);
    // The server's own port takes precedence over the base passed to init. With 8000 set and all
    // ports cleared, init(6000) gives portal 8000 and 8001, so execution1 gets 8002.
    ownPort.setPort(8000);
    ownPort.getEngineDefinitions().forEach(e -> {
      e.setGatewayPort(null);
      e.setKPort(null);
    });
    ownPort.init(6000);
    assertEquals(8002, ownPort.getEngineDefinitions().get(1).getGatewayPort());
  }

  @Test
  void serverInitRefusesPortCollisionsAndDuplicateEngines() {
    // portal's gateway port and forums' k port are both 6000, which init must refuse as a
    // collision.
    ServerDefinition collision = server(engine("portal", 6000, null), engine("forums", null, 6000));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> collision.init(6000)).getMessage().contains("Port collision"));

    // Two engines with the same name on one server are refused even when no ports are set.
    ServerDefinition duplicate = server(engine("portal", null, null), engine("portal", null, null));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> duplicate.init(6000)).getMessage().contains("Multiple instances"));
  }

  @Test
  void settingsFromConfigAnswerHostAndEngineQueries() throws IOException {
    // A free port is needed because the one-argument fromConfig refuses an admin port in use.
    int adminPort = freePort();
    TopologySettings settings = TopologySettings.fromConfig(settingsConfig(CLUSTER_XML, adminPort, 4, 3));
    // useDNS = false in settingsConfig gives the file-backed kind.
    assertTrue(settings instanceof FileBackedTopologySettings);
    assertFalse(settings.isDns());
    assertEquals(adminPort, settings.getAdminPort());
    // getEngines yields the local server's engines, the same ids as the parsed primary engines.
    assertEquals(Set.of("portal", "execution00", "analytics02"), externalIds(settings.getEngines()));
    assertEquals(6, settings.getClusterEngines().size());
    // 4 distinct ids cover 6 cluster engines. Portal counts 3 instances, one per server.
    assertEquals(4, settings.getClusterEngineIds().size());
    assertEquals(3, settings.getNumberOfInstances(EngineId.fromEngineName(EngineName.PORTAL)));
    assertEquals(Set.of(EngineId.fromParts(EngineName.EXECUTION, 0), EngineId.fromParts(EngineName.EXECUTION, 1)),
        settings.getClusterExecutionEngineIds());
    assertEquals(List.of("localhost:9092", REMOTE_1 + ":9092", REMOTE_2 + ":9092"), settings.getKafkaHosts());
    assertEquals(3, settings.getZookeeperHosts().size());
    // The local Kafka and ZooKeeper hosts are the localhost entries. Broker id 0 is expected, with
    // localhost as the first of the three brokers.
    assertEquals("localhost:9092", settings.localKafkaHost().get().toString());
    assertEquals("localhost:2181", settings.localZookeeperHost().get().toString());
    assertTrue(settings.hostingKafka());
    assertTrue(settings.hostingZk());
    assertEquals(0, settings.getLocalBrokerId());
    assertEquals("localhost", settings.localKomodoHost());
    // Remote hosts exclude localhost. Per engine id, only the remote servers carrying that engine
    // are returned, so execution01 maps to REMOTE_1 alone.
    assertEquals(Set.of(REMOTE_1, REMOTE_2), settings.getRemoteClusterHosts());
    assertEquals(Set.of(REMOTE_1, REMOTE_2), settings.getRemoteHostsByEngineId(EngineId.fromEngineName(EngineName.PORTAL)));
    assertEquals(Set.of(REMOTE_1), settings.getRemoteHostsByEngineId(EngineId.fromParts(EngineName.EXECUTION, 1)));
    assertTrue(settings.requiresServiceDiscovery());
    assertFalse(settings.isSingleNode());
    assertTrue(settings.isHotHot());
    // With three brokers the expected replication factor is 3 and the minimum in-sync replicas 2,
    // against 1 and 1 in the single-node test.
    assertEquals(2, settings.getMinInSyncReplicas());
    assertEquals(3, settings.getReplicationFactor());
    assertFalse(settings.isLeadershipEligible());
    // Shard limit 4 and replica limit 3 fit this topology, so validate must return normally.
    settings.validate();
  }

  @Test
  void settingsRefuseAnAdminPortInUse() throws IOException {
    // The socket holds the port on all interfaces for the whole check, and fromConfig must throw
    // while it is bound.
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
      Config config = settingsConfig(CLUSTER_XML, taken.getLocalPort(), 4, 3);
      assertThrows(IllegalStateException.class, () -> TopologySettings.fromConfig(config));
    }
  }

  @Test
  void settingsForSingleNodeTopology() {
    TopologySettings settings = settings("<topology><server host=\"localhost\"><engine name=\"portal\"/></server>"
        + "<kafkaCluster><broker host=\"localhost\" port=\"9092\"/></kafkaCluster>"
        + "<zookeeperCluster><zookeeper host=\"localhost\" port=\"2181\"/></zookeeperCluster></topology>", 4, 3);
    assertTrue(settings.isSingleNode());
    assertFalse(settings.isHotHot());
    assertFalse(settings.requiresServiceDiscovery());
    assertEquals(1, settings.getMinInSyncReplicas());
    assertEquals(1, settings.getReplicationFactor());
    assertTrue(settings.getRemoteClusterHosts().isEmpty());
    settings.validate();
  }

  @Test
  void validateRefusesShardsAndReplicasBeyondLimitsAndUnsupportedClusterShapes() {
    // CLUSTER_XML passes with limits 4 and 3 but is refused with a shard limit of 2 and with a
    // replica limit of 2, since portal runs as 3 instances.
    assertThrows(IllegalStateException.class, () -> settings(CLUSTER_XML, 2, 3).validate());
    assertThrows(IllegalStateException.class, () -> settings(CLUSTER_XML, 4, 2).validate());
    // Two Kafka brokers without port attributes form a cluster shape that validate refuses even
    // within the limits.
    String twoBrokers = "<topology><server host=\"localhost\"><engine name=\"portal\"/></server>"
        + "<kafkaCluster><broker host=\"localhost\"/><broker host=\"" + REMOTE_1 + "\"/></kafkaCluster>"
        + "<zookeeperCluster><zookeeper host=\"localhost\"/></zookeeperCluster></topology>";
    assertThrows(IllegalStateException.class, () -> settings(twoBrokers, 4, 3).validate());
  }

  @Test
  void validateKafkaReplicationRules() {
    // Refused cases: a source cluster with no MirrorMaker instance, two source brokers, a source
    // broker on localhost, and a MirrorMaker instance on a remote host. One local instance with
    // one remote source broker passes.
    assertThrows(IllegalStateException.class, () -> replication(null, REMOTE_1).validateKafkaReplication());
    assertThrows(IllegalStateException.class, () -> replication("localhost", REMOTE_1, REMOTE_2).validateKafkaReplication());
    assertThrows(IllegalStateException.class, () -> replication("localhost", "localhost").validateKafkaReplication());
    assertThrows(IllegalStateException.class, () -> replication(REMOTE_1, REMOTE_1).validateKafkaReplication());
    replication("localhost", REMOTE_1).validate();
  }

  /**
   * Builds file-backed settings with one local broker, the given source brokers and an optional
   * MirrorMaker instance. A null mirrorMaker leaves out the mirrorMakerCluster element, and no
   * brokers gives an empty sourceKafkaCluster.
   */
  private static FileBackedTopologySettings replication(String mirrorMaker, String... sourceBrokers) {
    String mirror = mirrorMaker == null ? "" : "<mirrorMakerCluster><instance host=\"" + mirrorMaker + "\"/></mirrorMakerCluster>";
    String sources = "";
    for (String source : sourceBrokers) {
      sources += "<broker host=\"" + source + "\"/>";
    }
    return (FileBackedTopologySettings) settings("<topology><server host=\"localhost\"><engine name=\"portal\"/></server>"
        + "<kafkaCluster><broker host=\"localhost\"/></kafkaCluster>"
        + "<sourceKafkaCluster>" + sources + "</sourceKafkaCluster>" + mirror
        + "<zookeeperCluster><zookeeper host=\"localhost\"/></zookeeperCluster></topology>", 4, 3);
  }

  /**
   * Uses admin port 0 with the two-argument fromConfig, the combination every test here uses
   * unless it concerns the admin port.
   */
  static TopologySettings settings(String xml, int shardLimit, int maxReplicas) {
    return TopologySettings.fromConfig(settingsConfig(xml, 0, shardLimit, maxReplicas), false);
  }

  /**
   * The explicit topology keys, including useDNS = false and the limits, take precedence.
   * withFallback fills every other key, such as engines and kafkaServers, from the parsed XML's
   * asConfig.
   */
  static Config settingsConfig(String xml, int adminPort, int shardLimit, int maxReplicas) {
    return ConfigFactory.parseString("topology { useDNS = false, adminPort = " + adminPort
            + ", metricsInboundPort = 9100, kafkaMetricsPort = 9101, zookeeperMetricsPort = 9102, mirrorMetricsPort = 9103"
            + ", execShardLimit = " + shardLimit + ", maxEngineReplicasNonWindows = " + maxReplicas + " }")
        .withFallback(TalsatraTopologyParser.parseTopology(new StringReader(xml)).asConfig());
  }

  /**
   * The socket is closed before returning, so the port is only known to be free at that moment and
   * another process could take it before the caller binds it.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Collects into a set, so engines that share an external id count once.
   */
  private static Set<String> externalIds(Set<Engine> engines) {
    return engines.stream().map(e -> e.getEngineId().getExternalId()).collect(Collectors.toSet());
  }

  /**
   * The server port is left unset, so init works only from the base port passed to it.
   */
  private static ServerDefinition server(EngineDefinition... engines) {
    ServerDefinition server = new ServerDefinition();
    server.setEngineDefinitions(List.of(engines));
    return server;
  }

  /**
   * A null port means init assigns it from the base port.
   */
  private static EngineDefinition engine(String name, Integer gatewayPort, Integer kPort) {
    EngineDefinition engine = new EngineDefinition();
    engine.setName(name);
    engine.setGatewayPort(gatewayPort);
    engine.setKPort(kPort);
    return engine;
  }
}
