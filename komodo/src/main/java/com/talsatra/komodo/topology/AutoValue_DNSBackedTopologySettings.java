/*
 * Holds one immutable set of DNS-backed topology settings and returns it through the accessors
 * declared by DNSBackedTopologySettings. The package-private constructor receives all seventeen
 * values in a fixed order, rejects null for every reference except the two service-name strings
 * marked @Nullable, and assigns each value to a final field. Every accessor returns its field
 * unchanged. toString, equals and hashCode each cover all seventeen properties in the same order,
 * so two instances built from equal arguments compare equal and hash alike.
 */
package com.talsatra.komodo.topology;

import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineId;
import com.spotify.dns.DnsSrvResolver;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import komodo.shaded.com.google.common.collect.ImmutableSet;

final class AutoValue_DNSBackedTopologySettings extends DNSBackedTopologySettings {

  private final ImmutableSet<Engine> getEngines;

  private final int getAdminPort;

  private final ImmutableSet<EngineId> getClusterEngineIds;

  /**
   * The list reference is kept exactly as passed, with no copy made here, so a caller that later
   * changes this list also changes what the accessor returns and what equals and hashCode see.
   */
  private final List<String> getSourceKafkaHosts;

  private final List<String> getMirrorMakerHosts;

  private final boolean isLeadershipEligible;

  private final int shardLimit;

  private final int getMetricsProxyInboundPort;

  private final int getKafkaMetricsPort;

  private final int getZookeeperMetricsPort;

  private final int getMirrorMetricsPort;

  private final int getMaxEngineReplicasNonWindows;

  /**
   * Only this field and the Zookeeper service name may hold null, so equals and hashCode must test
   * them for null before calling methods on them.
   */
  @Nullable
  private final String getEngineServicePrefix;

  @Nullable
  private final String getZookeeperServiceName;

  private final String getKafkaServiceName;

  /**
   * equals and hashCode on this object and on the FQDN resolver below use those types' own
   * methods, so if a type does not override them, two settings match only when they share the same
   * instance.
   */
  private final DnsSrvResolver getDnsSrvResolver;

  private final UnaryOperator<String> getServiceFQDNResolver;

  AutoValue_DNSBackedTopologySettings(
      ImmutableSet<Engine> getEngines,
      int getAdminPort,
      ImmutableSet<EngineId> getClusterEngineIds,
      List<String> getSourceKafkaHosts,
      List<String> getMirrorMakerHosts,
      boolean isLeadershipEligible,
      int shardLimit,
      int getMetricsProxyInboundPort,
      int getKafkaMetricsPort,
      int getZookeeperMetricsPort,
      int getMirrorMetricsPort,
      int getMaxEngineReplicasNonWindows,
      @Nullable String getEngineServicePrefix,
      @Nullable String getZookeeperServiceName,
      String getKafkaServiceName,
      DnsSrvResolver getDnsSrvResolver,
      UnaryOperator<String> getServiceFQDNResolver) {
    if (getEngines == null) {
      throw new NullPointerException("Null getEngines");
    }
    this.getEngines = getEngines;
    this.getAdminPort = getAdminPort;
    if (getClusterEngineIds == null) {
      throw new NullPointerException("Null getClusterEngineIds");
    }
    this.getClusterEngineIds = getClusterEngineIds;
    if (getSourceKafkaHosts == null) {
      throw new NullPointerException("Null getSourceKafkaHosts");
    }
    this.getSourceKafkaHosts = getSourceKafkaHosts;
    if (getMirrorMakerHosts == null) {
      throw new NullPointerException("Null getMirrorMakerHosts");
    }
    this.getMirrorMakerHosts = getMirrorMakerHosts;
    this.isLeadershipEligible = isLeadershipEligible;
    this.shardLimit = shardLimit;
    this.getMetricsProxyInboundPort = getMetricsProxyInboundPort;
    this.getKafkaMetricsPort = getKafkaMetricsPort;
    this.getZookeeperMetricsPort = getZookeeperMetricsPort;
    this.getMirrorMetricsPort = getMirrorMetricsPort;
    this.getMaxEngineReplicasNonWindows = getMaxEngineReplicasNonWindows;
    this.getEngineServicePrefix = getEngineServicePrefix;
    this.getZookeeperServiceName = getZookeeperServiceName;
    // The Kafka service name is required even though the Zookeeper service name and engine prefix
    // may be absent.
    if (getKafkaServiceName == null) {
      throw new NullPointerException("Null getKafkaServiceName");
    }
    this.getKafkaServiceName = getKafkaServiceName;
    if (getDnsSrvResolver == null) {
      throw new NullPointerException("Null getDnsSrvResolver");
    }
    this.getDnsSrvResolver = getDnsSrvResolver;
    if (getServiceFQDNResolver == null) {
      throw new NullPointerException("Null getServiceFQDNResolver");
    }
    this.getServiceFQDNResolver = getServiceFQDNResolver;
  }

  @Override
  public ImmutableSet<Engine> getEngines() {
    return getEngines;
  }

  @Override
  public int getAdminPort() {
    return getAdminPort;
  }

  @Override
  public ImmutableSet<EngineId> getClusterEngineIds() {
    return getClusterEngineIds;
  }

  @Override
  public List<String> getSourceKafkaHosts() {
    return getSourceKafkaHosts;
  }

  @Override
  public List<String> getMirrorMakerHosts() {
    return getMirrorMakerHosts;
  }

  @Override
  public boolean isLeadershipEligible() {
    return isLeadershipEligible;
  }

  @Override
  public int shardLimit() {
    return shardLimit;
  }

  @Override
  public int getMetricsProxyInboundPort() {
    return getMetricsProxyInboundPort;
  }

  @Override
  public int getKafkaMetricsPort() {
    return getKafkaMetricsPort;
  }

  @Override
  public int getZookeeperMetricsPort() {
    return getZookeeperMetricsPort;
  }

  @Override
  public int getMirrorMetricsPort() {
    return getMirrorMetricsPort;
  }

  @Override
  public int getMaxEngineReplicasNonWindows() {
    return getMaxEngineReplicasNonWindows;
  }

  @Nullable
  @Override
  public String getEngineServicePrefix() {
    return getEngineServicePrefix;
  }

  @Nullable
  @Override
  public String getZookeeperServiceName() {
    return getZookeeperServiceName;
  }

  @Override
  public String getKafkaServiceName() {
    return getKafkaServiceName;
  }

  @Override
  public DnsSrvResolver getDnsSrvResolver() {
    return getDnsSrvResolver;
  }

  @Override
  public UnaryOperator<String> getServiceFQDNResolver() {
    return getServiceFQDNResolver;
  }

  /**
   * Lists every property as name=value in declaration order, printing null for an absent service
   * name or prefix and using each collection's and resolver's own toString.
   */
  @Override
  public String toString() {
    return "DNSBackedTopologySettings{"
        + "getEngines=" + getEngines + ", "
        + "getAdminPort=" + getAdminPort + ", "
        + "getClusterEngineIds=" + getClusterEngineIds + ", "
        + "getSourceKafkaHosts=" + getSourceKafkaHosts + ", "
        + "getMirrorMakerHosts=" + getMirrorMakerHosts + ", "
        + "isLeadershipEligible=" + isLeadershipEligible + ", "
        + "shardLimit=" + shardLimit + ", "
        + "getMetricsProxyInboundPort=" + getMetricsProxyInboundPort + ", "
        + "getKafkaMetricsPort=" + getKafkaMetricsPort + ", "
        + "getZookeeperMetricsPort=" + getZookeeperMetricsPort + ", "
        + "getMirrorMetricsPort=" + getMirrorMetricsPort + ", "
        + "getMaxEngineReplicasNonWindows=" + getMaxEngineReplicasNonWindows + ", "
        + "getEngineServicePrefix=" + getEngineServicePrefix + ", "
        + "getZookeeperServiceName=" + getZookeeperServiceName + ", "
        + "getKafkaServiceName=" + getKafkaServiceName + ", "
        + "getDnsSrvResolver=" + getDnsSrvResolver + ", "
        + "getServiceFQDNResolver=" + getServiceFQDNResolver
        + "}";
  }

  /**
   * Accepts any DNSBackedTopologySettings, not only this class, and reads the other side through
   * its accessors, so another subclass with equal values also compares equal. Ints and the boolean
   * use ==, the nullable strings count as equal when both are null, and everything else uses
   * equals.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DNSBackedTopologySettings) {
      DNSBackedTopologySettings that = (DNSBackedTopologySettings) o;
      return this.getEngines.equals(that.getEngines())
          && this.getAdminPort == that.getAdminPort()
          && this.getClusterEngineIds.equals(that.getClusterEngineIds())
          && this.getSourceKafkaHosts.equals(that.getSourceKafkaHosts())
          && this.getMirrorMakerHosts.equals(that.getMirrorMakerHosts())
          && this.isLeadershipEligible == that.isLeadershipEligible()
          && this.shardLimit == that.shardLimit()
          && this.getMetricsProxyInboundPort == that.getMetricsProxyInboundPort()
          && this.getKafkaMetricsPort == that.getKafkaMetricsPort()
          && this.getZookeeperMetricsPort == that.getZookeeperMetricsPort()
          && this.getMirrorMetricsPort == that.getMirrorMetricsPort()
          && this.getMaxEngineReplicasNonWindows == that.getMaxEngineReplicasNonWindows()
          && (this.getEngineServicePrefix == null ? that.getEngineServicePrefix() == null : this.getEngineServicePrefix.equals(that.getEngineServicePrefix()))
          && (this.getZookeeperServiceName == null ? that.getZookeeperServiceName() == null : this.getZookeeperServiceName.equals(that.getZookeeperServiceName()))
          && this.getKafkaServiceName.equals(that.getKafkaServiceName())
          && this.getDnsSrvResolver.equals(that.getDnsSrvResolver())
          && this.getServiceFQDNResolver.equals(that.getServiceFQDNResolver());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1 and, for each property in declaration order, is multiplied by 1000003
    // and then XORed with that property's hash. Overflow wraps silently in int arithmetic, and
    // changing the order changes the result. For example, an empty engine set hashes to 0, so
    // after the first property h$ is 1 * 1000003 ^ 0 = 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= getEngines.hashCode();
    h$ *= 1000003;
    h$ ^= getAdminPort;
    h$ *= 1000003;
    h$ ^= getClusterEngineIds.hashCode();
    h$ *= 1000003;
    h$ ^= getSourceKafkaHosts.hashCode();
    h$ *= 1000003;
    h$ ^= getMirrorMakerHosts.hashCode();
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, the same values Boolean.hashCode gives, so a boolean
    // is mixed in as a fixed int.
    h$ ^= isLeadershipEligible ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= shardLimit;
    h$ *= 1000003;
    h$ ^= getMetricsProxyInboundPort;
    h$ *= 1000003;
    h$ ^= getKafkaMetricsPort;
    h$ *= 1000003;
    h$ ^= getZookeeperMetricsPort;
    h$ *= 1000003;
    h$ ^= getMirrorMetricsPort;
    h$ *= 1000003;
    h$ ^= getMaxEngineReplicasNonWindows;
    h$ *= 1000003;
    // An absent prefix or Zookeeper name adds 0. This matches equals, which treats two nulls as
    // equal.
    h$ ^= (getEngineServicePrefix == null) ? 0 : this.getEngineServicePrefix.hashCode();
    h$ *= 1000003;
    h$ ^= (getZookeeperServiceName == null) ? 0 : this.getZookeeperServiceName.hashCode();
    h$ *= 1000003;
    h$ ^= getKafkaServiceName.hashCode();
    h$ *= 1000003;
    h$ ^= getDnsSrvResolver.hashCode();
    h$ *= 1000003;
    h$ ^= getServiceFQDNResolver.hashCode();
    return h$;
  }

}
