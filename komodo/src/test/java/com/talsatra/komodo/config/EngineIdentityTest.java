/*
 * Tests EngineId and EngineName parsing and formatting, engine paths and file filters, and how
 * Engine is built from a Typesafe config. Sharded engines carry a shard, and each form pads it
 * differently. Unsharded engines have none, and any mismatch between engine and shard is refused.
 */
package com.talsatra.komodo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.util.io.Filename;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class EngineIdentityTest {

  @Test
  void parsesAndFormatsPlainAndShardedEngineIds() {
    // "process-execution3" and "execution3" parse to the same id; the external id pads the shard
    // to two digits, while the URI path and topology name do not.
    EngineId execution = EngineId.parse("process-execution3");
    assertEquals(EngineName.EXECUTION, execution.getName());
    assertEquals(Optional.of(3), execution.getShard());
    assertEquals("execution03", execution.getExternalId());
    assertEquals("execution/3", execution.getUriPath());
    assertEquals("process-execution3", execution.toTopologyName());
    assertEquals(execution, EngineId.parse("execution3"));
    assertEquals(execution, EngineId.fromExternalId("execution03"));
    // A Filename with an empty extension and the id's own filename both parse back to the same id.
    assertEquals(execution, EngineId.from(Filename.fromParts("execution03", "")));
    assertEquals(execution, EngineId.from(execution.toFilename()));

    EngineId portal = EngineId.parse("portal");
    // An unsharded engine has no shard, and its external id and URI path are the bare name.
    assertEquals(Optional.empty(), portal.getShard());
    assertEquals("portal", portal.getExternalId());
    assertEquals("portal", portal.getUriPath());
    assertEquals(EngineId.fromEngineName(EngineName.NOTIFICATIONS_EMAIL), EngineId.parse("notifications-email"));
    // portal sorts before execution3, and within one engine a lower shard sorts first.
    assertTrue(portal.compareTo(execution) < 0);
    assertTrue(EngineId.fromParts(EngineName.EXECUTION, 2).compareTo(execution) < 0);
  }

  @Test
  void gw1PathAndKdbFilterFollowTheEngineDirectory() {
    Path root = Paths.get("/data");
    // Execution maps to directory "exec" with a two-digit shard, analytics pads its shard to four
    // digits, and portal has no shard directory.
    assertEquals(Paths.get("/data/process/exec/03/gw1"), EngineId.parse("execution3").toGw1(root));
    assertEquals(Paths.get("/data/process/analytics/0012/gw1"), EngineId.parse("analytics12").toGw1(root));
    assertEquals(Paths.get("/data/portal/gw1"), EngineId.parse("portal").toGw1(root));

    // The filter accepts "pe_" files ending in .KDB, so the extension test ignores case, and
    // rejects other extensions and the "pa_" prefix.
    Predicate<Path> filter = EngineId.parse("execution3").kdbFilter();
    assertTrue(filter.test(Paths.get("pe_2024.KDB")));
    assertFalse(filter.test(Paths.get("pe_2024.log")));
    assertFalse(filter.test(Paths.get("pa_2024.kdb")));
  }

  @Test
  void engineNameParsesExternalAndTopologyNames() {
    // parse accepts both the external name and the topology name of an engine.
    assertEquals(EngineName.DOWNLOAD_STATS, EngineName.parse("download-stats"));
    assertEquals(EngineName.DOWNLOAD_STATS, EngineName.parse("collaboration-statistics"));
    // The topology name "personalization" maps to GROUPS.
    assertEquals(EngineName.GROUPS, EngineName.fromTopologyName("personalization"));
    assertThrows(IllegalArgumentException.class, () -> EngineName.parse("no-such-engine"));
  }

  @Test
  void shardMustMatchWhetherTheEngineIsSharded() {
    // A shard on an unsharded engine, a missing shard on a sharded one, and a shard suffix on
    // portal are all refused.
    assertThrows(IllegalArgumentException.class, () -> EngineId.fromParts(EngineName.PORTAL, 1));
    assertThrows(IllegalArgumentException.class, () -> EngineId.fromEngineName(EngineName.ANALYTICS));
    assertThrows(IllegalArgumentException.class, () -> EngineId.parse("portal2"));
  }

  @Test
  void engineFromConfig() {
    // The configured host is used for the gateway address, while the k address uses localhost.
    Engine engine = Engine.fromConfig(ConfigFactory.parseString(
        "name = execution, shard = 4, host = \"192.0.2.5\", gateway-port = 6000, k-port = 6001"));
    assertEquals(EngineId.fromParts(EngineName.EXECUTION, 4), engine.getEngineId());
    assertEquals("192.0.2.5:6000", engine.getGatewayAddress().toString());
    assertEquals("localhost:6001", engine.getKAddress().toString());
    // Without an explicit pool name, the pool is named after the engine's external id.
    assertEquals("execution04", engine.getEventLoopGroupPoolName());

    Engine pooled = Engine.fromConfig(ConfigFactory.parseString(
        "name = portal, gateway-port = 6000, k-port = 6001, eventLoopGroupPoolName = shared"));
    // Without a host, the gateway binds to 0.0.0.0.
    assertEquals("0.0.0.0", pooled.getGatewayAddress().getHost());
    assertEquals("shared", pooled.getEventLoopGroupPoolName());

    // The same port for gateway and k is refused.
    assertThrows(IllegalArgumentException.class, () -> Engine.fromConfig(ConfigFactory.parseString(
        "name = portal, host = localhost, gateway-port = 6000, k-port = 6000")));
  }
}
