package com.talsatra.komodo.util.kafka.mirror;

import komodo.shaded.com.google.common.collect.Iterables;
import komodo.shaded.com.google.common.primitives.Longs;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;

public class MirrorMakerUtils {
    /**
     * Header key carrying a record's offset on the source cluster.
     */
    public static final String SOURCE_OFFSET_HEADER = "SOURCE_OFFSET";

    /**
     * @param record the consumed record
     * @return the original offset of the record on the source cluster. For cluster that are directly consumed,
     * it will always be the message offset, for messages that come from MirrorMaker, use the header SOURCE_OFFSET
     */
    public static Long getSourceOffset(final ConsumerRecord<?, ?> record) {
        // If the header appears more than once, only the first one is used.
        final Header header = Iterables.getFirst(record.headers().headers(SOURCE_OFFSET_HEADER), null);
        // With no header, the record's own offset is returned. Otherwise the first 8 header bytes
        // are read big-endian, so bytes 00 00 00 00 00 00 01 00 give 256. Fewer than 8 bytes
        // throws IllegalArgumentException.
        return header == null ? record.offset() : Longs.fromByteArray(header.value());
    }
}
