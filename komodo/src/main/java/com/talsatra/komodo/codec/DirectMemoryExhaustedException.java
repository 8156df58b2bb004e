/*
 * Unchecked exception wrapping an OutOfMemoryError raised while allocating a buffer. One
 * constructor covers an outgoing request and one covers a response, and each writes the buffer
 * size into the message.
 */
package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.util.UUIDUtils;

/**
 * Exception representing a direct memory problem while allocating a buffer for a request to or a response from an engine.
 */
public class DirectMemoryExhaustedException extends RuntimeException {

  static final long serialVersionUID = 1L;
  private static final String REQUEST_MESSAGE_TEMPLATE
      = "Failed to allocate buffer for request %s.%s to engine %s%s, buffer was size %d";
  private static final String RESPONSE_MESSAGE_TEMPLATE
      = "Failed to allocate buffer for response to %s with correlation id %s on engine %s, buffer was size %d";

  public DirectMemoryExhaustedException(EngineRequest er, int bufferSize, OutOfMemoryError cause) {
    // A null shard adds an empty string, so the engine topology name runs straight into ", buffer
    // was size".
    super(String.format(REQUEST_MESSAGE_TEMPLATE, er.getInterfaceName(), er.getFunctionName(), er.getEngineTopologyName(), er.getShard() == null ? "" : er.getShard().toString(), bufferSize), cause);
  }

  public DirectMemoryExhaustedException(String functionName, byte[] id, EngineId engineId, int bufferSize, OutOfMemoryError cause) {
    // The raw correlation id bytes are shown as a UUID through UUIDUtils. engineId must not be
    // null, because getExternalId is called on it.
    super(String.format(RESPONSE_MESSAGE_TEMPLATE, functionName, UUIDUtils.byteArrayToUUID(id), engineId.getExternalId(), bufferSize), cause);
  }
}
