/*
 * Unchecked KougarException for a closed engine connection, with either a fixed message or one
 * naming the engine and the aborted call.
 */
package com.talsatra.komodo.api.exceptions;

import com.talsatra.komodo.config.EngineId;

/**
 * The connection to the engine has been closed.
 */
public class ConnectionClosedException extends KougarException {

  static final long serialVersionUID = 1L;
  private static final String ERROR_FORMAT = "The connection to %s was closed, aborting %s";

  public ConnectionClosedException() {
    super("The connection to the engine was closed");
  }

  public ConnectionClosedException(EngineId engineId, String callName) {
    // A null engineId or callName still formats and prints as "null".
    super(String.format(ERROR_FORMAT, engineId, callName));
  }
}
