/*
 * Tests IdAllocations and IdBlock: handing out id blocks per object type, looking them up,
 * refusing conflicts, and the kdb+ dictionary form of blocks. Generating a block does not record
 * it; only add does, so numbering advances only after each add. Dictionaries are checked both
 * directly and after a round trip through the payload encoder and decoder.
 */
package com.talsatra.komodo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.api.exceptions.AllocationConflictException;
import com.talsatra.komodo.codec.KPayloadDecoder;
import com.talsatra.komodo.codec.KPayloadEncoder;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IdAllocationsTest {

  @Test
  void generatesBlocksInOrderPerTypeAndFindsThemById() throws AllocationConflictException {
    // The first PROCESS block on shard 2 spans 0 to BLOCK_SIZE - 1; once it is added, the next one
    // starts at BLOCK_SIZE.
    IdAllocations allocations = new IdAllocations();
    IdBlock first = allocations.generateNextAvailableBlock(ShardedProcessObjectType.PROCESS, 2);
    assertEquals(0, first.getFirstId());
    assertEquals(IdAllocations.BLOCK_SIZE - 1, first.getLastId());
    allocations.add(first);
    IdBlock second = allocations.generateNextAvailableBlock(ShardedProcessObjectType.PROCESS, 3);
    assertEquals(IdAllocations.BLOCK_SIZE, second.getFirstId());
    allocations.add(second);
    // Adding the same block a second time throws nothing, and it is still counted once: two
    // PROCESS blocks are seen below.
    allocations.add(second);
    // Numbering is kept per object type, so TASK still starts at 0 after PROCESS has used two
    // blocks.
    assertEquals(0, allocations.generateNextAvailableBlock(ShardedProcessObjectType.TASK, 1).getFirstId());

    // Any id inside a block's range finds that block; BLOCK_SIZE + 17 lies in the second block.
    assertEquals(second, allocations.get(IdAllocations.BLOCK_SIZE + 17, ShardedProcessObjectType.PROCESS));
    // A type with no added blocks gives null rather than an exception.
    assertEquals(null, allocations.get(17, ShardedProcessObjectType.TASK));
    // Counts are kept per type and shard: shard 2 holds one PROCESS block and no TASK blocks.
    assertEquals(1, allocations.numBlocksAllocated(ShardedProcessObjectType.PROCESS, 2));
    assertEquals(0, allocations.numBlocksAllocated(ShardedProcessObjectType.TASK, 2));
    assertEquals(Set.of(2, 3), allocations.getShardsWithAllocations());
    assertEquals(2, allocations.get(ShardedProcessObjectType.PROCESS).size());
  }

  @Test
  void refusesConflictingAndMisalignedBlocks() throws AllocationConflictException {
    IdAllocations allocations = new IdAllocations();
    IdBlock block = allocations.generateNextAvailableBlock(ShardedProcessObjectType.NOTE, 1);
    allocations.add(block);
    // The same id range on a different shard is a conflict and is refused with
    // AllocationConflictException.
    assertThrows(AllocationConflictException.class, () -> allocations.add(block.toBuilder().setShard(2).build()));
    // A range ending at 10 instead of at the end of a full block is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> allocations.add(block.toBuilder().setLastId(10).build()));
  }

  @Test
  void blockBuilderRefusesReversedRangeAndNegativeShard() {
    // The builder keeps its state: the first build fails on first id 5 above last id 4, and the
    // second fixes the range but fails on shard -1.
    IdBlock.Builder builder = IdBlock.builder().setObjectType("P").setFirstId(5).setLastId(4).setShard(0);
    assertThrows(IllegalArgumentException.class, builder::build);
    assertThrows(IllegalArgumentException.class, () -> builder.setLastId(6).setShard(-1).build());
  }

  @Test
  void kipcDictionaryRoundTripsThroughTheCodec() {
    // The object type may be given as the enum or as a raw string such as "ACr".
    IdBlock a = IdBlock.builder().setObjectType(ShardedProcessObjectType.EXPRESSION).setFirstId(0).setLastId(9).setShard(1).build();
    IdBlock b = IdBlock.builder().setObjectType("ACr").setFirstId(10).setLastId(19).setShard(4).build();
    // toKipcDictionary turns blocks into columns, and parsing gives them back in the same order.
    List<Object> dictionary = IdBlock.toKipcDictionary(a, b);
    assertEquals(List.of(a, b), new ArrayList<>(IdBlock.fromKipcDictionary(dictionary)));
    assertEquals(List.of(a), new ArrayList<>(IdBlock.fromKipcDictionary(a.toKipcDictionary())));

    // The encoder and decoder round trip must give the same blocks as parsing the Java-built
    // dictionary.
    KPayloadEncoder encoder = new KPayloadEncoder(Unpooled.buffer());
    encoder.writeK(dictionary);
    @SuppressWarnings("unchecked")
    List<Object> decoded = (List<Object>) KPayloadDecoder.FULL_DECODER.apply(encoder.getByteBuf());
    assertEquals(List.of(a, b), new ArrayList<>(IdBlock.fromKipcDictionary(decoded)));
    assertTrue(IdBlock.fromKipcDictionary(List.of()).isEmpty());
  }

  @Test
  void malformedDictionariesAreRefused() {
    List<Object> dictionary = IdBlock.toKipcDictionary(
        IdBlock.builder().setObjectType("P").setFirstId(0).setLastId(9).setShard(1).build());
    // Dropping one of the four columns makes the dictionary invalid.
    assertThrows(IllegalArgumentException.class, () -> IdBlock.fromKipcDictionary(dictionary.subList(0, 3)));
    List<Object> unequal = new ArrayList<>(dictionary);
    // Replacing the fourth column with a two-value shard column while the others hold one value
    // gives columns of unequal length, which is refused.
    unequal.set(3, new Object[] {"shard", new int[] {1, 2}});
    assertThrows(IllegalArgumentException.class, () -> IdBlock.fromKipcDictionary(unequal));
  }
}
