/*
 * Checks small filesystem, polling and socket helpers against real temporary files and real
 * sockets. Each test covers one helper's normal results and the inputs it refuses.
 */
package com.talsatra.komodo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.util.io.SocketUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmallUtilitiesTest {

  @Test
  void recursiveDeleteRemovesOnlyFilesWithTheSuffix(@TempDir Path dir) throws IOException {
    // Files ending in .tmp are deleted at every depth and keep.log survives. A missing directory
    // returns false instead of throwing.
    Path nested = Files.createDirectories(dir.resolve("a/b"));
    Files.createFile(dir.resolve("top.tmp"));
    Files.createFile(nested.resolve("deep.tmp"));
    Files.createFile(nested.resolve("keep.log"));
    assertTrue(FilesystemCleanupUtils.recursiveDeleteFilesEndingWith(dir, ".tmp"));
    assertFalse(Files.exists(dir.resolve("top.tmp")));
    assertFalse(Files.exists(nested.resolve("deep.tmp")));
    assertTrue(Files.exists(nested.resolve("keep.log")));
    assertFalse(FilesystemCleanupUtils.recursiveDeleteFilesEndingWith(dir.resolve("missing"), ".tmp"));
  }

  @Test
  void deleteFilesNotModifiedSinceKeepsNewerFilesAndFolders(@TempDir Path dir) throws IOException {
    // The cutoff is one hour back. old.dat is dated a minute before it, and fresh.dat keeps its
    // creation time, which is after the cutoff.
    Instant cutoff = Instant.now().minusSeconds(3600);
    Path nested = Files.createDirectories(dir.resolve("sub"));
    Path old = Files.createFile(nested.resolve("old.dat"));
    Files.setLastModifiedTime(old, FileTime.from(cutoff.minusSeconds(60)));
    Path fresh = Files.createFile(dir.resolve("fresh.dat"));
    FilesystemCleanupUtils.deleteFilesNotModifiedSince(dir, cutoff);
    assertFalse(Files.exists(old));
    assertTrue(Files.exists(fresh));
    // Directories are kept even after their files are removed.
    assertTrue(Files.isDirectory(nested));

    // Only absolute directory paths are accepted: both a relative path and a regular file are
    // refused.
    assertThrows(IllegalArgumentException.class, () -> FilesystemCleanupUtils.deleteFilesNotModifiedSince(Paths.get("relative"), cutoff));
    assertThrows(IllegalArgumentException.class, () -> FilesystemCleanupUtils.deleteFilesNotModifiedSince(fresh, cutoff));
  }

  @Test
  void timeLimitedSupplierReturnsFirstValueOrEmptyAfterTheLimit() {
    AtomicInteger calls = new AtomicInteger();
    // The supplier returns null on its first two calls and ready on the third. get polls every 1
    // ms and returns the first non-null value after exactly 3 calls.
    Optional<String> value = new TimeLimitedSupplier<>(() -> calls.incrementAndGet() < 3 ? null : "ready")
        .get(Duration.ofSeconds(5), Duration.ofMillis(1));
    assertEquals(Optional.of("ready"), value);
    assertEquals(3, calls.get());

    // A supplier that always returns null yields empty once the 50 ms limit passes. A negative
    // limit or a negative interval is refused.
    assertEquals(Optional.empty(), new TimeLimitedSupplier<>(() -> null).get(Duration.ofMillis(50), Duration.ofMillis(10)));
    TimeLimitedSupplier<String> supplier = new TimeLimitedSupplier<>(() -> "x");
    assertThrows(IllegalArgumentException.class, () -> supplier.get(Duration.ofMillis(-1), Duration.ZERO));
    assertThrows(IllegalArgumentException.class, () -> supplier.get(Duration.ZERO, Duration.ofMillis(-1)));
  }

  @Test
  void portAvailability() throws IOException {
    // A port bound on the any-local address reads as unavailable, and port 0 reads as available.
    // 70000 and -1 throw IllegalStateException instead of returning false.
    try (ServerSocket bound = new ServerSocket(0, 1, SocketUtils.ANY_LOCAL_ADDRESS)) {
      assertFalse(SocketUtils.isPortAvailable(bound.getLocalPort()));
    }
    assertTrue(SocketUtils.isPortAvailable(0));
    assertThrows(IllegalStateException.class, () -> SocketUtils.isPortAvailable(70000));
    assertThrows(IllegalStateException.class, () -> SocketUtils.isPortAvailable(-1));
  }

  @Test
  void clientDisconnectErrorsAreKnownIoExceptionMessages() {
    // Only IOExceptions with the message Connection reset by peer or Connection reset count.
    // Broken pipe does not, nor does a matching message on a non-IO exception.
    assertTrue(SocketUtils.isClientDisconnectError(new IOException("Connection reset by peer")));
    assertTrue(SocketUtils.isClientDisconnectError(new SocketException("Connection reset")));
    assertFalse(SocketUtils.isClientDisconnectError(new IOException("Broken pipe")));
    assertFalse(SocketUtils.isClientDisconnectError(new IllegalStateException("Connection reset by peer")));
  }
}
