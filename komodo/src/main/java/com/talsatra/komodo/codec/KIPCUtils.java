/*
 * Static helpers for the KIPC wire format. They write an int in a chosen byte order, join a header
 * and a payload into one message buffer, and qualify function names.
 */
package com.talsatra.komodo.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.CompositeByteBuf;

import java.nio.ByteOrder;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.base.Strings;

public final class KIPCUtils {

  private KIPCUtils() {}

  public static final String DOT_A_DOT_P_DOT = ".a.p.";

  public static ByteBuf writeInt(ByteOrder sourceOrder, ByteBuf out, int i) {
    // When sourceOrder differs from the buffer's order, the int is byte-swapped first, so its
    // bytes land in sourceOrder.
    out.writeInt(sourceOrder == out.order() ? i : ByteBufUtil.swapInt(i));
    return out;
  }

  public static ByteBuf toKIPCMessage(KIPCHeader header, ByteBuf payload) {
    // Create a composite buffer
    CompositeByteBuf result = payload.alloc().compositeBuffer(2);
    ByteBuf headers = header.asByteBuf(payload.order());
    // The extra reference belongs to the composite, so the caller must still release its own
    // reference to the payload.
    payload.retain();
    result.addComponents(headers, payload);
    Preconditions.checkState(headers.order() == payload.order());
    // Setting the writer index to the sum of both parts makes every header and payload byte
    // readable.
    result.writerIndex(headers.writerIndex() + payload.writerIndex());
    return result.order(headers.order());
  }

  public static String fullFunctionName(String func, String appName) {
    // An empty func throws here from charAt(0).
    if (func.charAt(0) == '.') {
      //fully qualified function if it starts with a dot
      return func;
    }
    StringBuilder fullName = new StringBuilder().append(DOT_A_DOT_P_DOT);
    // For example, "f" with appName "x" gives ".a.p.x.f". With "x." no extra dot is added, and a
    // null or empty appName gives ".a.p.f".
    if (!Strings.isNullOrEmpty(appName)) {
      fullName.append(appName);
      if(!appName.endsWith(".")){
        fullName.append(".");
      }
    }
    return fullName.append(func).toString();
  }
}
