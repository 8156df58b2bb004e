package com.talsatra.komodo.api.exceptions;

/**
 * A timeout has happened in calling out to an engine
 */
public class TimeoutException extends KougarException {

  static final long serialVersionUID = 1L;

  /**
   * Carries no message or cause; the other constructors keep either one.
   */
  public TimeoutException() {}

  public TimeoutException(String msg) {
    super(msg);
  }

  public TimeoutException(Exception e) {
    super(e);
  }

  public TimeoutException(String msg, Exception e) {
    super(msg, e);
  }
}
