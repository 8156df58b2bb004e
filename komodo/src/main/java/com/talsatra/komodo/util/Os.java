package com.talsatra.komodo.util;

import java.util.Locale;

/**
 * Tells which operating system this JVM runs on, from the {@code os.name} system property.
 */
public final class Os {

  private Os() {
  }

  public static boolean isWindows() {
    return osName().startsWith("windows");
  }

  public static boolean isMac() {
    return osName().startsWith("mac");
  }

  private static String osName() {
    // A missing property reads as "", so both checks return false. ROOT locale keeps the
    // lowercasing independent of the default locale.
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  }
}
