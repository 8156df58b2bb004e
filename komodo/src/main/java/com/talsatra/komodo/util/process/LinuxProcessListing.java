/*
 * Supplies the ps, kill, jps and jstack argument lists used on Linux and macOS, and turns one line
 * of ps output at a time into a ProcessInfo. Each list is built once as an immutable constant, and
 * ProcessUtils appends the pid to it when running a command. The matching checks either hand off
 * to ProcessInfo or test the command line for a substring.
 */
package com.talsatra.komodo.util.process;

import com.talsatra.komodo.util.Os;

import java.util.Optional;
import java.util.Scanner;

import komodo.shaded.com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform specific constants for listing processes for linux/mac OS.
 */
class LinuxProcessListing implements PlatformSpecificProcessListing {
  private static final Logger LOG = LoggerFactory.getLogger(LinuxProcessListing.class);

  /**
   * The trailing "=" on each ps column name drops the header row, so every output line is just a
   * pid followed by the command. The macOS variant uses the "command" column and adds -x.
   */
  private static final ImmutableList<String> LIST_PROCESSES_LINUX =
      Os.isMac() ?
          ImmutableList.of("ps", "o", "pid=,command=", "-e", "-x") :
          ImmutableList.of("ps", "o", "pid=,cmd=", "-e");
  private static final ImmutableList<String> KILL_PROCESS_LINUX = ImmutableList.of("kill", "-9");
  private static final ImmutableList<String> SIGTERM_PROCESS_LINUX = ImmutableList.of("kill");
  private static final ImmutableList<String> JPS_COMMAND_LIST = ImmutableList.of(ProcessUtils.JPS_COMMAND, "-l");
  private static final ImmutableList<String> THREAD_DUMP_PROCESS_LINUX = ImmutableList
      .of(ProcessUtils.JSTACK_COMMAND, "-l");

  @Override
  public ImmutableList<String> getListJavaProcessesCommand() {
    return JPS_COMMAND_LIST;
  }

  @Override
  public ImmutableList<String> getListProcessesCommand() {
    return LIST_PROCESSES_LINUX;
  }

  @Override
  public ImmutableList<String> getKillProcessCommand() {
    return KILL_PROCESS_LINUX;
  }

  @Override
  public ImmutableList<String> getSigtermProcessCommand() {
    return SIGTERM_PROCESS_LINUX;
  }

  @Override
  public ImmutableList<String> getThreadDumpCommand() {
    return THREAD_DUMP_PROCESS_LINUX;
  }

  @Override
  final public Optional<ProcessInfo> getNextProcessInfo(Scanner scanner) {
    // Returns null once the scanner holds only blank lines or nothing at all.
    final String processLine = ProcessUtils.getNextNonEmptyLine(scanner);
    if (processLine == null) {
      return Optional.empty();
    }

    LOG.debug("Found process line {}", processLine);
    try {
      // Split on first whitespace. The first part is the pid, the rest is the command line.
      final String[] parts = processLine.split("\\s+", 2);
      Integer pid = Integer.parseInt(parts[0]);
      final String commandLine = parts[1];
      return Optional.of(ProcessInfo.from(commandLine, pid));
    } catch (Exception e) {
      LOG.debug("Unable to parse process {}", processLine, e);
      return Optional.empty();
    }
  }

  @Override
  public boolean isMatchingJavaProcess(ProcessInfo processInfo, String mainClassName) {
    // This is a plain substring test, so "com.a.Main" also matches a command running
    // "com.a.MainX".
    return processInfo.getCommandLine().contains(mainClassName);
  }

  @Override
  public boolean isKEngineProcessAtPort(ProcessInfo processInfo, Integer port) {
    return processInfo.isEngineProcessAtPort(port);
  }

  @Override
  public boolean isKEngineProcess(ProcessInfo processInfo) {
    return processInfo.isEngineProcess();
  }
}
