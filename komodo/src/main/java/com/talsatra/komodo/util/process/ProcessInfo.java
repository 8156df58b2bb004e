package com.talsatra.komodo.util.process;

/**
 * A representation of a process containing its command line and process id.
 */
public class ProcessInfo {
  private final String commandLine;
  private final Integer processId;

  /**
   * Helper method for constructing a ProcessInfo object.
   *
   * @param cmd : The Command Line of a running process
   * @param pid : The Process ID of the process
   * @return ProcessInfo representing the process.
   */
  public static ProcessInfo from(String cmd, Integer pid) {
    return new ProcessInfo(cmd, pid);
  }

  /**
   * No validation here; a null command line makes every later accessor throw NullPointerException.
   */
  private ProcessInfo(String cmd, Integer pid) {
    this.commandLine = cmd;
    this.processId = pid;
  }

  /**
   * Helper method for accessing a command line argument of a given process. For example, you can
   * simply call this method as follows:
   *
   * <pre>String arg = ProcessInfo.getCommandLineToken(6)</pre>
   *
   * Instead of writing the following code:
   *
   * <pre>String arg = ProcessInfo.getCommandLine().split(WHITESPACE)[6]</pre>
   *
   * @param index : The index of the command line token (white space separated).
   * @return String at the given index of the command line of the running process.
   */
  String getCommandLineToken(int index) {
    // An index past the last token throws ArrayIndexOutOfBoundsException.
    return getCommandLine().split(ProcessUtils.WHITESPACE)[index];
  }

  /**
   * Helper method that determines if the current process is an k-engine process.
   *
   * @return True if the process is running k-engine, false otherwise
   */
  boolean isEngineProcess() {
    // This is a plain substring match anywhere in the command line.
    return getCommandLine().contains(ProcessUtils.ADB);
  }

  /**
   * Helper method that determines if the current process is an k-engine process listening on the
   * given port.
   *
   * @param port : Port the engine is listening on.
   * @return True if the process is running k-engine, false otherwise
   */
  boolean isEngineProcessAtPort(Integer port) {
    // The port must appear twice as adjacent space-separated tokens, not at line end: port 5037
    // needs " 5037 5037 ".
    return isEngineProcess() && getCommandLine().contains(" " + port + " " + port + " ");
  }

  /**
   * Get the command line of the process.
   *
   * @return Command line of the process.
   */
  public String getCommandLine() {
    return commandLine;
  }

  /**
   * Get the ProcessId of the running process.
   *
   * @return The Process Id.
   */
  public Integer getProcessId() {
    return processId;
  }
}
