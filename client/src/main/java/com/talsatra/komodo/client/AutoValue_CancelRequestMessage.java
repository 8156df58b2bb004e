/*
 * Holds one non-null ByteKey as an immutable value whose equality, hash code and text form all
 * come from that key, so two cancel messages with equal keys compare equal and hash alike.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.util.ByteKey;


final class AutoValue_CancelRequestMessage extends CancelRequestMessage {

  private final ByteKey key;

  AutoValue_CancelRequestMessage(
      ByteKey key) {
    // Refusing null here lets equals and hashCode dereference key without any further checks.
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
  }

  @Override
  public ByteKey getKey() {
    return key;
  }

  @Override
  public String toString() {
    return "CancelRequestMessage{"
        + "key=" + key
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CancelRequestMessage) {
      CancelRequestMessage that = (CancelRequestMessage) o;
      return this.key.equals(that.getKey());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= key.hashCode();
    return h$;
  }

}
