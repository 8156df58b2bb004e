package com.talsatra.komodo.config;

import com.talsatra.komodo.api.AutoGson;
import com.google.auto.value.AutoValue;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.net.InetSocketAddress;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.net.HostAndPort;

/**
 * Engine represents a physical engine running on a particular host with port combination
 *
 */
@AutoGson
@Immutable
@AutoValue
public abstract class Engine {

  public static final String SHARD_KEY = "shard";
  public static final String NAME_KEY = "name";
  public static final String K_PORT_KEY = "k-port";
  public static final String HOST_KEY = "host";
  public static final String GATEWAY_PORT = "gateway-port";
  public static final String EVENT_LOOP_GROUP_POOL_NAME_KEY = "eventLoopGroupPoolName";

  public abstract EngineId getEngineId();

  public abstract HostAndPort getGatewayAddress();

  public abstract HostAndPort getKAddress();

  public abstract String getEventLoopGroupPoolName();

  /**
   * The gateway binds on all interfaces. The pool name here is the bare external name, e.g.
   * "analytics", whereas fromConfig without a pool key uses the id, e.g. "analytics03".
   */
  public static Engine fromParts(EngineName name, Optional<Integer> shard, int gatewayPort, HostAndPort kAddress) {
    return from(name, shard, HostAndPort.fromParts("0.0.0.0", gatewayPort), kAddress, name.toExternalName());
  }

  public static Engine fromParts(EngineName name, Optional<Integer> shard,
                                 HostAndPort gatewayAddress, HostAndPort kAddress) {
    return from(name, shard, gatewayAddress, kAddress, name.toExternalName());
  }

  /**
   * Throws IllegalStateException for a sharded name. The k address is always on localhost.
   */
  public static Engine nonSharded(EngineName name, int gatewayPort, int kPort) {
    Preconditions.checkState(!EngineName.SHARDED.contains(name));
    return from(name, Optional.empty(), HostAndPort.fromParts("0.0.0.0", gatewayPort),
            HostAndPort.fromParts("localhost", kPort), name.toExternalName());
  }

  /**
   * Throws IllegalStateException unless the name is in SHARDED.
   */
  public static Engine sharded(EngineName name, int shard, int gatewayPort, int kPort) {
    Preconditions.checkState(EngineName.SHARDED.contains(name));
    return from(name, Optional.of(shard), HostAndPort.fromParts("0.0.0.0", gatewayPort),
            HostAndPort.fromParts("localhost", kPort), name.toExternalName());
  }

  /**
   * Create the config for an engine from part of the config file
   */
  public static Engine fromConfig(Config config) {
    // A missing name key throws ConfigException.Missing, and an unknown name throws
    // IllegalArgumentException from valueOf, e.g. "process-design" maps to PROCESS_DESIGN.
    EngineName name = Preconditions.checkNotNull(EngineName.fromExternalName(config.getString(NAME_KEY)));
    Optional<Integer> shard = Optional.empty();
    if (config.hasPath(SHARD_KEY)) {
      shard = Optional.of(config.getInt(SHARD_KEY));
    }
    // Host is optional and defaults to all interfaces. gateway-port and k-port are required, and a
    // missing one throws ConfigException.Missing.
    HostAndPort gatewayAddress = HostAndPort.fromParts(getString(config, HOST_KEY,
            "0.0.0.0"), config.getInt(GATEWAY_PORT));
    HostAndPort kAddress = HostAndPort.fromParts("localhost", config.getInt(K_PORT_KEY));
    // Left null when absent; from() then uses the id string instead.
    String eventLoopGroupPoolName = null;
    if (config.hasPath(EVENT_LOOP_GROUP_POOL_NAME_KEY)) {
      eventLoopGroupPoolName = config.getString(EVENT_LOOP_GROUP_POOL_NAME_KEY);
    }
    return from(name, shard, gatewayAddress, kAddress, eventLoopGroupPoolName);
  }

  /**
   * Only a missing key falls back to the default; a value of the wrong type still throws.
   */
  private static String getString(Config config, String key, String defaultValue) {
    try {
      return config.getString(key);
    } catch (ConfigException.Missing missingProp) {
      return defaultValue;
    }
  }

  private static Engine from(EngineName name, Optional<Integer> shard, HostAndPort gatewayAddress,
                             HostAndPort kAddress, @Nullable String eventLoopGroupPoolName) {
    // Throws IllegalArgumentException when the shard's presence does not match the name's SHARDED
    // membership.
    EngineId id = EngineId.fromParts(name, shard);

    // Equal ports are rejected only when the k host resolves to a wildcard or loopback address. A
    // host that cannot be resolved skips the check, so config can be built without DNS.
    if (gatewayAddress.getPort() == kAddress.getPort()) {
      InetSocketAddress addr = new InetSocketAddress(kAddress.getHost(), kAddress.getPort());
      //we only need to have a reasonable conf object, not a resolved one
      if(!addr.isUnresolved()) {
        Preconditions.checkArgument(!addr.getAddress().isAnyLocalAddress(), "Local and remote are the same port: %s",
                gatewayAddress.getPort());
        Preconditions.checkArgument(!addr.getAddress().isLoopbackAddress(), "Local and remote are the same port: %s",
                gatewayAddress.getPort());
      }
    }
    // The default pool name is the external id, e.g. ANALYTICS shard 3 gives "analytics03".
    return new AutoValue_Engine(
            id, gatewayAddress, kAddress, eventLoopGroupPoolName != null ? eventLoopGroupPoolName : id.toString());
  }

}
