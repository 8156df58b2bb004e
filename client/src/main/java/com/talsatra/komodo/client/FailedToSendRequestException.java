/*
 * Failure for a request that could not be written to a subchannel's channel.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.exceptions.KougarException;
import com.talsatra.komodo.util.UUIDUtils;

public class FailedToSendRequestException extends KougarException {
  static final long serialVersionUID = 1L;

  /**
   * The message shows the request's correlation id bytes as a UUID, plus the subchannel endpoint.
   */
  FailedToSendRequestException(EngineCall engineCall, EngineSubchannel engineSubchannel, Throwable cause) {
    super(
        String.format("Unable to write request %s to %s", UUIDUtils.byteArrayToUUID(engineCall.getEngineRequest().getCorrelationId()),
            engineSubchannel.getEndpoint()), cause);
  }
}
