/*
 * Extends Kafka's InvalidMetadataException, so handlers for metadata errors also catch it; the
 * no-argument constructor fills in a fixed timeout message.
 */
package com.talsatra.komodo.util.kafka;

import org.apache.kafka.common.errors.InvalidMetadataException;

/**
 * Thrown when not all brokers became available in time.
 */
public class UnreachableNodesException extends InvalidMetadataException {
    private static final long serialVersionUID = 1L;

    public UnreachableNodesException() {
        this("Timed out waiting for all brokers to be available");
    }

    public UnreachableNodesException(String message) {
        super(message);
    }
}
