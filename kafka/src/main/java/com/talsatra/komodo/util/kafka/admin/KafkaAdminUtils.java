package com.talsatra.komodo.util.kafka.admin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import komodo.shaded.com.google.common.collect.ImmutableList;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.DescribeTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Misc utils using AdminClient
 */
public class KafkaAdminUtils {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaAdminUtils.class);
    /**
     * Applied to each blocking get on its own, so a method that waits on several futures can block
     * for a multiple of this value.
     */
    public static final long DEFAULT_TIMEOUT_SECONDS = 10;

    /**
     * Blocking admin call that has a default timeout of {@value #DEFAULT_TIMEOUT_SECONDS} seconds.
     *
     * @param client kafka admin client
     * @param topicPartition the topic partition we want to validate
     * @return {@link TopicPartitionInfo} for a specific TopicPartition
     */
    public static Optional<TopicPartitionInfo> getTopicPartitionInfo(
            final AdminClient client, final TopicPartition topicPartition) throws InterruptedException, ExecutionException {
        return getTopicPartitionInfo(client, topicPartition, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Blocking admin call.
     *
     * @param client kafka admin client
     * @param topicPartition the topic partition we want to validate
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return {@link TopicPartitionInfo} for a specific TopicPartition
     */
    public static Optional<TopicPartitionInfo> getTopicPartitionInfo(
            final AdminClient client,
            final TopicPartition topicPartition,
            final long timeout,
            final TimeUnit timeUnit) throws InterruptedException, ExecutionException {
        return getTopicPartitionInfo(client, topicPartition.topic(), topicPartition.partition(), timeout, timeUnit);
    }

    /**
     * Blocking admin call that has a default timeout of {@value #DEFAULT_TIMEOUT_SECONDS} seconds.
     *
     * @param client kafka admin client
     * @param topic the topic we want to validate
     * @param partition the partition we want to validate
     * @return {@link TopicPartitionInfo} for a specific TopicPartition
     */
    public static Optional<TopicPartitionInfo> getTopicPartitionInfo(
            final AdminClient client, final String topic, final int partition) throws InterruptedException, ExecutionException {
        return getTopicPartitionInfo(client, topic, partition, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Blocking admin call.
     *
     * @param client kafka admin client
     * @param topic the topic we want to validate
     * @param partition the partition we want to validate
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return {@link TopicPartitionInfo} for a specific TopicPartition
     */
    public static Optional<TopicPartitionInfo> getTopicPartitionInfo(
            final AdminClient client,
            final String topic,
            final int partition,
            final long timeout,
            final TimeUnit timeUnit) throws InterruptedException, ExecutionException {
        // An unknown topic surfaces here as an ExecutionException and is not turned into an empty
        // result. Only a partition number the topic lacks, including a negative one, gives empty.
        final List<TopicPartitionInfo> partitions = getTopicPartitions(client, topic, timeout, timeUnit);
        // Partitions are matched by their number, not by list position, so the order of the
        // returned list does not matter.
        for (final TopicPartitionInfo info : partitions) {
            if (info.partition() == partition) {
                return Optional.of(info);
            }
        }

        return Optional.empty();
    }

    /**
     * Blocking admin call that has a default timeout of {@value #DEFAULT_TIMEOUT_SECONDS} seconds.
     *
     * @param client kafka admin client
     * @param topic the topic we want to get all the technical data
     * @return a list of the TopicPartitionInfo for the topic
     */
    public static List<TopicPartitionInfo> getTopicPartitions(final AdminClient client, final String topic)
        throws InterruptedException, ExecutionException {
        return getTopicPartitions(client, topic, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Blocking admin call.
     *
     * @param client kafka admin client
     * @param topic the topic we want to get all the technical data
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return a list of the TopicPartitionInfo for the topic
     */
    public static List<TopicPartitionInfo> getTopicPartitions(
            final AdminClient client,
            final String topic,
            final long timeout,
            final TimeUnit timeUnit) throws InterruptedException, ExecutionException {
        // Waits once for the timeout. A timeout is rethrown as an ExecutionException with the
        // TimeoutException as its cause, so callers handle one checked failure type besides
        // interruption.
        try {
            return client
                .describeTopics(ImmutableList.of(topic), new DescribeTopicsOptions())
                .all().get(timeout, timeUnit)
                .get(topic).partitions();
        } catch (final NullPointerException ignored) {
            // If the described map has no entry for the topic, get(topic) returns null and
            // partitions() throws. That case is reported as an UnknownTopicOrPartitionException
            // wrapped in an ExecutionException.
            throw new ExecutionException(new UnknownTopicOrPartitionException(topic + " not found"));
        } catch (final TimeoutException ex) {
            throw new ExecutionException("Timed out looking for partitions for topic " + topic, ex);
        }
    }

    /**
     * Blocking admin call that has a default timeout of {@value #DEFAULT_TIMEOUT_SECONDS} seconds.
     *
     * @param client kafka admin client
     * @param topic the topic we want to get all the technical data
     * @return a list of the TopicPartitionInfo for the topic
     */
    @Deprecated
    public static List<TopicPartitionInfo> getTopicPartitionsOrEmptyList(final AdminClient client, final String topic) {
        return getTopicPartitionsOrEmptyList(client, topic, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Blocking admin call.
     *
     * @param client kafka admin client
     * @param topic the topic we want to get all the technical data
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return a list of the TopicPartitionInfo for the topic
     */
    @Deprecated
    public static List<TopicPartitionInfo> getTopicPartitionsOrEmptyList(
            final AdminClient client,
            final String topic,
            final long timeout,
            final TimeUnit timeUnit) {
        // Every failure collapses to an empty list, so the caller cannot tell a missing topic, a
        // timeout and an interrupt apart.
        try {
            return getTopicPartitions(client, topic, timeout, timeUnit);
        } catch (final ExecutionException e) {
            // e fills the second placeholder, so SLF4J logs its toString rather than a stack
            // trace.
            LOG.warn("Kafka was unable to get {} due to {}", topic, e);
        } catch (final InterruptedException ignored) {
            LOG.warn("Kafka was interrupted while trying to get {}", topic);
            // The interrupt is swallowed here, so the flag is set again for code further up the
            // stack.
            Thread.currentThread().interrupt();
        }

        return Collections.emptyList();
    }

    /**
     * Blocking admin call that has a default timeout of {@value #DEFAULT_TIMEOUT_SECONDS} seconds.
     *
     * @param client kafka admin client
     * @param includeInternal determines if internal topics are included. Internal topics are topics Kafka uses to store metadata. Ex: {@code __consumer_offsets}
     * @return map of every topic and their TopicPartitionInfo
     */
    public static Map<String, List<TopicPartitionInfo>> getAllTopicPartitions(final AdminClient client, final boolean includeInternal)
        throws InterruptedException, ExecutionException, TimeoutException {
        return getAllTopicPartitions(client, includeInternal, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Blocking admin call.
     *
     * @param client kafka admin client
     * @param includeInternal determines if internal topics are included. Internal topics are topics Kafka uses to store metadata. Ex: {@code __consumer_offsets}
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return map of every topic and their TopicPartitionInfo
     */
    public static Map<String, List<TopicPartitionInfo>> getAllTopicPartitions(
            final AdminClient client,
            final boolean includeInternal,
            final long timeout,
            final TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // Internal topics such as __consumer_offsets are listed only when includeInternal is true.
        // The describe below covers exactly the listed names.
        final ListTopicsOptions listTopicsOptions = new ListTopicsOptions().listInternal(includeInternal);
        // There are two waits in sequence, each bounded by timeout. With the default 10 seconds
        // this method may block up to 20 seconds. A TimeoutException propagates unwrapped here,
        // unlike in getTopicPartitions.
        final Set<String> topics = client.listTopics(listTopicsOptions).names().get(timeout, timeUnit);

        // all() fails if describing any one listed topic fails, so a single failing topic fails
        // the whole call.
        final Map<String, TopicDescription> descriptionsByTopic = client
                .describeTopics(topics)
                .all().get(timeout, timeUnit);

        // Topic names are unique keys of the described map, so toMap never meets a duplicate key.
        return descriptionsByTopic.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().partitions()));
    }

    /**
     * @param client kafka admin client
     * @return current controller's id of this cluster or {@link Optional#empty} if something when wrong querying for the id.
     */
    public static Optional<Integer> getControllerId(final AdminClient client) {
        return getControllerId(client, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @param client kafka admin client
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return current controller's id of this cluster or {@link Optional#empty} if something when wrong querying for the id.
     */
    public static Optional<Integer> getControllerId(final AdminClient client, final long timeout, final TimeUnit timeUnit) {
        try {
            // If the controller future completes with no node, id() throws NullPointerException.
            // The catch below reports that as empty, like any other failure.
            return Optional.of(client.describeCluster().controller().get(timeout, timeUnit).id());
        } catch (final InterruptedException | ExecutionException | TimeoutException  | NullPointerException e) {
            if (e instanceof InterruptedException) {
                // The interrupt is turned into empty, so the flag is set again for callers.
                Thread.currentThread().interrupt();
            }
            return Optional.empty();
        }
    }

    /**
     * @param client kafka admin client
     * @return config for the topic
     */
    public static Optional<Config> getTopicConfig(final AdminClient client, final String topic) {
        return getTopicConfig(client, topic, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @param client kafka admin client
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return config for the topic
     */
    public static Optional<Config> getTopicConfig(final AdminClient client, final String topic, final long timeout, final TimeUnit timeUnit) {
        final ConfigResource configResource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        try {
            // A topic missing from the result map yields null, and Optional.of(null) throws
            // NullPointerException. The catch turns that into empty.
            final Config config = client.describeConfigs(ImmutableList.of(configResource))
                    .all().get(timeout, timeUnit)
                    .get(configResource);
            return Optional.of(config);
        } catch (final NullPointerException | InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag, because the interruption itself is reported only as
                // an empty result.
                Thread.currentThread().interrupt();
            }
            // Failures are logged at debug level only.
            LOG.debug("Failed to get topics configs for topic {}.", topic, e);
            return Optional.empty();
        }
    }

    /**
     * @param client kafka admin client
     * @param includeInternal determines if internal topics are included. Internal topics are topics Kafka uses to store metadata. Ex: {@code __consumer_offsets}
     * @return config for every topic
     */
    public static Map<String, Config> getAllTopicConfigs(final AdminClient client, final boolean includeInternal) {
        return getAllTopicConfigs(client, includeInternal, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @param client kafka admin client
     * @param includeInternal determines if internal topics are included. Internal topics are topics Kafka uses to store metadata. Ex: {@code __consumer_offsets}
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return config for every topic
     */
    public static Map<String, Config> getAllTopicConfigs(
            final AdminClient client,
            final boolean includeInternal,
            final long timeout,
            final TimeUnit timeUnit) {
        try {
            // getAllTopicPartitions is used only for its topic names. Its two waits plus the
            // describeConfigs wait below mean up to three timeouts in total, which is 30 seconds
            // with the default.
            final List<ConfigResource> configResources = getAllTopicPartitions(client, includeInternal, timeout, timeUnit)
                    .keySet().stream()
                        .map(topic -> new ConfigResource(ConfigResource.Type.TOPIC, topic))
                        .collect(Collectors.toList());

            // Keyed by ConfigResource.name(), which for TOPIC resources is the topic name.
            return client.describeConfigs(configResources)
                    .all().get(timeout, timeUnit)
                    .entrySet().stream().collect(Collectors.toMap(e -> e.getKey().name(), Map.Entry::getValue));
        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.debug("Failed to get topics configs.", e);
            // Any failure, including one topic's describe failing, yields an empty map rather than
            // a partial one.
            return Collections.emptyMap();
        }
    }

    /**
     * @param client kafka admin client
     * @return all registered brokers of the kafka cluster
     */
    public static Collection<Node> getRegisteredBrokers(final AdminClient client) {
        return getRegisteredBrokers(client, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * @param client kafka admin client
     * @param timeout how long we should block waiting for a response. A specific unit to be specified by {@code timeUnit}
     * @param timeUnit the {@link TimeUnit} for the timeout
     * @return all registered brokers of the kafka cluster
     */
    public static Collection<Node> getRegisteredBrokers(final AdminClient client, final long timeout, final TimeUnit timeUnit) {
        try {
            // On failure this returns an empty list, which callers cannot tell apart from a
            // cluster that reports no nodes.
            return client.describeCluster().nodes()
                    .get(timeout, timeUnit);
        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.debug("Failed to get list of brokers.", e);
            return Collections.emptyList();
        }
    }
}
