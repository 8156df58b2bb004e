/*
 * Tests loading the feature toggle config for a version, with fallback to the latest
 * configuration, and the build details AppInfo reports.
 */
package com.talsatra.komodo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.Config;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class FeatureToggleTest {

  @Test
  void versionConfOverridesReferenceConfKeyByKey() {
    // For version 9.99.1, its own conf sets offset cache and required k pid on, while Kafka
    // idempotence keeps the value false.
    Config features = FeatureToggle.loadFallbackFeatureConfig("9.99.1", AppInfo.create(), LoggerFactory.getLogger(getClass()));
    assertTrue(features.getBoolean(FeatureToggle.OFFSET_CACHE.getConfigKey()));
    assertTrue(features.getBoolean(FeatureToggle.REQUIRE_K_PID.getConfigKey()));
    assertFalse(features.getBoolean(FeatureToggle.KAFKA_IDEMPOTENCE.getConfigKey()));
  }

  @Test
  void unknownVersionFallsBackToLatestConfigurationWithEveryToggle() {
    // An unknown version falls back to the latest configuration, in which every toggle is false.
    Config features = FeatureToggle.loadFallbackFeatureConfig("unknown", AppInfo.create(), LoggerFactory.getLogger(getClass()));
    for (FeatureToggle toggle : FeatureToggle.values()) {
      assertFalse(features.getBoolean(toggle.getConfigKey()), toggle.name());
    }
  }

  @Test
  void appInfoReportsTheBuild() {
    AppInfo info = AppInfo.create();
    // The version comes from the project.version system property; the build date must be set,
    // while the branch reads "n/a".
    assertEquals(System.getProperty("project.version"), info.getVersion());
    assertNotEquals("n/a", info.getBuildDate());
    assertEquals("reference.conf", info.getLatestConfig());
    assertEquals("n/a", info.getBranch());
  }
}
