/*
 * Wraps one long id as a value: two TransactionIds are equal when their ids match. The hash folds
 * the id's high and low 32 bits, so id 5 hashes to 1000003 ^ 5 = 1000006.
 */
package com.talsatra.komodo.api;

final class AutoValue_TransactionId extends TransactionId {

  private final long id;

  AutoValue_TransactionId(
      long id) {
    this.id = id;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TransactionId) {
      TransactionId that = (TransactionId) o;
      return this.id == that.getId();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (int) ((id >>> 32) ^ id);
    return h$;
  }

}
