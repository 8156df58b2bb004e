package com.talsatra.komodo.util.concurrent;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.util.concurrent.Uninterruptibles;

public final class MoreUninterruptibles {

  private MoreUninterruptibles() {

  }

  /**
   * Sleeps for a given duration.
   *
   * @param sleepFor : The duration of sleep.
   */
  public static void sleepUninterruptibly(Duration sleepFor) {
    // Duration.toNanos throws ArithmeticException when the duration overflows a long count of
    // nanoseconds.
    Uninterruptibles.sleepUninterruptibly(sleepFor.toNanos(), TimeUnit.NANOSECONDS);
  }
}
