/*
 * Counts requests sent on one subchannel and the responses it gets back, in two Prometheus
 * counters shared by every instance and labeled by engine id, request type and endpoint. Responses
 * also carry a status code label. Engine replies and client-side failures land in the same
 * response series, told apart only by code.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.config.EngineId;

import io.prometheus.client.Counter;

class EngineSubchannelMetrics {

  private static final Counter SUBCHANNEL_REQUESTS_COUNTER = Counter.build()
      .namespace("engine")
      .subsystem("client")
      .name("subchannel_requests_total")
      .help("Number of requests sent to a subchannel")
      .labelNames("engineId", "type", "endpoint")
      .register();

  private static final Counter SUBCHANNEL_RESPONSES_COUNTER = Counter.build()
      .namespace("engine")
      .subsystem("client")
      .name("subchannel_responses_total")
      .help("Number of responses received by the subchannel")
      .labelNames("engineId", "type", "code", "endpoint")
      .register();

  private final String engineId;
  private final String endpoint;

  /**
   * Reads the endpoint from the subchannel, so that endpoint must already be set when this runs;
   * the label strings are fixed from then on.
   */
  EngineSubchannelMetrics(EngineId engineId, EngineSubchannel subchannel) {
    this.engineId = engineId.toString();
    this.endpoint = subchannel.getEndpoint().toString();
  }

  void recordRequest(EngineRequest engineRequest) {
    SUBCHANNEL_REQUESTS_COUNTER.labels(engineId, EngineRequest.RequestType.forRequest(engineRequest).name(), endpoint).inc();
  }

  void recordResponse(EngineRequest engineRequest, EngineResponse engineResponse) {
    String statusCode = Integer.toString(engineResponse.getStatusCode());
    SUBCHANNEL_RESPONSES_COUNTER.labels(
        engineId,
        EngineRequest.RequestType.forRequest(engineRequest).name(),
        statusCode,
        endpoint).inc();
  }

  /**
   * Used when there is no engine response, such as a closed connection; the enum's numeric code
   * becomes the code label.
   */
  void recordResult(EngineRequest engineRequest, EngineResponse.StatusCode statusCode) {
    String statusCodeString = Integer.toString(statusCode.getCode());
    SUBCHANNEL_RESPONSES_COUNTER.labels(
        engineId,
        EngineRequest.RequestType.forRequest(engineRequest).name(),
        statusCodeString,
        endpoint).inc();
  }
}
