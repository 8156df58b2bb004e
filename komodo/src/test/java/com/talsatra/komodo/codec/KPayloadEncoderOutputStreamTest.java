/*
 * Tests KPayloadEncoderOutputStream, which writes kdb+ values to an OutputStream in a given byte
 * order, and two KIPCUtils helpers. After the header and after each value the byte count stays a
 * multiple of eight and equals what reached the stream.
 */
package com.talsatra.komodo.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatra.komodo.codec.types.Signal;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KPayloadEncoderOutputStreamTest {

  @Test
  void writesByteOrderHeaderAndKeepsObjectsOnEightByteBoundaries() {
    for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      KPayloadEncoderOutputStream encoder = new KPayloadEncoderOutputStream(out, order);
      // The header alone takes 8 bytes.
      encoder.header();
      assertEquals(8, encoder.bytesWritten());
      byte[] header = Arrays.copyOf(out.toByteArray(), 8);
      assertArrayEquals(order == ByteOrder.BIG_ENDIAN
          ? new byte[] {-1, -1, -1, -3, 0, 0, 0, 1} : new byte[] {-3, -1, -1, -1, 1, 0, 0, 0}, header);

      // Values are padded, so the total after each write is a multiple of 8.
      encoder.writeK("abc");
      assertEquals(0, encoder.bytesWritten() % 8);
      encoder.writeK(new Object[] {1, "xy", new int[] {1, 2, 3}});
      assertEquals(0, encoder.bytesWritten() % 8);
      assertEquals(out.size(), encoder.bytesWritten());
      // The four bytes at offset 16 must equal convertIntToBytes(4) in the same byte order.
      assertArrayEquals(KPayloadEncoderOutputStream.convertIntToBytes(4, order), Arrays.copyOfRange(out.toByteArray(), 16, 20));
    }
  }

  @Test
  void refusesSignals() {
    KPayloadEncoderOutputStream encoder = new KPayloadEncoderOutputStream(new ByteArrayOutputStream(), ByteOrder.BIG_ENDIAN);
    // Signals and types the encoder does not handle, such as StringBuilder, are refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> encoder.writeK(Signal.of("type")));
    assertThrows(IllegalArgumentException.class, () -> encoder.writeK(new StringBuilder()));
  }

  @Test
  void fullFunctionNameQualifiesUnlessAlreadyQualified() {
    // A short name gets ".a.p.", the app and a dot; a trailing dot on the app is not doubled, a
    // null app leaves the app out, and a name starting with "." is kept as it is.
    assertEquals(".a.p.app.fn", KIPCUtils.fullFunctionName("fn", "app"));
    assertEquals(".a.p.app.fn", KIPCUtils.fullFunctionName("fn", "app."));
    assertEquals(".a.p.fn", KIPCUtils.fullFunctionName("fn", null));
    assertEquals(".q.fn", KIPCUtils.fullFunctionName(".q.fn", "app"));
  }

  @Test
  void toKipcMessagePrependsTheHeader() {
    ByteBuf payload = Unpooled.buffer().order(ByteOrder.LITTLE_ENDIAN).writeInt(7);
    ByteBuf message = KIPCUtils.toKIPCMessage(KIPCHeader.fromParts(ByteOrder.LITTLE_ENDIAN, (byte) 1, 4), payload);
    // 8 header bytes plus the 4-byte payload make 12.
    assertEquals(12, message.readableBytes());
    KIPCHeader header = KIPCHeader.from(message);
    assertEquals(ByteOrder.LITTLE_ENDIAN, header.getByteOrder());
    assertEquals(1, header.getFourthHeaderByte());
    assertEquals(4, header.getSize());
    // The payload follows the header and is read little-endian, as it was written.
    assertEquals(7, message.readIntLE());
  }
}
