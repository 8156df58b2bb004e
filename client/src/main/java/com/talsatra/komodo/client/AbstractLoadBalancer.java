/*
 * Tracks which engine subchannels are usable and which one is the current primary, and lets
 * subclasses choose among the usable ones. Subchannels are given two listeners: one rebuilds the
 * available list and one updates the primary reference. Picking passes the latest list snapshot to
 * internalPickSubchannel.
 */
package com.talsatra.komodo.client;

import java.util.List;

import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.net.HostAndPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoadBalancer implements LoadBalancer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLoadBalancer.class);

    /**
     * Replaced with a new immutable list on every state change rather than mutated, so a list
     * already handed out by getAvailableSubchannels or being used by a pick stays unchanged.
     */
    private List<EngineSubchannel> availableSubchannels = ImmutableList.of();
    private volatile EngineSubchannel primarySubchannel = null;

    private EngineSubchannel.Listener subchannelListener = (subchannel, newState) -> {
        ImmutableList.Builder<EngineSubchannel> newStateBuilder = ImmutableList.builder();
        if (newState == EngineSubchannel.State.CONNECTED) {
            // A CONNECTED event appends the subchannel to the end of the previous list; any other
            // state rebuilds the list without every entry equal to it.
            newStateBuilder.addAll(availableSubchannels).add(subchannel);
        } else {
            for (EngineSubchannel availableSubchannel : availableSubchannels) {
                if (!availableSubchannel.equals(subchannel)) {
                    newStateBuilder.add(availableSubchannel);
                }
            }
        }
        availableSubchannels = newStateBuilder.build();
    };

    private EngineSubchannel.Listener primaryListener = (subchannel, newState) -> {
        if (newState == EngineSubchannel.State.CONNECTED && subchannel.isPrimary()) {
            HostAndPort currentPrimaryEndpoint = primarySubchannel == null ? null : primarySubchannel.getEndpoint();
            LOGGER.debug("Changing primary connection for {} from {} to {}",
                subchannel.getEngineId(),
                currentPrimaryEndpoint,
                subchannel.getEndpoint());
            primarySubchannel = subchannel;
        } else if (subchannel.equals(primarySubchannel)) {
            // Reached for any non-CONNECTED state, and for a CONNECTED event from a subchannel
            // that does not report isPrimary; the primary is cleared only if it is this same
            // subchannel.
            LOGGER.trace("Removing primary connection for {} at {}, state transitioned to {}",
                primarySubchannel.getEngineId(),
                primarySubchannel.getEndpoint(),
                newState);
            primarySubchannel = null;
        }
    };

    @Override
    public EngineSubchannel.Listener getSubchannelListener() {
        return subchannelListener;
    }

    @Override
    public EngineSubchannel.Listener getPrimaryListener() {
        return primaryListener;
    }

    @Override
    public EngineSubchannel pickSubchannel() {
        return internalPickSubchannel(availableSubchannels);
    }

    @Override
    public EngineSubchannel getPrimarySubchannel() {
        return primarySubchannel;
    }

    @Override
    public List<EngineSubchannel> getAvailableSubchannels() {
        return availableSubchannels;
    }

    /**
     * Receives the current snapshot, which is empty when nothing is connected; the result goes
     * unchanged to callers of pickSubchannel.
     */
    abstract EngineSubchannel internalPickSubchannel(List<EngineSubchannel> subchannels);
}
