/*
 * STAND-IN: this is not a Talsatra engine. It stands in for an engine's gateway (an engine server cannot be had
 * here) so that the client can be run and tested: it checks the security token, decodes KIPC requests with the
 * project's own codec and answers a few gateway functions and an "echo" function.
 */
package com.talsatra.komodo.stubs;

import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.KomodoRequestField;
import com.talsatra.komodo.api.SyncMode;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.codec.KIPCFramedObjectDecoder;
import com.talsatra.komodo.codec.KIPCHeader;
import com.talsatra.komodo.codec.KPayloadEncoder;
import com.talsatra.komodo.codec.types.Signal;
import com.talsatra.komodo.security.SecurityToken;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an engine's gateway, listening on a loopback port.
 * <ul>
 *   <li>{@code gatewayStatus} answers 1 on a primary and 0 on a secondary;</li>
 *   <li>{@code initializeEngine} and {@code startEngineTimer} answer OK;</li>
 *   <li>{@code echo} answers its params; with the update flag set it advances the transaction id first;</li>
 *   <li>a read whose transaction id is ahead of this gateway's answers TOO_FAR_BEHIND, as a lagging replica does;</li>
 *   <li>any other function answers a signal naming it, as an engine answers an undefined function.</li>
 * </ul>
 */
public final class StandInEngineGateway implements AutoCloseable {
  public static final String ECHO_FUNCTION_NAME = "echo";

  private final int requestedPort;
  private final boolean primary;
  private final AtomicLong transactionId = new AtomicLong();
  private final List<Object[]> requests = new CopyOnWriteArrayList<>();
  private EventLoopGroup group;
  private Channel serverChannel;

  public StandInEngineGateway(int port, boolean primary) {
    this.requestedPort = port;
    this.primary = primary;
  }

  /** Binds 127.0.0.1 on the port given (0 for any free port). */
  public StandInEngineGateway start() throws InterruptedException {
    group = new NioEventLoopGroup(1);
    serverChannel = new ServerBootstrap()
        .group(group)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            ch.pipeline().addLast(new TokenCheck(), new KIPCFramedObjectDecoder(), new RequestHandler());
          }
        })
        .bind("127.0.0.1", requestedPort).sync().channel();
    return this;
  }

  public int getPort() {
    return ((InetSocketAddress) serverChannel.localAddress()).getPort();
  }

  public long getTransactionId() {
    return transactionId.get();
  }

  /** The decoded request arrays received so far, in order; index them with {@link KomodoRequestField}. */
  public List<Object[]> getRequests() {
    return requests;
  }

  @Override
  public void close() {
    if (group != null) {
      group.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
    }
  }

  /** Reads the token a client writes first; closes the connection unless it is the expected one. */
  private static final class TokenCheck extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
      if (in.readableBytes() < KipcConstants.TOKEN_LENGTH) {
        return;
      }
      byte[] token = ByteBufUtil.getBytes(in.readSlice(KipcConstants.TOKEN_LENGTH));
      if (Arrays.equals(token, SecurityToken.defaultToken().getBytes())) {
        ctx.pipeline().remove(this);
      } else {
        in.skipBytes(in.readableBytes());
        ctx.close();
      }
    }
  }

  private final class RequestHandler extends SimpleChannelInboundHandler<Object[]> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object[] request) {
      requests.add(request);
      EngineResponse response = answer(request);
      ByteBuf out = ctx.alloc().buffer();
      KPayloadEncoder encoder = new KPayloadEncoder(out);
      encoder.header();
      encoder.writeK(response.createAPIResponse());
      KIPCHeader.fromParts(out.order(), SyncMode.SYNCHRONOUS.getValue(), out.writerIndex() - KIPCHeader.HEADER_SIZE)
          .writeToOffset(out, 0);
      ctx.writeAndFlush(out);
    }
  }

  private EngineResponse answer(Object[] request) {
    byte[] correlationId = (byte[]) KomodoRequestField.IDX_KOMODO_API_CORREL_ID.get(request);
    String function = (String) KomodoRequestField.IDX_KOMODO_API_FN_NAME.get(request);
    boolean update = Integer.valueOf(1).equals(KomodoRequestField.IDX_KOMODO_API_UPDATE.get(request));
    TransactionId requestTransactionId = TransactionId.fromKFormat((int[]) KomodoRequestField.IDX_KOMODO_API_TID.get(request));

    if (!update && requestTransactionId.getId() > transactionId.get()) {
      return response(null, false, EngineResponse.StatusCode.TOO_FAR_BEHIND, correlationId);
    }
    switch (function) {
      case KipcConstants.GATEWAY_STATUS_FUNCTION_NAME:
        return response(primary ? 1 : 0, false, EngineResponse.StatusCode.OK, correlationId);
      case KipcConstants.INITIALIZE_ENGINE_FUNCTION_NAME:
      case KipcConstants.START_ENGINE_TIMER_FUNCTION_NAME:
        return response(null, false, EngineResponse.StatusCode.OK, correlationId);
      case ECHO_FUNCTION_NAME:
        if (update) {
          transactionId.incrementAndGet();
        }
        return response(KomodoRequestField.IDX_KOMODO_API_PARAMS.get(request), update, EngineResponse.StatusCode.OK, correlationId);
      default:
        return EngineResponse.signalResponse(Signal.of(function), correlationId);
    }
  }

  private EngineResponse response(Object value, boolean updated, EngineResponse.StatusCode status, byte[] correlationId) {
    return EngineResponse.builder()
        .setValue(value)
        .setUpdated(updated)
        .setTransactionId(TransactionId.from(transactionId.get()))
        .setStatusCode(status.getCode())
        .setCorrelationId(correlationId)
        .build();
  }

  /**
   * Runs a stand-in gateway until the process is stopped.
   *
   * @param args the port, then {@code primary} or {@code secondary}
   */
  public static void main(String[] args) throws InterruptedException {
    int port = Integer.parseInt(args[0]);
    boolean primary = args.length < 2 || "primary".equals(args[1]);
    StandInEngineGateway gateway = new StandInEngineGateway(port, primary).start();
    System.out.printf("Stand-in engine gateway (%s) listening on 127.0.0.1:%d%n", primary ? "primary" : "secondary", gateway.getPort());
    gateway.serverChannel.closeFuture().sync();
  }
}
