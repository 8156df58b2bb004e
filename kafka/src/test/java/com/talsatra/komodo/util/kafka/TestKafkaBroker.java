package com.talsatra.komodo.util.kafka;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.Features;
import org.apache.kafka.server.common.MetadataVersion;

/**
 * A real single-node Kafka broker (KRaft, broker and controller in one) on 127.0.0.1, with a data folder of its own.
 */
final class TestKafkaBroker implements AutoCloseable {
  private final KafkaRaftServer server;
  private final int port;

  private TestKafkaBroker(KafkaRaftServer server, int port) {
    this.server = server;
    this.port = port;
  }

  static TestKafkaBroker start(Path dataDir) throws Exception {
    int port = freePort();
    // The controller quorum needs a listener of its own, so a second port is taken; node 1 is the
    // only voter.
    int controllerPort = freePort();
    Properties props = new Properties();
    props.put("process.roles", "broker,controller");
    props.put("node.id", "1");
    props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
    props.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
    // Only the PLAINTEXT listener is advertised, so clients are sent to the client port, never to
    // the controller port.
    props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + port);
    props.put("controller.listener.names", "CONTROLLER");
    props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
    props.put("log.dirs", dataDir.toString());
    // With one broker, internal topics need replication factor 1, or they could not get the
    // replica count they ask for.
    props.put("offsets.topic.replication.factor", "1");
    props.put("offsets.topic.num.partitions", "3");
    props.put("transaction.state.log.replication.factor", "1");
    props.put("transaction.state.log.min.isr", "1");
    // Lets consumer groups rebalance at once instead of waiting for more members.
    props.put("group.initial.rebalance.delay.ms", "0");
    // KRaft storage must be formatted before startup; the node id and controller listener name
    // here must match the properties above.
    new Formatter()
        .setNodeId(1)
        .setClusterId(Uuid.randomUuid().toString())
        .setDirectories(List.of(dataDir.toString()))
        .setMetadataLogDirectory(dataDir.toString())
        .setControllerListenerName("CONTROLLER")
        .setSupportedFeatures(Features.PRODUCTION_FEATURES)
        .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
        .run();
    KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
    server.startup();
    return new TestKafkaBroker(server, port);
  }

  int getPort() {
    return port;
  }

  @Override
  public void close() {
    server.shutdown();
    server.awaitShutdown();
  }

  /**
   * Binding port 0 lets the operating system choose a free port, which is read and then released
   * as the socket closes.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
