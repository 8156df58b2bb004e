/*
 * Holds one immutable set of file-backed topology settings and returns it through the accessors
 * declared by FileBackedTopologySettings. The constructor takes all sixteen values in declaration
 * order, throws NullPointerException for any null collection, and stores each value in a final
 * field that its accessor returns unchanged. No property here may be null, so toString, equals and
 * hashCode use every field directly, with no null handling. Instances built from equal arguments
 * are equal and hash alike.
 */
package com.talsatra.komodo.topology;

import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineId;

import java.util.List;

import komodo.shaded.com.google.common.collect.ImmutableSet;

final class AutoValue_FileBackedTopologySettings extends FileBackedTopologySettings {

  private final ImmutableSet<Engine> getEngines;

  private final int getAdminPort;

  /**
   * Stored as passed, with no copy, so later changes by the caller to this list show through the
   * accessor and change equality and hashing. The same holds for the other List fields.
   */
  private final List<String> getClusterKomodoHosts;

  /**
   * The engines and the engine ids are two independent values. The constructor never checks that
   * one matches the other.
   */
  private final ImmutableSet<Engine> getClusterEngines;

  private final ImmutableSet<EngineId> getClusterEngineIds;

  private final List<String> getZookeeperHosts;

  private final List<String> getKafkaHosts;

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
   * Package-private, and the argument order must match the field order. Each of the nine
   * collection arguments is null-checked in order, and the first null aborts construction with a
   * message naming it. The seven primitive ports, limits and flag are stored without any range
   * check, so zero or negative values pass through as given.
   */
  AutoValue_FileBackedTopologySettings(
      ImmutableSet<Engine> getEngines,
      int getAdminPort,
      List<String> getClusterKomodoHosts,
      ImmutableSet<Engine> getClusterEngines,
      ImmutableSet<EngineId> getClusterEngineIds,
      List<String> getZookeeperHosts,
      List<String> getKafkaHosts,
      List<String> getSourceKafkaHosts,
      List<String> getMirrorMakerHosts,
      boolean isLeadershipEligible,
      int shardLimit,
      int getMetricsProxyInboundPort,
      int getKafkaMetricsPort,
      int getZookeeperMetricsPort,
      int getMirrorMetricsPort,
      int getMaxEngineReplicasNonWindows) {
    if (getEngines == null) {
      throw new NullPointerException("Null getEngines");
    }
    this.getEngines = getEngines;
    this.getAdminPort = getAdminPort;
    if (getClusterKomodoHosts == null) {
      throw new NullPointerException("Null getClusterKomodoHosts");
    }
    this.getClusterKomodoHosts = getClusterKomodoHosts;
    if (getClusterEngines == null) {
      throw new NullPointerException("Null getClusterEngines");
    }
    this.getClusterEngines = getClusterEngines;
    if (getClusterEngineIds == null) {
      throw new NullPointerException("Null getClusterEngineIds");
    }
    this.getClusterEngineIds = getClusterEngineIds;
    if (getZookeeperHosts == null) {
      throw new NullPointerException("Null getZookeeperHosts");
    }
    this.getZookeeperHosts = getZookeeperHosts;
    if (getKafkaHosts == null) {
      throw new NullPointerException("Null getKafkaHosts");
    }
    this.getKafkaHosts = getKafkaHosts;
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
  public List<String> getClusterKomodoHosts() {
    return getClusterKomodoHosts;
  }

  @Override
  public ImmutableSet<Engine> getClusterEngines() {
    return getClusterEngines;
  }

  @Override
  public ImmutableSet<EngineId> getClusterEngineIds() {
    return getClusterEngineIds;
  }

  @Override
  public List<String> getZookeeperHosts() {
    return getZookeeperHosts;
  }

  @Override
  public List<String> getKafkaHosts() {
    return getKafkaHosts;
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

  /**
   * Prints all sixteen properties as name=value in declaration order, using each collection's own
   * toString.
   */
  @Override
  public String toString() {
    return "FileBackedTopologySettings{"
        + "getEngines=" + getEngines + ", "
        + "getAdminPort=" + getAdminPort + ", "
        + "getClusterKomodoHosts=" + getClusterKomodoHosts + ", "
        + "getClusterEngines=" + getClusterEngines + ", "
        + "getClusterEngineIds=" + getClusterEngineIds + ", "
        + "getZookeeperHosts=" + getZookeeperHosts + ", "
        + "getKafkaHosts=" + getKafkaHosts + ", "
        + "getSourceKafkaHosts=" + getSourceKafkaHosts + ", "
        + "getMirrorMakerHosts=" + getMirrorMakerHosts + ", "
        + "isLeadershipEligible=" + isLeadershipEligible + ", "
        + "shardLimit=" + shardLimit + ", "
        + "getMetricsProxyInboundPort=" + getMetricsProxyInboundPort + ", "
        + "getKafkaMetricsPort=" + getKafkaMetricsPort + ", "
        + "getZookeeperMetricsPort=" + getZookeeperMetricsPort + ", "
        + "getMirrorMetricsPort=" + getMirrorMetricsPort + ", "
        + "getMaxEngineReplicasNonWindows=" + getMaxEngineReplicasNonWindows
        + "}";
  }

  /**
   * Matches any FileBackedTopologySettings, reading the other object through its accessors, so
   * another subclass with the same values is equal. Lists compare by element and order, sets
   * compare by contents only, and the seven primitives use ==. Since no field can be null, each
   * equals call is made directly on this object's field.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FileBackedTopologySettings) {
      FileBackedTopologySettings that = (FileBackedTopologySettings) o;
      return this.getEngines.equals(that.getEngines())
          && this.getAdminPort == that.getAdminPort()
          && this.getClusterKomodoHosts.equals(that.getClusterKomodoHosts())
          && this.getClusterEngines.equals(that.getClusterEngines())
          && this.getClusterEngineIds.equals(that.getClusterEngineIds())
          && this.getZookeeperHosts.equals(that.getZookeeperHosts())
          && this.getKafkaHosts.equals(that.getKafkaHosts())
          && this.getSourceKafkaHosts.equals(that.getSourceKafkaHosts())
          && this.getMirrorMakerHosts.equals(that.getMirrorMakerHosts())
          && this.isLeadershipEligible == that.isLeadershipEligible()
          && this.shardLimit == that.shardLimit()
          && this.getMetricsProxyInboundPort == that.getMetricsProxyInboundPort()
          && this.getKafkaMetricsPort == that.getKafkaMetricsPort()
          && this.getZookeeperMetricsPort == that.getZookeeperMetricsPort()
          && this.getMirrorMetricsPort == that.getMirrorMetricsPort()
          && this.getMaxEngineReplicasNonWindows == that.getMaxEngineReplicasNonWindows();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each property in declaration order, the running value is multiplied by 1000003 and then
    // XORed with that property's hash, starting from 1 and letting int overflow wrap. The order
    // must stay in step with equals so that equal objects hash equally. For example, if getEngines
    // is empty, its hash is 0 and h$ stays 1000003 after the first step.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= getEngines.hashCode();
    h$ *= 1000003;
    h$ ^= getAdminPort;
    h$ *= 1000003;
    h$ ^= getClusterKomodoHosts.hashCode();
    h$ *= 1000003;
    h$ ^= getClusterEngines.hashCode();
    h$ *= 1000003;
    h$ ^= getClusterEngineIds.hashCode();
    h$ *= 1000003;
    h$ ^= getZookeeperHosts.hashCode();
    h$ *= 1000003;
    h$ ^= getKafkaHosts.hashCode();
    h$ *= 1000003;
    h$ ^= getSourceKafkaHosts.hashCode();
    h$ *= 1000003;
    h$ ^= getMirrorMakerHosts.hashCode();
    h$ *= 1000003;
    // Maps true to 1231 and false to 1237, the same values Boolean.hashCode uses, before mixing
    // the flag in like the int fields.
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
    return h$;
  }

}
