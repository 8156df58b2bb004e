package com.talsatra.komodo.api.exceptions;

/**
 * Denotes an unauthorized attempt to access an engine
 */
public class UnauthorizedException extends KougarException {

  static final long serialVersionUID = 1L;

  /**
   * Carries no message; the String constructor supplies one.
   */
  public UnauthorizedException() {
  }

  public UnauthorizedException(String msg) {
    super(msg);
  }

}
