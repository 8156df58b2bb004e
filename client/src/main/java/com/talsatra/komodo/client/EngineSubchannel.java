package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.SimpleEngineCredentials;
import com.talsatra.komodo.api.exceptions.ConnectionClosedException;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.FeatureToggle;
import com.talsatra.komodo.logging.CallTraceLogger;
import com.talsatra.komodo.util.ByteKey;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.base.Strings;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.net.HostAndPort;
import komodo.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EngineSubchannel represents a physical connection from this client to an engine at a specified host and port.
 * The EngineSubchannel fires stateChange events to listeners on the provided eventLoop.
 * The EngineSubchannel checks during its start up whether its connection is to the primary node; only the primary
 * node gets the engine initialized and its timer started before the connected event is fired.
 *
 * The pipeline set up for the channel also maintains the physical health of the connection:
 * - closes the connection if it has not received a message within the configured heartbeat timeout
 * - sends a health check message to the server after the configured heartbeat interval without writes
 */
public class EngineSubchannel {
  private static final Logger LOGGER = LoggerFactory.getLogger(EngineSubchannel.class);
  private static final CallTraceLogger TRACE_LOGGER = CallTraceLogger.getLogger(LOGGER);
  /**
   * One event loop group, with daemon threads, shared by all subchannels. 0 selects Netty's
   * default thread count.
   */
  private static final EventLoopGroup SUBCHANNEL_EVENTLOOP_GROUP = new NioEventLoopGroup(0,
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("engine-subchannel-eventloop-%d").build());

  // engines to which initializeEngine has already been sent
  private static ConcurrentHashMap<EngineId, Boolean> HAS_ENGINE_BEEN_INITIALIZED = new ConcurrentHashMap<>();

  // attribute used to store the connected engine on the channel
  public static final AttributeKey<EngineId> ENGINE_ID_KEY = AttributeKey.valueOf("EngineId");
  /**
   * Attribute key used to store {@link PrepareToCloseCommand} on a channel.
   */
  public static final AttributeKey<PrepareToCloseCommand> PREPARE_TO_CLOSE_KEY = AttributeKey.valueOf("PrepareToClose");

  private final Bootstrap bootstrap;
  private final EngineId engineId;
  private final HostAndPort endpoint;
  private final List<Listener> listeners;
  private final EventLoop engineChannelEventLoop;
  private final ClientConfiguration clientConfig;
  private final EngineSubchannelMetrics engineSubchannelMetrics;
  private Channel channel;
  private State currentState;
  private boolean isPrimary = false;

  /**
   * CLOSED is terminal: updateState ignores every transition after it.
   */
  public enum State { NEW, CONNECTING, CONNECTED, CLOSING, CLOSED }

  /**
   * Command to tell subchannel that the server has requested that we prepare to close.
   * This tells the subchannel to change its state to CLOSING.
   */
  public static class PrepareToCloseCommand {

    private final EngineSubchannel subchannel;

    private PrepareToCloseCommand(EngineSubchannel subchannel) {
      this.subchannel = subchannel;
    }

    public void execute() {
      // Moving to CLOSING makes send reject new requests, and listeners drop this subchannel,
      // while the channel itself stays open.
      subchannel.updateState(EngineSubchannel.State.CLOSING);
    }
  }

  /**
   * Listen to state changes in this subchannel.  The listener will be called from the configured
   * {{eventLoop}}.
   */
  public interface Listener {
    void onStateChange(EngineSubchannel engineSubchannel, EngineSubchannel.State newState);
  }

  /**
   * Host must be non-empty and the port positive. Listeners are copied, and they receive NEW
   * before the constructor returns.
   */
  EngineSubchannel(Bootstrap bootstrap, EngineId engineId, String host, int gatewayPort, EventLoop eventLoop,
      ClientConfiguration clientConfig, List<Listener> listeners) {
    this.clientConfig = clientConfig;
    Preconditions.checkArgument(!Strings.isNullOrEmpty(host));
    Preconditions.checkArgument(gatewayPort > 0);
    this.bootstrap = Preconditions.checkNotNull(bootstrap);
    this.engineId = Preconditions.checkNotNull(engineId);
    this.endpoint = HostAndPort.fromParts(host, gatewayPort);
    this.engineChannelEventLoop = eventLoop;
    this.listeners = ImmutableList.<Listener>builder().addAll(listeners).build();
    this.engineSubchannelMetrics = new EngineSubchannelMetrics(engineId, this);
    updateState(State.NEW);
  }

  public boolean isPrimary() {
    return isPrimary;
  }

  public EngineId getEngineId() {
    return engineId;
  }

  /**
   * Connects and sends our security token so that we can send requests. Additionally,
   * if we are running on the primary, we call initialize engine and start the engine timer
   * before emitting the connected event; otherwise the connected event is emitted directly.
   * @return a ChannelFuture for the initial connection request.
   */
  public ChannelFuture start() {
    // Only a NEW subchannel can be started. A second call throws IllegalStateException.
    Preconditions.checkState(currentState == State.NEW,
        "Only NEW connections may be started, but the current state of this connection is " + currentState);
    updateState(State.CONNECTING);
    final ChannelFuture connectFuture = bootstrap.connect(endpoint.getHost(), endpoint.getPort());
    // known from the start, so that close() also ends a connection still being made
    channel = connectFuture.channel();
    return connectFuture.addListener(((ChannelFutureListener) future -> {
      if (future.isSuccess()) {
        // Half closure is allowed only when both retry toggles are enabled.
        channel.config().setOption(ChannelOption.ALLOW_HALF_CLOSURE, this.clientConfig.isFeatureEnabled(FeatureToggle.RETRY_ENGINE_REQUESTS) &&
            this.clientConfig.isFeatureEnabled(FeatureToggle.RETRY_HALF_CLOSE_ENABLED));
        channel.attr(ENGINE_ID_KEY).set(engineId);
        channel.attr(PREPARE_TO_CLOSE_KEY).set(new PrepareToCloseCommand(this));
        // Registered before any request is written, so every later close of a connected channel
        // ends in CLOSED.
        channel.closeFuture().addListener(((ChannelFutureListener) channelClosedFuture -> updateState(State.CLOSED)));
        // The token is written before the gateway status request on the same channel, so it
        // reaches the server first.
        sendSecurityToken();
        this.getGatewayStatus().addListener(gatewayStatusFuture -> {
          if (gatewayStatusFuture.isSuccess()) {
            // The response value is cast to int, and only 1 marks this connection as primary.
            // isPrimary is set before CONNECTED is fired, so the primary listener sees it.
            isPrimary = (int) ((EngineResponse) gatewayStatusFuture.getNow()).getValue() == 1;
            // check if we are primary. (i.e. that the result is 1)
            // if we are, start initializeEngine, and startEngineTimer.
            if (isPrimary) {
              // Both calls are written without waiting for each other. Only the timer's result
              // moves the subchannel to CONNECTED.
              initializeEngine();
              startEngineTimer();
            } else {
              updateState(State.CONNECTED);
            }
          } else {
            LOGGER.error("Unable to get gatewayStatus from {} at {}, closing connection", engineId, endpoint, gatewayStatusFuture.cause());
            close();
          }
        });
      } else {
        // A failed connect goes straight to CLOSED; CONNECTED is never fired.
        updateState(State.CLOSED);
      }
    }));
  }

  public State getCurrentState() {
    return currentState;
  }

  /**
   * Does nothing before start(). After start(), it also aborts a connect still in progress, which
   * then ends in CLOSED.
   */
  public void close() {
    if (channel != null) {
      channel.close();
    }
  }

  public Channel getChannel() {
    return channel;
  }

  public HostAndPort getEndpoint() {
    return endpoint;
  }

  /**
   * Returns null when not CONNECTED and fails the promise instead. With the retry toggle, the
   * failure is RequestNotProcessedException, which the dispatcher retries even for writes. Metrics
   * are recorded first, so rejected requests are counted.
   */
  public @Nullable ChannelFuture send(EngineCall engineCall) {
    engineSubchannelMetrics.recordRequest(engineCall.getEngineRequest());
    engineCall.getSubchannelPromise().addListener(
        new EngineSubchannelMetricsListener(engineCall.getEngineRequest(), this.engineSubchannelMetrics));
    if (currentState != State.CONNECTED) {
      if (clientConfig.isFeatureEnabled(FeatureToggle.RETRY_ENGINE_REQUESTS)) {
        TRACE_LOGGER.trace("EngineCall will be retried, could not be sent to " + endpoint + " due to subchannel being in state " + currentState,
            engineCall.getEngineRequest());
        engineCall.getSubchannelPromise().tryFailure(new RequestNotProcessedException());
      } else {
        engineCall.getSubchannelPromise().tryFailure(
            new IllegalStateException("Requests can only be sent on CONNECTED connections, but current state is " + currentState));
      }
      return null;
    }
    return internalSend(engineCall);
  }

  /**
   * Skips the state check, which lets the start-up calls go out before CONNECTED. Only a failed
   * write completes the promise here; a successful write leaves it for the response.
   */
  private ChannelFuture internalSend(EngineCall engineCall) {
    TRACE_LOGGER.trace("Writing EngineCall to " + endpoint, engineCall.getEngineRequest());
    return channel.writeAndFlush(engineCall).addListener((GenericFutureListener) future -> {
      if (future.isSuccess()) {
        TRACE_LOGGER.trace("EngineCall sent to " + endpoint, engineCall.getEngineRequest());
      } else if (clientConfig.isFeatureEnabled(FeatureToggle.RETRY_ENGINE_REQUESTS) && future.cause() instanceof IOException) {
            TRACE_LOGGER.trace(
                "EngineCall will be retried, could not be sent to " + endpoint + " due to " + future.cause(), engineCall.getEngineRequest());
            engineCall.getSubchannelPromise().tryFailure(new RequestNotProcessedException(engineCall, this, future.cause()));
      } else {
        LOGGER.warn("Unable to send EngineCall with request {} to {} at {}",
            engineCall.getEngineRequest().getRedactedEngineRequest(), engineId, endpoint, future.cause());
        engineCall.getSubchannelPromise().tryFailure(new FailedToSendRequestException(engineCall, this, future.cause()));
      }
    });
  }

  /**
   * Send a cancel request message for a request on this engine subchannel.
   *
   * @param correlationId unique ID of the request we want to cancel
   */
  public void cancelRequest(ByteKey correlationId) {
    // Written regardless of the current state.
    channel.writeAndFlush(CancelRequestMessage.from(correlationId));
  }

  private void updateState(State newState) {
    // isPrimary is cleared on every state except CONNECTED, including CONNECTING during start-up.
    if (currentState == State.CLOSED) {
      LOGGER.info("Ignoring transition to state {} for {} because current state is CLOSED", newState, endpoint);
      return;
    }
    LOGGER.info("Connection for {} at {} state changed from {} to {}", engineId, endpoint, currentState, newState);
    currentState = newState;
    // reset primary status whenever the state is no longer CONNECTED
    if (currentState != State.CONNECTED) {
      isPrimary = false;
    }
    onStateChange(newState);
  }

  /**
   * execute the listener methods on the configured event loop rather than on the calling thread.
   */
  private void onStateChange(State newState) {
    // One task per listener is queued on the engine channel event loop, in list order.
    for (Listener listener : listeners) {
      engineChannelEventLoop.execute(() -> listener.onStateChange(this, newState));
    }
  }

  private void sendSecurityToken() {
    channel.writeAndFlush(clientConfig.getSecurityToken()).addListener(((ChannelFutureListener) future -> {
      if (!future.isSuccess()) {
        LOGGER.error("Unable to send token to {} at {}, closing connection", engineId, channel.remoteAddress(), future.cause());
        close();
      }
    }));
  }

  /**
   * Initialize this engine via an engine function call, at most once per engine.
   * Closes the connection if the function call fails.
   */
  private void initializeEngine() {
    // The first subchannel of this engine to get here claims the flag; all others return. The
    // claim is shared across all instances in the process.
    if (HAS_ENGINE_BEEN_INITIALIZED.putIfAbsent(engineId, true) != null) {
      return;
    }
    // Arguments are positional, so their order must not change.
    Object[] params = {
        clientConfig.getTalsatraVersion(),
        clientConfig.getServerAndPort(),
        clientConfig.getLocalHost(),
        clientConfig.getLocalHostBytes(),
        endpoint.getPort(),
        clientConfig.getSocketTimeoutMillis(),
        clientConfig.getClientUUID().toString(),
        "",
        ""
    };
    EngineRequest engineRequest = EngineRequest.builder()
        .setCredentials(new SimpleEngineCredentials(KipcConstants.ADMINISTRATOR))
        .setFunctionName(KipcConstants.INITIALIZE_ENGINE_FUNCTION_NAME)
        .setParams(params)
        .setUpdateFlag(true)
        .setLocaleId(Locale.getDefault().toString())
        .setTimeZone(TimeZone.getDefault())
        .setIsForMigration(false)
        .setInterfaceName(KipcConstants.GENERAL_API)
        .setEngineId(engineId)
        .setCorrelationId(UUID.randomUUID())
        .clientRequest();
    EngineCall engineCall = EngineCall.builder()
        .setEngineRequest(engineRequest)
        .setSubchannelPromise(channel.eventLoop().<EngineResponse>newPromise())
        .subchannelRequest();
    engineCall.getSubchannelPromise().addListener(future -> {
      if (!future.isSuccess()) {
        LOGGER.error("Unable to send initializeEngine to {} at {}, closing connection", engineId, channel.remoteAddress(), future.cause());
        // not initialized: the next connection sends initializeEngine again
        HAS_ENGINE_BEEN_INITIALIZED.remove(engineId);
        close();
      }
    });
    // Sent through internalSend because the state is not yet CONNECTED.
    internalSend(engineCall);
  }

  /**
   * Start the engine timer for this engine.
   * Sends a startEngineTimer engine function call.
   * Moves to CONNECTED on success, otherwise closes the connection.
   */
  private void startEngineTimer() {
    EngineRequest engineRequest = EngineRequest.builder()
        .setCredentials(new SimpleEngineCredentials(KipcConstants.ADMINISTRATOR))
        .setFunctionName(KipcConstants.START_ENGINE_TIMER_FUNCTION_NAME)
        .setParams(null)
        .setUpdateFlag(false)
        .setLocaleId(Locale.getDefault().toString())
        .setTimeZone(TimeZone.getDefault())
        .setIsForMigration(false)
        .setInterfaceName(KipcConstants.KOMODO_INTERFACE)
        .setEngineId(engineId)
        .setCorrelationId(UUID.randomUUID())
        .clientRequest();
    EngineCall engineCall = EngineCall.builder()
        .setEngineRequest(engineRequest)
        .setSubchannelPromise(channel.eventLoop().<EngineResponse>newPromise())
        .subchannelRequest();
    engineCall.getSubchannelPromise().addListener(future -> {
      if (future.isSuccess()) {
        updateState(State.CONNECTED);
      } else {
        LOGGER.error("Unable to send startEngineTimer to {} at {}, closing connection", engineId, channel.remoteAddress(), future.cause());
        close();
      }
    });
    internalSend(engineCall);
  }

  /**
   * Make the engine function call to retrieve this engines primary status.
   */
  private Future<EngineResponse> getGatewayStatus() {
    EngineRequest engineRequest = EngineRequest.builder()
        .setCredentials(new SimpleEngineCredentials(KipcConstants.ADMINISTRATOR))
        .setFunctionName(KipcConstants.GATEWAY_STATUS_FUNCTION_NAME)
        .setParams(null)
        .setUpdateFlag(false)
        .setLocaleId(Locale.getDefault().toString())
        .setTimeZone(TimeZone.getDefault())
        .setIsForMigration(false)
        .setInterfaceName(KipcConstants.KOMODO_INTERFACE)
        .setEngineId(engineId)
        .setCorrelationId(UUID.randomUUID())
        .clientRequest();
    // Sent directly so the caller can wait on the promise before the subchannel is CONNECTED.
    EngineCall engineCall = EngineCall.builder()
        .setEngineRequest(engineRequest)
        .setSubchannelPromise(channel.eventLoop().<EngineResponse>newPromise())
        .subchannelRequest();
    internalSend(engineCall);
    return engineCall.getSubchannelPromise();
  }

  /**
   * Success records the response. ConnectionClosedException records CONNECTION_CLOSED, and every
   * other failure records UNSPECIFIED_CLIENT_ERROR.
   */
  public static class EngineSubchannelMetricsListener implements GenericFutureListener<Future<EngineResponse>> {

    final EngineRequest engineRequest;

    final EngineSubchannelMetrics engineSubchannelMetrics;

    public EngineSubchannelMetricsListener(EngineRequest engineRequest, EngineSubchannelMetrics engineSubchannelMetrics) {
      this.engineRequest = engineRequest;
      this.engineSubchannelMetrics = engineSubchannelMetrics;
    }

    @Override
    public void operationComplete(Future<EngineResponse> future) {
      if (future.isSuccess()) {
        engineSubchannelMetrics.recordResponse(engineRequest, future.getNow());
      } else if (future.cause() instanceof ConnectionClosedException) {
        engineSubchannelMetrics.recordResult(engineRequest, EngineResponse.StatusCode.CONNECTION_CLOSED);
      } else {
        engineSubchannelMetrics.recordResult(engineRequest, EngineResponse.StatusCode.UNSPECIFIED_CLIENT_ERROR);
      }
    }
  }

  /**
   * Every bootstrap shares the static event loop group and enables TCP keepalive.
   */
  public static Bootstrap getDefaultBootStrap(ClientConfiguration clientConfig) {
    return new Bootstrap().channel(NioSocketChannel.class).group(SUBCHANNEL_EVENTLOOP_GROUP)
        .option(ChannelOption.SO_KEEPALIVE, true)
        .handler(new EngineSubchannelInitializer(clientConfig));
  }
}
