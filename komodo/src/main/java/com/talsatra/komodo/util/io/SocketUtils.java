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
 * Contains utility methods for interacting with Sockets.
 */
public final class SocketUtils {

    /**
     * Computed during class initialization: the wildcard address on most systems, localhost on
     * macOS. A failed localhost lookup surfaces as an initialization error of this class.
     */
    public static final InetAddress ANY_LOCAL_ADDRESS = createAnyLocalAddress();
    private static InetAddress createAnyLocalAddress() {
        if (!Os.isMac()) {
            return new InetSocketAddress(0).getAddress();
        }
        try {
            return InetAddress.getByName("localhost");
        } catch (UnknownHostException e) {
            throw Throwables.propagate(e);
        }
    }

    @VisibleForTesting
    public static final Set<String> CLIENT_DISCONNECT_ERROR_MESSAGES = ImmutableSet.of
            (
                    "An existing connection was forcibly closed by the remote host",
                    "Connection reset by peer",
                    "Connection reset"
            );

    private SocketUtils() {}

    /**
     * Checks if a port is available for binding by server sockets.
     *
     * @param port The number (usually 0 to 65535) of the port to check.
     *
     * @return True if the given port is free and unused; false otherwise.
     */
    public static boolean isPortAvailable(final int port) {
        // 0 means any port, thus referring to a random port that is always available.
        if (port == 0) {
            return true;
        }
        // Negative or above 65535 fails with IllegalStateException rather than returning false.
        Preconditions.checkState((port > 0) && (port <= 0xFFFF), "Provided port number outside valid range.");
        // Binding and closing at once only shows the port was free at that moment; another process
        // can take it before the caller binds.
        try (ServerSocket serverSocket = new ServerSocket(port, 1, ANY_LOCAL_ADDRESS)) {
            serverSocket.setReuseAddress(true);
            return true;
        } catch (final IOException ignored) {
            // noop
        }
        return false;
    }

    /**
     * Tries its best to determine if the exception indicates a client disconnect,
     * by matching the IOException message against known disconnect messages.
     */
    public static boolean isClientDisconnectError(final Throwable cause) {
        // Needs an exact message match; a null message, a wrapping exception or other wording
        // yields false.
        return cause instanceof IOException && CLIENT_DISCONNECT_ERROR_MESSAGES.contains(cause.getMessage());
    }

}
