package com.talsatra.komodo.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.impl.Parseable;

import java.util.EnumMap;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;

/**
 * Enum-based pattern for defining feature toggles, backed by typesafe config and overridable in unit tests.
 */
public enum FeatureToggle {
    RETRY_ENGINE_REQUESTS("retryEngineRequestsEnabled"),
    KAFKA_IDEMPOTENCE("enableKafkaIdempotence"),
    REQUIRE_K_PID("requireKPid"),

    KUBERNETES_ANNOTATOR("kubernetesAnnotator"),

    // Pass-through flag that marks the offset cache as always on when either the automatic
    // restart service or automatic restart metrics mechanism are on
    OFFSET_CACHE("offsetCache") {
        @Override
        public boolean isEnabled() {
            Preconditions.checkNotNull(enabledFeaturesMap);
            // Reports enabled when its own key is true or when either automatic restart toggle is
            // on, so turning off offsetCache alone does not disable it while restarts are enabled.
            return enabledFeaturesMap.get(this) || AUTOMATIC_RESTART_SERVICE.isEnabled() || AUTOMATIC_RESTART_METRICS.isEnabled();
        }
    },

    AUTOMATIC_RESTART_SERVICE("automaticRestartService"),
    AUTOMATIC_RESTART_METRICS("automaticRestartMetrics"),
    CLUSTER_WIDE_EVENTING("clusterWideEventing"),
    RETRY_HALF_CLOSE_ENABLED("retryHalfCloseEnabled"),
    CHECKPOINT_OBJECT_STORE("checkpointObjectStoreEnabled"),
    CHECKPOINT_FILE_SYSTEM_BACKUP("checkpointFileSystemBackendEnabled"),
    METRICS_PROXY_ENABLED("metricsProxyEnabled"),
    BLOCK_SHUTDOWN_FOR_CHECKPOINT("blockShutdownForCheckpoint"),
    USE_IP_FOR_PRIMARY_HOSTNAMES("ipsForPrimaryHostnames");

    public static final String FEATURE_TOGGLE_CONFIG_PREFIX = "feature";
    public static final String RESOURCE_CONF_FOLDER = "conf/";
    public static final String CONF_FILE_EXT = ".conf";
    public static final String DEFAULT_CONFIG_FILE = RESOURCE_CONF_FOLDER + "reference.conf";
    public static final String CUSTOM_PROPERTIES_PREFIX = "serviceManager";

    private final String configKey;

    FeatureToggle(String configKey) {
        this.configKey = configKey;
    }

    // Initialize with null so that if configure is not called, we get a NPE rather than just throwing an IllegalArgumentException
    private static EnumMap<FeatureToggle, Boolean> enabledFeaturesMap = null;

    public boolean isEnabled() {
        // Fails with a NullPointerException until configure has run, and again after
        // resetConfiguration.
        Preconditions.checkNotNull(enabledFeaturesMap);
        // Unboxing cannot hit a null here because configure stores a value for every constant.
        return enabledFeaturesMap.get(this);
    }

    public String getConfigKey() {
        return configKey;
    }

    /**
     * Allows to create a new mapping between enum constants and their enabled value.
     */
    static protected void configure(Config config) {
        Config toggleConfig = config.getConfig(FEATURE_TOGGLE_CONFIG_PREFIX);
        EnumMap<FeatureToggle, Boolean> map = new EnumMap<>(FeatureToggle.class);
        for (FeatureToggle toggle : FeatureToggle.values()) {
            // getBoolean throws if the key is absent or not a boolean, so every constant needs an
            // entry under the feature section.
            map.put(toggle, toggleConfig.getBoolean(toggle.configKey));
        }
        // Published only after the loop, so a failing key leaves the previous map in effect.
        FeatureToggle.enabledFeaturesMap = map;
    }

    /**
     * Loads features from conf specific to the current Talsatra version with defaults loaded from the reference.conf file for any missing properties.
     *
     * @return the overall featureConfiguration
     * @see #loadVersionSpecificFeatureToggles
     * @see #loadReferenceConf
     */
    public static Config loadFallbackFeatureConfig(String talsatraVersion, AppInfo appInfo, Logger logger) {
        // Resolves conf files through this class's own loader, the same one getResource uses
        // below.
        ConfigParseOptions configParseOptions = ConfigParseOptions.defaults().setClassLoader(
                FeatureToggle.class.getClassLoader());

        // Keys in the version file override reference.conf; getConfig then throws if neither file
        // defines the feature section.
        return loadVersionSpecificFeatureToggles(talsatraVersion, appInfo, logger, configParseOptions)
                .withFallback(loadReferenceConf(configParseOptions)).getConfig(FEATURE_TOGGLE_CONFIG_PREFIX);
    }

    /**
     * Loads features from conf specific to the current Talsatra version
     *
     * @param appInfo         appInfo object to get latest config for if no config file exists for the current version
     * @param parseOpts       fully configured ConfigParseOptions instance
     * @param talsatraVersion   the full Talsatra version string; its first four characters select the version-specific conf file
     * @param logger          slf4j logger instance to use for logging
     * @return the overall featureConfiguration
     */
    public static Config loadVersionSpecificFeatureToggles(String talsatraVersion, AppInfo appInfo, Logger logger, ConfigParseOptions parseOpts) {
        // Throws if the version is shorter than four characters; for example, 3.12.1 selects
        // conf/3.12.conf.
        String shortTalsatraVersion = talsatraVersion.substring(0, 4); // get the major/minor version
        logger.info("Detected Talsatra version {} from build.info", talsatraVersion);

        // if a version-specific config file does not exist, use the latest version available
        String confFilename = RESOURCE_CONF_FOLDER + shortTalsatraVersion + CONF_FILE_EXT;
        // Class.getResource treats a name without a leading slash as relative to this package, so
        // the slash anchors it at the classpath root like the path parsed below.
        String resPath = '/' + confFilename;
        if (FeatureToggle.class.getResource(resPath) == null) {
            String latestVersion = appInfo.getLatestConfig();
            confFilename = RESOURCE_CONF_FOLDER + latestVersion;
            logger.info("No conf file for {}, falling back to {}", talsatraVersion, latestVersion);
        }

        return Parseable.newResources(confFilename, parseOpts).parse().toConfig();
    }

    /**
     * Loads feature toggle parameters from reference.conf file
     *
     * @param parseOpts fully configured ConfigParseOptions instance
     * @return a Config instance backed by the default reference.conf file
     */
    public static Config loadReferenceConf(ConfigParseOptions parseOpts) {
        return Parseable.newResources(DEFAULT_CONFIG_FILE, parseOpts).parse().toConfig();
    }

    /**
     * Only for use in unit tests. Resets the static configuration of this enum class.
     */
    @VisibleForTesting
    static protected void resetConfiguration() {
        FeatureToggle.enabledFeaturesMap = null;
    }

    /**
     * Only for use in unit tests. Used to set value of enabled map during unit tests to test features enabled vs feature disabled
     *
     * @param feature the FeatureToggle to change the value of
     * @param value   the desired value of the FeatureToggle
     */
    @VisibleForTesting
    static protected void setConfigurationValue(FeatureToggle feature, boolean value) {
        // Writes into the live shared map, so configure must have run first; otherwise this throws
        // a NullPointerException.
        FeatureToggle.enabledFeaturesMap.put(feature, value);
    }
}
