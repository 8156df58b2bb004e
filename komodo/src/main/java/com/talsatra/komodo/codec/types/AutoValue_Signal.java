/*
 * Immutable Signal holding a non-null text value and a terminal flag, with equality and hashing
 * based on both fields.
 */
package com.talsatra.komodo.codec.types;

final class AutoValue_Signal extends Signal {

  private final String value;
  private final boolean terminal;
  private static final long serialVersionUID = 1L;

  AutoValue_Signal(
      String value,
      boolean terminal) {
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
    this.terminal = terminal;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean isTerminal() {
    return terminal;
  }

  @Override
  public String toString() {
    return "Signal{"
        + "value=" + value
        + ", terminal=" + terminal
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any Signal through its getters, so two Signal implementations with the same
    // value and flag are equal.
    if (o instanceof Signal) {
      final Signal that = (Signal) o;
      return (this.value.equals(that.getValue()))
           && (this.terminal == that.isTerminal());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= value.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values that Boolean.hashCode returns for true and false.
    h$ ^= terminal ? 1231 : 1237;
    return h$;
  }

}
