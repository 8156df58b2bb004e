package com.talsatra.komodo.client;

/**
 * Thrown when the client receives an unrecognizable response code from an engine server.
 */
public class UnrecognizedResponseCodeException extends Exception {
  /**
   * Boxed code, so a null prints as "null" in the message.
   */
  public UnrecognizedResponseCodeException(Integer responseCode) {
    super("Received unrecognized response code " + responseCode + " to a KRequest.");
  }
}
