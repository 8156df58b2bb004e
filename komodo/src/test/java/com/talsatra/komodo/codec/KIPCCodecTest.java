/*
 * Tests the kdb+ IPC codec end to end on Netty EmbeddedChannels. Requests go through
 * EngineRequestEncoder and come back through KIPCFramedObjectDecoder, and responses are framed by
 * the helpers and decoded by EngineResponseDecoder. It also covers frames split across reads,
 * partial decoding, dictionaries, nil and refused input. The payload and frame helpers build
 * frames with a chosen byte order, so decoding is checked for both orders.
 */
package com.talsatra.komodo.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.SimpleEngineCredentials;
import com.talsatra.komodo.api.SyncMode;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.util.UUIDUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class KIPCCodecTest {

  /**
   * The values cover a string, an int, a double, int, double, byte and string arrays including an
   * empty string, a nested mixed list and a null.
   */
  private static final Object[] PARAMS = {
      "text", 42, 2.5, new int[] {1, -2, 3}, new double[] {0.5, -1.25},
      new byte[] {1, 2, 3}, new String[] {"a", "", "ccc"}, new Object[] {7, new Object[] {"deep", 1.0}}, null
  };

  @Test
  void requestEncodedByEngineRequestEncoderDecodesToItsApiArray() {
    EngineRequest request = EngineRequest.builder()
        .setFunctionName("echo")
        .setInterfaceName("GENERAL")
        .setEngineTopologyName("process-execution")
        .setShard(3)
        .setUpdateFlag(true)
        .setTransactionId(TransactionId.from(5_000_000_000L))
        .setParams(PARAMS)
        .setCredentials(new SimpleEngineCredentials("alice", "uuid-1", 4))
        .clientRequest();

    EmbeddedChannel encoder = new EmbeddedChannel(new EngineRequestEncoder());
    assertTrue(encoder.writeOutbound(request));
    ByteBuf frame = encoder.readOutbound();
    // The header is read from a duplicate so the frame's reader index stays at 0 for the decoder.
    KIPCHeader header = KIPCHeader.from(frame.duplicate());
    // The size in the header counts only the payload bytes after HEADER_SIZE.
    assertEquals(frame.readableBytes() - KIPCHeader.HEADER_SIZE, header.getSize());
    assertEquals(SyncMode.SYNCHRONOUS.getValue(), header.getFourthHeaderByte());

    EmbeddedChannel decoder = new EmbeddedChannel(new KIPCFramedObjectDecoder());
    decoder.writeInbound(frame);
    Object[] decoded = decoder.readInbound();
    assertArrayEquals(request.createAPIRequest(), decoded);
    // The framed decoder releases the frame it consumes, so the reference count drops to 0.
    assertEquals(0, frame.refCnt());
  }

  @Test
  void responseFrameDecodesToEqualEngineResponseInBothByteOrders() {
    for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
      // The value is set to a plain string and the change log to 0 so the expected response
      // compares cleanly by equals.
      EngineResponse response = sampleResponse().toBuilder().setValue("result").setChangeLog(0).build();
      EmbeddedChannel decoder = new EmbeddedChannel(new EngineResponseDecoder());
      decoder.writeInbound(frame(response.createAPIResponse(), order));
      EngineResponse decoded = decoder.readInbound();
      // The size is known only after decoding, so it is copied from the decoded response into the
      // expected one.
      assertEquals(response.toBuilder().setSize(decoded.getSize()).build(), decoded, order.toString());
    }
  }

  @Test
  void frameSplitAcrossReadsIsReassembled() {
    EngineResponse response = sampleResponse();
    ByteBuf whole = frame(response.createAPIResponse(), ByteOrder.LITTLE_ENDIAN);
    EmbeddedChannel decoder = new EmbeddedChannel(new EngineResponseDecoder());
    int half = whole.readableBytes() / 2;
    // Three bytes are too few for a header, and the first half is not a whole frame, so neither
    // write produces output.
    assertTrue(!decoder.writeInbound(whole.readRetainedSlice(3)));
    assertTrue(!decoder.writeInbound(whole.readRetainedSlice(half)));
    // Only the last piece completes the frame, and that write yields the decoded response.
    assertTrue(decoder.writeInbound(whole.readRetainedSlice(whole.readableBytes())));
    EngineResponse decoded = decoder.readInbound();
    assertArrayEquals(PARAMS, (Object[]) decoded.getValue());
    // Each slice was retained for the channel to release, so the test releases the original buffer
    // itself.
    whole.release();
  }

  @Test
  void partialDecoderKeepsOnlyTheRequestedTopLevelEntries() {
    ByteBuf payload = payload(new Object[] {0, new int[] {11, 12}, "string", 2.0}, ByteOrder.BIG_ENDIAN);
    // The decoder with arguments 2 and 3 keeps only those top-level entries and leaves the others
    // null.
    Object[] decoded = (Object[]) new KPayloadDecoder(2, 3).apply(payload);
    assertArrayEquals(new Object[] {null, null, "string", 2.0}, decoded);
  }

  @Test
  void dictionaryDecodesToList() {
    // A two-item list of keys and values is written as a dictionary and decodes to a List whose
    // first item is the key array.
    ByteBuf payload = payload(Arrays.asList(new String[] {"k"}, new Object[] {"v"}), ByteOrder.BIG_ENDIAN);
    List<?> decoded = (List<?>) KPayloadDecoder.FULL_DECODER.apply(payload);
    assertArrayEquals(new String[] {"k"}, (String[]) decoded.get(0));
  }

  @Test
  void decoderRefusesUnknownTypeAndOversizedArray() {
    // Type code 99 is not a known type and is refused with IllegalArgumentException.
    ByteBuf unknown = Unpooled.buffer().writeInt(99).writeInt(0);
    assertThrows(IllegalArgumentException.class, () -> KPayloadDecoder.FULL_DECODER.apply(unknown));

    // An int array that declares 1000 elements but holds one is refused with DecoderException.
    ByteBuf oversized = Unpooled.buffer().writeInt(KPayloadDecoder.Type.INT_ARRAY.getValue()).writeInt(1000).writeInt(1);
    assertThrows(DecoderException.class, () -> KPayloadDecoder.FULL_DECODER.apply(oversized));
  }

  @Test
  void nilDecodesAsNull() {
    // A null value is encoded as nil and decodes back to null.
    assertNull(KPayloadDecoder.FULL_DECODER.apply(payload(null, ByteOrder.BIG_ENDIAN)));
  }

  private static EngineResponse sampleResponse() {
    return EngineResponse.builder()
        .setValue(PARAMS)
        .setUpdated(true)
        .setTransactionId(TransactionId.from(77))
        .setFirstTransactionTimestamp(12)
        .setDuration(1.5)
        .setDifferenceUsed(2.0)
        .setTotalUsed(3.0)
        .setDifferenceAllocated(4.0)
        .setTotalAllocated(5.0)
        .setChangeLog(new Object[] {"change"})
        .setStatusCode(EngineResponse.StatusCode.OK.getCode())
        .setRetryData(0)
        .setCorrelationId(UUIDUtils.uuidToByteArray(UUID.randomUUID()))
        .build();
  }

  private static ByteBuf payload(Object value, ByteOrder order) {
    // The byte order is set on the buffer before encoding, so every value is written in that
    // order.
    KPayloadEncoder encoder = new KPayloadEncoder(Unpooled.buffer().order(order));
    encoder.writeK(value);
    return encoder.getByteBuf();
  }

  private static ByteBuf frame(Object value, ByteOrder order) {
    ByteBuf payload = payload(value, order);
    // The header's fourth byte is 0 here, and its size is the payload length.
    return KIPCUtils.toKIPCMessage(KIPCHeader.fromParts(order, (byte) 0, payload.readableBytes()), payload);
  }
}
