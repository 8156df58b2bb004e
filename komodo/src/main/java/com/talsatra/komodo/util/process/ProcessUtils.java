package com.talsatra.komodo.util.process;

import com.talsatra.komodo.util.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Strings;
import komodo.shaded.com.google.common.base.Throwables;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.Sets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpful process related utilities. Maintains separation between windows and unix (linux/mac) so
 * we don't need to be concerned about being on the wrong platform for process management.
 */
public class ProcessUtils {
  public static final String ADB = File.separator + "adb ";
  public static final String JPS_COMMAND = "jps";
  public static final String JSTACK_COMMAND = "jstack";
  public static final String WHITESPACE = "\\s+";

  public static final int ANY_PORT = 0;

  /**
   * Picked once at class load. Every listing, kill and thread-dump command below comes from this
   * one choice.
   */
  private static final PlatformSpecificProcessListing PLATFORM_PROCESS_LISTING =
      Os.isWindows() ?
          new WindowsProcessListing() :
          new LinuxProcessListing();

  private static final Logger LOG = LoggerFactory.getLogger(ProcessUtils.class);

  /**
   * Fetch the next non-empty line in the provided scanner.
   *
   * @param scanner : Scanner whose next line is to be returned.
   * @return String
   */
  static String getNextNonEmptyLine(Scanner scanner) {
    return getNextNonEmptyLine(scanner, null);
  }

  /**
   * Fetch the next non-empty line in the provided scanner.
   *
   * @param scanner     : Scanner whose next line is to be returned.
   * @param matchPrefix : prefix which must match the returned line
   * @return String
   */
  static String getNextNonEmptyLine(Scanner scanner, String matchPrefix) {
    // Blank lines, and lines without the prefix when one is given, are consumed and skipped. Null
    // is returned only once the scanner is exhausted.
    while (scanner.hasNextLine()) {
      final String line = scanner.nextLine().trim();
      if (!Strings.isNullOrEmpty(line) && (matchPrefix == null || line.startsWith(matchPrefix))) {
        return line;
      }
    }
    return null;
  }

  /**
   * Executes a list process command and passes the process information to the provided visitor.
   *
   * @param listCommand   : List of arguments needed to execute a command line process list command.
   * @param processVisitor: Visitor to which the process information is forwarded
   */
  private static void runListProcess(List<String> listCommand, ProcessVisitor processVisitor)
      throws IOException {
    Process process = null;
    try {
      final ProcessBuilder processBuilder = new ProcessBuilder().command(listCommand);
      process = processBuilder.start();
      // Closing the child's stdin makes it see end of input at once instead of waiting for it.
      process.getOutputStream().close();
      scanProcessInputStream(process.getInputStream(), processVisitor);
    } finally {
      // Closes all three streams whether or not the scan succeeded. The child is neither waited
      // for nor destroyed.
      safeClose(process);
    }
  }

  /**
   * Creates a thread dump for the provided process and writes it to the given location.
   *
   * @param pid      : Process Id to be thread dumped.
   * @param location : Location where the thread dump will be written to.
   */
  public static void threadDumpProcess(int pid, Path location) throws IOException {
    Process process = null;
    try {
      // A pid of zero or below does nothing and raises no error.
      if (pid > 0) {
        final ImmutableList<String> threadDumpCommand = PLATFORM_PROCESS_LISTING.getThreadDumpCommand();
        LOG.debug("Thread dumping pid {} with command: {}", pid, threadDumpCommand);
        final ProcessBuilder processBuilder = new ProcessBuilder()
            .command(ImmutableList.<String>builder().addAll(threadDumpCommand).add(String.valueOf(pid)).build());
        process = processBuilder.start();
        process.getOutputStream().close();
        // Copies until jstack closes its output. Files.copy throws FileAlreadyExistsException if
        // the location already exists.
        Files.copy(process.getInputStream(), location);
      }
    } finally {
      safeClose(process);
    }
  }

  /**
   * Helper method for employing the ProcessVisitor pattern. Single method for context dependent
   * checks of interest in a running process.
   */
  private interface ProcessVisitor {
    /**
     * Visit a running process and determine if the provided {@link ProcessInfo} is processInfo of
     * interest.
     *
     * @param processInfo the processInfo of a running process
     */
    void visitProcess(ProcessInfo processInfo);
  }

  /**
   * ProcessVisitor to determine if a specific Process ID is currently running.
   */
  private static class FindProcessByPid implements ProcessVisitor {
    private final int pid;
    AtomicBoolean found = new AtomicBoolean(false);

    FindProcessByPid(int pid) {
      this.pid = pid;
    }

    @Override
    public void visitProcess(ProcessInfo processInfo) {
      // Once true it stays true, since a false-to-false swap is a no-op. A match on any line wins.
      found.compareAndSet(false, processInfo.getProcessId() == pid);
    }
  }

  /**
   * Scan the given InputStream and pass each {@link ProcessInfo} found in it to the given
   * {@link ProcessVisitor#visitProcess}.
   *
   * @param stream         : InputStream to scan
   * @param processVisitor : Visitor used to act on the processes discovered in the input
   */
  @VisibleForTesting
  private static void scanProcessInputStream(InputStream stream, ProcessVisitor processVisitor) {
    // Closing the scanner also closes the stream.
    try (Scanner scanner = new Scanner(stream, StandardCharsets.UTF_8.name())) {
      // One call may consume several lines, skipping blanks. The loop ends when no line remains.
      while (scanner.hasNextLine()) {
        PLATFORM_PROCESS_LISTING.getNextProcessInfo(scanner)
            .ifPresent(processInfo -> processVisitor.visitProcess(processInfo));
      }
    }
  }

  /**
   * Determine if the provided process ID is currently running.
   *
   * @param pid : Process ID to check if running.
   * @return True if the provided process ID is currently running, false otherwise.
   */
  public static boolean isRunning(int pid) {
    try {
      final FindProcessByPid finder = new FindProcessByPid(pid);
      runListProcess(PLATFORM_PROCESS_LISTING.getListProcessesCommand(), finder);
      // An IOException, e.g. when ps cannot be started, is reported as "not running".
      return finder.found.get();
    } catch (IOException e) {
      LOG.warn("Exception thrown while attempting to retrieve process info for process {}.", pid, e);
    }
    return false;
  }

  /**
   * ProcessVisitor to collect the pids of running k-engines listening on a given port.
   */
  private static class FindRunningEnginePids implements ProcessVisitor {
    private final int port;
    /**
     * A LinkedHashSet keeps the listing's order and drops repeated pids.
     */
    Set<Integer> pidList = new LinkedHashSet<>();

    FindRunningEnginePids(int port) {
      this.port = port;
    }

    @Override
    public void visitProcess(ProcessInfo processInfo) {
      if (PLATFORM_PROCESS_LISTING.isKEngineProcessAtPort(processInfo, port)) {
        pidList.add(processInfo.getProcessId());
      }
    }
  }

  /**
   * ProcessVisitor to list running k-engine ports.
   */
  private static class FindRunningEnginePorts implements ProcessVisitor {
    Set<Integer> portList = new LinkedHashSet<>();

    FindRunningEnginePorts() {
    }

    @Override
    public void visitProcess(ProcessInfo processInfo) {
      try {
        // Possible test server or production engine
        if (PLATFORM_PROCESS_LISTING.isMatchingJavaProcess(processInfo, "com.talsatra.komodo.test.TestServer")) {
          // The port is read from a fixed token position: 6 for the test server and 5 for an
          // engine.
          int enginePort = Integer.parseInt(processInfo.getCommandLineToken(6));
          portList.add(enginePort);
          // Engine process
        } else if (PLATFORM_PROCESS_LISTING.isKEngineProcess(processInfo)) {
          int enginePort = Integer.parseInt(processInfo.getCommandLineToken(5));
          portList.add(enginePort);
        }
      } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
        LOG.debug("No engine port in the command line of process {}", processInfo.getProcessId(), e);
      }
    }
  }

  /**
   * ProcessVisitor to list running processes using java.
   */
  private static class FindRunningJavaPids implements ProcessVisitor {
    // Class that should be the main
    private final String mainClassName;
    Set<Integer> pidList = new LinkedHashSet<>();

    FindRunningJavaPids(String mainClassName) {
      this.mainClassName = mainClassName;
    }

    @Override
    public void visitProcess(ProcessInfo processInfo) {
      if (PLATFORM_PROCESS_LISTING.isMatchingJavaProcess(processInfo, mainClassName)) {
        pidList.add(processInfo.getProcessId());
      }
    }
  }

  /**
   * Returns the PIDs of all running komodo engine processes listening on the given port.
   *
   * @param port : Port the engine is listening on.
   * @return Set<Integer> containing the PIDs of the matching k-engines.
   */
  public static Set<Integer> getRunningKEnginePidsForPort(int port) {
    try {
      final FindRunningEnginePids finder = new FindRunningEnginePids(port);
      runListProcess(PLATFORM_PROCESS_LISTING.getListProcessesCommand(), finder);
      // The visitor's own mutable set is returned. On failure a new empty mutable set is returned.
      return finder.pidList;
    } catch (IOException e) {
      LOG.warn("Exception thrown while attempting to retrieve process info for process listening on port {}."
          , port, e);
    }
    return Sets.newHashSet();
  }

  /**
   * Returns the ports of all running engines. Please note that we do not differentiate between
   * engines that are attached to servers or are running as standalone engines.
   *
   * @return Set<Integer> containing the ports of all running k-engine.
   */
  public static Set<Integer> getRunningKEnginePorts() {
    try {
      final FindRunningEnginePorts finder = new FindRunningEnginePorts();
      runListProcess(PLATFORM_PROCESS_LISTING.getListProcessesCommand(), finder);
      return finder.portList;
    } catch (IOException e) {
      LOG.warn("Exception thrown while attempting to retrieve process info for k engines.", e);
    }
    return Sets.newHashSet();
  }

  /**
   * Returns a list of all running Java PIDs whose mainClassName matches the specified mainClassName
   * parameter.
   *
   * @param mainClassName : The canonical class name of the Main Class.
   * @return Set<Integer> containing the PIDs of the matching java processes.
   */
  public static Set<Integer> getRunningJavaPids(String mainClassName) {
    // Matching is by substring, and an empty name would match every process. So null or empty
    // returns an empty set without running jps.
    if (Strings.isNullOrEmpty(mainClassName)) {
      return Collections.emptySet();
    }

    try {
      final FindRunningJavaPids finder = new FindRunningJavaPids(mainClassName);
      // Lists Java processes with jps -l instead of ps. Its lines are parsed the same "pid rest"
      // way.
      runListProcess(PLATFORM_PROCESS_LISTING.getListJavaProcessesCommand(), finder);
      return finder.pidList;
    } catch (IOException e) {
      LOG.warn(
          "Exception thrown while attempting to retrieve process info for java process with main Class name {}.",
          mainClassName, e);
    }
    // This empty set is immutable, unlike the failure results of the other lookups.
    return Collections.emptySet();
  }

  /**
   * Each stream is closed in its own try, so one failure does not leave the others open.
   */
  private static void safeClose(Process process) {
    if (process != null) {
      try {
        process.getInputStream().close();
      } catch (IOException e) {
        LOG.warn("Exception thrown while attempting to close input stream", e);
      }
      try {
        process.getOutputStream().close();
      } catch (IOException e) {
        LOG.warn("Exception thrown while attempting to close output stream", e);
      }
      try {
        process.getErrorStream().close();
      } catch (IOException e) {
        LOG.warn("Exception thrown while attempting to close error stream", e);
      }
    }
  }

  /**
   * Forcefully kill a process. In linux/mac it kills with "-9" and windows it uses "/F".
   *
   * @param pid : The Process ID of the running process that needs to be killed.
   */
  public static void killProcess(int pid) {
    // "kill -9" on Linux and macOS.
    killProcess(pid, PLATFORM_PROCESS_LISTING.getKillProcessCommand());
  }

  /**
   * Send a sigterm signal to a particular process without parameters.
   *
   * @param pid : The Process ID of the running process that needs to be killed.
   */
  public static void sigtermProcess(int pid) {
    killProcess(pid, PLATFORM_PROCESS_LISTING.getSigtermProcessCommand());
  }

  /**
   * Kill a process given an initial killProcessCommand.
   *
   * @param pid               : The Process ID of the running process that needs to be killed.
   * @param killCommand       : Initial kill command
   */
  public static void killProcess(int pid, ImmutableList<String> killCommand) {
    Process process = null;
    try {
      if (pid > 0) {
        LOG.debug("Killing pid {} with command: {}", pid, killCommand);
        final ProcessBuilder processBuilder = new ProcessBuilder()
            .inheritIO();
        processBuilder.command(ImmutableList.<String>builder().addAll(killCommand).add(String.valueOf(pid)).build());
        process = processBuilder.start();
        // The exit status is ignored, so a kill that fails, e.g. for a pid that no longer exists,
        // is not reported here.
        process.waitFor();
      }
    } catch (IOException e) {
      LOG.warn("Exception thrown while attempting to kill process {}", pid, e);
    } catch (InterruptedException e) {
      // Throwables.propagate wraps the checked InterruptedException in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      safeClose(process);
    }
  }
}
