package com.talsatra.komodo.client;

import com.talsatra.komodo.api.exceptions.KougarException;
import com.talsatra.komodo.util.UUIDUtils;

/**
 * Exception which indicates that the engine call can be safely retried on another node. This is typically the case when a IO Exception
 * occurs before a call could be sent to a server.
 */
public class RequestNotProcessedException extends KougarException {
  static final long serialVersionUID = 1L;

  /**
   * Used when the server shut down first. There is no cause or request id.
   */
  public RequestNotProcessedException() {
    super("The server shut down before processing the request, and is safe to retry.");
  }

  /**
   * The message matches FailedToSendRequestException, but this type marks the call as retryable on
   * another node.
   */
  RequestNotProcessedException(EngineCall engineCall, EngineSubchannel engineSubchannel, Throwable cause) {
    super(
        String.format("Unable to write request %s to %s", UUIDUtils.byteArrayToUUID(engineCall.getEngineRequest().getCorrelationId()),
            engineSubchannel.getEndpoint()), cause);
  }
}
