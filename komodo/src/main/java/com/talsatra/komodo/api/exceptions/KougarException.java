package com.talsatra.komodo.api.exceptions;

/**
 * Base exception class for Kougar exceptions
 */
public class KougarException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public KougarException() {}

  public KougarException(String msg) {
    super(msg);
  }

  public KougarException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public KougarException(Throwable cause) {
    super(cause);
  }

  @Override
  public String getMessage() {
    final String message = super.getMessage();
    // The custom suffix is only appended when there is a base message, so a null message stays
    // null. The default empty suffix leaves messages unchanged.
    return message == null ? null : message + getCustomMessage();
  }

  /**
   * @return custom optional string to be appended to message
   */
  protected String getCustomMessage() {
    return "";
  }
}
