/*
 * Builds SingleTopicPartitionConsumer instances from a caller-supplied topic partition and poll
 * timeout, plus a consumer and a topic manager drawn from injected providers. Each create call
 * takes a new value from each provider, rejects null required arguments, and calls the matching
 * constructor. That constructor assigns or subscribes and may block until the topic is available.
 */
package com.talsatra.komodo.util.kafka;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;

public final class SingleTopicPartitionConsumerFactory {
  private final Provider<Consumer<Void, byte[]>> consumerProvider;
  private final Provider<TopicManager> topicManagerProvider;

  @Inject
  public SingleTopicPartitionConsumerFactory(
      Provider<Consumer<Void, byte[]>> consumerProvider, Provider<TopicManager> topicManagerProvider) {
    this.consumerProvider = checkNotNull(consumerProvider, 1);
    this.topicManagerProvider = checkNotNull(topicManagerProvider, 2);
  }

  /**
   * The topic manager is not null-checked, because the consumer accepts null and then skips
   * waiting for the topic to become available.
   */
  public SingleTopicPartitionConsumer create(TopicPartition topicPartition, long pollTimeout) {
    return new SingleTopicPartitionConsumer(
        checkNotNull(topicPartition, 1),
        checkNotNull(consumerProvider.get(), 2),
        topicManagerProvider.get(),
        pollTimeout);
  }

  public SingleTopicPartitionConsumer create(TopicPartition topicPartition, long pollTimeout, boolean shouldRebalance) {
    return new SingleTopicPartitionConsumer(
            checkNotNull(topicPartition, 1),
            checkNotNull(consumerProvider.get(), 2),
            topicManagerProvider.get(),
            pollTimeout,
            shouldRebalance);
  }

  /**
   * argumentIndex only labels the message. For example, a null topic partition reports index 1.
   */
  private static <T> T checkNotNull(T reference, int argumentIndex) {
    if (reference == null) {
      throw new NullPointerException("@AutoFactory method argument is null but is not marked @Nullable. Argument index: "
          + argumentIndex);
    }
    return reference;
  }
}
