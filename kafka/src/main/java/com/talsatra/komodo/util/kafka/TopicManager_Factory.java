/*
 * Builds TopicManager instances under Dagger's Factory contract. The factory keeps one Provider
 * for each TopicManager constructor argument. Each get() call pulls a value from all three
 * providers and passes them, in topology, topic-configuration, admin-client order, to the
 * constructor through newInstance(). The static create() only wraps providers in a new factory,
 * while newInstance() skips providers and builds from values the caller already holds.
 */
package com.talsatra.komodo.util.kafka;

import com.talsatra.komodo.topology.KafkaTopology;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

import org.apache.kafka.clients.admin.AdminClient;

@DaggerGenerated
public final class TopicManager_Factory implements Factory<TopicManager> {
    private final Provider<KafkaTopology> topologySettingsProvider;

    private final Provider<KafkaTopicConfiguration> kafkaTopicConfigurationProvider;

    private final Provider<AdminClient> adminClientProvider;

    public TopicManager_Factory(
            Provider<KafkaTopology> topologySettingsProvider,
            Provider<KafkaTopicConfiguration> kafkaTopicConfigurationProvider,
            Provider<AdminClient> adminClientProvider) {
        this.topologySettingsProvider = topologySettingsProvider;
        this.kafkaTopicConfigurationProvider = kafkaTopicConfigurationProvider;
        this.adminClientProvider = adminClientProvider;
    }

    @Override
    public TopicManager get() {
        // The providers are asked again on every call, so whether two TopicManagers share a
        // topology, configuration or AdminClient depends on those providers, not on this factory.
        return newInstance(
                topologySettingsProvider.get(), kafkaTopicConfigurationProvider.get(), adminClientProvider.get());
    }

    public static TopicManager_Factory create(
            Provider<KafkaTopology> topologySettingsProvider,
            Provider<KafkaTopicConfiguration> kafkaTopicConfigurationProvider,
            Provider<AdminClient> adminClientProvider) {
        return new TopicManager_Factory(
                topologySettingsProvider, kafkaTopicConfigurationProvider, adminClientProvider);
    }

    public static TopicManager newInstance(
            KafkaTopology topologySettings,
            KafkaTopicConfiguration kafkaTopicConfiguration,
            AdminClient adminClient) {
        return new TopicManager(topologySettings, kafkaTopicConfiguration, adminClient);
    }
}
