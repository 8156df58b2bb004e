/*
 * Identifies an engine as an EngineName plus an optional shard number, where sharded names need a
 * shard and all others must have none. The string factories split a trailing run of digits off as
 * the shard and resolve the rest to a name. fromParts checks the shard rule and precomputes the
 * URI path and external id stored in the value. The instance methods turn the pair into a
 * filesystem location, a kdb file filter, a topology name and an ordering.
 */
package com.talsatra.komodo.config;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.util.io.Filename;
import com.google.auto.value.AutoValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ComparisonChain;
import komodo.shaded.com.google.common.collect.Ordering;

/**
 * Unique identifier of a particular engine.
 *
 */
@AutoGson
@Immutable
@AutoValue
public abstract class EngineId implements Comparable<EngineId> {

  /**
   * Pattern to match shard names.
   */
  private static final Pattern SHARDED_FILENAME_PATTERN = Pattern.compile("^(\\D*)(\\d+)$");
  private static final String SLASH = "/";

  public static EngineId from(Filename f) {
    return fromExternalId(f.getName());
  }

  @Deprecated
  public static EngineId fromExternalId(String externalId) {
    Optional<Integer> shard = Optional.empty();
    // The pattern splits a non-digit prefix from trailing digits: "execution03" gives "execution"
    // and shard 3. A string with no trailing digits is used whole, with no shard.
    final Matcher m = SHARDED_FILENAME_PATTERN.matcher(externalId);
    if (m.matches()) {
      externalId = m.group(1);
      shard = Optional.of(Integer.parseInt(m.group(2)));
    }
    return EngineId.fromParts(EngineName.fromExternalName(externalId), shard);
  }

  /**
   * Unlike fromExternalId, the prefix may also be a topology name, because EngineName.parse falls
   * back to it: "process-execution3" gives EXECUTION with shard 3.
   */
  public static EngineId parse(String engineIdString) {
    Optional<Integer> shard = Optional.empty();
    final Matcher m = SHARDED_FILENAME_PATTERN.matcher(engineIdString);
    if (m.matches()) {
      engineIdString = m.group(1);
      shard = Optional.of(Integer.parseInt(m.group(2)));
    }
    return EngineId.fromParts(EngineName.parse(engineIdString), shard);
  }

  public static EngineId fromEngineName(EngineName name) {
    return fromParts(name, Optional.empty());
  }

  public static EngineId fromParts(EngineName name, int shard) {
    return fromParts(name, Optional.of(shard));
  }

  public static EngineId fromParts(EngineName name, Optional<Integer> shard) {
    // A sharded name without a shard, or any other name with one, fails with
    // IllegalArgumentException, so fromEngineName succeeds only for non-sharded names.
    if (EngineName.NON_SHARDED.contains(name)) {
      Preconditions.checkArgument(!shard.isPresent(), "Shards not supported for engine '%s'. Was '%s'.", name, shard.isPresent() ? shard.get() : 0);
    } else {
      Preconditions.checkArgument(shard.isPresent(), "Shard missing for engine '%s'.", name);
    }
    final StringBuilder uriPath = new StringBuilder(name.toExternalName());
    shard.ifPresent(shardVal -> uriPath.append(SLASH).append(shardVal));

    final StringBuilder externalIdBuilder = new StringBuilder(name.toExternalName());
    // The external id pads the shard to at least two digits while the URI path does not: EXECUTION
    // with shard 3 gives "execution/3" and "execution03".
    shard.ifPresent(s -> externalIdBuilder.append(String.format("%02d", s)));
    return new AutoValue_EngineId(name, shard, uriPath.toString(), externalIdBuilder.toString());
  }

  public abstract EngineName getName();

  public abstract Optional<Integer> getShard();

  public abstract String getUriPath();

  public abstract String getExternalId();

  public Filename toFilename() {
    return Filename.fromParts(getExternalId(), "");
  }

  /**
   * For EXECUTION shard 3 this yields p/process/exec/03/gw1 and for ANALYTICS shard 7
   * p/process/analytics/0007/gw1; without a shard only the directory and gw1 are added.
   */
  public Path toGw1(Path p) {
    Path parentDir = p.resolve(getName().getDirectory());
    if (getShard().isPresent()) {
      switch (getName()) {
        case ANALYTICS:
          parentDir = parentDir.resolve(String.format("%04d", this.getShard().get()));
          break;
        case EXECUTION:
          parentDir = parentDir.resolve(String.format("%02d", this.getShard().get()));
          break;
        default:
          throw new IllegalArgumentException("Shards not supported for " + getName());
      }
    }
    return parentDir.resolve("gw1");
  }

  public Predicate<Path> kdbFilter() {
    return entry -> {
      final Filename f = Filename.from(entry);
      // Only the extension and the name prefix are checked, so the files of every shard of this
      // engine pass the filter.
      boolean matches = f.getExtension().equalsIgnoreCase("kdb") && f.getName().startsWith(getName().getKdbFilename());
      return matches;
    };
  }

  @Override
  public String toString() {
    return getExternalId();
  }

  @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  @Override
  public int compareTo(EngineId o) {
    // Names are ordered by enum declaration order, then by shard, with an absent shard sorting
    // before any number.
    return ComparisonChain.start()
            .compare(this.getName(), o.getName())
            .compare(this.getShard().orElse(null), o.getShard().orElse(null), Ordering.natural().nullsFirst())
            .result();
  }

  public String toTopologyName() {
    final StringBuilder id = new StringBuilder();
    id.append(getName().getTopologyName());
    // The shard is appended without padding, so EXECUTION shard 3 gives "process-execution3",
    // which parse reads back.
    getShard().ifPresent(id::append);
    return id.toString();
  }

}
