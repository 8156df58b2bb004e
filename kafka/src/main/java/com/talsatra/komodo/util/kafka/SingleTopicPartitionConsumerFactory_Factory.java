/*
 * Supplies SingleTopicPartitionConsumerFactory instances to the Dagger object graph. It holds the
 * consumer and topic manager providers themselves, not values taken from them, and passes them on
 * unchanged. Consumers and topic managers are therefore fetched later, once per create call on the
 * built factory.
 */
package com.talsatra.komodo.util.kafka;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

import org.apache.kafka.clients.consumer.Consumer;

@DaggerGenerated
public final class SingleTopicPartitionConsumerFactory_Factory
    implements Factory<SingleTopicPartitionConsumerFactory> {
  private final Provider<Consumer<Void, byte[]>> consumerProvider;

  private final Provider<TopicManager> topicManagerProvider;

  public SingleTopicPartitionConsumerFactory_Factory(
      Provider<Consumer<Void, byte[]>> consumerProvider,
      Provider<TopicManager> topicManagerProvider) {
    this.consumerProvider = consumerProvider;
    this.topicManagerProvider = topicManagerProvider;
  }

  @Override
  public SingleTopicPartitionConsumerFactory get() {
    // Each get() builds a new factory around the same two providers.
    return newInstance(consumerProvider, topicManagerProvider);
  }

  public static SingleTopicPartitionConsumerFactory_Factory create(
      Provider<Consumer<Void, byte[]>> consumerProvider,
      Provider<TopicManager> topicManagerProvider) {
    return new SingleTopicPartitionConsumerFactory_Factory(consumerProvider, topicManagerProvider);
  }

  public static SingleTopicPartitionConsumerFactory newInstance(
      Provider<Consumer<Void, byte[]>> consumerProvider,
      Provider<TopicManager> topicManagerProvider) {
    return new SingleTopicPartitionConsumerFactory(consumerProvider, topicManagerProvider);
  }
}
