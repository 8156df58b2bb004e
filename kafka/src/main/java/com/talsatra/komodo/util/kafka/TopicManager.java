package com.talsatra.komodo.util.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.admin.KafkaAdminUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Throwables;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableMap;
import komodo.shaded.com.google.common.collect.ImmutableSet;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.CreatePartitionsResult;
import org.apache.kafka.clients.admin.CreateTopicsOptions;
import org.apache.kafka.clients.admin.NewPartitionReassignment;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.errors.InvalidPartitionsException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to create topics, delete topic data, and manage partition count and replication for individual topics in Kafka.
 */
@Singleton
public class TopicManager implements AutoCloseable {

    public static final ListenerName PLAINTEXT_LISTENER = ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT);
    private static final String CONSUMER_OFFSETS_TOPIC = "__consumer_offsets";
    private static final Logger LOG = LoggerFactory.getLogger(TopicManager.class);
    private static final long RETRY_INTERVAL_MS = 250;
    private static final long CLUSTER_CHECK_INTERVAL_MS = 500;
    private static final long LOG_PROGRESS_INTERVAL_MS = 5000;
    private static final long PARTITION_REASSIGNMENT_SLEEP_MS = 1000;
    private static final long MIN_BROKERS_REGISTERED_SLEEP_MS = 1000;
    private static final String OFFSET_TOPIC_SEGMENT_SIZE_CONFIG = "offsets.topic.segment.bytes";
    private static final String TRANSACTION_STATE_TOPIC_SEGMENT_SIZE_CONFIG = "transaction.state.log.segment.bytes";
    private static final String TRANSACTION_STATE_TOPIC_MIN_ISR_CONFIG = "transaction.state.log.min.isr";
    private final KafkaTopology topologySettings;
    private final KafkaTopicConfiguration kafkaTopicConfiguration;
    @VisibleForTesting
    protected AdminClient adminClient;
    /**
     * This is true only when this instance built its own admin client. An injected client is left
     * for its owner to close.
     */
    private boolean needCleanup;

    @Inject
    public TopicManager(final KafkaTopology topologySettings, final KafkaTopicConfiguration kafkaTopicConfiguration, final AdminClient adminClient) {
        this.topologySettings = topologySettings;
        this.kafkaTopicConfiguration = kafkaTopicConfiguration;
        this.adminClient = adminClient;
    }

    public TopicManager(final KafkaTopology topologySettings, final KafkaTopicConfiguration kafkaTopicConfiguration) {
        this(topologySettings, kafkaTopicConfiguration, KafkaUtils.createAdminClient(topologySettings));
        this.needCleanup = true;
    }

    /**
     * Checks if the specified topic-partition exists.
     *
     * @param topicPartition the topic-partition to get information for
     * @return true if topic-partition exists, false if not
     */
    public boolean topicExists(final TopicPartition topicPartition) throws ExecutionException, InterruptedException {
        TopicPartitionRuntimeException.validateTopicPartition(topicPartition);

        try {
            return KafkaAdminUtils.getTopicPartitionInfo(adminClient, topicPartition).isPresent();
        } catch (ExecutionException e) {
            // An unknown topic or partition arrives as the cause and means the topic does not
            // exist. Any other failure propagates.
            if (e.getCause() instanceof UnknownTopicOrPartitionException) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Reassigns the partitions of the internal __consumer_offsets topic if their replication factor differs from
     * the desired replication factor. Does nothing if the topic does not exist yet.
     * <p>
     * This method is idempotent.
     *
     * @throws IllegalStateException never thrown directly; other failures are propagated as runtime exceptions
     */
    public void reassignConsumerOffsetsPartitionsIfNecessary() throws IllegalStateException {
        try {
            reassignTopicPartitionsIfNecessary(CONSUMER_OFFSETS_TOPIC);
        } catch (InterruptedException | ExecutionException e) {
            // The missing topic is recognized through the cause. Any other failure, including an
            // interrupt, is rethrown unchecked.
            if (e.getCause() instanceof UnknownTopicOrPartitionException) {
                // ignore if the consumer offsets topic isn't created yet
                return;
            }
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reconfigures internal topics if necessary.
     *
     * We set the following properties for the consumer offsets topic:
     * <ul>
     *     <li>cleanup.policy to compact</li>
     *     <li>segment.bytes to match the server segment config</li>
     *     <li>compression.type to producer</li>
     * </ul>
     * We set different or additional configs for the transaction state topic.
     *
     * <p>This method is idempotent and will not apply any reconfiguration to a topic whose topic configs have
     * already been set.
     *
     * <p>Any failure, including having no active brokers, is logged and not rethrown. Topics whose configs
     * cannot be described are skipped.
     */
    public void reconfigureInternalTopicsIfNecessary() {
        try {
            // Broker-level settings are read from the first active broker. With no broker, next()
            // throws NoSuchElementException, which the RuntimeException handler below logs.
            final String brokerId = String.valueOf(getActiveNodes().iterator().next().id());

            final ConfigResource consumerOffsetsTopic = new ConfigResource(ConfigResource.Type.TOPIC, CONSUMER_OFFSETS_TOPIC);
            final ConfigResource localBroker = new ConfigResource(ConfigResource.Type.BROKER, brokerId);
            final ConfigResource transactionStateTopic = new ConfigResource(ConfigResource.Type.TOPIC, "__transaction_state");
            final Map<ConfigResource, KafkaFuture<Config>> configs = adminClient.describeConfigs(ImmutableSet.of(consumerOffsetsTopic, transactionStateTopic, localBroker)).values();

            boolean missingConsumerOffsetSpecificConfigs = false;
            try {
                // A topic counts as already configured once any entry has a dynamic topic source,
                // so a repeated call changes nothing. If describing fails, the flag stays false
                // and the topic is skipped.
                missingConsumerOffsetSpecificConfigs = configs.get(consumerOffsetsTopic).get().entries().stream().noneMatch(configEntry -> configEntry.source().equals(ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG));
            } catch (ExecutionException ex) {
                LOG.debug("Skipping config update for {}", CONSUMER_OFFSETS_TOPIC, ex);
            }
            boolean missingTransactionStateSpecificConfigs = false;
            try {
                missingTransactionStateSpecificConfigs = configs.get(transactionStateTopic).get().entries().stream().noneMatch(configEntry -> configEntry.source().equals(ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG));
            } catch (ExecutionException ex) {
                LOG.debug("Skipping config update for {}", "__transaction_state", ex);
            }

            if (missingConsumerOffsetSpecificConfigs) {
                LOG.info("Reconfiguring {} due to missing configs", consumerOffsetsTopic);
                // The segment size is copied from the broker's offsets.topic.segment.bytes so the
                // topic-level value matches the broker's.
                final String serverSegmentSize = configs.get(localBroker).get().get(OFFSET_TOPIC_SEGMENT_SIZE_CONFIG).value();
                final Collection<AlterConfigOp> alterConfigOps = ImmutableList.of(
                    new AlterConfigOp(new ConfigEntry(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT), AlterConfigOp.OpType.SET),
                    new AlterConfigOp(new ConfigEntry(TopicConfig.SEGMENT_BYTES_CONFIG, serverSegmentSize), AlterConfigOp.OpType.SET),
                    new AlterConfigOp(new ConfigEntry(TopicConfig.COMPRESSION_TYPE_CONFIG, "producer"), AlterConfigOp.OpType.SET)
                );
                adminClient.incrementalAlterConfigs(ImmutableMap.of(consumerOffsetsTopic, alterConfigOps)).all().get();
            }
            if (missingTransactionStateSpecificConfigs) {
                LOG.info("Reconfiguring {} due to missing configs", transactionStateTopic);
                final String serverSegmentSize = configs.get(localBroker).get().get(TRANSACTION_STATE_TOPIC_SEGMENT_SIZE_CONFIG).value();
                // The topic's min.insync.replicas is copied from the broker's
                // transaction.state.log.min.isr.
                final String minIsr = configs.get(localBroker).get().get(TRANSACTION_STATE_TOPIC_MIN_ISR_CONFIG).value();
                final Collection<AlterConfigOp> alterConfigOps = ImmutableList.of(
                    new AlterConfigOp(new ConfigEntry(TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_CONFIG, Boolean.FALSE.toString()), AlterConfigOp.OpType.SET),
                    new AlterConfigOp(new ConfigEntry(TopicConfig.COMPRESSION_TYPE_CONFIG, "uncompressed"), AlterConfigOp.OpType.SET),
                    new AlterConfigOp(new ConfigEntry(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT), AlterConfigOp.OpType.SET),
                    new AlterConfigOp(new ConfigEntry(TopicConfig.MIN_IN_SYNC_REPLICAS_CONFIG, minIsr), AlterConfigOp.OpType.SET),
                    new AlterConfigOp(new ConfigEntry(TopicConfig.SEGMENT_BYTES_CONFIG, serverSegmentSize), AlterConfigOp.OpType.SET)
                );
                adminClient.incrementalAlterConfigs(ImmutableMap.of(transactionStateTopic, alterConfigOps)).all().get();
            }
        } catch (final RuntimeException e) {
            LOG.error("Unable to reconfigure internal topics due to runtime exception", e);
        } catch (Exception e) {
            // Restore the interrupt flag, since the exception is swallowed here.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.error("Unable to reconfigure internal topics", e);
        }
    }

    /**
     * Ensures the topic-partition associated with the given consumer exists in Kafka. If the partition does not exist
     * in Kafka, it will be created using the formula in ensureAvailable, below.
     *
     * @param consumer the consumer used to determine the topic-partition used for ensureAvailable
     * @see #ensureAvailable(TopicPartition)
     */
    public void ensureAvailable(final SingleTopicPartitionConsumer consumer) throws InterruptedException, ExecutionException {
        ensureAvailable(consumer.getTopicPartition());
    }

    /**
     * Ensures the topic-partition with the given id and partition count exists in Kafka. If not, it will be created.
     *
     * @param topicId the topic which should be created if it does not exist
     * @param partitionCount the partition count which the newly-created topic should have
     * @throws InterruptedException if this thread is interrupted before all topics become available
     * @see #ensureAvailable(TopicPartition)
     */
    public void ensureAvailable(final String topicId, final int partitionCount) throws InterruptedException, ExecutionException {
        // The highest partition index is count - 1, and ensureAvailable adds 1 back. A count of 3
        // asks for partition 2 and yields 3 partitions.
        ensureAvailable(new TopicPartition(topicId, partitionCount - 1));
    }

    /**
     * Ensures that the specified topic-partition exists and applies the configured topic properties.
     * Deals with delayed topic availability.
     *
     * @param topicPartition The topic-partition to fetch from
     */
    public void ensureAvailable(final TopicPartition topicPartition) throws InterruptedException,
        IllegalStateException, ExecutionException {
        TopicPartitionRuntimeException.validateTopicPartition(topicPartition);
        final String topic = topicPartition.topic().intern();
        final int partitionCount = topicPartition.partition() + 1;

        // only allow one topic operation at a time
        synchronized (this) {
            // The existence check and the create or wait run under the instance lock shared with
            // deleteTopicData, so two callers cannot both create the topic. alterConfigs below
            // runs outside the lock.
            if (topicExists(topicPartition)) {
                waitForTopicPartitionAvailability(topic, partitionCount);
            } else {
                createTopic(topic, partitionCount);
            }
        }
        LOG.info("Topic {} available.", topic);
        // Configured properties are applied on every call, whether the topic was just created or
        // already existed. Failures here are only logged.
        alterConfigs(topic);
    }

    private void alterConfigs(final String topic) {
        final List<AlterConfigOp> alterConfigOps = kafkaTopicConfiguration.getTopicProperties(topic).entrySet().stream()
            .map(entry -> new AlterConfigOp(new ConfigEntry(entry.getKey(), entry.getValue()), AlterConfigOp.OpType.SET))
            .collect(Collectors.toList());
        final AlterConfigsResult result = adminClient.incrementalAlterConfigs(ImmutableMap.of(new ConfigResource(ConfigResource.Type.TOPIC, topic), alterConfigOps));
        try {
            // This waits at most 30 s. Timeouts and other failures are logged rather than thrown,
            // so ensureAvailable still returns normally.
            result.all().get(30, TimeUnit.SECONDS);
            LOG.info("Updated configs for topic {}", topic);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.warn("Encountered the following exception while attempting to alter configs", e);
        }
    }

    /**
     * Performs a partition reassignment for every partition in a supplied topic if
     * the current replication factor is not equal to the desired replication factor
     *
     * @param topicName the topic to reassign partitions for
     * @return true if partition reassignment took place, false if no partition reassignment was necessary.
     * @throws InterruptedException if the current thread is interrupted while making calls to {@link AdminClient}
     * @throws ExecutionException   if the given topic cannot be located
     */
    @VisibleForTesting
    protected boolean reassignTopicPartitionsIfNecessary(final String topicName) throws InterruptedException, ExecutionException {
        final List<TopicPartitionInfo> topicPartitions = KafkaAdminUtils.getTopicPartitions(adminClient, topicName);
        return reassignTopicPartitionsIfNecessary(topicName, topicPartitions);
    }

    private boolean reassignTopicPartitionsIfNecessary(final String topicName,
                                                       final List<TopicPartitionInfo> topicPartitions) throws InterruptedException, ExecutionException {

        // only bother with partitions whose current replication factor differs from the desired one
        final List<TopicPartitionInfo> partitionsToReassign = topicPartitions.stream()
            .filter(partition -> partition.replicas().size() != topologySettings.getReplicationFactor())
            .collect(Collectors.toList());

        // nothing to do
        if (partitionsToReassign.isEmpty()) {
            return false;
        }

        // This throws an ExecutionException wrapping UnreachableNodesException when fewer brokers
        // than the replication factor are active. That also gives getNewPartitionAssignment enough
        // brokers.
        final Collection<Node> activeBrokers = waitForMinimumReplicasActive(topicName);

        // Each partition gets its own random assignment drawn from the same broker snapshot, so
        // partitions of one topic may land on different brokers.
        final Map<TopicPartition, Optional<NewPartitionReassignment>> desiredAssignments = partitionsToReassign.stream()
            .collect(Collectors.toMap(p -> toTopicPartition(topicName, p),
                p -> getNewPartitionAssignment(topologySettings.getReplicationFactor(), activeBrokers)));
        doReassignment(topicName, desiredAssignments);
        return desiredAssignments.size() > 0;
    }

    private TopicPartition toTopicPartition(final String topicName, final TopicPartitionInfo topicPartitionInfo) {
        return new TopicPartition(topicName, topicPartitionInfo.partition());
    }

    @VisibleForTesting
    protected void doReassignment(final String topicName, final Map<TopicPartition, Optional<NewPartitionReassignment>> desiredAssignment) throws InterruptedException, ExecutionException {
        LOG.info("Updating replication factor for topic {}", topicName);

        // The same requested assignment is resubmitted until the brokers report exactly these
        // replica lists. A request that timed out or was interrupted returns false, and the loop
        // checks again without waiting.
        while (!assignmentsMatch(topicName, desiredAssignment)) {
            final boolean success = requestPartitionReassignment(topicName, desiredAssignment);
            // we've succeeded in initializing the reassignment, so
            // wait for it to complete and then check the assignment
            if (success) {
                waitForInProgressPartitionReassignments(desiredAssignment.keySet());
            }
        }
    }

    private boolean assignmentsMatch(final String topicName, final Map<TopicPartition, Optional<NewPartitionReassignment>> desiredAssignment) throws ExecutionException, InterruptedException {
        final List<TopicPartitionInfo> topicPartitions = KafkaAdminUtils.getTopicPartitions(adminClient, topicName);

        for (final Map.Entry<TopicPartition, Optional<NewPartitionReassignment>> entry : desiredAssignment.entrySet()) {
            final Optional<NewPartitionReassignment> assignment = entry.getValue();

            // can only check for an assignment that's present
            if (!assignment.isPresent()) {
                continue;
            }

            // going to do this check by comparing brokers being assigned
            final List<Integer> assignmentReplicas = assignment.get().targetReplicas();

            // the order of the replicas matters, so the lists are compared as they are
            if (!assignmentReplicas.equals(parseReplicas(topicPartitions, entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private List<Integer> parseReplicas(final List<TopicPartitionInfo> topicPartitions, final TopicPartition toFind) {
        for (final TopicPartitionInfo p : topicPartitions) {
            if (p.partition() == toFind.partition()) {
                return p.replicas().stream().map(Node::id).collect(Collectors.toList());
            }
        }
        // A partition that is not found yields an empty list, which never equals a non-empty
        // target, so doReassignment keeps trying.
        return Collections.emptyList();
    }

    /**
     * Waits until no partition reassignments are in progress for the given topic-partitions.
     */
    @VisibleForTesting
    protected void waitForInProgressPartitionReassignments(final Set<TopicPartition> topicPartitionSet) throws InterruptedException {
        int count = 0;
        try {
            // Each poll issues a fresh listing call. Polls are one second apart, and progress is
            // logged on the first poll and every tenth after.
            while (adminClient.listPartitionReassignments(topicPartitionSet).reassignments().get().size() != 0) {
                if (count % 10 == 0) {
                    LOG.info("Waiting for active partition reassignment to complete for {}", adminClient.listPartitionReassignments(topicPartitionSet).reassignments().get());
                }
                Thread.sleep(PARTITION_REASSIGNMENT_SLEEP_MS);
                count++;
            }
        } catch (ExecutionException e) {
            // Any ExecutionException ends the wait early, and doReassignment then re-checks the
            // actual replica lists.
            LOG.warn("Unable to determine if partition reassignment still in progress", e);
        }
    }

    /**
     * Check block for minimum broker ids to be active.
     *
     * @param topic the topic that's waiting for additional replicas
     * @return the collection of active brokers
     * @throws InterruptedException upon interrupted sleep because we are waiting for all of the brokers to be active
     * @throws ExecutionException if not enough brokers become available.
     */
    private Collection<Node> waitForMinimumReplicasActive(final String topic) throws InterruptedException, ExecutionException {
        // block for minimum broker ids to be active
        Collection<Node> activeNodes = getActiveNodes();
        // There are up to 30 retries one second apart, and each broker lookup is also bounded by 5
        // s.
        int numberOfAttempts = 30;
        while (!minimumReplicasActive(activeNodes) && numberOfAttempts > 0) {
            LOG.info("Waiting for {} brokers to be available to increase replication factor for topic {}", topologySettings.getReplicationFactor(), topic);
            Thread.sleep(MIN_BROKERS_REGISTERED_SLEEP_MS);

            activeNodes = getActiveNodes();
            numberOfAttempts--;
        }

        if (!minimumReplicasActive(activeNodes)) {
            // This cause is what createTopic0 and waitForTopicPartitionAvailability rethrow
            // instead of retrying.
            throw new ExecutionException(new UnreachableNodesException());
        }
        return activeNodes;
    }

    /**
     * Public for testing
     * @return the active nodes
     */
    @VisibleForTesting
    public Collection<Node> getActiveNodes() {
        return KafkaAdminUtils.getRegisteredBrokers(adminClient, 5, TimeUnit.SECONDS);
    }

    private boolean minimumReplicasActive(final Collection<Node> activeNodes) {
        return activeNodes.size() >= topologySettings.getReplicationFactor();
    }

    private boolean requestPartitionReassignment(final String topicName,
                                                 final Map<TopicPartition, Optional<NewPartitionReassignment>> desiredAssignment) {
        try {
            adminClient.alterPartitionReassignments(desiredAssignment).all().get(30, TimeUnit.SECONDS);
            return true;
        } catch (ExecutionException e) {
            // The cause leaves doReassignment's loop as an unchecked exception instead of being
            // retried.
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            LOG.warn("Partition reassignment for topic {} timed out", topicName, e);
        } catch (InterruptedException e) {
            LOG.warn("Partition reassignment for topic {} interrupted", topicName, e);
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private void createTopic(final String topic, final int partitionCount) throws InterruptedException, ExecutionException {
        LOG.debug("Creating topic {} partition count {}.", topic, partitionCount);
        createTopic0(topic, partitionCount);
        waitForTopicPartitionAvailability(topic, partitionCount);
    }

    /**
     * Creates the topic. Has the side effect of waiting for minimum number of replicas active
     *
     * @param topic          which will be created
     * @param partitionCount which will be requested for the creation of this topic
     * @throws InterruptedException if the thread is interrupted while waiting for replicas to be active
     * @throws ExecutionException if not enough brokers become active.
     */
    private void createTopic0(final String topic, final int partitionCount) throws InterruptedException, ExecutionException {
        final Map<String, String> topicProperties = kafkaTopicConfiguration.getTopicProperties(topic);

        while (true) {
            try {
                // This waits for enough brokers before every attempt, so an
                // UnreachableNodesException ends the loop rather than retrying.
                final int replicationFactor = Math.min(waitForMinimumReplicasActive(topic).size(), topologySettings.getReplicationFactor());
                final NewTopic newTopic = new NewTopic(topic, partitionCount, (short) replicationFactor);
                newTopic.configs(topicProperties);
                adminClient.createTopics(ImmutableList.of(newTopic), new CreateTopicsOptions()).all().get();
                break;
            } catch (ExecutionException e) {
                // if the topic already exists, this is OK. Otherwise, dig.
                if (e.getCause() instanceof TopicExistsException) {
                    // if partitions are being decreased drop request.
                    final int existingPartitionCount = getPartitionCount(topic);
                    if (existingPartitionCount < partitionCount) {
                        increasePartitionCountTo(topic, partitionCount);
                    }
                    break;
                } else if (e.getCause() instanceof UnreachableNodesException) {
                    throw e;
                } else {
                    LOG.warn("Error when trying to create topic {}", topic, e.getCause());
                    // Other failures are retried every 500 ms with no limit.
                    TimeUnit.MILLISECONDS.sleep(CLUSTER_CHECK_INTERVAL_MS);
                }
            }
        }
    }

    private void increasePartitionCountTo(final String topic, final int partitionCount) throws InterruptedException, ExecutionException {
        try {
            final Map<String, NewPartitions> newPartitions = new HashMap<>();
            newPartitions.put(topic, NewPartitions.increaseTo(partitionCount));
            final CreatePartitionsResult createPartitionsResult = adminClient.createPartitions(newPartitions);
            createPartitionsResult.all().get();
        } catch (InvalidPartitionsException | ExecutionException e) {
            LOG.debug("Could not set partition count to requested {}", partitionCount, e);
            // A failed increase is tolerated when the topic already has enough partitions, for
            // example after another caller grew it concurrently.
            if (getPartitionCount(topic) < partitionCount) {
                throw new ExecutionException("Could not increase the partition count of " + topic + " to " + partitionCount, e);
            }
        }
    }

    /**
     * Returns the partition count of a topic.
     *
     * @param topic where we are getting partition count
     * @return number of partitions for a topic and 0 if getting it fails or the topic has no partitions
     */
    public int getPartitionCount(final String topic) {
        TopicValidationRuntimeException.validate(topic);
        final List<TopicPartitionInfo> partitionInfos;
        try {
            partitionInfos = KafkaAdminUtils.getTopicPartitions(adminClient, topic);
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.debug("Failed to fetch partition info for {}", topic, e);
            // A failure reads as 0 partitions, which createTopic0 treats as fewer than requested.
            return 0;
        }

        // The count is the highest index plus one, so partitions 0, 1, 2 give 3 and an empty list
        // gives -1 + 1 = 0.
        return partitionInfos.stream().mapToInt(TopicPartitionInfo::partition).max().orElse(-1) + 1;
    }

    /**
     * Waits for topic partitions to be available. Also reassigns any partition whose replication factor differs from the desired replication factor.
     *
     * @param topic                  a topic name
     * @param partitionCountExpected the number of expected partitions to be returned
     * @return a boolean of whether any topic partitions were reassigned or not.
     * @throws InterruptedException if the current thread was interrupted before all topic partitions became available or reassigned
     * @throws ExecutionException if not enough brokers become active for a needed reassignment
     */
    private boolean waitForTopicPartitionAvailability(final String topic, final int partitionCountExpected) throws InterruptedException, ExecutionException {
        // This loops until all expected partitions appear. Otherwise, only an interrupt or an
        // UnreachableNodesException ends it.
        while (true) {
            try {
                final List<TopicPartitionInfo> partitionInfos = KafkaAdminUtils.getTopicPartitions(adminClient, topic);
                if (!partitionInfos.isEmpty()) {
                    // Only indices in [0, expected) are counted, so extra partitions do not block.
                    // A topic with 5 partitions checked against 3 expected counts 3.
                    final long partitionCountFound = partitionInfos.stream().mapToInt(TopicPartitionInfo::partition)
                        .filter(num -> num >= 0 && num < partitionCountExpected)
                        .count();

                    if (partitionCountFound == partitionCountExpected) {
                        // all expected partitions are present, do a reassignment if necessary.
                        return reassignTopicPartitionsIfNecessary(topic, partitionInfos);
                    }

                    LOG.debug("Found {} of {} expected partitions for topic {}", partitionCountFound, partitionCountExpected, topic);
                }
            } catch (ExecutionException e) {
                if (e.getCause() instanceof UnreachableNodesException) {
                    throw e;
                }
                LOG.debug("Failed to retrieve topic partition info for {}", topic, e);
            }

            // try again after a short sleep
            TimeUnit.MILLISECONDS.sleep(CLUSTER_CHECK_INTERVAL_MS);
        }
    }

    /**
     * Drops all data of a specific consumer's topic-partition and clears the consumer's committed offset.
     * Kept for backwards compat.
     * @param consumer the consumer used to determine the topic-partition used for deletion
     * @see #deleteTopicData(SingleTopicPartitionConsumer)
     */
    @Deprecated
    public void ensureDeleted(final SingleTopicPartitionConsumer consumer) throws InterruptedException, ExecutionException {
        deleteTopicData(consumer);
    }

    /**
     * Drops all data of a specific topic-partition. Kept for backwards compat.
     * @param topicPartition the topic-partition used for deletion
     * @see #deleteTopicData(TopicPartition)
     */
    @Deprecated
    public void ensureDeleted(final TopicPartition topicPartition) throws InterruptedException, ExecutionException {
        deleteTopicData(topicPartition);
    }

    /**
     * Drops all data of a specified consumer's topic-partition and clears the consumer's committed offset.
     * The topic itself is not deleted. Kept for backwards compat.
     *
     * @param consumer the consumer used to determine the topic-partition used for deletion
     * @throws ExecutionException if there is an issue deleting the topic data related to accessing kafka
     * @throws InterruptedException if this thread is interrupted before the topic data is deleted
     * @see #deleteTopicData(SingleTopicPartitionConsumer)
     */
    @Deprecated
    public void deleteAndRecreate(final SingleTopicPartitionConsumer consumer) throws InterruptedException, ExecutionException {
        deleteTopicData(consumer);
    }

    /**
     * Drops all data of a specified topic-partition. The topic itself is not deleted. Kept for backwards compat.
     *
     * @param topicPartition the topic-partition used for deletion
     * @throws ExecutionException if there is an issue deleting the topic data related to accessing kafka
     * @throws InterruptedException if this thread is interrupted before the topic data is deleted
     * @see #deleteTopicData(TopicPartition)
     */
    @Deprecated
    public void deleteAndRecreate(final TopicPartition topicPartition) throws InterruptedException, ExecutionException {
        deleteTopicData(topicPartition);
    }

    /**
     * Clears the data of the consumer's topic-partition, waits until the data is removed and then clears the
     * consumer's committed offset.
     *
     * @param consumer the consumer whose commits will be wiped after the topic data is deleted
     * @throws ExecutionException   if there is an issue deleting the topic data related to accessing kafka
     * @throws InterruptedException if this thread is interrupted before the topic data is deleted
     * @see #deleteTopicData(TopicPartition)
     */
    public void deleteTopicData(final SingleTopicPartitionConsumer consumer) throws InterruptedException, ExecutionException {
        deleteTopicData(consumer.getTopicPartition());
        LOG.debug("Clearing committed offset for {} topic consumer.", consumer.getTopicPartition().topic().intern());
        // The committed offset is cleared only after the records up to the end offset have been
        // deleted.
        consumer.clearCommitSync();
    }

    /**
     * Deletes a specific topicPartition's topic data.
     *
     * @param topicPartition the topic-partition used for deletion
     * @throws ExecutionException   if there is an issue deleting the topic data related to accessing kafka
     * @throws InterruptedException if this thread is interrupted before the topic data is deleted
     * @see #ensureAvailable(TopicPartition)
     */
    public void deleteTopicData(final TopicPartition topicPartition) throws InterruptedException, ExecutionException {
        TopicPartitionRuntimeException.validateTopicPartition(topicPartition);
        final String topic = topicPartition.topic().intern();
        // only allow one topic operation at a time, as ensureAvailable does
        synchronized (this) {
            if (!topicExists(topicPartition)) {
                LOG.info("Topic {} does not exist", topic);
                return;
            }
            LOG.debug("Retrieving endOffset for topic {} to delete all topic data", topic);
            final Properties config = new Properties();
            config.setProperty(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, String.join(",", topologySettings.getKafkaHosts()));
            config.setProperty(CommonClientConfigs.CLIENT_ID_CONFIG, "GetOffsetShell");
            // Only offsets are queried and nothing is polled, so the deserializers only satisfy
            // required consumer config.
            config.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
            config.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());

            // Need a Kafka Consumer to retrieve endOffsets and make sure records have been completely deleted.
            // Should be a lightweight operation since we immediately close
            try (Consumer<Void, Void> consumer = new KafkaConsumer<>(config)) {
                // The end offset is taken once, so records appended after this point lie beyond it
                // and are not deleted.
                final long endOffset = consumer.endOffsets(Collections.singletonList(topicPartition)).get(topicPartition);
                LOG.info("Deleting topic data for {} up to offset {}", topic, endOffset);
                adminClient.deleteRecords(ImmutableMap.of(topicPartition, RecordsToDelete.beforeOffset(endOffset))).all().get();

                // after delete issued, block until it succeeds (or until interrupted)
                // beginningOffset == endOffset means that topic data has been entirely deleted
                long totalWait = 0;
                // Deletion is complete once the log start offset reaches the end offset taken
                // before the delete. There is no timeout, so only an interrupt ends this wait
                // early.
                while (consumer.beginningOffsets(Collections.singletonList(topicPartition)).get(topicPartition) != endOffset) {
                    LOG.debug("Waiting for Kafka to delete topic data for {}...", topic);
                    TimeUnit.MILLISECONDS.sleep(RETRY_INTERVAL_MS);
                    totalWait += RETRY_INTERVAL_MS;
                    // 5000 is a multiple of 250, so a warning is logged every 20 retries, at 5 s,
                    // 10 s and so on.
                    if ((totalWait % LOG_PROGRESS_INTERVAL_MS) == 0) {
                        LOG.warn("Waited over {}s for Kafka to delete topic data for {}", TimeUnit.MILLISECONDS.toSeconds(totalWait), topic);
                    }
                }
            }
        }
        LOG.info("Topic {} data deleted", topic);
    }

    /**
     * Assign partitions based on rack and active brokers alone rather than try to manage the entire cluster.
     * Brokers are picked randomly, spreading the replicas across racks.
     *
     * Package-private for testing.
     * @param replicationFactor the desired new replication factor
     * @param activeBrokers the known active brokers
     * @return an Optional with assignment for the given partition.
     */
    @VisibleForTesting
    static Optional<NewPartitionReassignment> getNewPartitionAssignment(final int replicationFactor,
                                                                        final Collection<Node> activeBrokers) {
        final Map<String, List<Integer>> brokersByRack = new HashMap<>();
        for (final Node n : activeBrokers) {
            // Brokers without a rack are grouped together under "".
            final String rack = n.hasRack() ? n.rack() : "";
            brokersByRack.computeIfAbsent(rack, key -> new ArrayList<>()).add(n.id());
        }
        final Map<String, Iterator<Integer>> brokerIteratorByRack = new HashMap<>();

        // shuffle and create iterators once for performance
        brokersByRack.forEach((key, value) -> {
            Collections.shuffle(value);
            brokerIteratorByRack.put(key, value.iterator());
        });
        final List<Integer> brokerIds = new ArrayList<>();

        final ArrayList<String> racks = new ArrayList<>(brokerIteratorByRack.keySet());
        Collections.shuffle(racks);
        int rackIndex = 0;
        // cycle through the racks, skipping racks whose brokers are used up, but don't assign
        // beyond desired replication factor
        while (brokerIds.size() < replicationFactor) {
            final Iterator<Integer> it = brokerIteratorByRack.get(racks.get(rackIndex));
            if (it.hasNext()) {
                brokerIds.add(it.next());
            }
            rackIndex = (rackIndex + 1) % racks.size();
        }
        // The order of the picked brokers is kept, and assignmentsMatch compares it as an ordered
        // list.
        return Optional.of(new NewPartitionReassignment(brokerIds));
    }

    @Override
    public void close() {
        // Only the client created by the two-argument constructor belongs to this instance.
        if (this.needCleanup) {
            adminClient.close();
        }
    }
}
