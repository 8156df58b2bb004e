/*
 * Builds immutable topology settings from a Typesafe Config topology block and checks that they
 * form a supported shape. The two-argument fromConfig hands parseHosts, as the parsing function,
 * to a three-argument overload. parseHosts reads host lists and engine definitions and combines
 * them with ports and limits that are already resolved. fromParts builds an instance directly from
 * given values. validate runs the superclass checks, then the Windows or Linux rules depending on
 * the OS, and then the Kafka replication rules; the checks in this class fail with
 * IllegalStateException and a message naming the offending counts or hosts.
 */
package com.talsatra.komodo.topology;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.util.Os;
import com.talsatra.komodo.util.function.ImmutableCollectionCollectors;
import com.google.auto.value.AutoValue;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableSet;
import komodo.shaded.com.google.common.collect.Range;

/**
 * A TopologySettings implementation using a file backed topology configuration
 */
@AutoGson
@Immutable
@AutoValue
public abstract class FileBackedTopologySettings extends TopologySettings {
    /**
     * The last %s takes formatRange output, so it reads "1" for a single allowed value or "[1-3]"
     * for a span.
     */
    static final String INVALID_ENGINE_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "%d instances of %s are configured but only %s instances are allowed. Adjust the configuration in "
        + "talsatra_topology.xml.";
    static final String INVALID_WINDOWS_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "%d instances of Zookeeper and %d instances of Kafka are configured but only the following configurations are allowed: "
        + "[Zookeeper = 1 and Kafka = 1]. Adjust the configuration in talsatra_topology.xml.";
    private static final String INVALID_CLUSTER_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "%d instances of Zookeeper and %d instances of Kafka are configured but only the following configurations are allowed: "
        + "[Zookeeper = 1 and Kafka = 1, Zookeeper = 3 and Kafka >= 3]. Adjust the configuration in talsatra_topology.xml.";
    private static final String INVALID_SOURCE_CLUSTER_COUNT_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "%d source Kafka brokers and %d backup Kafka brokers are configured. "
        + "When replicating Kafka data the source cluster must have the same number of brokers as the backup cluster. Adjust the configuration in talsatra_topology.xml.";
    private static final String INVALID_SOURCE_CLUSTER_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "When replicating Kafka data Source and Destination Kafka brokers cannot be running on the same nodes."
        + "Source Kafka Hosts %s, Destination Kafka Hosts %s. Adjust the configuration in talsatra_topology.xml.";
    private static final String INVALID_MIRROR_MAKER_COUNT_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "%d MirrorMaker instances are configured. "
        + "When replicating Kafka data there can only be one instance of MirrorMaker configured in the cluster. Adjust the configuration in talsatra_topology.xml.";
    private static final String INVALID_MIRROR_MAKER_CONFIGURATION_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "%d MirrorMaker instances and %d source Kafka brokers are configured. "
        + "When replicating Kafka data both must be defined. Adjust the configuration in talsatra_topology.xml.";
    private static final String INVALID_MIRROR_MAKER_CLUSTER_TOPOLOGY_ERROR_MESSAGE_TEMPLATE = "When replicating Kafka data MirrorMaker instances "
        + "must be running on nodes that are also running a kafka broker, but are not a source kafka broker."
        + "Kafka Hosts %s, Source Kafka Hosts %s, MirrorMaker Hosts %s. Adjust the configuration in talsatra_topology.xml.";
    /**
     * Allows exactly one instance of each engine id on Windows, enforced through validateEngines.
     */
    private static final Range<Integer> ENGINE_SCALE_RANGE_ON_WINDOWS = Range.closed(1, 1);
    /**
     * validateKafkaReplication requires the MirrorMaker host count to equal this value exactly,
     * not merely stay at or below it.
     */
    private static final int MAX_MIRROR_MAKER_INSTANCES = 1;

    /**
     * Service discovery is needed only when more than one cluster Komodo host is listed; a missing
     * CLUSTER_KOMODO_HOSTS_KEY leaves an empty list, so the result is false.
     */
    @Override
    public boolean requiresServiceDiscovery() {
        return getClusterKomodoHosts().size() > 1;
    }

    /**
     * ensureAdminPortAvailable runs before anything is built. The varargs engines become the
     * engine set, and true fills the slot that parseHosts fills with isLeadershipEligible.
     */
    @VisibleForTesting
    protected static FileBackedTopologySettings fromParts(final int adminPort, final List<String> komodoHosts, final ImmutableSet<Engine> clusterEngines,
            final ImmutableSet<EngineId> clusterEngineIds, final List<String> zkHosts, final List<String> kafkaBrokers, final List<String> sourceKafkaBrokers,
            final List<String> mirrorMakerInstances, final int shardLimit, final int metricsProxyInboundPort, final int kafkaMetricsPort, final int zookeeperMetricPort,
            final int mirrorMetricPort, final int maxEngineReplicasNonWindows, final Engine... engines) {
        ensureAdminPortAvailable(adminPort);
        return new AutoValue_FileBackedTopologySettings(ImmutableSet.copyOf(engines), adminPort, komodoHosts, clusterEngines, clusterEngineIds, zkHosts, kafkaBrokers, sourceKafkaBrokers,
            mirrorMakerInstances, true, shardLimit, metricsProxyInboundPort, kafkaMetricsPort, zookeeperMetricPort, mirrorMetricPort, maxEngineReplicasNonWindows);
    }

    /**
     * Delegates with checkAdminPort set to true.
     */
    public static TopologySettings fromConfig(final Config komodoConfig) {
        return fromConfig(komodoConfig, true);
    }

    /**
     * parseHosts is passed as the builder that receives the topology Config plus the ports, limits
     * and leadership flag.
     */
    public static TopologySettings fromConfig(final Config komodoConfig, final boolean checkAdminPort) {
        return fromConfig(komodoConfig, checkAdminPort, FileBackedTopologySettings::parseHosts);
    }

    private static FileBackedTopologySettings parseHosts(final Config topologyConfig, final int adminPort,
            final int shardLimit, final int metricsProxyInboundPort, final int kafkaMetricsPort, final int zookeeperMetricsPort,
            final int mirrorMetricsPort, final int maxEngineReplicasNonWindows, final boolean isLeadershipEligible) {

        // Cluster Komodo hosts, Zookeeper hosts, source Kafka hosts and MirrorMaker hosts are
        // optional and default to empty lists. An empty source and MirrorMaker pair is what lets
        // validateKafkaReplication skip its checks.
        List<String> komodoHosts;
        if (topologyConfig.hasPath(CLUSTER_KOMODO_HOSTS_KEY)) {
            komodoHosts = topologyConfig.getStringList(CLUSTER_KOMODO_HOSTS_KEY);
        } else {
            komodoHosts = ImmutableList.of();
        }

        List<String> zkHosts;
        if (topologyConfig.hasPath(ZK_HOSTS_KEY)) {
            zkHosts = topologyConfig.getStringList(ZK_HOSTS_KEY);
        } else {
            zkHosts = ImmutableList.of();
        }

        // Kafka hosts are required: Typesafe Config's getStringList throws ConfigException.Missing
        // when the path is absent, and getConfigList does the same for ENGINES_KEY below.
        List<String> kafkaBrokers = topologyConfig.getStringList(KAFKA_HOSTS_KEY);
        List<String> sourceKafkaBrokers;
        if (topologyConfig.hasPath(SOURCE_KAFKA_HOSTS_KEY)) {
            sourceKafkaBrokers = topologyConfig.getStringList(SOURCE_KAFKA_HOSTS_KEY);
        } else {
            sourceKafkaBrokers = ImmutableList.of();
        }
        List<String> mirrorMakerInstances;
        if (topologyConfig.hasPath(MIRROR_MAKER_HOSTS_KEY)) {
            mirrorMakerInstances = topologyConfig.getStringList(MIRROR_MAKER_HOSTS_KEY);
        } else {
            mirrorMakerInstances = ImmutableList.of();
        }
        ImmutableSet<Engine> engines = topologyConfig.getConfigList(ENGINES_KEY).stream().map(Engine::fromConfig)
                .collect(ImmutableCollectionCollectors.toImmutableSet());

        // Without a separate cluster engine list, the local engine set doubles as the cluster set,
        // so validateEngines then counts these engines.
        ImmutableSet<Engine> clusterEngines = topologyConfig.hasPath(CLUSTER_ENGINES_KEY) ?
            topologyConfig.getConfigList(CLUSTER_ENGINES_KEY).stream()
                .map(Engine::fromConfig)
                .collect(ImmutableCollectionCollectors.toImmutableSet())
            : engines ;

        // Holds one entry per engine id. validateEngines counts from getClusterEngines instead,
        // because this set cannot show how many engines share an id.
        ImmutableSet<EngineId> clusterEngineIds = clusterEngines.stream()
                .map(Engine::getEngineId)
                .distinct()
                .collect(ImmutableCollectionCollectors.toImmutableSet());

        return new AutoValue_FileBackedTopologySettings(engines, adminPort, komodoHosts, clusterEngines,
            clusterEngineIds, zkHosts, kafkaBrokers, sourceKafkaBrokers, mirrorMakerInstances,
            isLeadershipEligible, shardLimit, metricsProxyInboundPort, kafkaMetricsPort, zookeeperMetricsPort, mirrorMetricsPort, maxEngineReplicasNonWindows);
    }

    @Override
    public void validate() {
        // A topology that fails the superclass checks never reaches the OS or replication rules.
        super.validate();

        // The goal here is to sanity check rather than presume to perfectly detect all invalid configurations.
        // The essential rules for the Windows topology settings are: SingleNode, 1 instance of each engine
        // The essential rules for the Linux topology settings are: SingleNode or HotHot
        if (Os.isWindows()) {
            validateWindows();
        } else {
            validateLinux();
        }
        // Replication rules apply on both platforms, and only after the OS rules pass.
        validateKafkaReplication();
    }

    @VisibleForTesting
    void validateKafkaReplication() {
        // Replication is off when both source hosts and MirrorMaker hosts are absent; having only
        // one of them fails next. For example, 1 MirrorMaker host and 0 source brokers gives "1
        // MirrorMaker instances and 0 source Kafka brokers are configured".
        if (getSourceKafkaHosts().isEmpty() && getMirrorMakerHosts().isEmpty()) {
            return;
        }

        Preconditions.checkState(!getSourceKafkaHosts().isEmpty() && !getMirrorMakerHosts().isEmpty(),
                String.format(INVALID_MIRROR_MAKER_CONFIGURATION_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, getMirrorMakerHosts().size(),
                        getSourceKafkaHosts().size()));

        // Source and destination clusters must be the same size, so 3 source brokers with 2 Kafka
        // brokers fails.
        Preconditions.checkState(getSourceKafkaHosts().size() == getKafkaHosts().size(),
                String.format(INVALID_SOURCE_CLUSTER_COUNT_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, getSourceKafkaHosts().size(), getKafkaHosts().size()));

        // Host names with any ":port" suffix removed, so "k1:9092" and "k1:9093" count as the same
        // machine in the disjointness checks below.
        List<String> kafkaHostStrings = this.getKafkaHostStrings();
        List<String> sourceKafkaHostStrings = this.getSourceKafkaHostStrings();

        // No host may run both a source broker and a destination broker.
        Preconditions.checkState((Collections.disjoint(kafkaHostStrings, sourceKafkaHostStrings)),
                String.format(INVALID_SOURCE_CLUSTER_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, getSourceKafkaHosts().toString(), getKafkaHosts().toString()));

        // Zero MirrorMaker hosts was already rejected above, so this check catches two or more.
        Preconditions.checkState(getMirrorMakerHosts().size() == MAX_MIRROR_MAKER_INSTANCES,
                String.format(INVALID_MIRROR_MAKER_COUNT_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, getMirrorMakerHosts().size()));

        // MirrorMaker hosts are compared as listed, without stripping a port, against the
        // port-stripped Kafka names. Each must run a destination broker and none may run a source
        // broker.
        Preconditions.checkState(kafkaHostStrings.containsAll(getMirrorMakerHosts()) && (Collections.disjoint(getMirrorMakerHosts(), sourceKafkaHostStrings)),
                String.format(INVALID_MIRROR_MAKER_CLUSTER_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, kafkaHostStrings.toString(), sourceKafkaHostStrings.toString(),
                        getMirrorMakerHosts().toString()));
    }

    /**
     * Keeps the text before the first colon; an entry without a colon passes through unchanged.
     */
    private List<String> getKafkaHostStrings() {
        return getKafkaHosts().stream().map(host -> host.split(":")[0])
                .collect(Collectors.toList());
    }

    private List<String> getSourceKafkaHostStrings() {
        return getSourceKafkaHosts().stream()
                .map(host -> host.split(":")[0])
                .collect(Collectors.toList());
    }

    /**
     * Each engine id may appear between 1 and the configured maximum number of times; Guava's
     * Range.closed throws IllegalArgumentException if that maximum is below 1. The shape must then
     * pass isSingleNode or isHotHot.
     */
    @VisibleForTesting
    void validateLinux() {
        validateEngines(Range.closed(1, getMaxEngineReplicasNonWindows()));
        Preconditions.checkState(isSingleNode() || isHotHot(), getInvalidTopologyErrorMessage());
    }

    private String getInvalidTopologyErrorMessage() {
        return String.format(INVALID_CLUSTER_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, getZookeeperHosts().size(), getKafkaHosts().size());
    }

    /**
     * Groups cluster engines by engine id, counts them, and builds one message per id whose count
     * falls outside the range. For example, two engines sharing an id under the Windows range
     * [1,1] give "2 instances of <external id> are configured but only 1 instances are allowed".
     * All messages go into one IllegalStateException whose text is the list's toString.
     */
    private void validateEngines(final Range<Integer> allowedEngineScale) {
        List<String> invalidEngines = getClusterEngines().stream().map(Engine::getEngineId)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet().stream()
                .filter(e -> !allowedEngineScale.contains(e.getValue().intValue()))
                .map(e -> String.format(INVALID_ENGINE_TOPOLOGY_ERROR_MESSAGE_TEMPLATE,
                        e.getValue(), e.getKey().getExternalId(), formatRange(allowedEngineScale)))
                .collect(Collectors.toList());
        Preconditions.checkState(invalidEngines.isEmpty(), invalidEngines);
    }

    /**
     * A one-value range prints as that value, so closed(1,1) gives "1", while closed(1,3) gives
     * "[1-3]". Both endpoints are read unconditionally, so the range must be bounded on both ends.
     */
    private String formatRange(final Range<Integer> engineRange) {
        return engineRange.lowerEndpoint().equals(engineRange.upperEndpoint()) ? engineRange.lowerEndpoint().toString()
                : "[" + engineRange.lowerEndpoint() + "-" + engineRange.upperEndpoint() + "]";
    }

    /**
     * Engine counts are checked before the single-node rule, so an engine count error is reported
     * first.
     */
    @VisibleForTesting
    void validateWindows() {
        validateEngines(ENGINE_SCALE_RANGE_ON_WINDOWS);
        if (!isSingleNode()) {
            throw new IllegalStateException(String.format(INVALID_WINDOWS_TOPOLOGY_ERROR_MESSAGE_TEMPLATE, getZookeeperHosts().size(), getKafkaHosts().size()));
        }
    }
}
