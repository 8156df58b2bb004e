/*
 * Stream collectors that gather elements into Guava's immutable set and list, each delegating
 * straight to the shaded Guava library's own collector.
 */
package com.talsatra.komodo.util.function;

import java.util.stream.Collector;

import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableSet;

/**
 * Stream collectors into Guava's immutable collections.
 */
public final class ImmutableCollectionCollectors {

  private ImmutableCollectionCollectors() {
  }

  /**
   * The Guava set keeps first-encounter order and keeps only the first of any equal elements.
   */
  public static <T> Collector<T, ?, ImmutableSet<T>> toImmutableSet() {
    return ImmutableSet.toImmutableSet();
  }

  public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
    return ImmutableList.toImmutableList();
  }
}
