package com.talsatra.komodo.util;

/**
 * Converts epoch times to kdb+ times, which count from 2000-01-01T00:00Z.
 */
public final class KDateTimeUtils {
  /**
   * 2000-01-01T00:00Z as milliseconds since 1970-01-01T00:00Z.
   */
  private static final long K_EPOCH_MILLIS = 946_684_800_000L;
  private static final double MILLIS_PER_DAY = 86_400_000d;

  private KDateTimeUtils() {
  }

  /**
   * @param epochMillis milliseconds since 1970-01-01T00:00Z
   * @return the kdb+ datetime: fractional days since 2000-01-01T00:00Z
   */
  public static double toKTimestamp(long epochMillis) {
    // e.g. 2000-01-02T12:00Z gives 1.5. Instants before 2000 give negative values.
    return (epochMillis - K_EPOCH_MILLIS) / MILLIS_PER_DAY;
  }

  /**
   * @param kTimestamp a kdb+ datetime, as given by {@link #toKTimestamp(long)}
   * @return the same instant as whole seconds since 2000-01-01T00:00Z
   */
  public static int toKIntegerTimestamp(double kTimestamp) {
    // Rounding to whole millis first absorbs double error. floorDiv then rounds down, so 1.5 days
    // gives 129600, and -0.5 s gives -1, not 0.
    return (int) Math.floorDiv(Math.round(kTimestamp * MILLIS_PER_DAY), 1000L);
  }
}
