/*
 * Sends engine requests through the load balancer on a Netty event loop and retries them until
 * they succeed, fail for good, or run out of time. dispatch wraps a request in an EngineCall and
 * returns that call's channel promise to the caller. It then queues a DispatchRunnable, which
 * routes updates and forced calls to the primary subchannel and all other calls to a load-balanced
 * pick, trying again every 100 ms while no subchannel is available. Each send attaches an
 * EngineResponseListener to the attempt's subchannel promise; the listener either completes the
 * channel promise or queues a retry call. The transaction id of the last successful update is
 * recorded by the listener and stamped onto later reads.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.api.exceptions.ConnectionClosedException;
import com.talsatra.komodo.api.exceptions.SignalException;
import com.talsatra.komodo.api.exceptions.TimeoutException;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.codec.types.Signal;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.logging.CallTraceLogger;
import com.talsatra.komodo.util.ByteKey;

import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(Dispatcher.class);
    private static final CallTraceLogger TRACE_LOGGER = CallTraceLogger.getLogger(LOGGER);
    private final EventLoop eventLoop;
    private final EngineId engineId;
    private final EngineChannelMetrics metrics;
  /**
   * Copied into an immutable list by the constructor, so later changes to the caller's list are
   * not seen. Each callback hears the outcome of every attempt, including attempts that are then
   * retried.
   */
  private final List<EngineChannel.EngineResponseCallback> subchannelResponseCallbacks;
    private final LoadBalancer loadBalancer;
    private final ClientConfiguration featureToggleConfig;
    /**
     * Transaction id of the most recent OK response with the updated flag set; it starts at the
     * default id and is copied onto each read just before sending.
     */
    private TransactionId lastUpdateTxId;
    /**
     * Volatile because close is public while the event loop reads this flag. Once it is set,
     * unrouted dispatches stop rescheduling, and any call that reaches a retry fails with
     * ConnectionClosedException.
     */
    private volatile boolean closed;

  Dispatcher(
        final EngineId engineId,
        final EventLoop eventLoop,
      final List<EngineChannel.EngineResponseCallback> subchannelResponseCallbacks,
        final LoadBalancer loadBalancer,
        final ClientConfiguration featureToggleConfig) {
        this.engineId = engineId;
        this.metrics = new EngineChannelMetrics(engineId);
        this.eventLoop = eventLoop;
      this.subchannelResponseCallbacks = ImmutableList.<EngineChannel.EngineResponseCallback>builder()
        .addAll(subchannelResponseCallbacks)
        .build();
        this.loadBalancer = loadBalancer;
        this.featureToggleConfig = featureToggleConfig;
        this.lastUpdateTxId = TransactionId.getDefaultTransactionId();
        this.closed = false;
    }

    public void close() {
        this.closed = true;
    }

    public Future<EngineResponse> dispatch(final EngineRequest engineRequest, final long timeoutMs) {
        TRACE_LOGGER.trace("Starting EngineRequest", engineRequest);
        // Absolute wall-clock time. For example, a 5000 ms timeout at time T allows retries until
        // T + 5000, after which a retryable outcome fails with a TimeoutException.
        final long deadline = System.currentTimeMillis() + timeoutMs;

        final EngineCall engineCall = EngineCall.builder()
                .setEngineRequest(engineRequest)
                .setChannelPromise(eventLoop.newPromise())
                .setSubchannelPromise(eventLoop.<EngineResponse>newPromise())
                .setDispatchTimeoutMs(timeoutMs)
                .setRetryDeadline(deadline)
                .channelRequest();
        metrics.recordRequest(engineRequest);
        // The listeners go on the caller-facing promise, so metrics and cancellation react to the
        // final outcome once rather than to each attempt.
        engineCall.getChannelPromise()
                .addListener(new EngineChannelMetricsListener(engineRequest, metrics))
                .addListener(new CallCancellationListener(engineRequest));
        // Routing runs on the event loop rather than on the caller's thread, so dispatch returns
        // before any subchannel is chosen.
        eventLoop.execute(new DispatchRunnable(engineCall));
        return engineCall.getChannelPromise();
    }

    public final class CallCancellationListener implements GenericFutureListener<Future<EngineResponse>> {

        private final EngineRequest engineRequest;

        CallCancellationListener(final EngineRequest engineRequest) {
            this.engineRequest = engineRequest;
        }

        @Override
        public void operationComplete(final Future<EngineResponse> future) {
            // Cancellation is forwarded by correlation id. Updates are cancelled on the primary,
            // which route sends them to. Reads are cancelled on every currently available
            // subchannel, since the pick could have been any of them.
            if (future.isCancelled()) {
              final ByteKey key = new ByteKey(engineRequest.getCorrelationId());
              if (engineRequest.getUpdateFlag()) {
                loadBalancer.getPrimarySubchannel().cancelRequest(key);
              } else {
                for (final EngineSubchannel subchannel : loadBalancer.getAvailableSubchannels()) {
                  subchannel.cancelRequest(key);
                }
              }

            }
        }
    }

    public final class EngineResponseListener implements GenericFutureListener<Future<EngineResponse>> {
        private final EngineCall engineCall;
        private final EventLoop eventLoop;
        private final EngineSubchannel subchannel;

        EngineResponseListener(final EngineCall engineCall, final EventLoop eventLoop, final EngineSubchannel subchannel) {
            this.engineCall = engineCall;
            this.eventLoop = eventLoop;
            this.subchannel = subchannel;
        }

        @Override
        public void operationComplete(final Future<EngineResponse> future) {
            TRACE_LOGGER.trace("EngineCall completed", engineCall.getEngineRequest());
            // Callbacks run after the channel promise has been handled. They get the endpoint of
            // the subchannel this attempt went to, even if the call is then retried elsewhere.
            if (future.isSuccess()) {
                handleSuccess(future.getNow());
              for (final EngineChannel.EngineResponseCallback callback : getSubchannelResponseCallbacks()) {
                callback.onResponse(engineCall.getEngineRequest(), future.getNow(), subchannel.getEndpoint().getHost(),
                    subchannel.getEndpoint().getPort());
              }
            } else {
                handleFailure(future.cause());
              for (final EngineChannel.EngineResponseCallback callback : getSubchannelResponseCallbacks()) {
                callback.onThrowable(engineCall.getEngineRequest(), future.cause(), subchannel.getEndpoint().getHost(),
                    subchannel.getEndpoint().getPort());
              }
            }
        }

        private void handleSuccess(final EngineResponse response) {
            // A Signal value fails the call whatever its status code is.
            if (response.getValue() instanceof Signal) {
                TRACE_LOGGER.trace("EngineCall received signal " + response.getValue(), engineCall.getEngineRequest());
                engineCall.getChannelPromise().tryFailure(new SignalException((Signal) response.getValue()));
            } else {
                EngineResponse.StatusCode statusCode = EngineResponse.StatusCode.valueOf(response.getStatusCode());

                switch (statusCode) {
                    case OK:
                        // Only responses flagged as updated move lastUpdateTxId forward, so reads
                        // dispatched afterwards carry that id.
                        if (response.getUpdated()) {
                            lastUpdateTxId = response.getTransactionId();
                        }
                        TRACE_LOGGER.trace("EngineCall succeeded", engineCall.getEngineRequest());
                        engineCall.getChannelPromise().trySuccess(response);
                        break;
                    case TOO_FAR_BEHIND:
                        // Retried with forcePrimary set, so the next attempt is routed to the
                        // primary subchannel even for a read.
                        retryCallIfNotTimedOut(true, new TooFarBehindException());
                        break;
                    default:
                        // Unknown codes go through handleFailure: a read is retried before the
                        // deadline, and an update fails with UnrecognizedResponseCodeException.
                        handleUnrecognizedResponseCode(response.getStatusCode());
                }
            }
        }

        private void retryCallIfNotTimedOut(final boolean forcePrimary, final Exception exception) {
            if (deadlinePassed()) {
                TRACE_LOGGER.trace(String.format("EngineCall encountered %s, but passed deadline", exception), engineCall.getEngineRequest());
                engineCall.getChannelPromise().tryFailure(new TimeoutException(exception));
            } else {
                TRACE_LOGGER.trace(String.format("EngineCall %s, retrying", exception), engineCall.getEngineRequest());
                retryCall(forcePrimary);
            }
        }

        private void handleUnrecognizedResponseCode(final Integer statusCode) {
            handleFailure(new UnrecognizedResponseCodeException(statusCode));
        }

        private void handleFailure(final Throwable cause) {
            // RequestNotProcessedException is retried for reads and updates alike, without forcing
            // the primary; any other failure is retried only for reads.
            if (cause instanceof RequestNotProcessedException) {
                retryCallIfNotTimedOut(false, (RequestNotProcessedException) cause);
            } else {
                if (!engineCall.getEngineRequest().getUpdateFlag() && !deadlinePassed()) {
                    if (TRACE_LOGGER.traceEnabled()) {
                        String message = String.format("EngineCall failed due to %s, retrying ", cause.getLocalizedMessage());
                        TRACE_LOGGER.trace(message, engineCall.getEngineRequest());
                    }
                    retryCall(false);
                } else {
                    if (TRACE_LOGGER.traceEnabled()) {
                        String message = String.format("EngineCall failed due to %s, but cannot retry due to %s", cause.getLocalizedMessage(),
                            (deadlinePassed()) ? "deadline passed" : "write call");
                        TRACE_LOGGER.trace(message, engineCall.getEngineRequest());
                    }
                    // tryFailure and trySuccess leave an already completed promise as it is, for
                    // example one the caller has cancelled.
                    engineCall.getChannelPromise().tryFailure(cause);
                }
            }
        }

        private boolean deadlinePassed() {
            // The comparison is strictly greater, so an attempt in exactly the deadline
            // millisecond still counts as in time.
            return System.currentTimeMillis() > engineCall.getRetryDeadline();
        }

        private void retryCall(boolean forcePrimary) {
            if (!closed) {
                // createRetryCall gets a fresh event-loop promise and the forcePrimary choice. A
                // new DispatchRunnable routes the resulting call from scratch, so it may go to a
                // different subchannel.
                EngineCall newEngineCall = engineCall.createRetryCall(eventLoop.newPromise(), forcePrimary);
                eventLoop.execute(new DispatchRunnable(newEngineCall));
            } else {
                engineCall.getChannelPromise().tryFailure(new ConnectionClosedException(engineId, engineCall.getEngineRequest().getFunctionName()));
            }
        }
    }

  @VisibleForTesting
  List<EngineChannel.EngineResponseCallback> getSubchannelResponseCallbacks() {
    return subchannelResponseCallbacks;
    }

    @VisibleForTesting
    ClientConfiguration getFeatureToggleConfig() {
        return featureToggleConfig;
    }

    private final class DispatchRunnable implements Runnable {
        final EngineCall engineCall;

        DispatchRunnable(final EngineCall engineCall) {
            this.engineCall = engineCall;
        }

        @Override
        public void run() {
            TRACE_LOGGER.trace("Dispatching EngineCall", engineCall.getEngineRequest());
            final EngineSubchannel subchannel = route(engineCall);
            // Waits only while within the dispatch deadline and not closed. For example, with no
            // primary connected, an update is re-routed every 100 ms until one connects or the
            // deadline passes.
            if (subchannel == null && System.currentTimeMillis() <= engineCall.getDispatchDeadline() && !closed) {
                LOGGER.info("Retrying {} request for {}", engineCall.getEngineRequest().getUpdateFlag() ? "WRITE" : "READ", engineId);
                TRACE_LOGGER.trace("Rescheduling dispatch for EngineCall", engineCall.getEngineRequest());
                eventLoop.schedule(this, 100, TimeUnit.MILLISECONDS);
            } else if (subchannel == null) {
                // Reached once the dispatch deadline has passed or the dispatcher is closed; the
                // timeout is logged in whole seconds, truncated, so 2500 ms appears as 2.
                LOGGER.error("Unable to route {} request for {} within {} seconds",
                    engineCall.getEngineRequest().getUpdateFlag()
                        ? "WRITE"
                        : "READ", engineId, TimeUnit.SECONDS.convert(engineCall.getDispatchTimeoutMs(), TimeUnit.MILLISECONDS));
                TRACE_LOGGER.trace("Dispatch timeout for EngineCall", engineCall.getEngineRequest());
                engineCall.getChannelPromise().tryFailure(new TimeoutException("Could not route request to " + engineId));
            } else {
                EngineCall call = engineCall;
                // Reads are re-stamped on every routing pass, so a retried read picks up an update
                // id recorded after its first attempt.
                if (!engineCall.getEngineRequest().getUpdateFlag()) {
                    final EngineRequest engineRequest = engineCall.getEngineRequest().toBuilder().setTransactionId(lastUpdateTxId).clientRequest();
                    call = engineCall.toBuilder().setEngineRequest(engineRequest).channelRequest();
                }
                // toBuilder copies the subchannel promise, so a rebuilt read call still completes
                // the same promise this listener watches.
                call.getSubchannelPromise().addListener(new EngineResponseListener(call, eventLoop, subchannel));
                TRACE_LOGGER.trace("Sending EngineCall to " + subchannel.getEndpoint(), engineCall.getEngineRequest());
                subchannel.send(call);
            }
        }
    }

    private EngineSubchannel route(final EngineCall engineCall) {
        // Updates and forced calls go to the primary, and a missing primary yields null, which the
        // runnable treats as not yet routable.
        if (engineCall.getEngineRequest().getUpdateFlag() || engineCall.getForcePrimary()) {
            TRACE_LOGGER.trace("EngineCall is a write call", engineCall.getEngineRequest());
            return loadBalancer.getPrimarySubchannel();
        } else {
            return loadBalancer.pickSubchannel();
        }
    }
}
