/*
 * Resolves one engine's endpoint list from DNS SRV records and caches the last good answer. When a
 * lookup fails or returns nothing, it falls back to that cached answer. The service prefix is
 * taken once from a stream server host in the topology.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.topology.DNSBackedTopologySettings;
import com.talsatra.komodo.topology.ServerTopologyDefinition;
import com.spotify.dns.DnsSrvResolver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSNameResolver implements NameResolver {
    private static final Logger LOG = LoggerFactory.getLogger(DNSNameResolver.class);
    private final EngineId engineId;
    private final String engineServicePrefix;
    private final AtomicReference<List<String>> lastKnownEndpoints = new AtomicReference<>(Collections.emptyList());
    private DnsSrvResolver srvResolver;

    public DNSNameResolver(final ServerTopologyDefinition serverTopology, final EngineId engineId) {
        // Uses whichever stream server entry findAny yields; if the topology defines none, get()
        // throws NoSuchElementException.
        engineServicePrefix = DNSBackedTopologySettings.getServiceFromTopologyEntry(serverTopology.streamServerDefinitions().findAny().get().getHost());
        srvResolver = DNSBackedTopologySettings.createSrvResolver();
        this.engineId = engineId;
    }

    @Override
    public List<String> resolve() {
        List<String> origEndpoints = lastKnownEndpoints.get();
        try {
            List<String> newEndpoints = DNSBackedTopologySettings.getEndpointsForEngine(srvResolver, engineServicePrefix, engineId);
            // An empty answer throws IllegalStateException, which the catch below turns into the
            // cached fallback.
            Preconditions.checkState(!newEndpoints.isEmpty());

            // Replaces the cache only if no other resolve changed it since it was read; the cache
            // is then returned, which may hold a concurrent caller's list.
            lastKnownEndpoints.compareAndSet(origEndpoints, newEndpoints);
            return lastKnownEndpoints.get();
        } catch (Exception e) {
            LOG.warn("Could not query endpoints for {}, relying on cached result {}", engineId, origEndpoints, e);
            // Before the first successful lookup, this is the initial empty list.
            return origEndpoints;
        }
    }

    @VisibleForTesting
    protected void setSrvResolver(DnsSrvResolver srvResolver) {
        this.srvResolver = srvResolver;
    }
}
