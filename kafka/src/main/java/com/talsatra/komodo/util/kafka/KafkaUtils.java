package com.talsatra.komodo.util.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.ConnectivityState;
import com.talsatra.komodo.util.kafka.admin.KafkaAdminUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import komodo.shaded.com.google.common.base.Joiner;
import komodo.shaded.com.google.common.net.HostAndPort;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaUtils {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaUtils.class);
    private static final Joiner COMMA_JOINER = Joiner.on(",");
    private static final String ADMIN_CLIENT = "AdminClient";
    /**
     * If the broker id of a {@link Node} is this value then it is unknown i.e. not available
     */
    public static final int UNKNOWN_BROKER_ID = -1;

    private static Node toNode(String connectString, int brokerId) {
        HostAndPort hostAndPort = HostAndPort.fromString(connectString);
        return new Node(brokerId, hostAndPort.getHost(), hostAndPort.getPort());
    }

    public static String toConnectionString(Node node) {
        return Utils.formatAddress(node.host(), node.port());
    }

    /**
     * Returns one entry per simplified topology host. A host's key is its matching registered
     * broker node, or a node with UNKNOWN_BROKER_ID. Two hosts that yield equal Nodes make toMap
     * throw IllegalStateException.
     */
    public static Map<Node, ConnectivityState> getBrokerStatus(AdminClient client, KafkaTopology topologySettings) {
        // Get information about the registered brokers from Kafka
        Collection<Node> registeredBrokers = KafkaAdminUtils.getRegisteredBrokers(client, 5, TimeUnit.SECONDS);

        // Compare that information with data from the topology settings
        return topologySettings.getSimplifiedKafkaHosts().stream()
            .map(connectString -> checkConnectivity(registeredBrokers, connectString))
            // Hosts without a matching registered broker carry the unknown broker id and are UNREACHABLE
            .collect(Collectors.toMap(o -> o,
                o -> (o.id() == UNKNOWN_BROKER_ID) ? ConnectivityState.UNREACHABLE : ConnectivityState.REACHABLE));
    }

    private static Node checkConnectivity(Collection<Node> registeredBrokers, String connectString) {
        // orElse evaluates its argument eagerly, so toNode runs for every host even when a broker
        // matched. A connect string without a port makes getPort throw IllegalStateException.
        return canConnect(registeredBrokers, connectString).orElse(toNode(connectString, UNKNOWN_BROKER_ID));
    }

    /**
     * Asks Kafka for the registered brokers on every call, waiting up to 5 seconds.
     */
    public static boolean canConnect(AdminClient client, String kafkaHost) {
        // Get information about the registered brokers from Kafka
        Collection<Node> registeredBrokers = KafkaAdminUtils.getRegisteredBrokers(client, 5, TimeUnit.SECONDS);
        return KafkaUtils.canConnect(registeredBrokers, kafkaHost).isPresent();
    }

    /**
     * Determines whether Komodo can connect to the supplied kafka host
     *
     * @param registeredBrokers the brokers registered with Kafka
     * @param kafkaHost string representing that host (e.g. example.com or 10.1.3.4:234)
     * @return the registered broker matching the host, or empty if there is none
     */
    private static Optional<Node> canConnect(Collection<Node> registeredBrokers, String kafkaHost) {
        return registeredBrokers.stream()
            .filter(node -> getHostPortStringFromNode(node).equals(kafkaHost))
            .findAny();
    }

    public static String getHostPortStringFromNode(Node node) {
        return HostAndPort.fromParts(node.host(), node.port()).toString();
    }

    public static AdminClient createAdminClient(KafkaTopology settings) {
        Properties props = new Properties();
        String bootstrapServers = getBootstrapServers(settings);
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(CommonClientConfigs.CLIENT_ID_CONFIG, ADMIN_CLIENT);
        // 1800000 ms is 30 minutes of idle time before the client drops a connection.
        props.put(AdminClientConfig.CONNECTIONS_MAX_IDLE_MS_CONFIG, 1800000);

        AdminClient kafkaAdminClient = AdminClient.create(props);
        // This probe only feeds the error log. The client is returned even when no broker
        // answered, and the caller owns closing it.
        final Collection<Node> registeredBrokers = KafkaAdminUtils.getRegisteredBrokers(kafkaAdminClient, 5, TimeUnit.SECONDS);
        if (registeredBrokers.isEmpty()) {
            LOG.error("No Kafka brokers are available using bootstrap servers: {}", bootstrapServers);
        }
        return kafkaAdminClient;
    }

    /**
     * @param topologySettings topology settings to create the Kafka topology using
     * @return a String representing the bootstrap servers, formatted as a comma-separated list of Kafka hosts (ex.
     *      10.20.101.11:9682,10.20.102.12:9682,10.20.103.13:9682)
     * @deprecated same as {@link #getBootstrapServers(KafkaTopology)}
     */
    @Deprecated
    public static String getBootstrapServersWithDefaultRetry(KafkaTopology topologySettings) {
        return getBootstrapServers(topologySettings);
    }

    /**
     * @param topologySettings topology settings to create the Kafka topology using
     * @return a String representing the bootstrap servers, formatted as a comma-separated list of Kafka hosts (ex.
     *      10.20.101.11:9682,10.20.102.12:9682,10.20.103.13:9682)
     */
    public static String getBootstrapServers(KafkaTopology topologySettings) {
        // Joins the topology hosts in their list order, e.g. ["a:9092", "b:9092"] gives
        // "a:9092,b:9092".
        return COMMA_JOINER.join(topologySettings.getKafkaHosts());
    }
}
