package com.talsatra.komodo.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.impl.Parseable;

import java.util.EnumMap;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;

public enum FeatureToggle {

  RETRY_ENGINE_REQUESTS("retryEngineRequestsEnabled"),
  KAFKA_IDEMPOTENCE("enableKafkaIdempotence"),
  REQUIRE_K_PID("requireKPid"),
  KUBERNETES_ANNOTATOR("kubernetesAnnotator"),
  OFFSET_CACHE("offsetCache") {
    @Override
    public boolean isEnabled() {
      Preconditions.checkNotNull(enabledFeaturesMap);
      /*
       * The offset cache is also enabled whenever either automatic restart toggle is enabled
       */
      return enabledFeaturesMap.get(this)
          || AUTOMATIC_RESTART_SERVICE.isEnabled()
          || AUTOMATIC_RESTART_METRICS.isEnabled();
    }
  },
  AUTOMATIC_RESTART_SERVICE("automaticRestartService"),
  AUTOMATIC_RESTART_METRICS("automaticRestartMetrics"),
  CLUSTER_WIDE_EVENTING("clusterWideEventing"),
  RETRY_HALF_CLOSE_ENABLED("retryHalfCloseEnabled"),
  CHECKPOINT_OBJECT_STORE("checkpointObjectStoreEnabled"),
  CHECKPOINT_FILE_SYSTEM_BACKUP("checkpointFileSystemBackendEnabled"),
  METRICS_PROXY_ENABLED("metricsProxyEnabled");

  public static final String FEATURE_TOGGLE_CONFIG_PREFIX = "feature";
  public static final String RESOURCE_CONF_FOLDER = "conf/";
  public static final String CONF_FILE_EXT = ".conf";
  public static final String DEFAULT_CONFIG_FILE = RESOURCE_CONF_FOLDER + "reference.conf";
  public static final String CUSTOM_PROPERTIES_PREFIX = "serviceManager";

  private final String configKey;

  private static EnumMap<FeatureToggle, Boolean> enabledFeaturesMap;

  FeatureToggle(final String configKey) {
    this.configKey = configKey;
  }

  public boolean isEnabled() {
    Preconditions.checkNotNull(enabledFeaturesMap);
    return enabledFeaturesMap.get(this);
  }

  public String getConfigKey() {
    return this.configKey;
  }

  protected static void configure(final Config config) {
    final Config toggleConfig = config.getConfig(FEATURE_TOGGLE_CONFIG_PREFIX);
    final EnumMap<FeatureToggle, Boolean> map = new EnumMap<>(FeatureToggle.class);
    for (final FeatureToggle toggle : FeatureToggle.values()) {
      map.put(toggle, toggleConfig.getBoolean(toggle.configKey));
    }
    enabledFeaturesMap = map;
  }

  /**
   * Create a Config object using the information that is available using the
   * feature toggle and AppInfo classes. The returned object is the feature toggle
   * section of the version-specific config, falling back to the reference config.
   */
  public static Config loadFallbackFeatureConfig(final String talsatraVersion,
                                                 final AppInfo appInfo,
                                                 final Logger logger) {
    final ConfigParseOptions configParseOptions = ConfigParseOptions.defaults()
        .setClassLoader(FeatureToggle.class.getClassLoader());
    return loadVersionSpecificFeatureToggles(talsatraVersion, appInfo, logger, configParseOptions)
        // We always want to include inherited feature toggles
        .withFallback(loadReferenceConf(configParseOptions))
        .getConfig(FEATURE_TOGGLE_CONFIG_PREFIX);
  }

  /**
   * Load configuration settings specific to the given Talsatra version.
   * If such a config is not available, load configuration for the most recent
   * Talsatra version.
   *
   * @param logger may not be null. If null, a null pointer exception will be thrown when the method is invoked
   */
  public static Config loadVersionSpecificFeatureToggles(final String talsatraVersion,
                                                         final AppInfo appInfo,
                                                         final Logger logger,
                                                         final ConfigParseOptions parseOpts) {
    final String shortTalsatraVersion = talsatraVersion.substring(0, 4);
    logger.info("Detected Talsatra version {} from build.info", talsatraVersion);

    String confFilename = RESOURCE_CONF_FOLDER + shortTalsatraVersion + CONF_FILE_EXT;
    if (FeatureToggle.class.getResource('/' + confFilename) == null) {
      final String latestVersion = appInfo.getLatestConfig();
      confFilename = RESOURCE_CONF_FOLDER + latestVersion;
      logger.info("No conf file for {}, falling back to {}", talsatraVersion, latestVersion);
    }

    return Parseable.newResources(confFilename, parseOpts).parse().toConfig();
  }

  /**
   * Load the reference conf file that is common across Talsatra versions.
   *
   * @param parseOpts should be the same ParseOptions object used to load the custom configuration settings
   */
  public static Config loadReferenceConf(final ConfigParseOptions parseOpts) {
    return Parseable.newResources(DEFAULT_CONFIG_FILE, parseOpts).parse().toConfig();
  }

  @VisibleForTesting
  protected static void resetConfiguration() {
    enabledFeaturesMap = null;
  }

  @VisibleForTesting
  protected static void setConfigurationValue(FeatureToggle feature, boolean value) {
    enabledFeaturesMap.put(feature, value);
  }
}
