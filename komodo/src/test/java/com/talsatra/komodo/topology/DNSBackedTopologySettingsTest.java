/*
 * Checks that DNS-backed topology settings build engine gateways and Kafka and ZooKeeper host
 * lists from SRV lookups against a dnsmasq server. The server is started once for the class and
 * every test shares the records registered in startDns. Each test builds its configuration with
 * the config helper, which sets useDNS, and then changes the Kafka and ZooKeeper entries or
 * overrides the cluster engines. stopDns runs after all tests.
 */
package com.talsatra.komodo.topology;

import static com.talsatra.komodo.topology.Dnsmasq.DOMAIN;
import static com.talsatra.komodo.topology.Dnsmasq.srv;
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
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against dnsmasq; service names resolve through the test hosts file (see the surefire configuration).
 */
class DNSBackedTopologySettingsTest {
  private static Dnsmasq dns;

  @BeforeAll
  static void startDns() throws Exception {
    // Each srv call becomes one dnsmasq srv-host argument. The first is
    // _engine._tcp.service-manager-portal-headless.ns.svc.cluster.local, pointing at
    // service-manager-0.service-manager-portal-headless.ns.svc.cluster.local on port 5000. No
    // record is registered for any forums service.
    dns = Dnsmasq.start(
        srv("engine", "service-manager-portal-headless", "service-manager-0", 5000),
        srv("engine", "service-manager-portal-headless", "service-manager-1", 5000),
        srv("engine", "service-manager-execution01-headless", "service-manager-1", 5002),
        srv("engine", "service-manager-inst1-portal-headless", "service-manager-inst1-0", 5000),
        srv("broker", "kafka-headless", "kafka-0", 9092),
        srv("broker", "kafka-headless", "kafka-1", 9092),
        srv("client", "zk-headless", "zk-0", 2181));
  }

  @AfterAll
  static void stopDns() throws InterruptedException {
    dns.close();
  }

  @Test
  void settingsFindEnginesKafkaAndZookeeperThroughSrvRecords() throws IOException {
    // Uses a free admin port because the one-argument fromConfig refuses a port in use (see
    // TopologyTest.settingsRefuseAnAdminPortInUse). The other tests pass port 0 to the
    // two-argument form.
    TopologySettings settings = TopologySettings.fromConfig(config("kafka-0.kafka-headless:9092", "zk-0.zk-headless:2181", TopologyTest.freePort()));
    assertTrue(settings instanceof DNSBackedTopologySettings);
    assertTrue(settings.isDns());
    assertTrue(settings.requiresServiceDiscovery());

    // Pairs each resolved engine's external id with its gateway address. Forums is configured but
    // has no SRV record, so it is missing from this set even though getClusterEngineIds below
    // still lists it.
    Set<String> gateways = settings.getClusterEngines().stream()
        .map(e -> e.getEngineId().getExternalId() + "@" + e.getGatewayAddress())
        .collect(Collectors.toSet());
    // Portal resolves to two targets and execution01 to one. The expected service names join the
    // configured host's second label, the external id and -headless: service-manager plus portal
    // gives service-manager-portal-headless.
    assertEquals(Set.of(
        "portal@service-manager-0.service-manager-portal-headless." + DOMAIN + ".:5000",
        "portal@service-manager-1.service-manager-portal-headless." + DOMAIN + ".:5000",
        "execution01@service-manager-1.service-manager-execution01-headless." + DOMAIN + ".:5002"), gateways);
    // One host per resolved target, each keeping its trailing dot. service-manager-1 appears twice
    // because it serves two different services.
    assertEquals(Set.of("service-manager-0.service-manager-portal-headless." + DOMAIN + ".",
            "service-manager-1.service-manager-portal-headless." + DOMAIN + ".",
            "service-manager-1.service-manager-execution01-headless." + DOMAIN + "."),
        Set.copyOf(settings.getClusterKomodoHosts()));
    // SRV targets are absolute names, so they keep their trailing dot
    assertEquals(Set.of("kafka-0.kafka-headless." + DOMAIN + ".:9092", "kafka-1.kafka-headless." + DOMAIN + ".:9092"),
        Set.copyOf(settings.getKafkaHosts()));
    // The simplified form drops the domain suffix and the trailing dot, leaving pod.service:port
    // as written in the config entry.
    assertEquals(Set.of("kafka-0.kafka-headless:9092", "kafka-1.kafka-headless:9092"), Set.copyOf(settings.getSimplifiedKafkaHosts()));
    assertEquals(List.of("zk-0.zk-headless." + DOMAIN + ".:2181"), settings.getZookeeperHosts());
    // Engine ids follow the configured clusterEngines, not the lookups, so forums is included even
    // though none of its records exist.
    assertEquals(Set.of(EngineId.fromEngineName(EngineName.PORTAL), EngineId.fromEngineName(EngineName.FORUMS),
        EngineId.fromParts(EngineName.EXECUTION, 1)), settings.getClusterEngineIds());
  }

  @Test
  void instanceSpecificServiceNamesKeepTheirSuffixInEngineLookups() {
    // Replaces clusterEngines with one portal entry on an instance-suffixed host. withFallback
    // keeps every other key from the shared config.
    Config instance = ConfigFactory.parseString("topology.clusterEngines = [{ name = portal, "
        + "host = \"service-manager-inst1-0.service-manager-inst1\", gateway-port = 5000, k-port = 5001 }]")
        .withFallback(config("kafka-0.kafka-headless:9092", "zk-0.zk-headless:2181", 0));
    // The host's service part service-manager-inst1 is kept whole, so the lookup goes to
    // service-manager-inst1-portal-headless and finds the single target registered there.
    assertEquals(List.of("service-manager-inst1-0.service-manager-inst1-portal-headless." + DOMAIN + ".:5000"),
        TopologySettings.fromConfig(instance, false).getClusterEngines().stream()
            .map(e -> e.getGatewayAddress().toString()).collect(Collectors.toList()));
  }

  @Test
  void lookupsThatFindNothingLeaveEnginesOutAndHostListsEmpty() {
    // no-kafka and no-zk fall under cluster.local, where dnsmasq answers NXDOMAIN. Both lists are
    // expected to end up empty rather than fail.
    TopologySettings settings = TopologySettings.fromConfig(config("kafka-0.no-kafka:9092", "zk-0.no-zk:2181", 0), false);
    // Forums has no SRV record, so it must be left out of the engines instead of causing an error.
    assertEquals(Set.of(), settings.getClusterEngines().stream()
        .map(Engine::getEngineId).filter(id -> id.getName() == EngineName.FORUMS).collect(Collectors.toSet()));
    assertEquals(List.of(), settings.getKafkaHosts());
    assertEquals(List.of(), settings.getZookeeperHosts());

    // Removing zkServers entirely also gives an empty ZooKeeper list. The "unused" entry exists
    // only because the helper needs a string to build the config.
    Config noZookeeper = config("kafka-0.kafka-headless:9092", "unused", 0).withoutPath("topology.zkServers");
    assertEquals(List.of(), TopologySettings.fromConfig(noZookeeper, false).getZookeeperHosts());
  }

  @Test
  void brokerIdAndServiceNamesFollowKubernetesNaming() {
    TopologySettings settings = TopologySettings.fromConfig(config("kafka-0.kafka-headless:9092", "zk-0.zk-headless:2181", 0), false);
    // The test environment must supply POD_NAME as kafka-2. The next line expects broker id 2 with
    // that pod name.
    assertEquals("kafka-2", System.getenv("POD_NAME"));
    assertEquals(2, settings.getLocalBrokerId());
    // Drops the pod label and the port, so zk-0.zk-headless:2181 gives zk-headless.
    assertEquals("zk-headless", DNSBackedTopologySettings.getServiceFromTopologyEntry("zk-0.zk-headless:2181"));
    // Strips the leading pod label up to the given service name, keeping the service name and the
    // domain after it.
    assertEquals("engine-komodo.ns.svc.cluster.local", DNSBackedTopologySettings.getServiceFQDNFromRandomFQDN(
        "engine-komodo", "engine-komodo-1.engine-komodo.ns.svc.cluster.local"));
    // A short service name resolves to its name under DOMAIN with no trailing dot. An unknown name
    // throws instead of returning.
    assertEquals("kafka-headless." + DOMAIN, DNSBackedTopologySettings.getServiceFQDNOrThrow("kafka-headless"));
    assertThrows(RuntimeException.class, () -> DNSBackedTopologySettings.getServiceFQDNOrThrow("no-such-service"));
    // Removes the .ns.svc.cluster.local suffix but keeps the port.
    assertEquals("kafka-1.kafka-headless:9092",
        DNSBackedTopologySettings.getSimplifiedConnectionString("kafka-1.kafka-headless." + DOMAIN + ":9092"));
    // The stored Kafka service name carries no port.
    assertFalse(((DNSBackedTopologySettings) settings).getKafkaServiceName().contains(":"));
  }

  /**
   * Builds a DNS topology config. One local portal engine and three cluster engines (portal,
   * execution shard 1 and forums) all sit on the same host, with a single Kafka entry and a single
   * ZooKeeper entry.
   */
  private static Config config(String kafkaEntry, String zookeeperEntry, int adminPort) {
    // The first label is the pod and the second is the service prefix that the expected engine
    // service names extend.
    String host = "service-manager-0.service-manager";
    return ConfigFactory.parseString("isLeadershipEligible = true\n"
        + "topology {\n"
        + "  useDNS = true, adminPort = " + adminPort + ", metricsInboundPort = 9100, kafkaMetricsPort = 9101\n"
        + "  zookeeperMetricsPort = 9102, mirrorMetricsPort = 9103, execShardLimit = 4, maxEngineReplicasNonWindows = 3\n"
        + "  engines = [{ name = portal, host = \"" + host + "\", gateway-port = 5000, k-port = 5001 }]\n"
        + "  clusterEngines = [\n"
        + "    { name = portal, host = \"" + host + "\", gateway-port = 5000, k-port = 5001 }\n"
        + "    { name = execution, shard = 1, host = \"" + host + "\", gateway-port = 5002, k-port = 5003 }\n"
        + "    { name = forums, host = \"" + host + "\", gateway-port = 5004, k-port = 5005 }\n"
        + "  ]\n"
        + "  kafkaServers = [\"" + kafkaEntry + "\"]\n"
        + "  zkServers = [\"" + zookeeperEntry + "\"]\n"
        + "}");
  }
}
