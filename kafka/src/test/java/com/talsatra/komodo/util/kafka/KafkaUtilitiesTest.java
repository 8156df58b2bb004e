/*
 * Runs TopicManager, SingleTopicPartitionConsumer, KafkaUtils and KafkaAdminUtils against one
 * TestKafkaBroker started once for the whole class. startBroker parses a one-broker topology,
 * opens an AdminClient and builds a TopicManager through its factory, using a topic configuration
 * with defaults and a per-topic override. Every test shares the broker, the admin client and the
 * manager, and the topics they create, so most tests work on their own topic names. Consumers
 * collected in opened are closed in stopBroker before the manager, the admin client and the
 * broker.
 */
package com.talsatra.komodo.util.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.topology.TalsatraTopology;
import com.talsatra.komodo.topology.TalsatraTopologyParser;
import com.talsatra.komodo.util.ConnectivityState;
import com.talsatra.komodo.util.kafka.admin.KafkaAdminUtils;
import com.typesafe.config.ConfigFactory;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.VoidDeserializer;
import org.apache.kafka.common.serialization.VoidSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaUtilitiesTest {
  /**
   * Every topic gets a default retention of 86400000 ms (one day) and 1048576-byte segments. The
   * orders topic overrides only retention, to 3600000 ms (one hour), and still takes the default
   * segment size.
   */
  private static final String TOPIC_CONFIG = "kafka.topic {\n"
      + "  default { retention.ms = 86400000, segment.bytes = 1048576 }\n"
      + "  orders { retention.ms = 3600000 }\n"
      + "}";

  /**
   * A static temporary directory, shared by all tests, holds the broker's data.
   */
  @TempDir
  static Path dataDir;
  private static TestKafkaBroker broker;
  private static TalsatraTopology topology;
  private static TopicManager topicManager;
  private static AdminClient admin;
  private static final List<AutoCloseable> opened = new ArrayList<>();

  @BeforeAll
  static void startBroker() throws Exception {
    broker = TestKafkaBroker.start(dataDir);
    topology = topology(broker.getPort());
    // The admin client is created before the manager because the manager's supplier hands out this
    // same instance.
    admin = KafkaUtils.createAdminClient(topology);
    topicManager = TopicManager_Factory.create(
        () -> topology,
        KafkaTopicConfiguration_Factory.create(() -> ConfigFactory.parseString(TOPIC_CONFIG)),
        () -> admin).get();
  }

  @AfterAll
  static void stopBroker() throws Exception {
    for (AutoCloseable closeable : opened) {
      closeable.close();
    }
    topicManager.close();
    admin.close();
    broker.close();
  }

  @Test
  void ensureAvailableCreatesTopicWithConfiguredPropertiesAndGrowsIt() throws Exception {
    topicManager.ensureAvailable("orders", 2);
    assertTrue(topicManager.topicExists(new TopicPartition("orders", 1)));
    // Two partitions means indexes 0 and 1 exist and index 2 does not.
    assertFalse(topicManager.topicExists(new TopicPartition("orders", 2)));
    assertEquals(2, topicManager.getPartitionCount("orders"));
    Config config = KafkaAdminUtils.getTopicConfig(admin, "orders").orElseThrow();
    assertEquals("3600000", config.get("retention.ms").value());
    assertEquals("1048576", config.get("segment.bytes").value());
    // preallocate comes back false even though TOPIC_CONFIG does not mention it.
    assertEquals("false", config.get("preallocate").value());

    // A second call with a higher count grows the topic from 2 to 4 partitions. A topic that does
    // not exist reports 0 rather than throwing.
    topicManager.ensureAvailable("orders", 4);
    assertEquals(4, topicManager.getPartitionCount("orders"));
    assertEquals(0, topicManager.getPartitionCount("no-such-topic"));
    // A topic with no block of its own takes the default retention.
    assertEquals("86400000", defaultRetentionOf("defaults-only"));
  }

  @Test
  void singlePartitionConsumerWaitsForTopicThenSeeksPollsAndCommits() throws Exception {
    SingleTopicPartitionConsumer consumer = consumerFactory().create(new TopicPartition("events", 0), 200);
    opened.add(consumer);
    // Creating the consumer already made the topic, since it exists here before anything is
    // produced.
    assertTrue(topicManager.topicExists(new TopicPartition("events", 0)));
    produce("events", "a", "b", "c");

    // With nothing committed, seekToBeginning returns offset 0. After committing 2 it returns 2
    // instead. seekToEnd returns 3, one past the last of the three records.
    assertEquals(0, consumer.seekToBeginning());
    assertEquals(List.of("a", "b", "c"), values(pollAll(consumer, 3)));
    assertEquals(3, consumer.position());
    consumer.commitOffset(2);
    assertEquals(2, consumer.committedOffset());
    assertEquals(2, consumer.seekToBeginning());
    assertEquals(3, consumer.seekToEnd());
    // Seeking to offset 1 replays from "b", so the next poll yields "b" and "c".
    consumer.seek(1);
    assertEquals(List.of("b", "c"), values(pollAll(consumer, 2)));
    assertEquals(Optional.of(0L), consumer.beginningOffset());
    assertEquals(1, consumer.partitionsFor().size());

    KafkaConsumer<Void, byte[]> kafkaConsumer = kafkaConsumer();
    SingleTopicPartitionConsumer rebalancing =
        SingleTopicPartitionConsumer.fromExistingTopicWithRebalance(new TopicPartition("events", 0), kafkaConsumer, topicManager);
    opened.add(rebalancing);
    // The rebalancing variant subscribes to the whole topic instead of holding the partition
    // directly.
    assertEquals(Set.of("events"), kafkaConsumer.subscription());
  }

  @Test
  void deleteTopicDataDropsRecordsAndMovesTheCommittedOffset() throws Exception {
    SingleTopicPartitionConsumer consumer = consumerFactory().create(new TopicPartition("purged", 0), 200);
    opened.add(consumer);
    // The four records land at offsets 0 to 3.
    produce("purged", "x", "y", "z", "w");
    consumer.commitOffset(1);

    topicManager.deleteTopicData(consumer);
    // Deleting the data moves the log start to offset 4. The committed offset, previously 1, is
    // raised to 4 to match.
    assertEquals(Optional.of(4L), consumer.beginningOffset());
    assertEquals(4, consumer.committedOffset());
    assertEquals(4, consumer.seekToBeginning());

    // For a topic that never existed the call neither throws nor creates the topic.
    topicManager.deleteTopicData(new TopicPartition("never-created", 0));
    assertFalse(topicManager.topicExists(new TopicPartition("never-created", 0)));
  }

  @Test
  void kafkaUtilsReportsBrokerStatusFromTheTopology() throws Exception {
    // Nothing listens on this port, so the second broker in the topology is unreachable.
    int closedPort = TestKafkaBroker.freePort();
    TalsatraTopology twoBrokers = TalsatraTopologyParser.parseTopology(new StringReader("<topology><kafkaCluster>"
        + "<broker host=\"127.0.0.1\" port=\"" + broker.getPort() + "\"/><broker host=\"127.0.0.1\" port=\"" + closedPort + "\"/>"
        + "</kafkaCluster></topology>"));
    // The bootstrap string joins each broker's host:port with commas, in topology order.
    assertEquals("127.0.0.1:" + broker.getPort() + ",127.0.0.1:" + closedPort, KafkaUtils.getBootstrapServers(twoBrokers));

    // The map is keyed by port because both brokers share the host 127.0.0.1.
    Map<Integer, ConnectivityState> byPort = KafkaUtils.getBrokerStatus(admin, twoBrokers).entrySet().stream()
        .collect(Collectors.toMap(e -> e.getKey().port(), Map.Entry::getValue));
    assertEquals(Map.of(broker.getPort(), ConnectivityState.REACHABLE, closedPort, ConnectivityState.UNREACHABLE), byPort);
    assertTrue(KafkaUtils.canConnect(admin, "127.0.0.1:" + broker.getPort()));
    assertFalse(KafkaUtils.canConnect(admin, "127.0.0.1:" + closedPort));
  }

  @Test
  void kafkaAdminUtilsDescribeTopicsConfigsAndBrokers() throws Exception {
    topicManager.ensureAvailable("described", 3);
    // The commit makes the broker create its internal __consumer_offsets topic, which later
    // assertions depend on.
    commitSomething("described");
    assertEquals(3, KafkaAdminUtils.getTopicPartitions(admin, "described").size());
    assertTrue(KafkaAdminUtils.getTopicPartitionInfo(admin, "described", 2).isPresent());
    // Partition 7 of a three-partition topic gives an empty Optional rather than an exception.
    assertFalse(KafkaAdminUtils.getTopicPartitionInfo(admin, new TopicPartition("described", 7)).isPresent());

    // The boolean decides whether internal topics such as __consumer_offsets are included.
    Set<String> userTopics = KafkaAdminUtils.getAllTopicPartitions(admin, false).keySet();
    Set<String> allTopics = KafkaAdminUtils.getAllTopicPartitions(admin, true).keySet();
    assertTrue(userTopics.contains("described"));
    assertFalse(userTopics.contains("__consumer_offsets"));
    assertTrue(allTopics.contains("__consumer_offsets"));
    assertTrue(KafkaAdminUtils.getAllTopicConfigs(admin, false).containsKey("described"));
    assertTrue(KafkaAdminUtils.getAllTopicConfigs(admin, true).containsKey("__consumer_offsets"));
    assertTrue(KafkaAdminUtils.getTopicConfig(admin, "described").isPresent());
    assertEquals(Optional.of(1), KafkaAdminUtils.getControllerId(admin));
    // The only broker, with id 1, is also the controller.
    assertEquals(List.of(1), KafkaAdminUtils.getRegisteredBrokers(admin).stream().map(Node::id).collect(Collectors.toList()));

    ExecutionException unknown = assertThrows(ExecutionException.class, () -> KafkaAdminUtils.getTopicPartitions(admin, "unknown-topic"));
    // The admin call's failure arrives as an ExecutionException whose cause is the broker's
    // UnknownTopicOrPartitionException.
    assertInstanceOf(UnknownTopicOrPartitionException.class, unknown.getCause());
  }

  @Test
  void internalTopicsAreReassignedAndReconfiguredIdempotently() throws Exception {
    commitSomething("internal");
    topicManager.reassignConsumerOffsetsPartitionsIfNecessary();
    assertTrue(KafkaAdminUtils.getTopicPartitions(admin, "__consumer_offsets").stream()
        .allMatch(p -> p.replicas().size() == topology.getReplicationFactor()));

    topicManager.reconfigureInternalTopicsIfNecessary();
    Map<String, ConfigEntry> dynamic = KafkaAdminUtils.getTopicConfig(admin, "__consumer_offsets").orElseThrow().entries().stream()
        .filter(e -> e.source() == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG)
        .collect(Collectors.toMap(ConfigEntry::name, e -> e));
    // Only values set dynamically on the topic are checked, not broker defaults.
    assertEquals("compact", dynamic.get("cleanup.policy").value());
    assertEquals("producer", dynamic.get("compression.type").value());
    assertTrue(dynamic.containsKey("segment.bytes"));
    // A second reconfiguration must complete without throwing when there is nothing left to
    // change.
    topicManager.reconfigureInternalTopicsIfNecessary();
  }

  @Test
  void ensureAvailableStopsWaitingForMissingBrokersWhenInterruptedOrOutOfAttempts() throws Exception {
    // The one-broker manager creates the topic first, so the second manager's call is left only
    // with waiting for brokers.
    topicManager.ensureAvailable("underreplicated", 1);
    // the topology names a second, closed broker, so it asks for two replicas where one broker is active
    TalsatraTopology twoBrokers = TalsatraTopologyParser.parseTopology(new StringReader("<topology><kafkaCluster>"
        + "<broker host=\"127.0.0.1\" port=\"" + broker.getPort() + "\"/><broker host=\"127.0.0.1\" port=\"" + TestKafkaBroker.freePort() + "\"/>"
        + "</kafkaCluster></topology>"));
    // This manager shares the admin client but reads a topology that names two brokers.
    TopicManager needsTwoReplicas = TopicManager_Factory.create(() -> twoBrokers,
        KafkaTopicConfiguration_Factory.create(() -> ConfigFactory.parseString(TOPIC_CONFIG)), () -> admin).get();

    AtomicReference<Exception> failure = new AtomicReference<>();
    Thread waiting = new Thread(() -> {
      try {
        needsTwoReplicas.ensureAvailable("underreplicated", 1);
      } catch (Exception e) {
        failure.set(e);
      }
    });
    // As a daemon, the waiting thread cannot keep the JVM alive if it never returns.
    waiting.setDaemon(true);
    waiting.start();
    Thread.sleep(1500);
    // Interrupting after 1.5 s must end the wait inside ensureAvailable with an
    // InterruptedException.
    waiting.interrupt();
    waiting.join(10_000);
    assertInstanceOf(InterruptedException.class, failure.get());

    // Left uninterrupted, the wait ends when its attempts run out. The ExecutionException wraps
    // UnreachableNodesException, and the 60-second bound fails the test if that never happens.
    ExecutionException unreachable = assertTimeoutPreemptively(Duration.ofSeconds(60),
        () -> assertThrows(ExecutionException.class, () -> needsTwoReplicas.ensureAvailable("underreplicated", 1)));
    assertInstanceOf(UnreachableNodesException.class, unreachable.getCause());
  }

  @Test
  void newPartitionAssignmentSpreadsReplicasOverRacks() {
    // Two racks of two brokers each, where ids 1 and 2 sit on rack-a and ids 3 and 4 on rack-b.
    List<Node> brokers = List.of(new Node(1, "h", 1, "rack-a"), new Node(2, "h", 2, "rack-a"),
        new Node(3, "h", 3, "rack-b"), new Node(4, "h", 4, "rack-b"));
    for (int i = 0; i < 10; i++) {
      List<Integer> replicas = TopicManager.getNewPartitionAssignment(2, brokers).map(NewPartitionReassignment::targetReplicas).orElseThrow();
      assertEquals(2, replicas.size());
      // Over ten draws, two replicas always land on different racks.
      assertEquals(Set.of("rack-a", "rack-b"), replicas.stream().map(id -> id <= 2 ? "rack-a" : "rack-b").collect(Collectors.toSet()));
    }
    // Asking for four replicas uses all four brokers.
    assertEquals(Set.of(1, 2, 3, 4), Set.copyOf(TopicManager.getNewPartitionAssignment(4, brokers).orElseThrow().targetReplicas()));
  }

  @Test
  void invalidTopicPartitionsAreRefused() {
    assertThrows(TopicPartitionRuntimeException.class, () -> topicManager.topicExists(null));
    // A topic partition with a null name fails topic validation rather than the partition check
    // used for a null argument.
    assertThrows(TopicValidationRuntimeException.class, () -> topicManager.ensureAvailable(new TopicPartition(null, 0)));
    assertThrows(TopicValidationRuntimeException.class, () -> topicManager.getPartitionCount(null));
    PartitionValidationRuntimeException tooHigh = assertThrows(PartitionValidationRuntimeException.class,
        () -> topicManager.deleteTopicData(new TopicPartition("orders", 4000)));
    assertEquals(4000, tooHigh.getPartition());
    // A partition count of 0 is refused.
    assertThrows(PartitionValidationRuntimeException.class, () -> topicManager.ensureAvailable("orders", 0));
  }

  private static String defaultRetentionOf(String topic) throws Exception {
    // Creates the topic with one partition before reading its effective retention.
    topicManager.ensureAvailable(topic, 1);
    return KafkaAdminUtils.getTopicConfig(admin, topic).orElseThrow().get("retention.ms").value();
  }

  private static TalsatraTopology topology(int port) {
    return TalsatraTopologyParser.parseTopology(new StringReader(
        "<topology><kafkaCluster><broker host=\"127.0.0.1\" port=\"" + port + "\"/></kafkaCluster></topology>"));
  }

  private static SingleTopicPartitionConsumerFactory consumerFactory() {
    // Wires the factory to fresh consumers from kafkaConsumer and to the shared manager.
    return SingleTopicPartitionConsumerFactory_Factory.create(KafkaUtilitiesTest::kafkaConsumer, () -> topicManager).get();
  }

  private static KafkaConsumer<Void, byte[]> kafkaConsumer() {
    Properties props = new Properties();
    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaUtils.getBootstrapServers(topology));
    props.put(ConsumerConfig.GROUP_ID_CONFIG, "komodo-test");
    // Auto-commit is off, so committed offsets change only through commitOffset.
    props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, VoidDeserializer.class.getName());
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
    return new KafkaConsumer<>(props);
  }

  private static void produce(String topic, String... values) throws Exception {
    Properties props = new Properties();
    props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaUtils.getBootstrapServers(topology));
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, VoidSerializer.class.getName());
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    try (KafkaProducer<Void, byte[]> producer = new KafkaProducer<>(props)) {
      for (String value : values) {
        // Each record goes to partition 0 with a null key, and the code waits on every send. All
        // records are therefore stored, in order, before any reads.
        producer.send(new ProducerRecord<>(topic, 0, null, value.getBytes(StandardCharsets.UTF_8))).get();
      }
    }
  }

  private static void commitSomething(String topic) {
    // try-with-resources closes the consumer as soon as offset 0 is committed.
    try (SingleTopicPartitionConsumer consumer = consumerFactory().create(new TopicPartition(topic, 0), 200)) {
      consumer.commitOffset(0);
    }
  }

  private static List<ConsumerRecord<Void, byte[]>> pollAll(SingleTopicPartitionConsumer consumer, int count) {
    // One blocking pollIndefinitely comes first, then plain polls until count records are
    // gathered. Fewer records than count would leave this loop running.
    List<ConsumerRecord<Void, byte[]>> records = new ArrayList<>(consumer.pollIndefinitely());
    while (records.size() < count) {
      records.addAll(consumer.poll());
    }
    return records;
  }

  private static List<String> values(List<ConsumerRecord<Void, byte[]>> records) {
    // Record values are decoded as UTF-8, matching how produce encoded them.
    return records.stream().map(r -> new String(r.value(), StandardCharsets.UTF_8)).collect(Collectors.toList());
  }
}
