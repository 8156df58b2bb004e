package com.talsatra.komodo.client.handler;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.SimpleEngineCredentials;
import com.talsatra.komodo.client.EngineCall;
import com.talsatra.komodo.client.EngineSubchannel;
import com.talsatra.komodo.config.EngineId;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Promise;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A ChannelDuplexHandler that issues Komodo heartbeats.
 * It sends a heartbeat when the connection has been idle, and closes the connection when no response has been read
 * after a heartbeat was already sent.</p>
 */
public class HealthCheckHandler extends ChannelDuplexHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckHandler.class);

  /**
   * Needs an IdleStateHandler in the pipeline, which it reads to learn the idle interval.
   */
  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    if (!(evt instanceof IdleStateEvent)) {
      super.userEventTriggered(ctx, evt);
      return;
    }

    IdleStateEvent e = (IdleStateEvent) evt;
    // The interval comes from whichever idle state fired. An ALL_IDLE event uses the writer time.
    final long eventIntervalMillis = e.state() == IdleState.READER_IDLE ? ctx.pipeline().get(IdleStateHandler.class).getReaderIdleTimeInMillis() : ctx.pipeline().get(IdleStateHandler.class).getWriterIdleTimeInMillis();
    // The conversion truncates, so 1500 ms becomes 1 s.
    final long eventIntervalSeconds = TimeUnit.SECONDS.convert(eventIntervalMillis, TimeUnit.MILLISECONDS);
    // If there was no read response for the expected amount of time, and this is not the first reader idle event, consider the connection dead.
    if (e.state() == IdleState.READER_IDLE && !e.isFirst()) {
      // The first reader-idle event sends a heartbeat and the next one closes. The dead time is
      // therefore about two intervals, hence the factor of 2 in the log.
      LOGGER.warn("No engine response for {} at {} within {} seconds, closing connection", ctx.channel().attr(EngineSubchannel.ENGINE_ID_KEY).get(), ctx.channel().remoteAddress(), eventIntervalSeconds * 2);
      ctx.close();
    } else {
      // Otherwise send a heartbeat to check the connection and keep it open
      LOGGER.trace("Sending heartbeat for {} at {} due to no engine traffic within {}", ctx.channel().attr(EngineSubchannel.ENGINE_ID_KEY).get(), ctx.channel().remoteAddress(), eventIntervalSeconds);
      sendHeartbeat(ctx);
    }
  }

  /**
   * Calculate the reader idle interval for the HealthCheckHandler, given the heartbeat timeout.
   * @param timeout
   * @return the calculated reader interval, half the timeout
   */
  public static int getReaderIntervalFromTimeout(int timeout) {
    // Two reader intervals make one timeout, for example 30 gives 15. Odd values truncate, so 5
    // gives 2.
    return timeout / 2;
  }

  private void sendHeartbeat(ChannelHandlerContext ctx) {
    EngineId engineId = ctx.channel().attr(EngineSubchannel.ENGINE_ID_KEY).get();
    EngineRequest engineRequest =
        EngineRequest.builder()
            .setCredentials(new SimpleEngineCredentials(KipcConstants.ADMINISTRATOR))
            .setFunctionName(KipcConstants.GATEWAY_STATUS_FUNCTION_NAME)
            .setParams(null)
            .setUpdateFlag(false)
            .setInterfaceName(KipcConstants.KOMODO_INTERFACE)
            .setEngineId(engineId)
            .clientRequest();
    // A failure is only logged here; the connection is not closed in this listener.
    Promise<EngineResponse> engineResponsePromise = ctx.channel().eventLoop().newPromise();
    engineResponsePromise.addListener(future -> {
      if (future.isSuccess()) {
        LOGGER.trace("Received heartbeat from {} at {}", engineId, ctx.channel().remoteAddress());
      } else {
        LOGGER.warn("Failed to retrieve heartbeat from {} at {}, closing connection", engineId, ctx.channel().remoteAddress(), future.cause());
      }
    });
    EngineCall engineCall = EngineCall.builder()
        .setEngineRequest(engineRequest)
        .setSubchannelPromise(engineResponsePromise)
        .subchannelRequest();

    // The heartbeat is tracked as an outstanding call only if EngineResponseHandler sits nearer
    // the pipeline head than this handler.
    ctx.writeAndFlush(engineCall);
  }
}
