package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.SyncMode;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoder for {@link EngineRequest} objects for use with Netty
 * <p>
 *   Does not handle segmenting the request into multiple packets, the allocated {@link ByteBuf} is expected to grow accordingly
 * </p>
 */
public class EngineRequestEncoder extends MessageToByteEncoder<EngineRequest> {

  private static final Logger LOG = LoggerFactory.getLogger(EngineRequestEncoder.class);
  private static final int DEFAULT_WARNING_THRESHOLD_BYTES = 10 * 1024 * 1024;
  private final int warningThreshold;

  public EngineRequestEncoder() {
    this(DEFAULT_WARNING_THRESHOLD_BYTES);
  }

  public EngineRequestEncoder(int warningThreshold) {

    this.warningThreshold = warningThreshold;
  }

  @SuppressWarnings("resource")
  @Override
  protected void encode(ChannelHandlerContext ctx, EngineRequest msg, ByteBuf out) {

    // Write the header to the buffer
    // We are assuming a contiguous allocation (of the size we provide) in ByteBuf allocator
    int headerOffset = out.writerIndex();
    try {
      KPayloadEncoder payloadEncoder = new KPayloadEncoder(out);
      payloadEncoder.header();
      payloadEncoder.writeK(msg.createAPIRequest());
    } catch (OutOfMemoryError error) {
      // A direct buffer that cannot grow surfaces as OutOfMemoryError. It is wrapped together with
      // the byte count reached so far.
      throw new DirectMemoryExhaustedException(msg, out.writerIndex(), error);
    }

    // Log a warning if the request is too big
    if (out.writerIndex() > warningThreshold) {
      LOG.warn("Request {}.{} to engine {} (shard {}) is {} bytes",
              new Object[] {msg.getInterfaceName(), msg.getFunctionName(), msg.getEngineTopologyName(), msg.getShard(), out.writerIndex()});
    }

    // Updating the size field uses the assumption that the ByteBuf writerIndex before writing the header
    // is equal to the first byte of the header
    KIPCHeader.fromParts(out.order(), SyncMode.SYNCHRONOUS.getValue(), out.writerIndex()- headerOffset - KIPCHeader.HEADER_SIZE)
        .writeToOffset(out, headerOffset);
  }
}
