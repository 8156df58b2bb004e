/*
 * Checks process helpers against real child processes: a sleep, a second JVM running Sleeper, and
 * a copy of sleep named adb. The JVM and adb tests poll with waitFor until the helper sees their
 * process, then kill it in a finally block. Pids are cast to int because the helpers take int
 * pids.
 */
package com.talsatra.komodo.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real ps, jps, jstack and kill of this Linux machine against processes the tests start.
 */
class ProcessUtilsTest {

  /** Main class of the JVM the tests start. */
  public static final class Sleeper {
    /**
     * Sleeps five minutes so the JVM stays listed and dumpable while the test runs.
     */
    public static void main(String[] args) throws InterruptedException {
      Thread.sleep(TimeUnit.MINUTES.toMillis(5));
    }
  }

  @Test
  void isRunningUntilTheProcessHasEnded() throws Exception {
    Process process = new ProcessBuilder("sleep", "300").start();
    assertTrue(ProcessUtils.isRunning((int) process.pid()));
    ProcessUtils.sigtermProcess((int) process.pid());
    assertTrue(process.waitFor(10, TimeUnit.SECONDS));
    // Checked only after waitFor has confirmed exit.
    assertFalse(ProcessUtils.isRunning((int) process.pid()));
  }

  @Test
  void findsAndThreadDumpsAJvmByItsMainClass(@TempDir Path dir) throws Exception {
    String java = ProcessHandle.current().info().command().orElseThrow();
    // Uses the test JVM's own java binary and classpath so that Sleeper can be loaded.
    Process jvm = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Sleeper.class.getName()).start();
    try {
      int pid = (int) jvm.pid();
      // Polled because the new JVM takes time to show up in the listing.
      assertTrue(waitFor(() -> ProcessUtils.getRunningJavaPids(Sleeper.class.getName()).contains(pid)));
      assertTrue(ProcessUtils.getRunningJavaPids("no.such.MainClass").isEmpty());
      assertTrue(ProcessUtils.getRunningJavaPids("").isEmpty());

      Path dump = dir.resolve("dump.txt");
      ProcessUtils.threadDumpProcess(pid, dump);
      // The dump must contain the Sleeper.main frame.
      assertTrue(Files.readString(dump).contains(Sleeper.class.getName() + ".main"));
    } finally {
      ProcessUtils.killProcess((int) jvm.pid());
      assertTrue(jvm.waitFor(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void findsEngineProcessesByTheirCommandLine(@TempDir Path dir) throws Exception {
    // A copy of sleep named adb, so the command line reads as an engine's while the process only
    // sleeps.
    Path adb = Files.copy(Paths.get("/bin/sleep"), dir.resolve("adb"));
    assertTrue(adb.toFile().setExecutable(true));
    // Deriving the port from the pid keeps it within 47000 to 47999 and varies it between runs;
    // for example, pid 12345 gives 47345.
    int port = 47000 + (int) (ProcessHandle.current().pid() % 1000);
    // engines run as: <dir>/adb <4 args> <port> <port> ...
    Process engine = new ProcessBuilder(adb.toString(), "300", "0", "0", "0", String.valueOf(port), String.valueOf(port), "0").start();
    // an adb process whose command line has no port token is skipped, not fatal to the port listing
    Process shortAdb = new ProcessBuilder(adb.toString(), "300").start();
    try {
      assertTrue(waitFor(() -> ProcessUtils.getRunningKEnginePidsForPort(port).contains((int) engine.pid())));
      assertTrue(ProcessUtils.getRunningKEnginePorts().contains(port));
      // A port absent from every command line gives an empty set.
      assertEquals(Set.of(), ProcessUtils.getRunningKEnginePidsForPort(port + 1));
    } finally {
      ProcessUtils.killProcess((int) engine.pid());
      ProcessUtils.killProcess((int) shortAdb.pid());
    }
    assertTrue(engine.waitFor(10, TimeUnit.SECONDS));
    // 137 is 128 plus signal 9, so killProcess ended the engine with SIGKILL.
    assertEquals(137, engine.exitValue());
  }

  /**
   * Tries up to 100 times, 100 ms apart, for about 10 seconds in all.
   */
  private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }
}
