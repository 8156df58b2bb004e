package com.talsatra.komodo.client;

import com.talsatra.komodo.client.EngineSubchannel.Listener;
import com.talsatra.komodo.client.EngineSubchannel.State;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoop;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableList.Builder;
import komodo.shaded.com.google.common.net.HostAndPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the lifecycle of {@link EngineSubchannel}s for an engine.
 */
class SubchannelManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(SubchannelManager.class);
  /**
   * Only every Nth failed connection attempt is logged.
   * This is to prevent the log from becoming flooded with connection errors for a host
   * that is simply down.
   */
  private static final Integer CONNECTION_ERROR_LOG_INTERVAL = 20;

  private final EngineId engineId;
  /** Provides the current available engine servers */
  private final NameResolver nameResolver;
  private final List<EngineSubchannel> engineSubchannels;
  private final ClientConfiguration clientConfiguration;
  private final EventLoop eventLoop;
  private boolean closed;
  private List<Listener> subchannelListeners;
  /** Number of connection attempts made per endpoint since its last successful connection. */
  private final Map<HostAndPort, Integer> connectionAttemptMap;

  SubchannelManager(
      EngineId engineId,
      EventLoop eventLoop,
      ClientConfiguration clientConfiguration,
      NameResolver nameResolver,
      List<Listener> subchannelListeners) {
    this.engineId = engineId;
    this.eventLoop = eventLoop;
    this.clientConfiguration = clientConfiguration;
    this.nameResolver = nameResolver;
    this.engineSubchannels = new LinkedList<>();
    this.closed = false;
    this.connectionAttemptMap = new HashMap<>();
    // The reconnect listener goes last, after the caller's listeners. The resulting immutable list
    // is handed to every subchannel this manager creates.
    final SubchannelReconnectListener subchannelReconnectListener = new SubchannelReconnectListener(this);
    final Builder<Listener> builder = ImmutableList.builder();
    builder.addAll(subchannelListeners);
    builder.add(subchannelReconnectListener);
    this.subchannelListeners = builder.build();
    // The first reconcile is queued on the event loop rather than run here, because
    // curateSubchannels and the unsynchronized fields it touches are only ever used from that
    // loop.
    eventLoop.execute(() -> curateSubchannels(nameResolver.resolve()));
  }

  /**
   * Closes the subchannels on the {@link #eventLoop}, after any reconcile queued there before.
   */
  public void close() {
    eventLoop.execute(() -> {
      closed = true;
      for (EngineSubchannel engineSubchannel : engineSubchannels) {
        engineSubchannel.close();
      }
      engineSubchannels.clear();
    });
  }

  /**
   * Attempts to determine how to bring our SubchannelMap in line with the current namePortList and creates any required new subchannels.
   * This method must be executed on the {@link #eventLoop}.
   */
  private void curateSubchannels(List<String> endpoints) {
    if (closed) {
      return;
    }
    final List<HostAndPort> subChannelsToCreate = new LinkedList<>();
    // Each resolved string must carry a port, because createSubchannel later reads it with
    // getPort().
    endpoints.forEach(e -> subChannelsToCreate.add(HostAndPort.fromString(e)));

    final List<EngineSubchannel> subchannelsToDelete = new LinkedList<>();
    for (EngineSubchannel subchannel : engineSubchannels) {
      // The keep decision compares the endpoint's string form with the resolved strings. An
      // address written differently is therefore dropped and created afresh.
      final boolean keepEndpoint = endpoints.contains(subchannel.getEndpoint().toString());
      if (keepEndpoint) {
        // Existing subchannel detected. Keep it unless it is closed, in which case we recreate.
        subChannelsToCreate.remove(subchannel.getEndpoint());

        // A CLOSED subchannel is replaced, not reused. It leaves the list here and a new one for
        // the same endpoint is created below.
        if (subchannel.getCurrentState() == State.CLOSED) {
          // Recreate the subchannel when it is closed.
          subchannelsToDelete.add(subchannel);
          subChannelsToCreate.add(subchannel.getEndpoint());
        }
      } else {
        // Remove Subchannel. An endpoint was detected for removal, so it will be deleted.
        subchannel.close();
        subchannelsToDelete.add(subchannel);
      }
    }
    // Removal happens after the loop, because removing from the list while iterating over it would
    // throw ConcurrentModificationException.
    engineSubchannels.removeAll(subchannelsToDelete);

    for (HostAndPort endpoint : subChannelsToCreate) {
      final EngineSubchannel subchannel = createSubchannel(endpoint);
      engineSubchannels.add(subchannel);

      // The start is delayed by the backoff. If close ran in the meantime, the callable returns
      // null and nothing starts.
      eventLoop.schedule(
          () -> closed ? null : subchannel.start().addListener(new ChannelFutureListener() {
            // This reads the count when the scheduled task runs, after calculateBackoff has
            // already stored it. The first start therefore sees 0 and logs "attempt 1".
            Integer connectionAttempt = connectionAttemptMap.get(endpoint);

            @Override
            public void operationComplete(ChannelFuture future) {
              if (!future.isSuccess()) {
                if (connectionAttempt == null) {
                 // not present, so must be zero (default)
                  connectionAttempt = 0;
                }
                // Counts 0, 20 and 40 are logged as attempts 1, 21 and 41. The count restarts only
                // when a connection succeeds.
                if (connectionAttempt % CONNECTION_ERROR_LOG_INTERVAL == 0) {
                  LOGGER.warn("Connection creation failed for {} at {}, attempt {}",
                      engineId,
                      endpoint,
                      connectionAttempt + 1,
                      future.cause());
                }
              }
            }
          }),
          calculateBackoff(endpoint),
          TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Calculates the backoff to before attempting to start, and sets the starts +1.
   */
  private long calculateBackoff(HostAndPort endpoint) {
    // For each endpoint the first call stores 0 and the second stores 1, and both return 0 ms.
    // From the third call on, the count keeps growing and the configured reconnect backoff is
    // returned. So the first retry after a failure is immediate.
    Integer attempts = connectionAttemptMap.get(endpoint);
    if (attempts == null) {
      connectionAttemptMap.put(endpoint, 0);
      return 0;
    } else {
      connectionAttemptMap.put(endpoint, ++attempts);
      if (attempts > 1) {
        return clientConfiguration.getReconnectBackoffMs();
      }
    }
    return 0;
  }

  private EngineSubchannel createSubchannel(HostAndPort hostAndPort) {
    return new EngineSubchannel(
        EngineSubchannel.getDefaultBootStrap(clientConfiguration),
        this.engineId,
        hostAndPort.getHost(),
        hostAndPort.getPort(),
        eventLoop,
        clientConfiguration,
        subchannelListeners);
  }

  /**
   * A {@link Listener} that will attempt to reconnect subchannels that reach the {@link State#CLOSED} state.
   */
  public static class SubchannelReconnectListener implements Listener {
    final SubchannelManager manager;
    private SubchannelReconnectListener(SubchannelManager manager) {
      this.manager = manager;
    }

    @Override
    public void onStateChange(EngineSubchannel subchannel, State newState) {
      // curateSubchannels checks closed again, because close may run between this check and the
      // queued task.
      if (manager.closed) {
        return;
      }
      // A close re-resolves the endpoints, so a subchannel whose endpoint has gone is dropped
      // rather than recreated.
      if (newState == State.CLOSED) {
        manager.eventLoop.execute(() -> manager.curateSubchannels(this.manager.nameResolver.resolve()));
      }
      else if (newState == State.CONNECTED) {
        // reset the counter, so it can be used again if we fail again in the future
        manager.connectionAttemptMap.remove(subchannel.getEndpoint());
      }
    }
  }
}
