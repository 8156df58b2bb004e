/*
 * Checks that getSourceOffset prefers the source-offset header, written as an 8-byte big-endian
 * long, over the record's own offset, and falls back to that offset when the header is absent.
 */
package com.talsatra.komodo.util.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatra.komodo.util.kafka.mirror.MirrorMakerUtils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

import komodo.shaded.com.google.common.primitives.Longs;

class MirrorMakerUtilsTest {

  @Test
  void sourceOffsetFromHeaderOrOwnOffset() {
    ConsumerRecord<Void, byte[]> mirrored = new ConsumerRecord<>("t", 0, 5L, null, new byte[0]);
    mirrored.headers().add(MirrorMakerUtils.SOURCE_OFFSET_HEADER, Longs.toByteArray(4242L));
    assertEquals(4242L, MirrorMakerUtils.getSourceOffset(mirrored));
    // This record has no header, so its own offset 9 comes back.
    assertEquals(9L, MirrorMakerUtils.getSourceOffset(new ConsumerRecord<>("t", 0, 9L, null, new byte[0])));
  }
}
