package com.talsatra.komodo.api;

import com.google.auto.value.AutoValue;
import com.google.auto.value.extension.memoized.Memoized;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableMap;
import komodo.shaded.com.google.common.collect.Range;

/**
 * Represents a block of ID's allocated to a given type of process object.
 */
@Immutable
@AutoValue
@AutoGson
public abstract class IdBlock {

  /** The lower-case name of the objectType value. */
  static final String OBJECT_TYPE_KEY = "objectType";
  /** The lower-case name of the firstId value. */
  static final String FIRST_ID_KEY = "firstId";
  /** The lower-case name of the lastId value. */
  static final String LAST_ID_KEY = "lastId";
  /** The lower-case name of the shard value. */
  static final String SHARD_KEY = "shard";

  /** The number of keys in the k-dictionary representation of an IdBlock. */
  public static final int NUM_KEYS = 4;

  /** The type of Process Object that will be allocated ID's from this block. */
  public abstract ShardedProcessObjectType getObjectType();

  /** The first ID allocated in this block. */
  public abstract int getFirstId();

  /** The last ID allocated in this block. */
  public abstract int getLastId();

  /**
   * The shard for this objectType's ID allocation.
   */
  public abstract int getShard();

  /** Returns a Range of the IdBlock. */
  @Memoized
  public Range<Integer> asRange() {
    // Closed at both ends, so lastId is itself allocated. For example, firstId 100 and lastId 199
    // cover 100 IDs. build() ensures firstId <= lastId, so Range.closed never rejects these
    // bounds.
    return Range.closed(this.getFirstId(), this.getLastId());
  }

  private Map<String, Object> toMap() {
    return ImmutableMap.<String, Object>builder()
        .put(OBJECT_TYPE_KEY, this.getObjectType().getObjectType())
        .put(FIRST_ID_KEY, this.getFirstId())
        .put(LAST_ID_KEY, this.getLastId())
        .put(SHARD_KEY, this.getShard())
        .build();
  }

  /** Dumps this idBlock to k. */
  @Memoized
  public List<Object> toKipcDictionary() {
    // Memoized, so every call on this block returns the same list instance.
    return IdBlock.toKipcDictionary(this);
  }

  /** Loads idBlocks from a k-dictionary. */
  public static Collection<IdBlock> fromKipcDictionary(final List<Object> dictionary) {

    // An empty dictionary stands for no blocks and skips the key-count check below.
    if (dictionary.size() == 0) {
      return ImmutableList.of();
    }

    // Otherwise there must be exactly one entry per key written by toKipcDictionary. Entry order
    // does not matter, because values are looked up by key name.
    Preconditions.checkArgument(
        dictionary.size() == NUM_KEYS,
        "Expected an array of length %s but the input array is length " + dictionary.size(),
        NUM_KEYS);

    // Each entry is an Object[] of {key name, column of values}. Collectors.toMap throws on a
    // repeated key name.
    final Map<String, List<Object>> items =
        dictionary
            .stream()
            .map(Object[].class::cast)
            .collect(Collectors.toMap(a -> (String) a[0], a -> listFromArray(a[1])));

    // Check to make sure each value is the same length.
    final Set<Integer> rowLengths =
        items.values().stream().map(List::size).collect(Collectors.toSet());
    // Every column must hold one value per block. For example, two blocks need four columns of
    // length 2.
    Preconditions.checkArgument(
        rowLengths.size() == 1,
        "All keys in the KIPC dictionary did not have the same number of values");

    // Now that we know each value is the same length, iterate and get the values for each item.
    final int numIdblocks = rowLengths.iterator().next();
    // Rows are rebuilt by index across the four columns. All four key names must be present, since
    // each column is fetched by name.
    final ImmutableList.Builder<IdBlock> resultBuilder = ImmutableList.builder();
    for (int i = 0; i < numIdblocks; i++) {
      resultBuilder.add(
          IdBlock.builder()
              .setObjectType((String) items.get(OBJECT_TYPE_KEY).get(i))
              .setFirstId((Integer) items.get(FIRST_ID_KEY).get(i))
              .setLastId((Integer) items.get(LAST_ID_KEY).get(i))
              .setShard((Integer) items.get(SHARD_KEY).get(i))
              .build());
    }
    return resultBuilder.build();
  }

  /**
   * Dumps the given IdBlocks as a k-dictionary.
   *
   * @param idBlocks The array of IdBlocks to dump as a k-dictionary.
   */
  public static List<Object> toKipcDictionary(final IdBlock... idBlocks) {
    // Column layout: one array per field, where index i of every array belongs to idBlocks[i]. No
    // blocks gives four empty columns rather than an empty list.
    final String[] objectTypeValues = new String[idBlocks.length];
    final int[] firstIdValues = new int[idBlocks.length];
    final int[] lastIdValues = new int[idBlocks.length];
    final int[] shardValues = new int[idBlocks.length];

    int blockIndex = 0;
    for (final IdBlock idBlock : idBlocks) {
      objectTypeValues[blockIndex] = idBlock.getObjectType().getObjectType();
      firstIdValues[blockIndex] = idBlock.getFirstId();
      lastIdValues[blockIndex] = idBlock.getLastId();
      shardValues[blockIndex]= idBlock.getShard();
      blockIndex++;
    }

    // Entry order and key names must match the keys read back by fromKipcDictionary, and NUM_KEYS
    // must equal the number of entries.
    final List<Object> dictionary = new ArrayList<>();
    dictionary.add(new Object[] {OBJECT_TYPE_KEY, objectTypeValues});
    dictionary.add(new Object[] {FIRST_ID_KEY, firstIdValues});
    dictionary.add(new Object[] {LAST_ID_KEY, lastIdValues});
    dictionary.add(new Object[] {SHARD_KEY, shardValues});

    return dictionary;
  }

  /**
   * Integer columns arrive as int[] and others as Object[]. Both become lists so rows can be read
   * the same way. A null column fails on getClass().
   */
  private static List<Object> listFromArray(final Object object) {
    if (object instanceof int[]) {
      return Arrays.stream((int[]) object).boxed().collect(Collectors.toList());
    } else if (object instanceof Object[]) {
      return Arrays.asList((Object[]) object);
    }
    throw new IllegalArgumentException("Unsupported value type: " + object.getClass());
  }

  public static Builder builder() {
    return new $AutoValue_IdBlock.Builder();
  }

  public abstract Builder toBuilder();

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setObjectType(ShardedProcessObjectType value);

    public abstract Builder setFirstId(int value);

    public abstract Builder setLastId(int value);

    public abstract Builder setShard(int value);

    public Builder setObjectType(final String type) {
      // The lookup result is unwrapped with get(), so a name with no matching type fails here,
      // before build() runs.
      return this.setObjectType(ShardedProcessObjectType.findByObjectType(type).get());
    }

    abstract IdBlock autoBuild();

    public IdBlock build() {
      final IdBlock built = this.autoBuild();

      // Each check runs on the assembled value, so every IdBlock made through the builder has
      // firstId <= lastId and a shard >= 0.
      Preconditions.checkArgument(
          built.getFirstId() <= built.getLastId(),
          "Last id %s may not be less than first id %s",
          built.getLastId(),
          built.getFirstId());

      Preconditions.checkArgument(
          built.getShard() >= 0,
          "Shard %s may not be less than 0",
          built.getShard());

      return built;
    }
  }
}
