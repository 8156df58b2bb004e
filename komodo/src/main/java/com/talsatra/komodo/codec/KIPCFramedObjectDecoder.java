package com.talsatra.komodo.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * Default Decoder for turning incoming bytes from KDB into the corresponding object.
 * This differs from {@link KIPCFrameDecoder} in that it uses {@link KPayloadDecoder#FULL_DECODER }
 * in the implemented {@link KIPCFrameDecoder#decode(ChannelHandlerContext, KIPCHeader, ByteBuf)} method
 */
public class KIPCFramedObjectDecoder extends KIPCFrameDecoder<Object> {

  @Override
  protected Object decode(ChannelHandlerContext ctx, KIPCHeader header, ByteBuf msg) {

    try {
      // Every decoded value is copied into new arrays or strings, so the result holds no reference
      // to msg after release.
      return KPayloadDecoder.FULL_DECODER.apply(msg);
    } finally {
      // KPayloadDecoder never releases its input, so release happens here, even when decoding
      // throws.
      msg.release();
    }
  }
}
