package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.EngineResponse;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * Decoder for {@link EngineResponse}
 */
public class EngineResponseDecoder extends KIPCFrameDecoder<EngineResponse> {

  @Override
  protected EngineResponse decode(ChannelHandlerContext ctx, KIPCHeader header, ByteBuf msg) {
    return decode(msg);
  }

  /**
   * Directly decode a buffer into an {@link EngineResponse}. Useful in the case where the response is the only thing contained in the buffer
   * @param msg message to decode
   * @return the decoded {@link EngineResponse}
   */
  public static EngineResponse decode(ByteBuf msg) {
    // The buffer is released even when decoding throws, so callers must not use or release msg
    // afterwards.
    try {
      // The full decoder must yield an Object array, otherwise this fails with ClassCastException.
      Object[] o = (Object[]) KPayloadDecoder.FULL_DECODER.apply(msg);
      return EngineResponse.from(o, msg.writerIndex());
    } finally {
      msg.release();
    }
  }

}
