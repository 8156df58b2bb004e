/*
 * Holds the thirteen client settings in final fields, with a nested Builder that gathers them and
 * checks that all are present. The private constructor is called only from Builder.autoBuild,
 * which rejects any unset property first. Every field is therefore non-null, and equals, hashCode
 * and toString can use the fields without null checks. toBuilder runs the other way: it seeds a
 * Builder from an existing instance so that a changed copy can be built. equals and hashCode cover
 * the same thirteen properties in the same order.
 */
package com.talsatra.komodo.client.config;

import com.talsatra.komodo.security.SecurityToken;
import com.talsatra.komodo.topology.ServerTopologyDefinition;
import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.configuration.PropertiesConfiguration;

final class AutoValue_ClientConfiguration extends ClientConfiguration {

  private final String talsatraVersion;

  private final String serverAndPort;

  private final SecurityToken securityToken;

  private final String localHost;

  /**
   * Kept as the array reference received from the builder; equals and hashCode compare its
   * contents, not its identity.
   */
  private final int[] localHostBytes;

  private final int socketTimeoutMillis;

  private final ServerTopologyDefinition serverTopology;

  private final UUID clientUUID;

  private final int heartbeatIntervalSeconds;

  private final int heartbeatTimeoutSeconds;

  /**
   * SubchannelManager.calculateBackoff uses this as the delay in milliseconds for the third and
   * later starts of an endpoint since its last successful connection. The first two starts run
   * with no delay.
   */
  private final long reconnectBackoffMs;

  private final PropertiesConfiguration featureTogglesConfiguration;

  private final Config fallbackConfig;

  /**
   * Performs no checks of its own; it relies on autoBuild having already confirmed that every
   * argument was set.
   */
  private AutoValue_ClientConfiguration(
      String talsatraVersion,
      String serverAndPort,
      SecurityToken securityToken,
      String localHost,
      int[] localHostBytes,
      int socketTimeoutMillis,
      ServerTopologyDefinition serverTopology,
      UUID clientUUID,
      int heartbeatIntervalSeconds,
      int heartbeatTimeoutSeconds,
      long reconnectBackoffMs,
      PropertiesConfiguration featureTogglesConfiguration,
      Config fallbackConfig) {
    this.talsatraVersion = talsatraVersion;
    this.serverAndPort = serverAndPort;
    this.securityToken = securityToken;
    this.localHost = localHost;
    this.localHostBytes = localHostBytes;
    this.socketTimeoutMillis = socketTimeoutMillis;
    this.serverTopology = serverTopology;
    this.clientUUID = clientUUID;
    this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
    this.heartbeatTimeoutSeconds = heartbeatTimeoutSeconds;
    this.reconnectBackoffMs = reconnectBackoffMs;
    this.featureTogglesConfiguration = featureTogglesConfiguration;
    this.fallbackConfig = fallbackConfig;
  }

  @Override
  public String getTalsatraVersion() {
    return talsatraVersion;
  }

  @Override
  public String getServerAndPort() {
    return serverAndPort;
  }

  @Override
  public SecurityToken getSecurityToken() {
    return securityToken;
  }

  @Override
  public String getLocalHost() {
    return localHost;
  }

  @Override
  public int[] getLocalHostBytes() {
    // Returns the stored array itself, so callers get the same instance that was handed to the
    // builder.
    return localHostBytes;
  }

  @Override
  public int getSocketTimeoutMillis() {
    return socketTimeoutMillis;
  }

  @Override
  public ServerTopologyDefinition getServerTopology() {
    return serverTopology;
  }

  @Override
  public UUID getClientUUID() {
    return clientUUID;
  }

  @Override
  public int getHeartbeatIntervalSeconds() {
    return heartbeatIntervalSeconds;
  }

  @Override
  public int getHeartbeatTimeoutSeconds() {
    return heartbeatTimeoutSeconds;
  }

  @Override
  public long getReconnectBackoffMs() {
    return reconnectBackoffMs;
  }

  @Override
  protected PropertiesConfiguration getFeatureTogglesConfiguration() {
    return featureTogglesConfiguration;
  }

  @Override
  protected Config getFallbackConfig() {
    return fallbackConfig;
  }

  @Override
  public String toString() {
    // The array is formatted with Arrays.toString, so its values print (an array holding 1 and 2
    // shows as [1, 2]) rather than an identity hash.
    return "ClientConfiguration{"
        + "talsatraVersion=" + talsatraVersion + ", "
        + "serverAndPort=" + serverAndPort + ", "
        + "securityToken=" + securityToken + ", "
        + "localHost=" + localHost + ", "
        + "localHostBytes=" + Arrays.toString(localHostBytes) + ", "
        + "socketTimeoutMillis=" + socketTimeoutMillis + ", "
        + "serverTopology=" + serverTopology + ", "
        + "clientUUID=" + clientUUID + ", "
        + "heartbeatIntervalSeconds=" + heartbeatIntervalSeconds + ", "
        + "heartbeatTimeoutSeconds=" + heartbeatTimeoutSeconds + ", "
        + "reconnectBackoffMs=" + reconnectBackoffMs + ", "
        + "featureTogglesConfiguration=" + featureTogglesConfiguration + ", "
        + "fallbackConfig=" + fallbackConfig
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The test is against ClientConfiguration rather than this class, so another
    // ClientConfiguration implementation with equal getter values also compares equal. A null
    // argument fails instanceof and falls through to false.
    if (o instanceof ClientConfiguration) {
      ClientConfiguration that = (ClientConfiguration) o;
      // Object properties are compared with equals and primitives with ==. The array field is read
      // directly when the other object is this class, otherwise through its getter, and in both
      // cases it is compared element by element.
      return (this.talsatraVersion.equals(that.getTalsatraVersion()))
           && (this.serverAndPort.equals(that.getServerAndPort()))
           && (this.securityToken.equals(that.getSecurityToken()))
           && (this.localHost.equals(that.getLocalHost()))
           && (Arrays.equals(this.localHostBytes, (that instanceof AutoValue_ClientConfiguration) ? ((AutoValue_ClientConfiguration) that).localHostBytes : that.getLocalHostBytes()))
           && (this.socketTimeoutMillis == that.getSocketTimeoutMillis())
           && (this.serverTopology.equals(that.getServerTopology()))
           && (this.clientUUID.equals(that.getClientUUID()))
           && (this.heartbeatIntervalSeconds == that.getHeartbeatIntervalSeconds())
           && (this.heartbeatTimeoutSeconds == that.getHeartbeatTimeoutSeconds())
           && (this.reconnectBackoffMs == that.getReconnectBackoffMs())
           && (this.featureTogglesConfiguration.equals(that.getFeatureTogglesConfiguration()))
           && (this.fallbackConfig.equals(that.getFallbackConfig()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1. For each field in turn, the running value is multiplied by 1000003 and then
    // XORed with that field's hash, in the same order that equals compares them, so equal
    // instances hash alike. Int fields are XORed in as they are.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= talsatraVersion.hashCode();
    h$ *= 1000003;
    h$ ^= serverAndPort.hashCode();
    h$ *= 1000003;
    h$ ^= securityToken.hashCode();
    h$ *= 1000003;
    h$ ^= localHost.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(localHostBytes);
    h$ *= 1000003;
    h$ ^= socketTimeoutMillis;
    h$ *= 1000003;
    h$ ^= serverTopology.hashCode();
    h$ *= 1000003;
    h$ ^= clientUUID.hashCode();
    h$ *= 1000003;
    h$ ^= heartbeatIntervalSeconds;
    h$ *= 1000003;
    h$ ^= heartbeatTimeoutSeconds;
    h$ *= 1000003;
    // The long is folded into an int by XORing its high 32 bits with its low bits. For example,
    // 5000 has an all-zero high half, so it contributes 5000.
    h$ ^= (int) ((reconnectBackoffMs >>> 32) ^ reconnectBackoffMs);
    h$ *= 1000003;
    h$ ^= featureTogglesConfiguration.hashCode();
    h$ *= 1000003;
    h$ ^= fallbackConfig.hashCode();
    return h$;
  }

  @Override
  public ClientConfiguration.Builder toBuilder() {
    // The new builder starts with every value from this instance. Building after changing one
    // setter yields a new configuration and leaves this one unchanged.
    return new AutoValue_ClientConfiguration.Builder(this);
  }

  /**
   * Primitive properties are held as Integer and Long so that null can mean "not yet set";
   * autoBuild depends on that to detect missing values.
   */
  static final class Builder extends ClientConfiguration.Builder {
    private String talsatraVersion;
    private String serverAndPort;
    private SecurityToken securityToken;
    private String localHost;
    private int[] localHostBytes;
    private Integer socketTimeoutMillis;
    private ServerTopologyDefinition serverTopology;
    private UUID clientUUID;
    private Integer heartbeatIntervalSeconds;
    private Integer heartbeatTimeoutSeconds;
    private Long reconnectBackoffMs;
    private PropertiesConfiguration featureTogglesConfiguration;
    private Config fallbackConfig;
    /**
     * Every property starts as null, so each one must be set before autoBuild will succeed.
     */
    Builder() {
    }
    /**
     * Reads through the getters, so any ClientConfiguration can serve as the source. The array
     * reference is shared with the source instead of being duplicated.
     */
    private Builder(ClientConfiguration source) {
      this.talsatraVersion = source.getTalsatraVersion();
      this.serverAndPort = source.getServerAndPort();
      this.securityToken = source.getSecurityToken();
      this.localHost = source.getLocalHost();
      this.localHostBytes = source.getLocalHostBytes();
      this.socketTimeoutMillis = source.getSocketTimeoutMillis();
      this.serverTopology = source.getServerTopology();
      this.clientUUID = source.getClientUUID();
      this.heartbeatIntervalSeconds = source.getHeartbeatIntervalSeconds();
      this.heartbeatTimeoutSeconds = source.getHeartbeatTimeoutSeconds();
      this.reconnectBackoffMs = source.getReconnectBackoffMs();
      this.featureTogglesConfiguration = source.getFeatureTogglesConfiguration();
      this.fallbackConfig = source.getFallbackConfig();
    }
    @Override
    public ClientConfiguration.Builder setTalsatraVersion(String talsatraVersion) {
      // Object setters reject null at the call that passes it, so the error points at the bad
      // argument rather than showing up later at build time.
      if (talsatraVersion == null) {
        throw new NullPointerException("Null talsatraVersion");
      }
      this.talsatraVersion = talsatraVersion;
      return this;
    }
    /**
     * This is the only property with a builder getter. It throws IllegalStateException when the
     * value is unset instead of returning null.
     */
    @Override
    String getTalsatraVersion() {
      if (talsatraVersion == null) {
        throw new IllegalStateException("Property \"talsatraVersion\" has not been set");
      }
      return talsatraVersion;
    }
    @Override
    public ClientConfiguration.Builder setServerAndPort(String serverAndPort) {
      if (serverAndPort == null) {
        throw new NullPointerException("Null serverAndPort");
      }
      this.serverAndPort = serverAndPort;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setSecurityToken(SecurityToken securityToken) {
      if (securityToken == null) {
        throw new NullPointerException("Null securityToken");
      }
      this.securityToken = securityToken;
      return this;
    }
    @Override
    ClientConfiguration.Builder setLocalHost(String localHost) {
      if (localHost == null) {
        throw new NullPointerException("Null localHost");
      }
      this.localHost = localHost;
      return this;
    }
    @Override
    ClientConfiguration.Builder setLocalHostBytes(int[] localHostBytes) {
      if (localHostBytes == null) {
        throw new NullPointerException("Null localHostBytes");
      }
      this.localHostBytes = localHostBytes;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setSocketTimeoutMillis(int socketTimeoutMillis) {
      // Primitive setters need no null check; the int is autoboxed into the Integer field, which
      // marks the property as set.
      this.socketTimeoutMillis = socketTimeoutMillis;
      return this;
    }
    @Override
    ClientConfiguration.Builder setServerTopology(ServerTopologyDefinition serverTopology) {
      if (serverTopology == null) {
        throw new NullPointerException("Null serverTopology");
      }
      this.serverTopology = serverTopology;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setClientUUID(UUID clientUUID) {
      if (clientUUID == null) {
        throw new NullPointerException("Null clientUUID");
      }
      this.clientUUID = clientUUID;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setHeartbeatIntervalSeconds(int heartbeatIntervalSeconds) {
      this.heartbeatIntervalSeconds = heartbeatIntervalSeconds;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setHeartbeatTimeoutSeconds(int heartbeatTimeoutSeconds) {
      this.heartbeatTimeoutSeconds = heartbeatTimeoutSeconds;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setReconnectBackoffMs(long reconnectBackoffMs) {
      this.reconnectBackoffMs = reconnectBackoffMs;
      return this;
    }
    @Override
    public ClientConfiguration.Builder setFeatureTogglesConfiguration(PropertiesConfiguration featureTogglesConfiguration) {
      if (featureTogglesConfiguration == null) {
        throw new NullPointerException("Null featureTogglesConfiguration");
      }
      this.featureTogglesConfiguration = featureTogglesConfiguration;
      return this;
    }
    @Override
    ClientConfiguration.Builder setFallbackConfig(Config fallbackConfig) {
      if (fallbackConfig == null) {
        throw new NullPointerException("Null fallbackConfig");
      }
      this.fallbackConfig = fallbackConfig;
      return this;
    }
    @Override
    ClientConfiguration autoBuild() {
      // Gathers every missing name before throwing, so one exception lists them all. For example,
      // if serverAndPort and clientUUID are unset, the message is "Missing required properties:
      // serverAndPort clientUUID", because each name is appended with a leading space.
      String missing = "";
      if (talsatraVersion == null) {
        missing += " talsatraVersion";
      }
      if (serverAndPort == null) {
        missing += " serverAndPort";
      }
      if (securityToken == null) {
        missing += " securityToken";
      }
      if (localHost == null) {
        missing += " localHost";
      }
      if (localHostBytes == null) {
        missing += " localHostBytes";
      }
      if (socketTimeoutMillis == null) {
        missing += " socketTimeoutMillis";
      }
      if (serverTopology == null) {
        missing += " serverTopology";
      }
      if (clientUUID == null) {
        missing += " clientUUID";
      }
      if (heartbeatIntervalSeconds == null) {
        missing += " heartbeatIntervalSeconds";
      }
      if (heartbeatTimeoutSeconds == null) {
        missing += " heartbeatTimeoutSeconds";
      }
      if (reconnectBackoffMs == null) {
        missing += " reconnectBackoffMs";
      }
      if (featureTogglesConfiguration == null) {
        missing += " featureTogglesConfiguration";
      }
      if (fallbackConfig == null) {
        missing += " fallbackConfig";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reached only when all thirteen properties are non-null, so unboxing the Integer and Long
      // fields into the constructor's primitive parameters cannot throw.
      return new AutoValue_ClientConfiguration(
          this.talsatraVersion,
          this.serverAndPort,
          this.securityToken,
          this.localHost,
          this.localHostBytes,
          this.socketTimeoutMillis,
          this.serverTopology,
          this.clientUUID,
          this.heartbeatIntervalSeconds,
          this.heartbeatTimeoutSeconds,
          this.reconnectBackoffMs,
          this.featureTogglesConfiguration,
          this.fallbackConfig);
    }
  }

}
