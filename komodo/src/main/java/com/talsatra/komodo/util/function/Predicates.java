/*
 * Exposes Predicate.negate as a static method so a negated method reference can be written inline.
 */
package com.talsatra.komodo.util.function;

import java.util.function.Predicate;

/**
 * Helpers for {@link Predicate}s.
 */
public final class Predicates {

  private Predicates() {
  }

  public static <T> Predicate<T> not(Predicate<T> predicate) {
    return predicate.negate();
  }
}
