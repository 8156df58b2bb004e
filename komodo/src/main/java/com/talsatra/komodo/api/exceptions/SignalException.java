/*
 * Unchecked exception built from a Signal sent by a KDB process. The signal's value becomes the
 * message, and toString adds the call name and engine when they are known.
 */
package com.talsatra.komodo.api.exceptions;

import com.talsatra.komodo.codec.types.Signal;
import com.talsatra.komodo.config.EngineId;

/**
 * Exception class for a KDB Signal type informing us of an error in the KDB process
 */
public class SignalException extends KougarException {

  private static final long serialVersionUID = 1L;
  private static final String ERROR_FORMAT = "SignalException: Received signal %s from %s on %s";
  private static final String UNKNOWN_FUNCTION_ID = "UNKNOWN";
  private static final String UNKNOWN_ENGINE = "unknown engine";
  private final String callName;
  private final EngineId engineId;

  public SignalException(Signal signal) {
    // Used when the call is unknown, so toString reports UNKNOWN and the unknown-engine text.
    super(signal.getValue());
    this.callName = UNKNOWN_FUNCTION_ID;
    this.engineId = null;
  }

  public SignalException(Signal signal, String callName, EngineId engineId) {
    super(signal.getValue());
    this.callName = callName;
    this.engineId = engineId;
  }

  @Override
  public String toString() {
    // getMessage comes from KougarException, which appends getCustomMessage to the signal value.
    return String.format(ERROR_FORMAT, getMessage(), this.callName, engineId == null ? UNKNOWN_ENGINE : engineId);
  }
}
