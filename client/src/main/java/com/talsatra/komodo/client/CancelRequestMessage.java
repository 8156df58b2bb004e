/*
 * Immutable message carrying the ByteKey of a request to cancel, created through the static from
 * factory.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.util.ByteKey;
import com.google.auto.value.AutoValue;

import javax.annotation.concurrent.Immutable;

@AutoGson
@AutoValue
@Immutable
public abstract class CancelRequestMessage {

  public static CancelRequestMessage from(final ByteKey key) {
    return new AutoValue_CancelRequestMessage(key);
  }

  public abstract ByteKey getKey();

}
