/*
 * Checks how ClientConfiguration assembles its values. It covers the defaults when nothing is set
 * and feature toggles set by a custom properties file and picked up again when that file changes.
 * It also covers heartbeat settings validated when build is called.
 */
package com.talsatra.komodo.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.config.FeatureToggle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigurationTest {

  @Test
  void defaultsBuildWithFeaturesFromReferenceConf() {
    ClientConfiguration config = ClientConfiguration.builder().build();
    // With no topology file set, the server topology still reports port 5000 and heartbeats
    // default to every 30 seconds.
    assertEquals(5000, config.getServerTopology().getPort());
    assertEquals(30, config.getHeartbeatIntervalSeconds());
    // Every toggle is off unless a properties file turns it on.
    for (FeatureToggle toggle : FeatureToggle.values()) {
      assertFalse(config.isFeatureEnabled(toggle), toggle.name());
    }
  }

  @Test
  void customPropertiesFileOverridesAndIsReloaded(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("custom.properties"), "serviceManager.feature.offsetCache = true\n");
    ClientConfiguration config = ClientConfiguration.builder().setCustomPropertiesFile(file).build();
    assertTrue(config.isFeatureEnabled(FeatureToggle.OFFSET_CACHE));
    assertFalse(config.isFeatureEnabled(FeatureToggle.RETRY_ENGINE_REQUESTS));

    Files.writeString(file, "serviceManager.feature.offsetCache = false\nserviceManager.feature.retryEngineRequestsEnabled = true\n");
    // Moving the modification time a minute ahead makes the rewrite count as newer even when both
    // writes fall within the same timestamp tick.
    Files.setLastModifiedTime(file, FileTime.from(Instant.now().plusSeconds(60)));
    // the reloading strategy looks at the file at most every five seconds
    Thread.sleep(5_500);
    assertFalse(config.isFeatureEnabled(FeatureToggle.OFFSET_CACHE));
    assertTrue(config.isFeatureEnabled(FeatureToggle.RETRY_ENGINE_REQUESTS));
  }

  @Test
  void heartbeatTimeoutBelowOneAndAHalfIntervalsIsRefused() {
    // With a 10 s interval the timeout must be at least 15 s, that is 10 × 1.5, so 14 is refused
    // when build is called. The same builder is then reused with 15, which builds.
    ClientConfiguration.Builder builder = ClientConfiguration.builder().setHeartbeatIntervalSeconds(10).setHeartbeatTimeoutSeconds(14);
    assertThrows(IllegalStateException.class, builder::build);
    assertEquals(15, builder.setHeartbeatTimeoutSeconds(15).build().getHeartbeatTimeoutSeconds());
  }
}
