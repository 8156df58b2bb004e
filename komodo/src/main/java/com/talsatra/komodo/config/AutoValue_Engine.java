/*
 * Immutable holder for an Engine's id, two HostAndPort addresses and an event-loop group pool
 * name. Construction fails fast with NullPointerException on any null argument, which lets
 * toString, equals and hashCode use every field directly. Equality and hashing cover all four
 * fields in declaration order.
 */
package com.talsatra.komodo.config;

import komodo.shaded.com.google.common.net.HostAndPort;

final class AutoValue_Engine extends Engine {

  private final EngineId engineId;
  private final HostAndPort gatewayAddress;
  private final HostAndPort KAddress;
  private final String eventLoopGroupPoolName;

  /**
   * Null checks run in parameter order, so when several arguments are null the message names the
   * first of them.
   */
  AutoValue_Engine(
      EngineId engineId,
      HostAndPort gatewayAddress,
      HostAndPort KAddress,
      String eventLoopGroupPoolName) {
    if (engineId == null) {
      throw new NullPointerException("Null engineId");
    }
    this.engineId = engineId;
    if (gatewayAddress == null) {
      throw new NullPointerException("Null gatewayAddress");
    }
    this.gatewayAddress = gatewayAddress;
    if (KAddress == null) {
      throw new NullPointerException("Null KAddress");
    }
    this.KAddress = KAddress;
    if (eventLoopGroupPoolName == null) {
      throw new NullPointerException("Null eventLoopGroupPoolName");
    }
    this.eventLoopGroupPoolName = eventLoopGroupPoolName;
  }

  @Override
  public EngineId getEngineId() {
    return engineId;
  }

  @Override
  public HostAndPort getGatewayAddress() {
    return gatewayAddress;
  }

  @Override
  public HostAndPort getKAddress() {
    return KAddress;
  }

  @Override
  public String getEventLoopGroupPoolName() {
    return eventLoopGroupPoolName;
  }

  @Override
  public String toString() {
    return "Engine{"
        + "engineId=" + engineId + ", "
        + "gatewayAddress=" + gatewayAddress + ", "
        + "KAddress=" + KAddress + ", "
        + "eventLoopGroupPoolName=" + eventLoopGroupPoolName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any Engine instance is compared through its getters, so two implementations holding the same
    // four values are equal.
    if (o instanceof Engine) {
      Engine that = (Engine) o;
        return this.engineId.equals(that.getEngineId())
         && this.gatewayAddress.equals(that.getGatewayAddress())
         && this.KAddress.equals(that.getKAddress())
         && this.eventLoopGroupPoolName.equals(that.getEventLoopGroupPoolName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR scheme as the other value classes here; swapping
    // the two addresses changes the hash because each field is mixed in at a different step.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= engineId.hashCode();
    h$ *= 1000003;
    h$ ^= gatewayAddress.hashCode();
    h$ *= 1000003;
    h$ ^= KAddress.hashCode();
    h$ *= 1000003;
    h$ ^= eventLoopGroupPoolName.hashCode();
    return h$;
  }

}
