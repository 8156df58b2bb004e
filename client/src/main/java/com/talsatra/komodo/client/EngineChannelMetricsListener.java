/*
 * Records a request's outcome in EngineChannelMetrics once its response future completes, and logs
 * a warning with the cause for each counted failure.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.exceptions.SignalException;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EngineChannelMetricsListener implements GenericFutureListener<Future<EngineResponse>> {

    private static final Logger LOG = LoggerFactory.getLogger(EngineChannelMetricsListener.class);

    private final EngineRequest engineRequest;
    private final EngineChannelMetrics engineChannelMetrics;

    EngineChannelMetricsListener(EngineRequest engineRequest, EngineChannelMetrics engineChannelMetrics) {
        this.engineRequest = engineRequest;
        this.engineChannelMetrics = engineChannelMetrics;
    }

    @Override
    public void operationComplete(Future<EngineResponse> future) {
        // A SignalException failure falls to the success branch, as does a normal response. A
        // cancelled future has a CancellationException cause, so it counts as a failure.
        if (!future.isSuccess() && !(future.cause() instanceof SignalException)) {
            this.engineChannelMetrics.recordFailure(engineRequest);
            // The cause is the last argument after four placeholders, so SLF4J logs it as an
            // exception with its stack trace.
            LOG.warn("Engine request {}.{} to {} (shard {}) failed",
                    engineRequest.getInterfaceName(),
                    engineRequest.getFunctionName(),
                    engineRequest.getEngineTopologyName(),
                    engineRequest.getShard(),
                    future.cause());
        } else {
            this.engineChannelMetrics.recordSuccess(engineRequest);
        }
    }
}
