package com.talsatra.komodo.util.kafka;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import komodo.shaded.com.google.common.base.Throwables;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableMap;
import komodo.shaded.com.google.common.util.concurrent.Uninterruptibles;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.NoOffsetForPartitionException;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetOutOfRangeException;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.RetriableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thin wrapper around {@link Consumer} which provides
 * a simplified view of individual topic partitions.
 *
 * Not thread safe; ownership may be handed from one thread to another
 * as long as only one thread uses it at a time.
 */
@NotThreadSafe
@AutoFactory
public class SingleTopicPartitionConsumer implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(SingleTopicPartitionConsumer.class);

    /**
     * Poll timeout in milliseconds used by the static factories: 1 second.
     */
    private static final long DEFAULT_KAFKA_POLL_TIMEOUT = 1_000L;
    private static final long RETRY_INTERVAL_MS = 250L;
    private static final long LOG_PROGRESS_INTERVAL_MS = 5000L; // 5 seconds

    private final TopicPartition topicPartition;
    private final Consumer<Void, byte[]> consumer;
    private final long pollTimeout;

    /**
     * Static factory method allowing creation of consumers that do NOT block until
     * the topic exists.
     *
     * @param topicPartition the topicPartition
     * @param kafkaConsumer the kafkaConsumer
     * @return a new SingleTopicPartitionConsumer
     */
    public static SingleTopicPartitionConsumer fromExistingTopic(
            TopicPartition topicPartition,
            Consumer<Void, byte[]> kafkaConsumer) {
        return new SingleTopicPartitionConsumer(topicPartition, kafkaConsumer, null, DEFAULT_KAFKA_POLL_TIMEOUT);
    }

    /**
     * Static factory method allowing creation of consumers that block until the topic
     * exists.
     *
     * @param topicPartition the topicPartition
     * @param kafkaConsumer the kafkaConsumer
     * @param topicManager the topic manager
     * @return a new SingleTopicPartitionConsumer
     */
    public static SingleTopicPartitionConsumer fromExistingTopic(
            TopicPartition topicPartition,
            Consumer<Void, byte[]> kafkaConsumer,
            TopicManager topicManager) {
        return new SingleTopicPartitionConsumer(topicPartition, kafkaConsumer, topicManager, DEFAULT_KAFKA_POLL_TIMEOUT);
    }

    /**
     * Static factory method allowing creation of consumers that subscribe to the topic
     * instead of being assigned the partition.
     *
     * @param topicPartition the topicPartition
     * @param kafkaConsumer the kafkaConsumer
     * @param topicManager the topic manager
     * @return a new SingleTopicPartitionConsumer
     */
    public static SingleTopicPartitionConsumer fromExistingTopicWithRebalance(
            TopicPartition topicPartition,
            Consumer<Void, byte[]> kafkaConsumer,
            TopicManager topicManager) {
        return new SingleTopicPartitionConsumer(topicPartition, kafkaConsumer, topicManager, DEFAULT_KAFKA_POLL_TIMEOUT, true);
    }

    /**
     * Constructor which will ensure the target topic is ready for
     * consumption before returning.
     *
     * @param topicPartition topic and partition to consume from
     * @param consumer kafka consumer to wrap
     * @param topicManager The topic manager to use to ensure the topic partition is present
     */
    public SingleTopicPartitionConsumer(
        TopicPartition topicPartition,
        @Provided Consumer<Void, byte[]> consumer,
        @Provided @Nullable TopicManager topicManager,
        long pollTimeout
    ) {
        this(topicPartition, consumer, topicManager, pollTimeout, false);
    }

    /**
     * With shouldRebalance the group decides which partitions this consumer gets. Reads still
     * return only topicPartition's records, so records from other assigned partitions are dropped.
     */
    public SingleTopicPartitionConsumer(
            TopicPartition topicPartition,
            @Provided Consumer<Void, byte[]> consumer,
            @Provided @Nullable TopicManager topicManager,
            long pollTimeout,
            boolean shouldRebalance
    ) {
        this.topicPartition = topicPartition;
        this.consumer = consumer;
        this.pollTimeout = pollTimeout;
        String topic = topicPartition.topic();

        if (shouldRebalance) {
            this.consumer.subscribe(ImmutableList.of(topic));
        } else {
            // only consume explicitly assigned partitions
            this.consumer.assign(ImmutableList.of(topicPartition));
        }
        // This must run after assign/subscribe, because waiting for the topic polls this consumer.
        // A null topicManager skips the wait entirely.
        ensureTopicAvailable(topicManager, topic);
    }

    private void ensureTopicAvailable(TopicManager topicManager, String topic) {
        if (topicManager != null) {
            boolean retryTopicCreation = true;
            // The loop has no retry limit or delay: it repeats as long as a RetriableException
            // keeps being thrown.
            while (retryTopicCreation) {
                try {
                    topicManager.ensureAvailable(this);
                    // wait for topic to be available and ready
                    blockUntilTopicAvailable();
                    retryTopicCreation = false;
                } catch (RetriableException e) {
                    LOG.debug("Retrying to ensure topic {} is available.", topic, e);
                } catch (Exception e) {
                    // an InterruptedException root cause means we are shutting down; in every case the consumer
                    // is closed and creation fails
                    final Throwable rootCause = Throwables.getRootCause(e);
                    if (rootCause instanceof InterruptedException) {
                        LOG.debug("Interrupted creating topic {}", topic, e);
                    } else {
                        LOG.error("Non retryable error creating topic {}", topic, e);
                    }
                    // The wrapped consumer is closed before throwing, because the caller never
                    // receives this instance and could not close it.
                    close();
                    throw new TopicCreationException(e);
                }
            }
        }
    }

    /**
     * Unchecked wrapper for the original failure, thrown from the constructors after the consumer
     * is closed.
     */
    public static class TopicCreationException extends RuntimeException {

        static final long serialVersionUID = 1L;

        TopicCreationException(Throwable cause) {
            super(cause);
        }
    }

    public TopicPartition getTopicPartition() {
        return topicPartition;
    }

    /**
     * Seek to the committed offset, or to the beginning of the partition if none is committed
     */
    public long seekToBeginning() {
        // A committed offset takes priority. Only when none exists does this fall back to the
        // earliest offset.
        OffsetAndMetadata offset = consumer.committed(topicPartition);
        if (offset == null) {
            consumer.seekToBeginning(Collections.singletonList(topicPartition));
        } else {
            consumer.seek(topicPartition, offset.offset());
        }
        // Reading the position resolves the seek and returns the concrete offset now in effect.
        return position();
    }

    public long seekToEnd() {
        consumer.seekToEnd(Collections.singletonList(topicPartition));
        return position();
    }

    /**
     * Commit an absolute offset synchronously
     *
     * @param offset offset to commit
     */
    public void commitOffset(long offset) {
        ImmutableMap<TopicPartition, OffsetAndMetadata> offsets = ImmutableMap.of(
                this.getTopicPartition(),
                new OffsetAndMetadata(offset, "Commit Offset"));
        // Blocks until the broker acknowledges the commit. Each commit stores the fixed metadata
        // "Commit Offset".
        consumer.commitSync(offsets);
    }

    public long committedOffset() {
        OffsetAndMetadata offsetAndMetadata = consumer.committed(this.getTopicPartition());
        if(offsetAndMetadata != null)
            return offsetAndMetadata.offset();
        // Nothing committed also yields 0, so it cannot be told apart from a committed offset of
        // 0.
        return 0;
    }

    /**
     * @return earliest retriable log offset, note this may have been evicted from the log.
     */
    public Optional<Long> beginningOffset() {
        try {
            final Map<TopicPartition, Long> offset = consumer.beginningOffsets(Collections.singletonList(topicPartition));
            // Empty when the result has no entry for the partition or when any KafkaException,
            // including a timeout, is thrown.
            return Optional.ofNullable(offset.get(topicPartition));
        } catch (KafkaException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Poll until at least one record is found.
     */
    public List<ConsumerRecord<Void, byte[]>> pollIndefinitely() {
        List<ConsumerRecord<Void, byte[]>> records;
        // This never returns an empty list and has no time limit. Only an exception from poll,
        // such as WakeupException after wakeup(), ends it early.
        do {
            records = poll(this.pollTimeout);
        } while (records.isEmpty());
        return records;
    }

    public List<ConsumerRecord<Void, byte[]>> poll() {
        return poll(this.pollTimeout);
    }

    public List<ConsumerRecord<Void, byte[]>> poll(long timeout) {
        try {
            final ConsumerRecords<Void, byte[]> byteArrayConsumerRecords = consumer.poll(Duration.ofMillis(timeout));
            // Only this partition's records are returned. Records fetched for other partitions
            // (possible after subscribe) are discarded, yet their positions have advanced.
            return byteArrayConsumerRecords.records(topicPartition);
        }
        // Occurs when no offset is set for the partition
        catch (NoOffsetForPartitionException noOffsetException) {
            LOG.info("No offset committed for partition {} on initial poll() call, seeking to beginning of topic partition",
                    topicPartition);
            // An empty list is returned after the seek, so the next poll reads from the new
            // position.
            seekToBeginning();
            return Collections.emptyList();
        }
        // Occurs in situations where the missing records were evicted from the log
        catch (OffsetOutOfRangeException ex) {
            LOG.warn("Unexpected OffsetOutOfRangeException for {}", topicPartition, ex);
            // Rethrown unchanged after logging, leaving the caller to choose a new offset.
            throw ex;
        }
    }

    /**
     * Returns the consumer's position; if no offset is set, seeks to the committed offset
     * or the beginning of the partition first.
     *
     * @return the position
     */
    public long position() {
        try {
            return consumer.position(topicPartition);
        }
        catch (NoOffsetForPartitionException noOffsetException) {
            LOG.info("No offset committed for partition {} on initial position() call, seeking to beginning of topic partition",
                    topicPartition);
            // Resolves a missing offset the same way poll() does, then returns the position
            // reached.
            return seekToBeginning();
        }
    }

    @Override
    public void close() {
        try {
            LOG.debug("Closing consumer for topic {}", topicPartition.topic());
            consumer.close();
        } catch (IllegalStateException ignore) {
            LOG.debug("Consumer was already closed for topic {}", topicPartition.topic());
        }
    }

    public void seek(long offset) {
        consumer.seek(topicPartition, offset);
    }

    public List<PartitionInfo> partitionsFor() {
        return consumer.partitionsFor(topicPartition.topic());
    }

    void clearCommitSync() {
        // Commits the earliest available offset, resetting the committed progress to the start of
        // the log. If the result has no entry for the partition, unboxing throws
        // NullPointerException.
        commitOffset(consumer.beginningOffsets(Collections.singletonList(topicPartition)).get(topicPartition));
    }

    public void blockUntilTopicAvailable() {
        // totalWait counts only the sleeps, not poll time, so the real wait is longer. There is no
        // deadline.
        long totalWait = 0;
        while (!partitionAvailable()) {
            // Any records returned by this poll are discarded.
            poll();
            LOG.info("Waiting for Kafka to make topic {} available ...", topicPartition.topic());
            Uninterruptibles.sleepUninterruptibly(RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
            totalWait += RETRY_INTERVAL_MS;
            // This warns every 20 iterations of 250 ms, i.e. at 5000 ms, 10000 ms and so on,
            // logged as "5s", "10s".
            if (totalWait % LOG_PROGRESS_INTERVAL_MS == 0) {
                LOG.warn("Waited over {}s for topic {} to be available.",
                        TimeUnit.MILLISECONDS.toSeconds(totalWait), topicPartition.topic());
            }
        }
    }

    private boolean partitionAvailable() {
        String topic = topicPartition.topic();
        List<PartitionInfo> infos = partitionsFor();

        // Check if infos contains a node with valid (nonnull) topic and leader fields
        return infos != null && infos.stream()
                .filter(i -> i.topic() != null && i.leader() != null)
                .map(PartitionInfo::topic)
                .anyMatch(topic::equals);
    }

    /**
     * Can be called from another thread. The blocked or next poll then throws WakeupException,
     * which ends pollIndefinitely and blockUntilTopicAvailable.
     */
    public void wakeup() {
        consumer.wakeup();
    }
}
