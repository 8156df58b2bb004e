/*
 * Reads a topology path and builds a client configuration from it. It then wires a channel to the
 * portal engine through a resolver over that same parsed topology. Two echo requests, a read and
 * then a write, go out in turn, and the code blocks on each result before printing it.
 */
package com.talsatra.komodo.client.example;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.SimpleEngineCredentials;
import com.talsatra.komodo.client.EngineChannel;
import com.talsatra.komodo.client.TopologyFileNameResolver;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;

import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The README's example: opens an {@link EngineChannel} to the portal engine named in a topology file, makes a read
 * and a write {@code echo} call, prints the answers and closes the channel.
 */
public final class EchoExample {

  private EchoExample() {
  }

  public static void main(String[] args) throws Exception {
    // A first command-line argument replaces the default topology path, which is resolved against
    // the working directory.
    ClientConfiguration config = ClientConfiguration.builder()
        .setTopologyFile(Paths.get(args.length > 0 ? args[0] : "client/example/topology.xml"))
        .build();
    EngineId portal = EngineId.fromEngineName(EngineName.PORTAL);
    EngineChannel channel = EngineChannel.builder()
        .setEngineId(portal)
        .setClientConfiguration(config)
        .setNameResolver(new TopologyFileNameResolver(config.getServerTopology(), portal))
        .build();
    try {
      // get() blocks until an answer or a failure arrives. A failure surfaces as an
      // ExecutionException and goes straight to the finally block.
      EngineResponse read = channel.call(echo(portal, false, "hello")).get();
      // Arrays.toString needs the value cast to Object[]. An answer that is not an object array
      // would throw ClassCastException here.
      System.out.println("read:  " + Arrays.toString((Object[]) read.getValue()) + " at transaction " + read.getTransactionId());
      EngineResponse write = channel.call(echo(portal, true, "world")).get();
      System.out.println("write: " + Arrays.toString((Object[]) write.getValue()) + " updated=" + write.getUpdated()
          + " at transaction " + write.getTransactionId());
    } finally {
      // Closing in finally releases the channel even when a call fails.
      channel.close();
    }
  }

  /**
   * The update flag alone separates the read from the write. Both send the text and the integer 1
   * as parameters, under the same fixed credentials.
   */
  private static EngineRequest echo(EngineId engineId, boolean update, String text) {
    return EngineRequest.builder()
        .setEngineId(engineId)
        .setInterfaceName(KipcConstants.GENERAL_API)
        .setFunctionName("echo")
        .setUpdateFlag(update)
        .setParams(new Object[] {text, 1})
        .setCredentials(new SimpleEngineCredentials("example-user"))
        .clientRequest();
  }
}
