/*
 * Supplies KafkaTopicConfiguration instances to the Dagger object graph. get() pulls a Config from
 * the held provider on every call and passes it to the constructor, so each call builds a new
 * instance. The static create and newInstance methods build the factory or the object directly.
 */
package com.talsatra.komodo.util.kafka;

import com.typesafe.config.Config;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class KafkaTopicConfiguration_Factory implements Factory<KafkaTopicConfiguration> {
  private final Provider<Config> komodoConfigProvider;

  public KafkaTopicConfiguration_Factory(Provider<Config> komodoConfigProvider) {
    this.komodoConfigProvider = komodoConfigProvider;
  }

  @Override
  public KafkaTopicConfiguration get() {
    return newInstance(komodoConfigProvider.get());
  }

  public static KafkaTopicConfiguration_Factory create(Provider<Config> komodoConfigProvider) {
    return new KafkaTopicConfiguration_Factory(komodoConfigProvider);
  }

  /** Proxies {@link KafkaTopicConfiguration#KafkaTopicConfiguration(Config)}. */
  public static KafkaTopicConfiguration newInstance(Config komodoConfig) {
    return new KafkaTopicConfiguration(komodoConfig);
  }
}
