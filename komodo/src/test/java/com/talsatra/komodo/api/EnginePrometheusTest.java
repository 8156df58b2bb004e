/*
 * Tests that engine Prometheus collector and metric descriptions are built from kdb+ dictionaries.
 * Every dictionary is first encoded with KPayloadEncoder and decoded again, so the parsers see the
 * shapes the decoder produces. Each dictionary is a list of key/column pairs whose columns run in
 * parallel, and row i of every column yields one collector or metric.
 */
package com.talsatra.komodo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.codec.KPayloadDecoder;
import com.talsatra.komodo.codec.KPayloadEncoder;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EnginePrometheusTest {

  @Test
  void collectorsFromEngineDictionary() {
    // Help texts go in as UTF-8 byte arrays and come out as Strings; an empty label column yields
    // an empty label list rather than being skipped.
    List<Object> dictionary = overTheWire(
        new Object[] {"name", new String[] {"requests_total", "heap_bytes"}},
        new Object[] {"type", new String[] {"counter", "gauge"}},
        new Object[] {"help", new Object[] {bytes("Requests served"), bytes("Heap in use")}},
        new Object[] {"labelNames", new Object[] {new String[] {"function", "status"}, new String[0]}});
    Set<EnginePrometheusCollector> collectors = EnginePrometheusCollector.fromKipcDictionary(dictionary);
    assertEquals(Set.of(
        EnginePrometheusCollector.builder().setName("requests_total").setType("counter").setHelp("Requests served")
            .setLabelNames(List.of("function", "status")).build(),
        EnginePrometheusCollector.builder().setName("heap_bytes").setType("gauge").setHelp("Heap in use")
            .setLabelNames(List.of()).build()), collectors);
  }

  @Test
  void metricsFromEngineDictionary() {
    // Both rows share the name requests_total but differ in labels and value, so they stay two
    // distinct members of the result set.
    List<Object> dictionary = overTheWire(
        new Object[] {"name", new String[] {"requests_total", "requests_total"}},
        new Object[] {"labels", new Object[] {new String[] {"echo", "ok"}, new String[] {"echo", "signal"}}},
        new Object[] {"value", new double[] {12.0, 0.5}},
        new Object[] {"type", new String[] {"counter", "counter"}});
    assertEquals(Set.of(
        EnginePrometheusMetric.builder().setName("requests_total").setLabels(List.of("echo", "ok")).setValue(12.0)
            .setType("counter").build(),
        EnginePrometheusMetric.builder().setName("requests_total").setLabels(List.of("echo", "signal")).setValue(0.5)
            .setType("counter").build()), EnginePrometheusMetric.fromKipcDictionary(dictionary));
  }

  @Test
  void emptyDictionaryGivesNothingAndWrongKeyCountIsRefused() {
    // An empty dictionary has no rows and yields an empty set rather than an error.
    assertTrue(EnginePrometheusCollector.fromKipcDictionary(List.of()).isEmpty());
    assertTrue(EnginePrometheusMetric.fromKipcDictionary(List.of()).isEmpty());
    // Three keys, one fewer than the four each parser receives above, are refused with
    // IllegalArgumentException by both parsers.
    List<Object> threeKeys = Arrays.asList(new Object[] {"name", new String[] {"a"}},
        new Object[] {"type", new String[] {"gauge"}}, new Object[] {"value", new double[] {1}});
    assertThrows(IllegalArgumentException.class, () -> EnginePrometheusCollector.fromKipcDictionary(threeKeys));
    assertThrows(IllegalArgumentException.class, () -> EnginePrometheusMetric.fromKipcDictionary(threeKeys));
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Returns the decoder's output cast to a list; the cast is unchecked because FULL_DECODER
   * returns a plain Object.
   */
  @SuppressWarnings("unchecked")
  private static List<Object> overTheWire(Object... entries) {
    KPayloadEncoder encoder = new KPayloadEncoder(Unpooled.buffer());
    encoder.writeK(Arrays.asList(entries));
    return (List<Object>) KPayloadDecoder.FULL_DECODER.apply(encoder.getByteBuf());
  }
}
