/*
 * Supplies wmic, taskkill and jstack command lists, each run through cmd /c, and parses wmic's
 * list output. In that output the parser expects each process as a CommandLine= line followed by a
 * ProcessId= line. Java processes and all processes are listed by the same wmic query, so
 * filtering for Java happens only in isMatchingJavaProcess. The engine checks reject any command
 * line that begins with the CommandLine=cmd prefix before handing off to ProcessInfo.
 */
package com.talsatra.komodo.util.process;

import java.util.Optional;
import java.util.Scanner;

import komodo.shaded.com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform specific constants for listing processes for windows.
 */
class WindowsProcessListing implements PlatformSpecificProcessListing {
  private static final Logger LOG = LoggerFactory.getLogger(WindowsProcessListing.class);

  private static final ImmutableList<String> LIST_PROCESSES_WINDOWS = ImmutableList
      .of("wmic", "process", "get", "ProcessId,commandline", "/format:list");
  private static final ImmutableList<String> KILL_PROCESS_WINDOWS = ImmutableList
      .of("cmd", "/c", "taskkill", "/F", "/pid");
  private static final ImmutableList<String> SIGTERM_PROCESS_WINDOWS = ImmutableList
      .of("cmd", "/c", "taskkill", "/pid");
  private static final ImmutableList<String> THREAD_DUMP_PROCESS_WINDOWS = ImmutableList.of("cmd", "/c", "jstack", "-l");

  private static final String WMIC_COMMAND_LINE_PREFIX = "CommandLine=";
  /**
   * The stored command line keeps its "CommandLine=" prefix, so a cmd shell is detected by this
   * combined prefix rather than by "cmd" alone.
   */
  private static final String WMIC_SHELL_CMD_PREFIX = WMIC_COMMAND_LINE_PREFIX + "cmd";
  private static final String WMIC_PROCESS_ID_PREFIX = "ProcessId=";

  @Override
  public ImmutableList<String> getListJavaProcessesCommand() {
    return LIST_PROCESSES_WINDOWS;
  }

  @Override
  public ImmutableList<String> getListProcessesCommand() {
    return LIST_PROCESSES_WINDOWS;
  }

  @Override
  public ImmutableList<String> getKillProcessCommand() {
    return KILL_PROCESS_WINDOWS;
  }

  @Override
  public ImmutableList<String> getSigtermProcessCommand() {
    return SIGTERM_PROCESS_WINDOWS;
  }

  @Override
  public ImmutableList<String> getThreadDumpCommand() {
    return THREAD_DUMP_PROCESS_WINDOWS;
  }

  /**
   * Read the next two lines of the input (command line and then process id) and create a new {@link
   * ProcessInfo} from it.
   */
  @Override
  final public Optional<ProcessInfo> getNextProcessInfo(Scanner scanner) {
    // Read the next command line, skipping empty lines; the key= prefix is kept
    final String commandLine = ProcessUtils.getNextNonEmptyLine(scanner, WMIC_COMMAND_LINE_PREFIX);
    if (commandLine == null) {
      return Optional.empty();
    }
    LOG.debug("Found command line {}", commandLine);
    // The line after a CommandLine= line is always consumed. If it is not a ProcessId= line, for
    // example the next CommandLine=, the current record is dropped and that line is lost.
    final String processLine = ProcessUtils.getNextNonEmptyLine(scanner);
    if (processLine != null && processLine.startsWith(WMIC_PROCESS_ID_PREFIX)) {
      LOG.debug("Found process line {}", processLine);
      try {
        // For "ProcessId=4321" the prefix is 10 characters long, so substring(10) yields "4321"
        // and the pid is 4321.
        Integer pid = Integer.parseInt(processLine.substring(WMIC_PROCESS_ID_PREFIX.length()));
        return Optional.of(ProcessInfo.from(commandLine, pid));
      } catch (Exception e) {
        LOG.debug("Unable to parse process {} {}", commandLine, processLine, e);
        return Optional.empty();
      }
    }
    LOG.debug("Unexpected process line encountered {}", processLine);
    return Optional.empty();
  }

  /**
   * Determine if the processInfo represents a cmd shell process.
   */
  private boolean isWindowsShell(ProcessInfo processInfo) {
    return processInfo.getCommandLine().startsWith(WMIC_SHELL_CMD_PREFIX);
  }

  @Override
  public boolean isMatchingJavaProcess(ProcessInfo processInfo, String mainClassName) {
    String commandLine = processInfo.getCommandLine();
    // The list command covers every process, so requiring "java" keeps non-Java commands that
    // merely mention the class name out of the results.
    return commandLine.contains(mainClassName) && commandLine.contains("java");
  }

  @Override
  public boolean isKEngineProcessAtPort(ProcessInfo processInfo, Integer port) {
    return !isWindowsShell(processInfo) && processInfo.isEngineProcessAtPort(port);
  }

  @Override
  public boolean isKEngineProcess(ProcessInfo processInfo) {
    return !isWindowsShell(processInfo) && processInfo.isEngineProcess();
  }
}
