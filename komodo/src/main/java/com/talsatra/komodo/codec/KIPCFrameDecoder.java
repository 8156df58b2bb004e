package com.talsatra.komodo.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;

/**
 * Default Decoder for turning incoming bytes from KDB into the corresponding object.
 * This does not decode the payload itself, subclasses decode the payload buffer with the corresponding payload decoder,
 * either entirely or selectively.
 * <p>
 * Essentially a glorified shim to {@link LengthFieldBasedFrameDecoder} to handle message length and whether or not a full message has been read.
 * </p>
 * <p>
 * NOTE: the remaining refCnt is the responsibility of the next item in the pipeline. If a message is never decoded to a new object then {@link ByteBuf#release()} must be called.
 * </p>
 */
public abstract class KIPCFrameDecoder<T> extends LengthFieldBasedFrameDecoder {

  /**
   * Frames have no practical size limit; the length is the 4 bytes that follow the 4 flag bytes.
   */
  private static final int MAX_FRAME_LENGTH = Integer.MAX_VALUE;
  private static final short LENGTH_FIELD_LENGTH = 4;
  private static final short LENGTH_FIELD_OFFSET = 4;


  public KIPCFrameDecoder() {

    super(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET, LENGTH_FIELD_LENGTH);

  }

  /**
   * The length's byte order differs per message, so the fixed order given to the superclass cannot
   * be used.
   */
  @Override
  protected long getUnadjustedFrameLength(ByteBuf buf, int offset, int length, ByteOrder order)
  {
    /**
     * Here we read the byte order from the first header byte instead
     * of hard coding it
     */
    order = KIPCHeader.order(buf.getByte(offset - LENGTH_FIELD_OFFSET));
    return super.getUnadjustedFrameLength(buf, offset, length, order);
  }

  @Override
  protected Object decode(ChannelHandlerContext ctx, ByteBuf in)
      throws Exception
  {
    // Null means a full frame has not arrived yet, so nothing is emitted until more bytes come in.
    Object obj = super.decode(ctx, in);
    if (obj == null) {
      return null;
    }
    ByteBuf decoded = (ByteBuf)obj;
    KIPCHeader header = KIPCHeader.from(decoded);
    // A non-positive size produces no message, so the frame is released here because nothing else
    // will own it.
    if (header.getSize() <= 0) {
      decoded.release();
      return null;
    }
    // The frame holds the 8 header bytes plus size bytes, e.g. size 100 gives 108, so this slice
    // is the whole payload and shares the frame's reference count.
    ByteBuf msg = decoded.readSlice(header.getSize());

    // These are likely to be pooled, so do not hold them for long so they can be cleaned up
    return decode(ctx, header, msg.order(header.getByteOrder()));
  }

  /**
   * Build the {@link ByteBuf} object arguments into a {@code T}.
   * <p>NOTE: the remaining refCnt is the responsibility of the next item in the pipeline. If a message is never decoded to a new object then {@link ByteBuf#release()} must be called.
   * @param ctx Channel handler context
   * @param header header that was read from the buffer
   * @param msg ByteBuf message. This object is now owned by the consumer, therefore must be destroyed if it is ultimately unused or consumed into a new object.
   * @return new T constructed from the frame
   */
  protected abstract T decode(ChannelHandlerContext ctx, KIPCHeader header, ByteBuf msg);
}
