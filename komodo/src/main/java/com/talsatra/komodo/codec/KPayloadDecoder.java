package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.codec.types.Signal;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableMap;
import komodo.shaded.com.google.common.primitives.Ints;

/**
 * Decoder for Kdb objects over the Kdb Inter Process Communication binary
 * protocol.
 * <p>
 * This class defaults to fully decoding when using the {@code FULL_DECODER} instance or calling
 * {@link #KPayloadDecoder()}
 * </p>
 * <p>
 * To partially decode (to avoid deserializing some objects), instead a predicate which takes the top level array index can be used.
 * </p>
 * <p>
 * NOTE: this does <strong>not</strong> release the passed in {@link ByteBuf}
 * </p>
 */
public class KPayloadDecoder implements Function<ByteBuf, Object> {

  private static final Predicate<IndexType> ALWAYS_TRUE = i -> true;
  private final Predicate<IndexType> topLevelArrayPredicate;

  public static final KPayloadDecoder FULL_DECODER = new KPayloadDecoder();

  /** Decodes the full message */
  public KPayloadDecoder() {
    this(ALWAYS_TRUE);
  }

  /**
   * Decodes the indexes that match the specified predicate, index can be thought of as the first dimension of message like so:
   * [0,[0,11,12,13],"string",2.0]
   * With this message, it is possible to only decode out a part of the message, the "string" above for example. Passing in the
   * predicate {@code t -> t.index==2} initializing the decoder to fully decode everything except top level indices that don't match
   * the predicate.
   * @param retainIndices indices to retain
   */
  public KPayloadDecoder(int ... retainIndices) {
    // Indices are matched only against top-level positions. Nested values inside a retained
    // element are always fully decoded.
    this.topLevelArrayPredicate = t -> Ints.asList(retainIndices).contains(t.index);
  }

  /**
   * See: {@link #KPayloadDecoder(int...)}
   */
  public KPayloadDecoder(Predicate<IndexType> predicate) {
    this.topLevelArrayPredicate = Preconditions.checkNotNull(predicate);
  }

  @Override
  public Object apply(ByteBuf buf) {
    // Records this decoder as the last user of the buffer for Netty leak tracing.
    buf.touch(this);
    return readNext(buf, this.topLevelArrayPredicate);
  }

  private Object readNext(ByteBuf buf, Predicate<IndexType> retain) {
    // Every value starts with a 4-byte type tag, and an unknown tag throws from Type.valueOf.
    Type type = Type.valueOf(buf.readInt());
    switch (type) {
      case INT: return buf.readInt();
      // Four bytes after the tag are skipped, so the 8-byte value starts eight bytes after the
      // tag.
      case DOUBLE: return readDouble(buf.skipBytes(4));
      case BYTE: return buf.readByte();
      case STRING: return readString(buf);
      case SIGNAL_OR_NIL: return readSignalOrNil(buf);
      case DICTIONARY: return readDictionary(buf, retain);
      case ARRAY: return readObjectArray(buf, retain);
      case INT_ARRAY: return readIntArray(buf);
      case DOUBLE_ARRAY: return readDoubleArray(buf);
      case BYTE_ARRAY: return readByteArray(buf);
      case STRING_ARRAY: return readStringArray(buf);

    }
    throw new DecoderException("Unknown type: " + type);
  }

  private static Double readDouble(ByteBuf buf) {
    // Read the next two integers
    long i0 = buf.readInt();
    long i1 = buf.readInt();
    // Depending on the endian of the buffer, determine the byte order of the double
    long doubleAsLongBits;
    if (buf.order() == ByteOrder.LITTLE_ENDIAN) {
      // In little-endian order the first int holds the low 32 bits. The mask stops a negative low
      // half from sign-extending into the high half; for example, i0 = -1 must add 0xFFFFFFFF, not
      // -1.
      doubleAsLongBits = (i1 << 32) + (0xFFFFFFFFL & i0);
    } else {
      doubleAsLongBits = (i0 << 32) + (0xFFFFFFFFL & i1);
    }
    return Double.longBitsToDouble(doubleAsLongBits);
  }

  private static void skipNext(ByteBuf buf) {
    Type type = Type.valueOf(buf.readInt());
    type.skip(buf);
  }

  private static int readSize(ByteBuf buf, int minElementSize) {
    int size = buf.readInt();
    // The multiply is done in long so that huge sizes cannot overflow. For example, a size of
    // 1,000,000 ints needs at least 4,000,000 readable bytes. A negative size is rejected
    // outright.
    if (size < 0 || (long) size * minElementSize > buf.readableBytes()) {
      throw new DecoderException("Invalid array size: " + size);
    }
    return size;
  }

  private static int[] readIntArray(ByteBuf buf) {
    int size = readSize(buf, 4);
    int[] result = new int[size];
    for (int i=0; i<size; i++) {
      result[i] = buf.readInt();
    }
    return result;
  }

  private static void skipArray(ByteBuf buf, int elementSize) {
    int size = readSize(buf, elementSize);
    buf.skipBytes(size * elementSize);
  }

  private static double[] readDoubleArray(ByteBuf buf) {
    int size = readSize(buf, 8);
    double[] result = new double[size];
    for (int i=0; i<size; i++) {
      result[i] = readDouble(buf);
    }
    return result;
  }

  private static byte[] readByteArray(ByteBuf buf) {
    int size = readSize(buf, 1);
    byte[] result = new byte[size];
    for (int i=0; i<size; i++) {
      result[i] = buf.readByte();
    }
    // A byte array is followed by one extra byte, and the BYTE_ARRAY skip function must consume
    // the same.
    buf.skipBytes(1);
    return result;
  }

  private static String[] readStringArray(ByteBuf buf) {
    int size = readSize(buf, 1);
    String[] result = new String[size];
    for (int i=0; i<size; i++) {
      result[i] = readString(buf);
    }
    return result;
  }

  private static void skipStringArray(ByteBuf buf) {
    int size = buf.readInt();
    for (int i=0; i<size; i++) {
      skipString(buf);
    }
  }

  private static String readString(ByteBuf buf) {
    // Strings are zero-terminated. The terminator is consumed but not returned. If no zero byte
    // remains, bytesBefore gives -1 and the allocation throws.
    int length = buf.bytesBefore((byte) 0);
    byte[] bytes = new byte[length];
    buf.readBytes(bytes);
    buf.skipBytes(1);
    return new String(bytes, KipcConstants.KIPC_STRING_CHARSET);
  }

  private static Object readSignalOrNil(ByteBuf buf) {
    int length = buf.bytesBefore((byte) 0);
    // An empty zero-terminated text decodes to null, and anything else decodes to a Signal.
    if (length == 0) {
      buf.skipBytes(1);
      return null;
    }
    byte[] bytes = new byte[length];
    buf.readBytes(bytes);
    buf.skipBytes(1);
    return Signal.of(new String(bytes, KipcConstants.KIPC_STRING_CHARSET));
  }

  private static void skipString(ByteBuf buf) {
    int length = buf.bytesBefore((byte) 0);
    buf.skipBytes(length +1);
  }

  // Each element is padded up to an 8 byte boundary
  private Object[] readObjectArray(ByteBuf buf, Predicate<IndexType> retain) {
    int size = readSize(buf, 4);
    Object[] result = new Object[size];
    for (int i=0; i<size; i++) {
      // Need to retain the index and type
      IndexType it = new IndexType(i, Type.valueOf(peekInt(buf)));
      if (retain.test(it)) {
        result[i] = readNext(buf, ALWAYS_TRUE);
      } else {
        skipNext(buf);
      }
      // This is some magic sauce, to skip bytes up to 8 byte boundary
      int mod = buf.readerIndex() % 8;
      buf.skipBytes(mod > 0 ? 8 - mod : 0);
    }
    return result;
  }

  private List<Object> readDictionary(ByteBuf buf, Predicate<IndexType> retain) {
    Object [] objects = readObjectArray(buf, retain);
    // Dictionaries share the array layout. The result is a fixed-size list backed by the array.
    return Arrays.asList(objects);
  }

  private static void skipObjectArray(ByteBuf buf) {
    int size = buf.readInt();
    for (int i=0; i<size; i++) {
      skipNext(buf);
      // This is some magic sauce, to skip bytes up to 8 byte boundary
      int mod = buf.readerIndex() % 8;
      buf.skipBytes(mod > 0 ? 8 - mod : 0);
    }
  }

  /**
   * Tags must be unique, since the lookup map is keyed by tag. Each skip function must consume
   * exactly what the matching reader consumes, or later elements are misread.
   */
  public enum Type {
    INT_ARRAY(-1, bb -> skipArray(bb, 4)),
    DOUBLE_ARRAY(-2, bb -> skipArray(bb, 8)),
    BYTE_ARRAY(-3, bb -> {
      skipArray(bb, 1);
      bb.skipBytes(1);
    }),
    STRING_ARRAY(-4, KPayloadDecoder::skipStringArray),
    ARRAY(0, KPayloadDecoder::skipObjectArray),
    INT(1, bb -> bb.skipBytes(4)),
    DOUBLE(2, bb -> bb.skipBytes(8)),
    BYTE(3, bb -> bb.skipBytes(1)),
    STRING(4, KPayloadDecoder::skipString),
    DICTIONARY(5, KPayloadDecoder::skipObjectArray),
    SIGNAL_OR_NIL(6, KPayloadDecoder::skipString);

    private static final ImmutableMap<Integer, Type> enums;

    static {
      ImmutableMap.Builder<Integer, Type> builder = ImmutableMap.builder();
      for (final Type type : Type.values()) {
        builder.put(type.getValue(), type);
      }
      enums = builder.build();
    }

    private final int value;
    private final Consumer<ByteBuf> skipFn;

    Type(int value, Consumer<ByteBuf> skipFn) {
      this.value = value;
      this.skipFn = Preconditions.checkNotNull(skipFn);
    }

    public int getValue() {
      return value;
    }

    void skip(ByteBuf bb) {
      skipFn.accept(Preconditions.checkNotNull(bb));
    }

    static Type valueOf(int value) {
      Type type = enums.get(value);
      if (type == null) {
        throw new IllegalArgumentException("Unable to find Type with value " + value);
      }
      return type;
    }
  }


  private static int peekInt(ByteBuf buf) {
    // The slice has its own indices, so reading from it leaves the reader index of buf unchanged.
    return buf.slice(buf.readerIndex(), 4).readInt();
  }

  public static class IndexType {
    public final int index;
    public final Type type;

    public IndexType(int index, Type type) {
      this.index = index;
      this.type = type;
    }
  }
}
