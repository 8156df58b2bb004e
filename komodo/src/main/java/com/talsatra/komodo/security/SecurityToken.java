/*
 * Wraps token bytes in an immutable value compared by content. defaultToken always returns the
 * same shared instance of TOKEN_LENGTH bytes.
 */
package com.talsatra.komodo.security;

import com.talsatra.komodo.api.KipcConstants;

import java.util.Arrays;

import javax.annotation.concurrent.Immutable;

/**
 * The {@link KipcConstants#TOKEN_LENGTH} bytes a client writes first on every engine connection.
 */
@Immutable
public final class SecurityToken {
  private static final SecurityToken DEFAULT_TOKEN = new SecurityToken(new byte[KipcConstants.TOKEN_LENGTH]);

  private final byte[] bytes;

  private SecurityToken(byte[] bytes) {
    this.bytes = bytes;
  }

  public static SecurityToken defaultToken() {
    return DEFAULT_TOKEN;
  }

  public byte[] getBytes() {
    // Returns a copy, so callers cannot change the bytes inside the shared instance.
    return bytes.clone();
  }

  @Override
  public boolean equals(Object o) {
    // instanceof is false for null, so comparing with null returns false rather than throwing.
    return o instanceof SecurityToken && Arrays.equals(bytes, ((SecurityToken) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }
}
