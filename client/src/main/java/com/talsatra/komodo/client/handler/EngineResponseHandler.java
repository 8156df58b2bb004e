/*
 * Tracks outstanding engine calls by correlation id so that responses read from the channel
 * complete the promise of the matching call. An outbound EngineCall is recorded in engineCallMap
 * and only its EngineRequest is written on down the pipeline; the entry leaves the map when the
 * call's subchannel promise completes, whether by response, failure or cancellation. When the
 * channel unregisters, outstanding promises fail with ConnectionClosedException. When retrying is
 * enabled, an input shutdown or the restart correlation id fails them with
 * RequestNotProcessedException and closes the channel. A timer on the event loop logs oversized
 * maps and stale calls every 15 minutes.
 */
package com.talsatra.komodo.client.handler;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.exceptions.ConnectionClosedException;
import com.talsatra.komodo.api.exceptions.KougarException;
import com.talsatra.komodo.client.CancelRequestMessage;
import com.talsatra.komodo.client.EngineCall;
import com.talsatra.komodo.client.EngineSubchannel;
import com.talsatra.komodo.client.RequestNotProcessedException;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.logging.CallTraceLogger;
import com.talsatra.komodo.util.ByteKey;
import com.talsatra.komodo.util.UUIDUtils;
import com.talsatra.komodo.util.io.SocketUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Joiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineResponseHandler extends ChannelDuplexHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(EngineResponseHandler.class);
  private static final CallTraceLogger TRACE_LOGGER = CallTraceLogger.getLogger(LOGGER);
  private static final Joiner COMMA_JOINER = Joiner.on(",");
  /**
   * The periodic check only logs entries older than seven minutes; it does not remove or fail
   * them.
   */
  private static final long ENGINE_CALL_MAP_MAX_EXPECTED_AGE_MS = TimeUnit.MINUTES.toMillis(7);
  /**
   * Size above which the periodic check warns; for example, 8 available processors give a
   * threshold of 16 outstanding calls.
   */
  private static final int ENGINE_CALL_MAP_MAX_EXPECTED_SIZE = 2 * Runtime.getRuntime().availableProcessors();
  /**
   * Built once and compared against the key of any response that matched no tracked call.
   */
  private static final ByteKey ENGINE_RESTART_MESSAGE_BYTEKEY = new ByteKey(KipcConstants.ENGINE_RESTART_MESSAGE_CORRELATION_ID);
  /**
   * Entries are added in handleEngineCall and removed by the subchannel promise listener or by
   * handleCancelRequest; each lookup builds a new ByteKey from correlation id bytes.
   */
  private final ConcurrentMap<ByteKey, EngineCallMapEntry> engineCallMap = new ConcurrentHashMap<>();
  /**
   * When false, input shutdown events go on to the next handler, and a restart message is logged
   * as an uncorrelated response.
   */
  private final Boolean retryEngineRequests;

  public EngineResponseHandler(Boolean retryEngineRequests) {
    this.retryEngineRequests = retryEngineRequests;
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // The input shutdown event means the server has shut down its side of the connection, which is
    // treated like a restart notice.
    if (retryEngineRequests && evt instanceof ChannelInputShutdownEvent) {
      handleEngineRestarting(ctx);
    } else {
      super.userEventTriggered(ctx, evt);
    }
  }

  @Override
  public void channelActive(final ChannelHandlerContext ctx) throws Exception {
    super.channelActive(ctx);

    // Captured once here so the periodic task can log them without reading channel attributes on
    // every run.
    final SocketAddress socketAddress = ctx.channel().remoteAddress();
    final EngineId engineId = ctx.channel().attr(EngineSubchannel.ENGINE_ID_KEY).get();
    // schedule periodic check of engine call map size
    ScheduledFuture<?> scheduledFuture = ctx.channel().eventLoop().scheduleWithFixedDelay(() -> {
      // these values should consistently be 0
      long now = System.currentTimeMillis();
      if (engineCallMap.size() > ENGINE_CALL_MAP_MAX_EXPECTED_SIZE) {
        LOGGER.warn("{} outstanding calls for {} at {}", engineCallMap.size(), engineId, socketAddress);
      }
      for (EngineCallMapEntry entry : engineCallMap.values()) {
        // For example, an entry inserted 480000 ms ago exceeds the 420000 ms limit and is logged,
        // but it stays in the map.
        long age = now - entry.getInsertionTime();
        if (age > ENGINE_CALL_MAP_MAX_EXPECTED_AGE_MS) {
          // The correlation id bytes are shown as a UUID, and only the redacted request is logged.
          UUID uuid = UUIDUtils.byteArrayToUUID(entry.getEngineCall().getEngineRequest().getCorrelationId());
          EngineRequest request = entry.getEngineCall().getEngineRequest().getRedactedEngineRequest();
          LOGGER.warn("EngineCall {} has not been completed after {} ms [{}]", uuid, age, request);
        }
      }
    }, 15, 15, TimeUnit.MINUTES);

    // stop the scheduled check when the channel ends
    ctx.channel().closeFuture().addListener(future -> scheduledFuture.cancel(false));
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof EngineCall) {
      // The EngineCall is tracked before its request is written, so a fast response always finds
      // its entry.
      handleEngineCall(ctx, (EngineCall) msg, promise);
    } else if (msg instanceof CancelRequestMessage) {
      // Cancel messages are consumed here and never reach the socket, so the write promise is
      // succeeded right away.
      handleCancelRequest(ctx, (CancelRequestMessage) msg);
      promise.setSuccess();
    } else {
      super.write(ctx, msg, promise);
    }
  }

  private void handleEngineCall(ChannelHandlerContext ctx, EngineCall engineCall, ChannelPromise promise) throws Exception {
    TRACE_LOGGER.trace("Handling EngineCall", engineCall.getEngineRequest());
    EngineCallMapEntry engineCallMapEntry = new EngineCallMapEntry(engineCall);
    // A put over an existing key replaces the earlier entry; the earlier call is then failed so
    // its caller does not wait forever.
    EngineCallMapEntry previousEntry = engineCallMap.put(engineCallMapEntry.getKey(), engineCallMapEntry);
    if (previousEntry != null) { // should never happen
      UUID uuid = UUIDUtils.byteArrayToUUID(engineCall.getEngineRequest().getCorrelationId());
      EngineRequest oldRequest = previousEntry.getEngineCall().getEngineRequest().getRedactedEngineRequest();
      EngineRequest newRequest = engineCall.getEngineRequest().getRedactedEngineRequest();
      LOGGER.error("EngineRequest with id {} was already being tracked.  This may result in unknown behavior. [oldRequest: {}, newRequest:{}]", uuid, oldRequest, newRequest);
      previousEntry.getEngineCall().getSubchannelPromise().tryFailure(new KougarException(String.format("Received request with colliding uuid %s.", uuid)));
    }
    // The listener fires for every completion kind, so the entry is removed however the call ends.
    engineCall.getSubchannelPromise().addListener(future -> {
      TRACE_LOGGER.trace("Removing key from engineCallMap for EngineCall", engineCall.getEngineRequest());
      engineCallMap.remove(engineCallMapEntry.getKey());
    });

    // Only the request is written; the write promise reports the socket write, while the
    // subchannel promise later carries the response.
    super.write(ctx, engineCall.getEngineRequest(), promise);
  }

  private void handleCancelRequest(ChannelHandlerContext ctx, CancelRequestMessage msg) {
    // Removing first means a null result shows the call already completed and left the map, or was
    // never tracked.
    EngineCallMapEntry entry = engineCallMap.remove(msg.getKey());
    if (entry != null) {
      if (LOGGER.isTraceEnabled()) {
        String tracesMsg = String.format("Cancelling Enginecall to %s", ctx.channel().remoteAddress());
        TRACE_LOGGER.trace(tracesMsg, entry.getEngineCall().getEngineRequest());
      }
      // Cancelling completes the promise, so its listener's remove finds nothing left to remove.
      entry.getEngineCall().getSubchannelPromise().cancel(true);
    } else if (LOGGER.isTraceEnabled()) {
      EngineId engineId = ctx.channel().attr(EngineSubchannel.ENGINE_ID_KEY).get();
      LOGGER.trace("Attempted to cancel engine call {} to {} at {}, but a response had already been received", engineId, ctx.channel().remoteAddress(), msg.getKey().toString());
    }
  }

  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // The cast relies on earlier handlers delivering only EngineResponse objects; the message is
    // not passed further along the pipeline.
    EngineResponse engineResponse = (EngineResponse) msg;
    TRACE_LOGGER.trace("Handling EngineResponse", engineResponse);

    ByteKey byteKey = new ByteKey(engineResponse.getCorrelationId());
    EngineCallMapEntry engineCallMapEntry = engineCallMap.get(byteKey);

    if (engineCallMapEntry != null) {
      // trySuccess is used because the promise may already be cancelled or failed; the entry
      // itself is removed by the listener, not here.
      engineCallMapEntry.getEngineCall().getSubchannelPromise().trySuccess(engineResponse);
    } else if (byteKey.equals(ENGINE_RESTART_MESSAGE_BYTEKEY) && retryEngineRequests) {
      LOGGER.info("Engine restart message received on client..");
      handleEngineRestarting(ctx);
    } else {
      // Logs a copy with the payload replaced so response data does not reach the log.
      LOGGER.warn("Engine response did not correlate with an outstanding request  : {}", engineResponse.toBuilder().setValue("<payload redacted>").build());
    }
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    super.channelUnregistered(ctx);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Unregistering channel for {}, clearing out correlation ids: [{}]", ctx.channel().remoteAddress(), COMMA_JOINER.join(engineCallMap.keySet()));
    }

    // fail all outstanding subchannel promises on connection loss
    for (EngineCallMapEntry engineCallMapEntry : engineCallMap.values()) {
      // Failing each promise fires its listener, which removes the entry; the ConcurrentHashMap
      // iterator tolerates these removals during the loop.
      engineCallMapEntry.getEngineCall().getSubchannelPromise().tryFailure(new ConnectionClosedException());
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // Disconnect errors are logged at debug level only when half-closure is enabled on the
    // channel; everything else is logged as an error.
    boolean connectionClosedGracefully = Boolean.TRUE.equals(ctx.channel().config().getOption(ChannelOption.ALLOW_HALF_CLOSURE));
    if (connectionClosedGracefully && SocketUtils.isClientDisconnectError(cause)) {
      LOGGER.debug("Connection loss exception", cause);
    } else {
      LOGGER.error("Unhandled exception", cause);
    }

    // The exception is still passed on to the next handler after logging.
    super.exceptionCaught(ctx, cause);
  }

  private void handleEngineRestarting(ChannelHandlerContext ctx) {
    LOGGER.info("Server at {} is shutting down, retrying {} request(s)", ctx.channel().remoteAddress(), engineCallMap.size());
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Server at {} is terminating the connection, retrying correlation ids: [{}]", ctx.channel().remoteAddress(), COMMA_JOINER.join(engineCallMap.keySet()));
    }
    // let the subchannel prepare for the close before outstanding requests are failed for retry
    EngineSubchannel.PrepareToCloseCommand prepareToCloseCommand = ctx.channel().attr(EngineSubchannel.PREPARE_TO_CLOSE_KEY).getAndSet(null);
    // The subchannel's command runs before outstanding promises fail, so it is prepared for the
    // close before callers see the failures.
    prepareToCloseCommand.execute();
    for (EngineCallMapEntry engineCallMapEntry : engineCallMap.values()) {
      // Each remaining call fails with RequestNotProcessedException, which the log above reports
      // as a retry; the listeners then remove the entries.
      engineCallMapEntry.getEngineCall().getSubchannelPromise().tryFailure(new RequestNotProcessedException());
    }
    // Closing later leads to channelUnregistered, whose tryFailure calls have no effect on
    // promises already failed here.
    ctx.close();
  }

  @VisibleForTesting
  static class EngineCallMapEntry {
    private final EngineCall engineCall;
    private final long insertionTime;
    private final ByteKey key;

    /**
     * The insertion time is taken when handleEngineCall creates the entry, which is the time the
     * periodic age check measures from.
     */
    private EngineCallMapEntry(EngineCall engineCall) {
      this(engineCall, System.currentTimeMillis());
    }

    private EngineCallMapEntry(EngineCall engineCall, long insertionTime) {
      this.engineCall = engineCall;
      this.insertionTime = insertionTime;
      this.key = new ByteKey(engineCall.getEngineRequest().getCorrelationId());
    }

    public EngineCall getEngineCall() {
      return engineCall;
    }

    public ByteKey getKey() {
      return key;
    }

    long getInsertionTime() {
      return insertionTime;
    }
  }
}
