/*
 * Counts engine requests and responses in two Prometheus counters. They are labelled by engine id
 * and request type, and responses also carry an outcome code of SUCCESS or FAILURE.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.config.EngineId;

import io.prometheus.client.Counter;

class EngineChannelMetrics {

    private static final String SUCCESSFUL = "SUCCESS";
    private static final String FAILED = "FAILURE";

    /**
     * Both counters are static and are registered with the default registry once, when the class
     * loads. Every instance shares them and only supplies its own engine id label.
     */
    private static final Counter ENGINE_REQUESTS_COUNTER = Counter.build()
            .namespace("engine")
            .subsystem("client")
            .name("requests_total")
            .help("Number of requests sent")
            .labelNames("engineId", "type")
            .register();

    private static final Counter ENGINE_RESPONSES_COUNTER = Counter.build()
            .namespace("engine")
            .subsystem("client")
            .name("responses_total")
            .help("Number of responses received")
            .labelNames("engineId", "type", "code")
            .register();

    private final String engineId;

    EngineChannelMetrics(EngineId engineId) {
        // Converted to a string once, so each record call reuses it as the label value.
        this.engineId = engineId.toString();
    }

    void recordRequest(EngineRequest engineRequest) {
        ENGINE_REQUESTS_COUNTER
                .labels(engineId, EngineRequest.RequestType.forRequest(engineRequest).name())
                .inc();
    }

    void recordSuccess(EngineRequest engineRequest) {
        ENGINE_RESPONSES_COUNTER
                .labels(engineId, EngineRequest.RequestType.forRequest(engineRequest).name(), SUCCESSFUL)
                .inc();
    }

    void recordFailure(EngineRequest engineRequest) {
        ENGINE_RESPONSES_COUNTER
                .labels(engineId, EngineRequest.RequestType.forRequest(engineRequest).name(), FAILED)
                .inc();
    }
}
