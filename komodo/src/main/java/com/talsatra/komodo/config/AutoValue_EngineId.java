/*
 * Concrete value type behind EngineId, built by EngineId.fromParts, which derives uriPath and
 * externalId from the name and shard. It rejects nulls, including a null Optional, and takes
 * toString from EngineId, which returns the external id.
 */
package com.talsatra.komodo.config;

import java.util.Optional;

final class AutoValue_EngineId extends EngineId {

  private final EngineName name;
  private final Optional<Integer> shard;
  private final String uriPath;
  private final String externalId;

  AutoValue_EngineId(
      EngineName name,
      Optional<Integer> shard,
      String uriPath,
      String externalId) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    // An absent shard must be passed as Optional.empty(), not as null.
    if (shard == null) {
      throw new NullPointerException("Null shard");
    }
    this.shard = shard;
    if (uriPath == null) {
      throw new NullPointerException("Null uriPath");
    }
    this.uriPath = uriPath;
    if (externalId == null) {
      throw new NullPointerException("Null externalId");
    }
    this.externalId = externalId;
  }

  @Override
  public EngineName getName() {
    return name;
  }

  @Override
  public Optional<Integer> getShard() {
    return shard;
  }

  @Override
  public String getUriPath() {
    return uriPath;
  }

  @Override
  public String getExternalId() {
    return externalId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EngineId) {
      EngineId that = (EngineId) o;
        // Shards compare through Optional.equals, so two empty shards are equal; the two derived
        // strings are compared as well, even though they follow from name and shard.
        return this.name.equals(that.getName())
         && this.shard.equals(that.getShard())
         && this.uriPath.equals(that.getUriPath())
         && this.externalId.equals(that.getExternalId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= shard.hashCode();
    h$ *= 1000003;
    h$ ^= uriPath.hashCode();
    h$ *= 1000003;
    h$ ^= externalId.hashCode();
    return h$;
  }

}
