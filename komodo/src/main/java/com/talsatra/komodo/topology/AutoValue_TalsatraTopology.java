/*
 * Holds one immutable snapshot of a topology: three engine sets and five host-string lists, each
 * checked for null when built and handed back unchanged by the getters. equals, hashCode and
 * toString all walk the eight fields in the same order. equals accepts any TalsatraTopology and
 * reads the other side through its getters, so equality depends only on the field values and not
 * on the concrete class.
 */
package com.talsatra.komodo.topology;

import com.talsatra.komodo.config.Engine;

import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableSet;

final class AutoValue_TalsatraTopology extends TalsatraTopology {

  private final ImmutableSet<Engine> primaryEngines;
  private final ImmutableSet<Engine> replicaEngines;
  private final ImmutableSet<Engine> clusterEngines;
  private final ImmutableList<String> servers;
  private final ImmutableList<String> kafkaBrokers;
  private final ImmutableList<String> sourceKafkaBrokers;
  private final ImmutableList<String> mirrorMakerInstances;
  private final ImmutableList<String> zookeepers;

  /**
   * Each argument is checked in declaration order and rejected with a NullPointerException naming
   * the field, so when several are null the first one listed is reported. Empty collections pass.
   * TalsatraTopology.from copies its inputs into immutable collections before calling this.
   */
  AutoValue_TalsatraTopology(
      ImmutableSet<Engine> primaryEngines,
      ImmutableSet<Engine> replicaEngines,
      ImmutableSet<Engine> clusterEngines,
      ImmutableList<String> servers,
      ImmutableList<String> kafkaBrokers,
      ImmutableList<String> sourceKafkaBrokers,
      ImmutableList<String> mirrorMakerInstances,
      ImmutableList<String> zookeepers) {
    if (primaryEngines == null) {
      throw new NullPointerException("Null primaryEngines");
    }
    this.primaryEngines = primaryEngines;
    if (replicaEngines == null) {
      throw new NullPointerException("Null replicaEngines");
    }
    this.replicaEngines = replicaEngines;
    if (clusterEngines == null) {
      throw new NullPointerException("Null clusterEngines");
    }
    this.clusterEngines = clusterEngines;
    if (servers == null) {
      throw new NullPointerException("Null servers");
    }
    this.servers = servers;
    if (kafkaBrokers == null) {
      throw new NullPointerException("Null kafkaBrokers");
    }
    this.kafkaBrokers = kafkaBrokers;
    if (sourceKafkaBrokers == null) {
      throw new NullPointerException("Null sourceKafkaBrokers");
    }
    this.sourceKafkaBrokers = sourceKafkaBrokers;
    if (mirrorMakerInstances == null) {
      throw new NullPointerException("Null mirrorMakerInstances");
    }
    this.mirrorMakerInstances = mirrorMakerInstances;
    if (zookeepers == null) {
      throw new NullPointerException("Null zookeepers");
    }
    this.zookeepers = zookeepers;
  }

  /**
   * The engine getters are package-private, while the host-list getters below are public.
   */
  @Override
  ImmutableSet<Engine> getPrimaryEngines() {
    return primaryEngines;
  }

  @Override
  ImmutableSet<Engine> getReplicaEngines() {
    return replicaEngines;
  }

  @Override
  ImmutableSet<Engine> getClusterEngines() {
    return clusterEngines;
  }

  @Override
  public ImmutableList<String> getServers() {
    return servers;
  }

  @Override
  public ImmutableList<String> getKafkaBrokers() {
    return kafkaBrokers;
  }

  @Override
  public ImmutableList<String> getSourceKafkaBrokers() {
    return sourceKafkaBrokers;
  }

  @Override
  public ImmutableList<String> getMirrorMakerInstances() {
    return mirrorMakerInstances;
  }

  @Override
  public ImmutableList<String> getZookeepers() {
    return zookeepers;
  }

  @Override
  public String toString() {
    // Each collection is rendered by its own toString, giving a form like "servers=[a, b]".
    return "TalsatraTopology{"
        + "primaryEngines=" + primaryEngines + ", "
        + "replicaEngines=" + replicaEngines + ", "
        + "clusterEngines=" + clusterEngines + ", "
        + "servers=" + servers + ", "
        + "kafkaBrokers=" + kafkaBrokers + ", "
        + "sourceKafkaBrokers=" + sourceKafkaBrokers + ", "
        + "mirrorMakerInstances=" + mirrorMakerInstances + ", "
        + "zookeepers=" + zookeepers
        + "}";
  }

  /**
   * Sets compare without regard to order, but lists compare element by element. Two topologies
   * listing the same servers in a different order are therefore unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TalsatraTopology) {
      TalsatraTopology that = (TalsatraTopology) o;
      return this.primaryEngines.equals(that.getPrimaryEngines())
          && this.replicaEngines.equals(that.getReplicaEngines())
          && this.clusterEngines.equals(that.getClusterEngines())
          && this.servers.equals(that.getServers())
          && this.kafkaBrokers.equals(that.getKafkaBrokers())
          && this.sourceKafkaBrokers.equals(that.getSourceKafkaBrokers())
          && this.mirrorMakerInstances.equals(that.getMirrorMakerInstances())
          && this.zookeepers.equals(that.getZookeepers());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, multiplies by 1000003 and then XORs in each field hash, in the same field order
    // equals uses. Int overflow wraps silently. For example, an empty primaryEngines set hashes to
    // 0, so the first step gives 1 * 1000003 ^ 0 = 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= primaryEngines.hashCode();
    h$ *= 1000003;
    h$ ^= replicaEngines.hashCode();
    h$ *= 1000003;
    h$ ^= clusterEngines.hashCode();
    h$ *= 1000003;
    h$ ^= servers.hashCode();
    h$ *= 1000003;
    h$ ^= kafkaBrokers.hashCode();
    h$ *= 1000003;
    h$ ^= sourceKafkaBrokers.hashCode();
    h$ *= 1000003;
    h$ ^= mirrorMakerInstances.hashCode();
    h$ *= 1000003;
    h$ ^= zookeepers.hashCode();
    return h$;
  }

}
