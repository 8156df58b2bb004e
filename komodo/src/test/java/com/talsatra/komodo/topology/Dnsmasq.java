package com.talsatra.komodo.topology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

/**
 * A real DNS server for the tests: dnsmasq on 127.0.0.1 and a port of its own, answering only the SRV records
 * it is given (NXDOMAIN for any other name under cluster.local, nothing forwarded). Points dnsjava at it.
 */
public final class Dnsmasq implements AutoCloseable {
  /**
   * SRV names built by srv() end in this domain. Because --local covers cluster.local, names under
   * it that have no record get NXDOMAIN and are never forwarded.
   */
  public static final String DOMAIN = "ns.svc.cluster.local";

  private final Process process;
  private final int port;

  private Dnsmasq(Process process, int port) {
    this.process = process;
    this.port = port;
  }

  /**
   * @param srvRecords each as {@code name,target,port}
   */
  public static Dnsmasq start(String... srvRecords) throws IOException, InterruptedException {
    int port;
    // Binding UDP port 0 on loopback only finds a free port number. The socket is closed again
    // before dnsmasq binds that port.
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    // The empty conf file, --no-resolv and --no-hosts keep system settings out, so only the
    // --srv-host records answer. --log-facility=- writes the log to stderr, which is merged below
    // so the "started" line can be read.
    List<String> command = new ArrayList<>(List.of(
        Files.exists(Paths.get("/usr/sbin/dnsmasq")) ? "/usr/sbin/dnsmasq" : "dnsmasq",
        "--keep-in-foreground", "--conf-file=/dev/null", "--pid-file=", "--no-resolv", "--no-hosts",
        "--listen-address=127.0.0.1", "--bind-interfaces", "--port=" + port, "--local=/cluster.local/",
        "--log-facility=-"));
    for (String srvRecord : srvRecords) {
      command.add("--srv-host=" + srvRecord);
    }
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String line;
    while ((line = output.readLine()) != null && !line.contains("started")) {
      // wait until dnsmasq has bound its socket
    }
    if (line == null) {
      // exitValue throws if dnsmasq is still running after this 5 s wait.
      process.waitFor(5, TimeUnit.SECONDS);
      throw new IOException("dnsmasq did not start, exit code " + process.exitValue());
    }
    Thread drain = new Thread(() -> {
      try {
        while (output.readLine() != null) {
          // keep dnsmasq's log pipe from filling up
        }
      } catch (IOException closed) {
        // dnsmasq has stopped
      }
    });
    drain.setDaemon(true);
    drain.start();
    // dnsjava takes its server from dns.server. The refresh calls rebuild the cached resolver
    // config and the default Lookup resolver, so later lookups go to dnsmasq.
    System.setProperty("dns.server", "127.0.0.1:" + port);
    ResolverConfig.getCurrentConfig();
    ResolverConfig.refresh();
    Lookup.refreshDefault();
    return new Dnsmasq(process, port);
  }

  /**
   * For example, srv("http", "api", "api-0", 8080) gives
   * "_http._tcp.api.ns.svc.cluster.local,api-0.api.ns.svc.cluster.local,8080".
   */
  public static String srv(String portName, String service, String target, int targetPort) {
    return "_" + portName + "._tcp." + service + "." + DOMAIN + "," + target + "." + service + "." + DOMAIN + "," + targetPort;
  }

  public int getPort() {
    return port;
  }

  @Override
  public void close() throws InterruptedException {
    // destroy asks dnsmasq to stop, and the wait is bounded at 10 s. The process is not killed
    // forcibly if it is still alive after that.
    process.destroy();
    process.waitFor(10, TimeUnit.SECONDS);
  }
}
