/*
 * Sends the security token as the first outbound message, then removes itself from the pipeline. A
 * SecurityToken write is turned into the token's raw bytes and flushed; the caller's promise
 * succeeds when that write succeeds, otherwise it fails and the connection closes. Any other
 * message reaching this handler fires an UnauthorizedException down the pipeline.
 */
package com.talsatra.komodo.client.handler;

import com.talsatra.komodo.api.exceptions.UnauthorizedException;
import com.talsatra.komodo.security.SecurityToken;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityHandler extends ChannelOutboundHandlerAdapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityHandler.class);

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
    if (msg instanceof SecurityToken) {
      SecurityToken token = (SecurityToken) msg;
      ctx.writeAndFlush(Unpooled.wrappedBuffer(token.getBytes()))
          .addListener(future -> {
            if (future.isSuccess()) {
              LOGGER.info("Security token successfully sent to to {}", ctx.channel().remoteAddress());
              promise.setSuccess();
            } else {
              LOGGER.error("Unable to send token to {}, closing connection", ctx.channel().remoteAddress());
              promise.setFailure(future.cause());
              ctx.close();
            }
          });

      // Removed as soon as the token write is issued, so later writes bypass this handler.
      ctx.pipeline().remove(this);
    } else {
      ctx.fireExceptionCaught(new UnauthorizedException());
    }
  }
}
