package com.talsatra.komodo.util.kafka;

import com.talsatra.komodo.util.Os;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import komodo.shaded.com.google.common.collect.ImmutableMap;

@Singleton
public class KafkaTopicConfiguration {
    private static final String KAFKA_TOPIC_KEY = "kafka.topic";
    private static final String KAFKA_DEFAULT_TOPIC_KEY = "kafka.topic.default";

    private final Config kafkaConfig;
    private final Config defaultTopicConfig;

    @Inject
    public KafkaTopicConfiguration(Config komodoConfig) {
        // Both paths must be present as config objects in the supplied Config; otherwise getConfig
        // throws and construction fails.
        this.kafkaConfig = komodoConfig.getConfig(KAFKA_TOPIC_KEY);
        this.defaultTopicConfig = komodoConfig.getConfig(KAFKA_DEFAULT_TOPIC_KEY);
    }

    public static final Properties toProperties(ImmutableMap<String, String> propMap) {
        Properties properties = new Properties();
        properties.putAll(propMap);
        return properties;
    }

    /**
     * Retrieves the config map associated with the given kafka topic in the following order:
     * <ol>
     *     <li>Fetch the map associated with the given kafka topic</li>
     *     <li>Fetch the default topic</li>
     *     <li>If there is any collision, disregard the default topic's config.</li>
     *     <li>Set the preallocate config to whether the instance is running on Windows</li>
     * </ol>
     *
     * @param topic - the name of the kafka topic whose final config is to be retrieved
     * @return the merged config map for the topic
     */
    Map<String, String> getTopicProperties(String topic) {
        Map<String, String> topicConfigMap = new HashMap<>();
        try {
            // Any failure reading this topic's section, including the topic having no entry,
            // leaves the map empty, so the topic gets the defaults alone.
            kafkaConfig.getConfig(topic).entrySet().forEach(entry -> topicConfigMap.put(
                entry.getKey(),
                entry.getValue().unwrapped().toString()
            ));
        } catch (Exception ignored) {
        }

        Map<String, String> defaultConfigMap = new HashMap<>();
        defaultTopicConfig.entrySet().forEach(entry -> defaultConfigMap.put(
            entry.getKey(),
            entry.getValue().unwrapped().toString()
        ));

        // Topic entries come before default entries in the stream, so the merge function keeps the
        // topic value on a key collision. For example, topic retention.ms=1000 with default 5000
        // gives 1000.
        Map<String, String> configMap = Stream.concat(topicConfigMap.entrySet().stream(), defaultConfigMap.entrySet().stream())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (topicEntry, defaultEntry) -> topicEntry));
        // This is set after the merge, so it overrides any "preallocate" from the topic or default
        // config: "true" on Windows, "false" elsewhere.
        configMap.put("preallocate", Boolean.toString(Os.isWindows()));
        return configMap;
    }
}
