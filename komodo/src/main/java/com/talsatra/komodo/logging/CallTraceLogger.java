/*
 * Wraps an SLF4J logger to emit trace lines tagged with a correlation id, and for requests also
 * the routing fields and the caller identity. Each method checks isTraceEnabled first, so id
 * formatting and request getters only run when tracing is on. Responses are reduced to their
 * correlation id and go through the byte-array overload.
 */
package com.talsatra.komodo.logging;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.util.UUIDUtils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public class CallTraceLogger {

    private final Logger logger;

    public static CallTraceLogger getLogger(Logger logger) {
        return new CallTraceLogger(logger);
    }

    private CallTraceLogger(Logger logger) {
        this.logger = logger;
    }

    public void trace(String message, EngineResponse response) {
        if (this.logger.isTraceEnabled()) {
            // The check here repeats in the overload it calls, but it keeps getCorrelationId from
            // running when tracing is off.
            this.trace(message, response.getCorrelationId());
        }
    }

    public void trace(String message, EngineRequest request) {
        if (this.logger.isTraceEnabled()) {
            // The caller is logged as unknown when the request carries no credentials.
            this.logger.trace(
                    "[{}] [correlationId: {}, engineName:{}, shard:{}, interfaceName:{}, functionName:{}, caller:{}]",
                    message,
                    correlationIdString(request.getCorrelationId()),
                    request.getEngineTopologyName(),
                    request.getShard(),
                    request.getInterfaceName(),
                    request.getFunctionName(),
                    request.getCredentials() == null
                            ? "unknown"
                            : request.getCredentials().getIdentity());
        }
    }

    public void trace(String message, byte[] correlationId) {
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("[{}] [correlationId: {}]", message, correlationIdString(correlationId));
        }
    }

    /**
     * The correlation id as a UUID, or as UTF-8 text when it is not one.
     */
    private static String correlationIdString(byte[] correlationId) {
        // Catching Throwable means any failure of the UUID conversion falls back to decoding the
        // raw bytes as UTF-8 text.
        try {
            return UUIDUtils.byteArrayToUUID(correlationId).toString();
        } catch (Throwable ignored) {
            return new String(correlationId, StandardCharsets.UTF_8);
        }
    }

    public boolean traceEnabled() {
        return this.logger.isTraceEnabled();
    }
}
