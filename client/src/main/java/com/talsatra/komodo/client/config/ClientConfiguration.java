package com.talsatra.komodo.client.config;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.config.AppInfo;
import com.talsatra.komodo.config.FeatureToggle;
import com.talsatra.komodo.security.SecurityToken;
import com.talsatra.komodo.topology.EngineTopologyParser;
import com.talsatra.komodo.topology.ServerTopologyDefinition;
import com.google.auto.value.AutoValue;
import com.typesafe.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.UUID;

import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for the socket Komodo client
 */
@AutoGson
@Immutable
@AutoValue
public abstract class ClientConfiguration {
  private static final String DEFAULT_SERVER = "localhost";
  private static final String DEFAULT_PORT = "8080";
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfiguration.class);
  private static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 300000;
  private static final int DEFAULT_HEARTBEAT_INTERVAL_SECONDS = 30;
  private static final int DEFAULT_HEARTBEAT_TIMEOUT_SECONDS = 60;
  /**
   * Minimum configured heartbeat timeout should be 1.5x the configured heartbeat interval.
   * This gives opportunity for a single heartbeat to be missed without inducing a false connection close due to that one missed heartbeat
   */
  private static final double HEARTBEAT_MIN_TIMEOUT_TO_INTERVAL_THRESHOLD = 1.5;
  private static final long DEFAULT_RECONNECT_BACKOFF_MS = 5000L;
  private static final String CUSTOM_PROPERTIES_FEATURE_PREFIX = "serviceManager.feature.";

  public abstract String getTalsatraVersion();
  public abstract String getServerAndPort();
  public abstract SecurityToken getSecurityToken();
  public abstract String getLocalHost();
  /**
   * Unsigned address octets in the range 0..255; empty when the local address could not be
   * resolved.
   */
  public abstract int[] getLocalHostBytes();
  public abstract int getSocketTimeoutMillis();
  public abstract ServerTopologyDefinition getServerTopology();
  public abstract UUID getClientUUID();

  public abstract Builder toBuilder();

  /**
   * Returns the configured value for the Komodo heartbeat check interval
   * @return Heartbeat interval, in seconds. Will return a default value if the {@link ClientConfiguration.Builder#setHeartbeatIntervalSeconds} is not called when building this configuration
   */
  public abstract int getHeartbeatIntervalSeconds();

   /**
    * Returns the configured value for the Komodo heartbeat connection timeout
    * @return Heartbeat timeout, in seconds. Will return a default value if the {@link ClientConfiguration.Builder#setHeartbeatTimeoutSeconds} is not called when building this configuration
   */
  public abstract int getHeartbeatTimeoutSeconds();

  public abstract long getReconnectBackoffMs();
  protected abstract PropertiesConfiguration getFeatureTogglesConfiguration();
  protected abstract Config getFallbackConfig();

  public final boolean isFeatureEnabled(FeatureToggle feature) {
    // The custom file is read under the prefixed key, for example "serviceManager.feature." +
    // "x.enabled". The fallback config is read under the bare key. The fallback value is always
    // evaluated, even when the file holds an override, so it must define every toggle key.
    return getFeatureTogglesConfiguration().getBoolean(CUSTOM_PROPERTIES_FEATURE_PREFIX + feature.getConfigKey(), getFallbackConfig().getBoolean(feature.getConfigKey()));
  }

  /**
   * Every call does a local host lookup and draws a fresh client UUID.
   */
  public static Builder builder() {
    String serverAndPort;
    String localhost = "";
    byte[] localhostAddress = null;

    try {
      InetAddress localhostInetAddress = InetAddress.getLocalHost();

      // The server defaults to this machine's lowercased canonical name on the default port, for
      // example "host:8080".
      serverAndPort = localhostInetAddress.getCanonicalHostName().toLowerCase() + ":" + DEFAULT_PORT;

      localhost = localhostInetAddress.toString();
      localhostAddress = localhostInetAddress.getAddress();
    } catch (UnknownHostException e) {
      // The local host lookup failed, so the local host string stays "".
      serverAndPort = DEFAULT_SERVER + ":" + DEFAULT_PORT;
    }

    int[] localhostAddressTransformed;
    if (localhostAddress != null) {
      int localhostAddressLength = localhostAddress.length;
      localhostAddressTransformed = new int[localhostAddressLength];

      for (int i = 0; i < localhostAddressLength; i++) {
        // Masking maps a signed byte to 0..255, for example -64 becomes 192.
        localhostAddressTransformed[i] = localhostAddress[i] & 0xff; // convert to unsigned
      }
    } else {
      // An empty array, not null, marks an unknown local address.
      localhostAddressTransformed = new int[0];
    }

    return new AutoValue_ClientConfiguration.Builder()
        .setTalsatraVersion("unknown")
        .setServerAndPort(serverAndPort)
        .setSecurityToken(SecurityToken.defaultToken())
        .setLocalHost(localhost)
        .setLocalHostBytes(localhostAddressTransformed)
        .setTopologyFile(null)
        .setFeatureTogglesConfiguration(new PropertiesConfiguration())
        .setSocketTimeoutMillis(DEFAULT_SOCKET_TIMEOUT_MILLIS)
        .setHeartbeatIntervalSeconds(DEFAULT_HEARTBEAT_INTERVAL_SECONDS)
        .setHeartbeatTimeoutSeconds(DEFAULT_HEARTBEAT_TIMEOUT_SECONDS)
        .setReconnectBackoffMs(DEFAULT_RECONNECT_BACKOFF_MS)
        .setClientUUID(UUID.randomUUID());
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setTalsatraVersion(String talsatraVersion);
    public abstract Builder setServerAndPort(String serverAndPort);
    public abstract Builder setSecurityToken(SecurityToken securityToken);
    public abstract Builder setSocketTimeoutMillis(int socketTimeoutMillis);
    public abstract Builder setClientUUID(UUID clientUUID);
    public abstract Builder setHeartbeatIntervalSeconds(int heartbeatIntervalSeconds);
    public abstract Builder setHeartbeatTimeoutSeconds(int heartbeatTimeoutSeconds);
    public abstract Builder setReconnectBackoffMs(long reconnectBackoffMs);
    public abstract Builder setFeatureTogglesConfiguration(PropertiesConfiguration featureTogglesConfiguration);
    abstract Builder setServerTopology(ServerTopologyDefinition serverTopology);
    abstract Builder setFallbackConfig(Config fallbackConfig);
    abstract String getTalsatraVersion();

    /**
     * Sets a custom properties file holding feature toggles, reloaded when the file changes.
     *
     * Keys in the file carry the {@code serviceManager.feature.} prefix, for example:
     * {@code serviceManager.feature.someFeature.enabled = false}
     * @param customPropertiesFile
     * @return the builder object
     * @throws ConfigurationException
     */
    public Builder setCustomPropertiesFile(Path customPropertiesFile) throws ConfigurationException {
      PropertiesConfiguration pc = new PropertiesConfiguration(customPropertiesFile.toFile());
      FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
      // The file is re-read when it changes, so one immutable config can return different toggle
      // values over its lifetime.
      pc.setReloadingStrategy(strategy);
      setFeatureTogglesConfiguration(pc);
      return this;
    }

    public Builder setTopologyFile(Path topologyFile) {
      setServerTopology(EngineTopologyParser.parseServerTopology(topologyFile));
      return this;
    }

    abstract Builder setLocalHost(String localHost);
    abstract Builder setLocalHostBytes(int[] localHostBytes);

    abstract ClientConfiguration autoBuild();
    public ClientConfiguration build() {
      // Must run before autoBuild because the fallback config has no default in builder(). It
      // replaces any fallback config set earlier and uses the version currently on the builder,
      // "unknown" unless set.
      setFallbackConfig(FeatureToggle.loadFallbackFeatureConfig(getTalsatraVersion(), AppInfo.create(), LOGGER));
      ClientConfiguration config = autoBuild();
      // Checked only after autoBuild, so a bad pair throws IllegalStateException from build(). The
      // timeout must be at least 1.5 times the interval: the defaults give 60 >= 30 * 1.5 = 45,
      // and an interval of 40 needs a timeout of at least 60.
      Preconditions.checkState(config.getHeartbeatTimeoutSeconds() >= config.getHeartbeatIntervalSeconds() * HEARTBEAT_MIN_TIMEOUT_TO_INTERVAL_THRESHOLD);
      return config;
    }
  }
}
