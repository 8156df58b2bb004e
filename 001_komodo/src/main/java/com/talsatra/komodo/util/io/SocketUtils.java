package com.talsatra.komodo.util.io;

import com.talsatra.komodo.util.Os;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Set;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.base.Throwables;
import komodo.shaded.com.google.common.collect.ImmutableSet;

/**
 * Socket utilities.
 */
public final class SocketUtils {

  public static final InetAddress ANY_LOCAL_ADDRESS = createAnyLocalAddress();

  @VisibleForTesting
  public static final Set<String> CLIENT_DISCONNECT_ERROR_MESSAGES = ImmutableSet.of(
      "An existing connection was forcibly closed by the remote host",
      "Connection reset by peer"
  );

  private static InetAddress createAnyLocalAddress() {
    // On mac use localhost; otherwise use the wildcard address.
    if (!Os.isMac()) {
      return new InetSocketAddress(0).getAddress();
    }

    try {
      return InetAddress.getByName("localhost");
    } catch (UnknownHostException e) {
      throw Throwables.propagate(e);
    }
  }

  private SocketUtils() {
  }

  /**
   * Checks if the given port is available on {@link #ANY_LOCAL_ADDRESS}.
   *
   * @param port : Port to check availability
   * @return true if the port is available; false otherwise.
   */
  public static boolean isPortAvailable(int port) {
    // Port 0 stands for any free port.
    if (port == 0) {
      return true;
    }
    Preconditions.checkState(
        port > 0 && port <= 65535,
        "Provided port number outside valid range."
    );
    try (ServerSocket serverSocket = new ServerSocket(port, 1, ANY_LOCAL_ADDRESS)) {
      serverSocket.setReuseAddress(true);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Helper method that determines if the provided error is a "client disconnected" error.
   * <p>
   * If a connection gets closed during a socket read/write operation, generally there will be one
   * of two IO Exceptions, dependent on the host platform - "An existing connection was forcibly
   * closed by the remote host" on Windows, or "Connection reset by peer" on Linux. This method can
   * be used to determine if the current {@link IOException} is related to one of those failure
   * scenarios.
   *
   * @param cause : Underlying cause of network or socket exception.
   * @return True if the error is an {@link IOException} with one of the disconnect messages, false otherwise.
   */
  public static boolean isClientDisconnectError(Throwable cause) {
    return cause instanceof IOException
        && CLIENT_DISCONNECT_ERROR_MESSAGES.contains(cause.getMessage());
  }
}
