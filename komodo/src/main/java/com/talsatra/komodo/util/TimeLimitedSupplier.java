package com.talsatra.komodo.util;

import com.talsatra.komodo.util.concurrent.MoreUninterruptibles;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import komodo.shaded.com.google.common.base.Preconditions;

/**
 * Helper to retry a potentially-blocking supplier up until some time limit
 */
public class TimeLimitedSupplier<T> {
  private final Supplier<T> supplier;

  public TimeLimitedSupplier(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  /**
   * Repeatedly get and return the value of {@code supplier} until {@code timeLimit} elapses or a
   * non-null value is returned, whichever comes first.  Retries are delayed for {@code
   * retryBackoff}.
   */
  public Optional<T> get(Duration timeLimit, Duration retryBackoff) {
    Preconditions.checkArgument(!timeLimit.isNegative(), "timeout must be non-negative");
    Preconditions.checkArgument(!retryBackoff.isNegative(),
        "retry backoff must be non-negative");

    final Instant deadline = Instant.now().plus(timeLimit);
    // allow one attempt in case {@code timeLimit} is 0
    do {
      // A null from the supplier counts as not ready yet and triggers another try.
      Optional<T> result = Optional.ofNullable(supplier.get());
      if (result.isPresent()) {
        return result;
      }
      // The sleep also follows the last failed try, so the call can overrun timeLimit by one
      // backoff. With a 1s limit and 400ms backoff, tries run near 0, 0.4 and 0.8s and the call
      // returns empty near 1.2s.
      MoreUninterruptibles.sleepUninterruptibly(retryBackoff);
    } while (!isExpired(deadline));
    // deadline has elapsed
    return Optional.empty();
  }

  private boolean isExpired(Instant deadline) {
    return Instant.now().isAfter(deadline);
  }
}
