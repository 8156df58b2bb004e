package com.talsatra.komodo.api;

import com.talsatra.komodo.api.exceptions.AllocationConflictException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.concurrent.NotThreadSafe;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableMap;
import komodo.shaded.com.google.common.collect.Range;
import komodo.shaded.com.google.common.collect.RangeMap;
import komodo.shaded.com.google.common.collect.TreeRangeMap;

/** Stores and manages IdBlocks. */
@NotThreadSafe
public class IdAllocations {

  /**
   * The size of the blocks that all the number allocations are in.
   *
   * <p>This size is a power of 2 so that the int space splits into a whole number of blocks.
   */
  public static final int BLOCK_SIZE = 1 << 20;

  /**
   * An immutable List of all of the number ranges that a block can take on.
   *
   * <p>This represents every number possible being split into equal intervals of BLOCK_SIZE,
   * including negative numbers and zero. For example, if BLOCK_SIZE is 2^20 (1,048,576), then
   * BLOCK_RANGES would look something like [0,1048575], [1048576,2097151], [2097152,3145727], etc.
   */
  @VisibleForTesting
  public static final List<Range<Integer>> BLOCK_RANGES;

  static {
    final ImmutableList.Builder<Range<Integer>> blockRangesBuilder = ImmutableList.builder();

    // Calculate how many blocks we need to create to cover every possible 32-bit number.
    final int numberOfBlocks = (int) (Math.pow(2, 32) / BLOCK_SIZE);

    // The int multiplication wraps around, so the second half of the blocks covers the negative
    // numbers. The outermost blocks are trimmed to stay within [-2147483646, 2147483646].
    IntStream.range(0, numberOfBlocks)
        .mapToObj(
            index -> {
              // Index 2048 multiplies to 2^31, which wraps to -2147483648, so the list runs 0
              // upward to the top block, then from the most negative block up to [-1048576, -1].
              // There are 4096 blocks in all.
              int min = BLOCK_SIZE * index;
              int max = min + BLOCK_SIZE - 1;
              // After trimming, the two outer blocks hold one id fewer than BLOCK_SIZE. For
              // example, the top block is [2146435072, 2147483646]. Ids outside these bounds are
              // never covered by any block.
              min = Integer.max(min, -2147483646);
              max = Integer.min(max, 2147483646);
              return Range.closed(min, max);
            })
        .forEach(blockRangesBuilder::add);
    BLOCK_RANGES = blockRangesBuilder.build();
  }

  /**
   * Map of the disjoint ranges for each type.
   *
   * <p>RangeMap is used here to make the look up of the block containing an id easier.
   */
  private final ImmutableMap<ShardedProcessObjectType, RangeMap<Integer, IdBlock>> idBlocksByType;

  public IdAllocations() {
    final ImmutableMap.Builder<ShardedProcessObjectType, RangeMap<Integer, IdBlock>> builder =
        ImmutableMap.builder();

    // Every enum value gets its own empty map, so the per-type lookups in this class find a map
    // for any non-null type.
    for (ShardedProcessObjectType type : ShardedProcessObjectType.values()) {
      // Builds maps of all the existing types
      // This is to ensure that get never returns null because of an unexpected type
      builder.put(type, TreeRangeMap.create());
    }

    this.idBlocksByType = builder.build();
  }

  /**
   * Collects the shards that have allocations.
   *
   * @return The set of shards that have at least one allocated block.
   */
  public Set<Integer> getShardsWithAllocations() {
    // Returns an empty set when nothing is allocated. A shard with blocks of several types appears
    // once.
    return get().stream().map(IdBlock::getShard).collect(Collectors.toSet());
  }

  /**
   * Adds an IdBlock to the idBlocks set.
   *
   * @param block The block to add to idBlocks. Does nothing if block is already in the set.
   * @throws AllocationConflictException Thrown if block conflicts with an existing allocated id in
   *     the block set.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public void add(final IdBlock block) throws AllocationConflictException {
    // Validation runs before put, so a rejected block leaves the map unchanged.
    this.validate(block);

    this.idBlocksByType.get(block.getObjectType()).put(block.asRange(), block);
  }

  /**
   * Retrieves the IdBlock with the given id for the specified type.
   *
   * @param id The id to search for.
   * @return The IdBlock with the given id for the specified type.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public IdBlock get(final int id, final ShardedProcessObjectType type) {
    // Returns null when no block of this type covers the id.
    return this.idBlocksByType.get(type).get(id);
  }

  /**
   * Retrieves all the IdBlocks of the specified type.
   *
   * @return The IdBlocks of the specified type.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public Collection<IdBlock> get(final ShardedProcessObjectType type) {
    // The result is a fresh list, so changing it does not affect the stored blocks.
    return new ArrayList<>(this.idBlocksByType.get(type).asMapOfRanges().values());
  }

  /**
   * Retrieves all the IdBlocks
   *
   * @return The IdBlocks of all types.
   */
  public Collection<IdBlock> get() {
    return this.idBlocksByType.values().stream()
        .flatMap(entry -> entry.asMapOfRanges().values().stream())
        .collect(Collectors.toList());
  }

  /**
   * Checks if the given block is valid and can be added in the set.
   *
   * @param newBlock The block to try and insert into the set.
   * @throws AllocationConflictException If the block conflicts with the existing allocated blocks.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public void validate(final IdBlock newBlock) throws AllocationConflictException {
    // A block's range must be one of the BLOCK_RANGES.
    Preconditions.checkArgument(
        BLOCK_RANGES.contains(newBlock.asRange()),
        "New block %s is not in the set of allowed id ranges.",
        newBlock);

    // Check whether the given block exactly matches a currently allocated block, if it exists.
    final IdBlock currentlyMappedBlock =
        this.idBlocksByType.get(newBlock.getObjectType()).asMapOfRanges().get(newBlock.asRange());
    // An equal block for the same range passes, so re-adding a stored block only replaces it with
    // an equal one. A block with the same range but different content, such as another shard,
    // conflicts.
    if ((currentlyMappedBlock != null) && !currentlyMappedBlock.equals(newBlock)) {
      throw new AllocationConflictException(newBlock, currentlyMappedBlock);
    }

  }

  /**
   * Finds the Range of the next available IdBlock for the specified type.
   *
   * <p>Note: The Range does not carry a shard, so methods that use the Range have to construct a
   * new IdBlock with that information.
   *
   * @param type The type to find a Range to return.
   * @return The Range for the next available IdBlock if there is one.
   * @throws IdSpaceExhaustedException In the case where there are no available ranges for the given
   *     type.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public Range<Integer> getNextAvailableRange(final ShardedProcessObjectType type)
      throws IdSpaceExhaustedException {
    final Map<Range<Integer>, IdBlock> ranges = this.idBlocksByType.get(type).asMapOfRanges();

    // The scan follows BLOCK_RANGES order, so free non-negative blocks are handed out before any
    // negative one. It checks at most 4096 ranges.
    final Optional<Range<Integer>> nextBlockRange =
        BLOCK_RANGES
            .stream()
            .filter(range -> !ranges.containsKey(range))
            .findFirst();

    return nextBlockRange.orElseThrow(() -> new IdSpaceExhaustedException(type));
  }

  /**
   * Creates the next available IdBlock for the given type.
   *
   * @param type The type to create the IdBlock for.
   * @param shard The shard to create the id block in.
   * @return The next available IdBlock
   * @throws IdSpaceExhaustedException In the case where there are no more ID's available for the
   *     given type.
   */
  public IdBlock generateNextAvailableBlock(final ShardedProcessObjectType type, final int shard) {
    // Find the next available range to use.
    final Range<Integer> nextAvailableRange = this.getNextAvailableRange(type);

    return IdBlock.builder()
        .setFirstId(nextAvailableRange.lowerEndpoint())
        .setLastId(nextAvailableRange.upperEndpoint())
        .setObjectType(type)
        .setShard(shard)
        .build();
  }

  /**
   * Returns the number of blocks allocated for a given type on a given shard.
   *
   * @param type The type to count the blocks for.
   * @param shard The shard to count the blocks for.
   * @return the number of blocks allocated for a given type on a given shard.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
  public long numBlocksAllocated(final ShardedProcessObjectType type, final int shard) {
    // Returns 0 when the type has no blocks on this shard.
    return this.idBlocksByType
        .get(type).asMapOfRanges().values().stream()
            .filter(b -> b.getShard() == shard)
            .count();
  }

  /** Signifies that there are no more free blocks for a given type. */
  public static class IdSpaceExhaustedException extends RuntimeException {

    private static final long serialVersionUID = 5228615818927615958L;

    public IdSpaceExhaustedException(final ShardedProcessObjectType type) {
      super(String.format("No more ID's available for type %s", type));
    }
  }
}
