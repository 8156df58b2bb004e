package com.talsatra.komodo.client;

import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.client.handler.EngineResponseHandler;
import com.talsatra.komodo.client.handler.HealthCheckHandler;
import com.talsatra.komodo.client.handler.SecurityHandler;
import com.talsatra.komodo.codec.EngineRequestEncoder;
import com.talsatra.komodo.codec.EngineResponseDecoder;
import com.talsatra.komodo.config.FeatureToggle;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Sets up the pipeline handlers an {{EngineSubchannel}} channel needs to communicate over the network
 */
class EngineSubchannelInitializer extends ChannelInitializer<Channel> {

    private final ClientConfiguration clientConfig;

    EngineSubchannelInitializer(ClientConfiguration clientConfig) {
        this.clientConfig = clientConfig;
    }

    @Override
    protected void initChannel(Channel ch) {
      // Netty runs inbound events in the order handlers are added and outbound writes in reverse.
      // So the idle handler sees all traffic, the decoder feeds the response handler, and later
      // handlers' writes pass through the encoder. An all-idle time of 0 turns that event off.
      ch.pipeline().addLast(
          /*
           * Fires reader idle events based on the configured heartbeat timeout.
           *
           * In addition, fires writer idle events when the connection has not written for the configured heartbeat interval.
           */
          new IdleStateHandler(HealthCheckHandler.getReaderIntervalFromTimeout(clientConfig.getHeartbeatTimeoutSeconds()),
               clientConfig.getHeartbeatIntervalSeconds(), 0),
          new EngineResponseDecoder(),
          new EngineRequestEncoder(),
          new EngineResponseHandler(clientConfig.isFeatureEnabled(FeatureToggle.RETRY_ENGINE_REQUESTS)),
          new HealthCheckHandler(),
          new SecurityHandler()
       );
    }
}
