/*
 * Client-side handle for one engine: requests go to a Dispatcher, and a SubchannelManager
 * maintains subchannels found through a NameResolver. The builder wires both around a single event
 * loop from a static daemon group and around one LoadBalancer. The balancer's primary and
 * subchannel listeners go to the manager, and the dispatcher also receives the balancer, so
 * subchannel events reach the balancer the dispatcher uses. Closing shuts down the dispatcher,
 * then the manager.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;

import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;

import java.util.List;
import java.util.concurrent.Future;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

public class EngineChannel {

    // Shared event loops for all channels; 0 lets netty pick the default thread count
    private static final EventLoopGroup CHANNEL_EVENT_LOOP_GROUP = new DefaultEventLoopGroup(
            0,
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("engine-channel-thread-%d").build());

    private final EngineId engineId;
    private final Dispatcher dispatcher;
    private final LoadBalancer loadBalancer;
    private final SubchannelManager subchannelManager;

    private EngineChannel(EngineId engineId,
                          LoadBalancer loadBalancer,
                          SubchannelManager subchannelManager,
                          Dispatcher dispatcher) {
        this.engineId = engineId;
        this.loadBalancer = loadBalancer;
        this.subchannelManager = subchannelManager;
        this.dispatcher = dispatcher;
    }

    public Future<EngineResponse> call(EngineRequest engineRequest) {
        // Every call passes the same fixed 20000L to the dispatcher and returns the dispatcher's
        // future unchanged.
        return dispatcher.dispatch(engineRequest, 20000L);
    }

    public boolean isPrimaryAvailable() {
        // Reads the balancer at call time, so the result is only a snapshot.
        return loadBalancer.getPrimarySubchannel() != null;
    }

    public EngineId getEngineId() {
        return engineId;
    }

    /**
     * The dispatcher is closed before the subchannel manager. The channel keeps no closed flag, so
     * nothing here stops calls after close.
     */
    public void close() {
        dispatcher.close();
        subchannelManager.close();
    }

    public static Builder builder() {
        // Preset defaults are an empty configuration build, a PickFirstLoadBalancer and no
        // callbacks. The engine id and name resolver have no default and must be set before build.
        // Each builder() call makes a new balancer, but building twice from one builder shares
        // that balancer between channels.
        return new Builder()
            .setClientConfiguration(ClientConfiguration.builder().build())
            .setLoadBalancer(new PickFirstLoadBalancer())
            .setSubchannelResponseCallbacks(ImmutableList.of());
    }

    /**
     * Receives the outcome of a request along with the primary topology name and a thread count.
     * One method handles a response and the other a thrown failure.
     */
    public interface EngineResponseCallback {

        void onResponse(EngineRequest engineRequest, EngineResponse response, String primaryTopology, int primaryThreads);

        void onThrowable(EngineRequest engineRequest, Throwable throwable, String primaryTopology, int primaryThreads);
    }

    public static class Builder {

        EngineId engineId;
        NameResolver nameResolver;
        LoadBalancer loadBalancer;
        ClientConfiguration clientConfiguration;
        List<EngineResponseCallback> subchannelResponseCallbacks;

        public Builder setEngineId(EngineId engineId) {
            this.engineId = Preconditions.checkNotNull(engineId);
            return this;
        }

        public Builder setNameResolver(NameResolver nameResolver) {
            this.nameResolver = Preconditions.checkNotNull(nameResolver);
            return this;
        }

        public Builder setLoadBalancer(LoadBalancer loadBalancer) {
            this.loadBalancer = Preconditions.checkNotNull(loadBalancer);
            return this;
        }

        public Builder setClientConfiguration(ClientConfiguration clientConfiguration) {
            this.clientConfiguration = Preconditions.checkNotNull(clientConfiguration);
            return this;
        }

        /**
         * Unlike the other setters, this one accepts null, which then makes build throw.
         */
        public Builder setSubchannelResponseCallbacks(List<EngineResponseCallback> subchannelResponseCallbacks) {
            this.subchannelResponseCallbacks = subchannelResponseCallbacks;
            return this;
        }

        public EngineChannel build() {
            Preconditions.checkNotNull(engineId);
            Preconditions.checkNotNull(nameResolver);
            Preconditions.checkNotNull(loadBalancer);
            Preconditions.checkNotNull(clientConfiguration);
            Preconditions.checkNotNull(subchannelResponseCallbacks);

            // The manager and the dispatcher below both use this same loop, so their work for this
            // channel runs on one thread.
            EventLoop eventLoop = CHANNEL_EVENT_LOOP_GROUP.next();

            // The primary listener comes first in the list given to the manager.
            List<EngineSubchannel.Listener> subchannelListeners = ImmutableList.of(loadBalancer.getPrimaryListener(),
                    loadBalancer.getSubchannelListener());
            SubchannelManager subchannelManager = new SubchannelManager(engineId, eventLoop,
                    clientConfiguration, nameResolver, subchannelListeners);

            Dispatcher dispatcher = new Dispatcher(engineId, eventLoop, subchannelResponseCallbacks,
                    loadBalancer, clientConfiguration);

            return new EngineChannel(engineId, loadBalancer, subchannelManager, dispatcher);
        }

    }

}
