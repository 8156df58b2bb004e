/*
 * Exercises EngineChannel end to end against StandInEngineGateway servers on localhost. Each test
 * starts gateways, writes a topology file listing them for one engine, and builds a channel over
 * it. It then checks both the responses and the raw requests each gateway recorded. Connecting,
 * balancing and reconnecting happen in the background, so the tests poll with awaitTrue instead of
 * asserting at once. Every gateway and channel is recorded in opened and closed after each test.
 */
package com.talsatra.komodo.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KomodoRequestField;
import com.talsatra.komodo.api.SimpleEngineCredentials;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.api.exceptions.SignalException;
import com.talsatra.komodo.api.exceptions.TimeoutException;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;
import com.talsatra.komodo.stubs.StandInEngineGateway;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineChannelTest {
  private static final EngineId PORTAL = EngineId.fromEngineName(EngineName.PORTAL);

  @TempDir
  Path dir;
  /**
   * Gateways are added when started and their channel afterwards, so walking this list backwards
   * closes each channel before its gateways.
   */
  private final List<AutoCloseable> opened = new ArrayList<>();

  @AfterEach
  void closeAll() throws Exception {
    // channels first, so that they do not try to reconnect to the stopped gateways
    for (int i = opened.size() - 1; i >= 0; i--) {
      opened.get(i).close();
    }
  }

  @Test
  void primarySubchannelSendsTokenStatusInitializeAndTimerBeforeConnected() throws Exception {
    EngineId forums = EngineId.fromEngineName(EngineName.FORUMS);
    StandInEngineGateway primary = gateway(true);
    EngineChannel channel = channel(forums, new PickFirstLoadBalancer(), primary);
    awaitTrue(channel::isPrimaryAvailable);
    // The primary has seen exactly these three functions, in this order, by the time availability
    // is reported, so no user call precedes them.
    assertEquals(List.of("gatewayStatus", "initializeEngine", "startEngineTimer"), functions(primary));
    assertEquals(forums, channel.getEngineId());
  }

  @Test
  void readsEchoAndWritesAdvanceTheTransactionIdCarriedByLaterReads() throws Exception {
    StandInEngineGateway primary = gateway(true);
    EngineChannel channel = channel(PORTAL, new PickFirstLoadBalancer(), primary);

    EngineResponse read = call(channel, "echo", false);
    // The echo answer is the request's own parameters, "ping" and 7, as built in request().
    assertArrayEquals(new Object[] {"ping", 7}, (Object[]) read.getValue());
    assertFalse(read.getUpdated());

    EngineResponse write = call(channel, "echo", true);
    assertTrue(write.getUpdated());
    // The first write moves the gateway's transaction id from 0 to 1.
    assertEquals(TransactionId.from(1), write.getTransactionId());

    call(channel, "echo", false);
    Object[] lastRequest = primary.getRequests().get(primary.getRequests().size() - 1);
    // The read that follows carries the last seen transaction id in its raw request, as a
    // one-element int array holding 1.
    assertArrayEquals(new int[] {1}, (int[]) KomodoRequestField.IDX_KOMODO_API_TID.get(lastRequest));
  }

  @Test
  void roundRobinSpreadsReadsAndRetriesTooFarBehindOnThePrimary() throws Exception {
    StandInEngineGateway primary = gateway(true);
    StandInEngineGateway secondary = gateway(false);
    EngineChannel channel = channel(PORTAL, new RoundRobinLoadBalancer(), primary, secondary);
    awaitTrue(channel::isPrimaryAvailable);
    call(channel, "echo", false);
    // Keeps issuing reads until each gateway has served at least one echo, which shows round robin
    // uses the secondary too. The loop is bounded by awaitTrue's ten-second deadline.
    awaitTrue(() -> {
      callUnchecked(channel);
      return echoes(primary) > 0 && echoes(secondary) > 0;
    });

    assertTrue(call(channel, "echo", true).getUpdated());
    // Writes go only to the primary, so the primary's transaction id advances to 1 while the
    // secondary's stays at 0.
    assertEquals(1, primary.getTransactionId());
    assertEquals(0, secondary.getTransactionId());
    int secondaryEchoes = echoes(secondary);
    for (int i = 0; i < 2; i++) {
      EngineResponse read = call(channel, "echo", false);
      assertEquals(TransactionId.from(1), read.getTransactionId());
    }
    // Both reads above answered at transaction 1, yet one of them reached the secondary, which is
    // still at 0. That read must therefore have been answered again by the primary.
    assertEquals(secondaryEchoes + 1, echoes(secondary), "one read landed on the lagging secondary");
  }

  @Test
  void undefinedFunctionFailsWithSignalException() throws Exception {
    EngineChannel channel = channel(PORTAL, new PickFirstLoadBalancer(), gateway(true));
    ExecutionException failure = assertThrows(ExecutionException.class, () -> call(channel, "noSuchFunction", false));
    assertInstanceOf(SignalException.class, failure.getCause());
    // The failure's message is the name of the function that was not defined.
    assertEquals("noSuchFunction", failure.getCause().getMessage());
  }

  @Test
  void reconnectsWhenTheGatewayComesBack() throws Exception {
    StandInEngineGateway primary = gateway(true);
    EngineChannel channel = channel(PORTAL, new PickFirstLoadBalancer(), primary);
    call(channel, "echo", false);

    primary.close();
    // Stopping the gateway must make the channel report the primary as unavailable before a new
    // gateway takes over the same port.
    awaitTrue(() -> !channel.isPrimaryAvailable());
    StandInEngineGateway restarted = new StandInEngineGateway(primary.getPort(), true).start();
    opened.add(restarted);
    // The 100 ms reconnect backoff set in channel() lets the channel find the restarted gateway
    // well within the wait.
    awaitTrue(channel::isPrimaryAvailable);
    assertArrayEquals(new Object[] {"ping", 7}, (Object[]) call(channel, "echo", false).getValue());
  }

  @Test
  void writeWithOnlyASecondaryTimesOutUnrouted() throws Exception {
    StandInEngineGateway secondary = gateway(false);
    EngineChannel channel = channel(PORTAL, new PickFirstLoadBalancer(), secondary);
    call(channel, "echo", false);
    // With only a secondary, reads succeed but a write has no target and ends in a
    // TimeoutException. The secondary's transaction id staying at 0 shows the write never reached
    // it.
    ExecutionException failure = assertThrows(ExecutionException.class, () -> call(channel, "echo", true));
    assertInstanceOf(TimeoutException.class, failure.getCause());
    assertEquals(0, secondary.getTransactionId());
  }

  @Test
  void idleConnectionSendsHeartbeatsAndStaysConnected() throws Exception {
    StandInEngineGateway primary = gateway(true);
    // A 1 s interval with a 2 s timeout meets the rule that the timeout is at least one and a half
    // intervals, and it makes heartbeats arrive quickly.
    EngineChannel channel = channel(PORTAL, new PickFirstLoadBalancer(),
        ClientConfiguration.builder().setHeartbeatIntervalSeconds(1).setHeartbeatTimeoutSeconds(2), primary);
    awaitTrue(channel::isPrimaryAvailable);
    int statusCalls = (int) functions(primary).stream().filter("gatewayStatus"::equals).count();
    // Heartbeats show up as further gatewayStatus calls, so the test waits for two beyond those
    // seen at connect time.
    awaitTrue(() -> functions(primary).stream().filter("gatewayStatus"::equals).count() >= statusCalls + 2);
    assertTrue(channel.isPrimaryAvailable());
  }

  @Test
  void closingEndsInFlightCallsAndLeavesNoConnectionOpen() throws Exception {
    StandInEngineGateway primary = gateway(true);
    EngineChannel channel = channel(PORTAL, new PickFirstLoadBalancer(), primary);
    awaitTrue(channel::isPrimaryAvailable);
    List<Future<EngineResponse>> inFlight = new ArrayList<>();
    for (int i = 0; i < 50; i++) {
      inFlight.add(channel.call(request(channel, "echo", false)));
    }
    // The channel is closed while up to 50 calls may still be pending. Each future must then
    // finish within 10 seconds with either a result or an ExecutionException. A TimeoutException
    // from get is not caught and would fail the test.
    channel.close();
    for (Future<EngineResponse> call : inFlight) {
      try {
        call.get(10, TimeUnit.SECONDS);
      } catch (ExecutionException answeredOrFailed) {
        // either way the caller is not left waiting
      }
    }

    EngineChannel closedAtOnce = channel(PORTAL, new PickFirstLoadBalancer(), gateway(true));
    closedAtOnce.close();
    // The pause gives any connect attempt started by build time to complete, so the check proves
    // the closed channel never came up.
    Thread.sleep(1000);
    assertFalse(closedAtOnce.isPrimaryAvailable());
  }

  private StandInEngineGateway gateway(boolean primary) throws InterruptedException {
    // Port 0 asks for any free port. The topology is later built from the port the gateway reports
    // through getPort.
    StandInEngineGateway gateway = new StandInEngineGateway(0, primary).start();
    opened.add(gateway);
    return gateway;
  }

  private EngineChannel channel(EngineId engineId, LoadBalancer loadBalancer, StandInEngineGateway... gateways) throws Exception {
    return channel(engineId, loadBalancer, ClientConfiguration.builder(), gateways);
  }

  private EngineChannel channel(EngineId engineId, LoadBalancer loadBalancer, ClientConfiguration.Builder configBuilder,
      StandInEngineGateway... gateways) throws Exception {
    StringBuilder xml = new StringBuilder("<topology>");
    for (StandInEngineGateway gateway : gateways) {
      xml.append("<server host=\"127.0.0.1\"><engine name=\"").append(engineId.toTopologyName())
          .append("\" gw-port=\"").append(gateway.getPort()).append("\"/></server>");
    }
    // The file is rewritten in the per-test temporary directory on every call, so each channel
    // sees only its own gateways.
    Path topology = Files.writeString(dir.resolve("topology.xml"), xml.append("</topology>"));
    ClientConfiguration config = configBuilder
        .setTopologyFile(topology)
        .setReconnectBackoffMs(100)
        .build();
    EngineChannel channel = EngineChannel.builder()
        .setEngineId(engineId)
        .setClientConfiguration(config)
        .setLoadBalancer(loadBalancer)
        .setNameResolver(new TopologyFileNameResolver(config.getServerTopology(), engineId))
        .build();
    // Added after its gateways, so closeAll reaches the channel first.
    opened.add(channel::close);
    return channel;
  }

  private static EngineResponse call(EngineChannel channel, String function, boolean update) throws Exception {
    // The 30-second bound keeps a lost answer from hanging a test. Failures from the call surface
    // as ExecutionException.
    return channel.call(request(channel, function, update)).get(30, TimeUnit.SECONDS);
  }

  private static EngineRequest request(EngineChannel channel, String function, boolean update) {
    return EngineRequest.builder()
        .setEngineId(channel.getEngineId())
        .setInterfaceName("GENERAL")
        .setFunctionName(function)
        .setUpdateFlag(update)
        .setParams(new Object[] {"ping", 7})
        .setCredentials(new SimpleEngineCredentials("tester"))
        .clientRequest();
  }

  /**
   * Turns checked failures into AssertionError so a call can run inside a BooleanSupplier.
   */
  private static void callUnchecked(EngineChannel channel) {
    try {
      call(channel, "echo", false);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static List<String> functions(StandInEngineGateway gateway) {
    // Reads the function-name field from each raw request array the gateway recorded, keeping
    // arrival order.
    return gateway.getRequests().stream()
        .map(r -> (String) KomodoRequestField.IDX_KOMODO_API_FN_NAME.get(r))
        .collect(Collectors.toList());
  }

  private static int echoes(StandInEngineGateway gateway) {
    return (int) functions(gateway).stream().filter("echo"::equals).count();
  }

  private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before each 20 ms sleep. It fails the test only once the ten-second
    // deadline has passed with the condition still false.
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
      Thread.sleep(20);
    }
  }
}
