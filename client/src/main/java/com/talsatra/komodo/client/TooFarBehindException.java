package com.talsatra.komodo.client;

import com.talsatra.komodo.api.exceptions.KougarException;

/**
 * Exception raised when an operation is attempted but the engine is too far behind to service
 * the request.
 */
public class TooFarBehindException extends KougarException {

  /**
   * Fixed serial version, so serialized instances stay compatible as long as the class shape
   * holds.
   */
  static final long serialVersionUID = 1L;

  public TooFarBehindException() {
    super("The engine is too far behind to service the request.");
  }
}
