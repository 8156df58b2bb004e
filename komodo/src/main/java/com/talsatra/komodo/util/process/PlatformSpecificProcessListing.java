package com.talsatra.komodo.util.process;

import java.util.Optional;
import java.util.Scanner;

import komodo.shaded.com.google.common.collect.ImmutableList;

/**
 * Hooks used to deal with the various command line interfaces provided by Linux/Mac and Windows.
 */
interface PlatformSpecificProcessListing {
  /**
   * Get the command to list all running java processes.
   *
   * @return ImmutableList<String>
   */
  ImmutableList<String> getListJavaProcessesCommand();

  /**
   * Get the command to list all processes.
   *
   * @return ImmutableList<String>
   */
  ImmutableList<String> getListProcessesCommand();

  /**
   * Get the command to forcibly kill a process.
   *
   * @return ImmutableList<String>
   */
  ImmutableList<String> getKillProcessCommand();

  /**
   * Get the command to send a SIGTERM to a process.
   *
   * @return ImmutableList<String>
   */
  ImmutableList<String> getSigtermProcessCommand();

  /**
   * Get the command to thread dump a process.
   *
   * @return ImmutableList<String>
   */
  ImmutableList<String> getThreadDumpCommand();

  /**
   * Parse a {@link Scanner} and extract the next non-empty {@link ProcessInfo} parsing the input
   * accordingly to the OS specific implementation.
   *
   * @param scanner : Scanner containing the input stream to be parsed.
   * @return Optional {@link ProcessInfo}
   */
  Optional<ProcessInfo> getNextProcessInfo(Scanner scanner);

  /**
   * Given a processInfo, determine if the command line is a java process running the given main class.
   *
   * @param processInfo   ProcessInfo
   * @param mainClassName Canonical name to the class that should be the main.
   * @return true if the process matches the main class name, false otherwise
   */
  boolean isMatchingJavaProcess(ProcessInfo processInfo, String mainClassName);

  /**
   * Given a processInfo, determine if the command line is a running k-engine at the given port.
   *
   * @param processInfo ProcessInfo
   * @param port        Port the engine is listening on.
   * @return true if the process is running k-engine, false otherwise
   */
  boolean isKEngineProcessAtPort(ProcessInfo processInfo, Integer port);

  /**
   * Given a processInfo, determine if the command line is a running k-engine.
   *
   * @param processInfo {@link ProcessInfo}.
   * @return true if the process is k-engine, false otherwise
   */
  boolean isKEngineProcess(ProcessInfo processInfo);
}
