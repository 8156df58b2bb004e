/*
 * Builds topology settings in which the cluster engines, Kafka brokers and ZooKeeper hosts are
 * looked up through DNS SRV records on every call, not fixed at startup. parseHosts reads the
 * config once and keeps only service names: an engine service prefix taken from a cluster engine's
 * gateway host, plus Kafka and ZooKeeper service names taken from one configured host entry. Each
 * getter turns a service name into a fully qualified name, builds an SRV name such as
 * _broker._tcp.<fqdn>, and blocks on the async lookup for up to twice the per-lookup timeout. A
 * failed lookup is logged and gives an empty result instead of an exception. All resolvers share
 * one static pool of two daemon threads.
 */
package com.talsatra.komodo.topology;

import static com.talsatra.komodo.util.function.ImmutableCollectionCollectors.toImmutableSet;
import static java.util.Collections.emptyList;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringAfterLast;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.config.Engine;
import com.talsatra.komodo.config.EngineId;
import com.google.auto.value.AutoValue;
import com.spotify.dns.DnsSrvResolver;
import com.spotify.dns.DnsSrvResolvers;
import com.typesafe.config.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableList;
import komodo.shaded.com.google.common.collect.ImmutableSet;
import komodo.shaded.com.google.common.net.HostAndPort;
import komodo.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings are immutable AutoValue objects that Gson can serialize; only service names and
 * resolver functions are stored, so each getter call goes back to DNS.
 */
@AutoValue
@AutoGson
public abstract class DNSBackedTopologySettings extends TopologySettings {
    private static final Logger LOG = LoggerFactory.getLogger(DNSBackedTopologySettings.class);
    private static final String HOST_PORT_SEPARATOR = ":";
    private static final String HEADLESS_SUFFIX = "headless";
    private static final String PORT_PROTOCOL = "tcp";
    /**
     * The three port names below become the leading SRV label, so they must match the port names
     * the DNS records publish.
     */
    private static final String KAFKA_PORT_NAME = "broker";
    private static final String ZOOKEEPER_PORT_NAME = "client";
    private static final String ENGINE_PORT_NAME = "engine";
    /**
     * Marks where the engine service prefix ends inside a service name; any text after its last
     * occurrence, up to the first dot, is kept as an instance suffix.
     */
    private static final String ENGINE_SVC_PREFIX_TERMINATOR = "service-manager";

    /**
     * Port given to the k-port address of engines built from SRV results, because an SRV record
     * yields only one port per endpoint.
     */
    private static final int DEFAULT_K_PORT = 0;

    /**
     * Time limit for one DNS lookup; getEndpointsBySRVRecordName waits up to double this for a
     * whole SRV resolution.
     */
    private static final Duration LOOKUP_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Shared by every resolver from createSrvResolver, so all lookups in the process run on these
     * two threads; daemon threads do not keep the JVM running.
     */
    private static final Executor LOOKUP_EXECUTOR = Executors.newFixedThreadPool(2,
            new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat(DNSBackedTopologySettings.class.getSimpleName() + "-%d")
            .build());


    /**
     * Resolver with a bounded lookup timeout, running lookups on a dedicated pool of daemon threads.
     */
    public static DnsSrvResolver createSrvResolver() {
        return DnsSrvResolvers.newBuilder()
                .dnsLookupTimeoutMillis(LOOKUP_TIMEOUT.toMillis())
                .executor(LOOKUP_EXECUTOR)
                .build();
    }

    /**
     * Just the prefix of the headless service, e.g. service-manager or service-manager-$INSTNAME
     * For use when looking up service-manager-$INSTNAME-$id-headless
     */
    @Nullable
    public abstract String getEngineServicePrefix();

    /**
     * Null when the config has no ZooKeeper hosts, in which case getZookeeperHosts returns an
     * empty list without any lookup.
     */
    @Nullable
    public abstract String getZookeeperServiceName();
    

    /**
     * The domain part of one configured Kafka host entry: the text after its first dot and before
     * the port.
     */
    public abstract String getKafkaServiceName();

    public abstract DnsSrvResolver getDnsSrvResolver();

    /**
     * Maps a short service name to its fully qualified name before every SRV lookup; parseHosts
     * installs getServiceFQDNOrThrow, which does a blocking DNS resolution.
     */
    public abstract UnaryOperator<String> getServiceFQDNResolver();

    @Override
    public boolean requiresServiceDiscovery() {
        return true;
    }

    /**
     * Builds settings directly from values, with leadership eligibility fixed to true and the
     * given engines used as the local engines.
     */
    @VisibleForTesting
    protected static DNSBackedTopologySettings fromParts(int adminPort,
            ImmutableSet<EngineId> allEngineIds,
            List<String> sourceKafkaBrokers,
            List<String> mirrorMakerInstances,
            int shardLimit,
            int metricsProxyInboundPort,
            String engineServicePrefix,
            String kafkaServiceName,
            String zookeeperServiceName,
            int kafkaMetricsPort,
            int zookeeperMetricPort,
            int mirrorMetricPort,
            int maxEngineReplicasNonWindows,
            DnsSrvResolver srvResolver,
            UnaryOperator<String> serviceFQDNResolver,
            Engine... engines) {
        ensureAdminPortAvailable(adminPort);
        // The last five arguments follow the declaration order of the abstract getters, which sets
        // the order of AutoValue's constructor, so ZooKeeper comes before Kafka here even though
        // the parameter list has them the other way round.
        return new AutoValue_DNSBackedTopologySettings(ImmutableSet.copyOf(engines),
                adminPort,
                allEngineIds,
                sourceKafkaBrokers,
                mirrorMakerInstances,
                true,
                shardLimit,
                metricsProxyInboundPort,
                kafkaMetricsPort,
                zookeeperMetricPort,
                mirrorMetricPort,
                maxEngineReplicasNonWindows,
                engineServicePrefix,
                zookeeperServiceName,
                kafkaServiceName,
                srvResolver,
                serviceFQDNResolver);
    }

    public static TopologySettings fromConfig(Config komodoConfig) {
        return fromConfig(komodoConfig, true);
    }

    public static TopologySettings fromConfig(Config komodoConfig, boolean checkAdminPort) {
        // Passes parseHosts as the function that builds the settings object from the topology
        // config and the numeric values.
        return fromConfig(komodoConfig, checkAdminPort, DNSBackedTopologySettings::parseHosts);
    }

    private static DNSBackedTopologySettings parseHosts(Config topologyConfig, int adminPort, int shardLimit,
            int metricsProxyInboundPort, int kafkaMetricsPort, int zookeeperMetricsPort, int mirrorMetricsPort,
            int maxEngineReplicasNonWindows, boolean isLeadershipEligible) {

        // Local engines are required: Typesafe Config's getConfigList throws if the engines path
        // is absent.
        final ImmutableSet<Engine> localEngines = topologyConfig.getConfigList(ENGINES_KEY).stream()
                .map(Engine::fromConfig)
                .collect(toImmutableSet());
        final ImmutableSet<Engine> clusterEngines;
        if (topologyConfig.hasPath(CLUSTER_ENGINES_KEY)) {
            clusterEngines = topologyConfig.getConfigList(CLUSTER_ENGINES_KEY).stream()
                    .map(Engine::fromConfig)
                    .collect(toImmutableSet());
        } else { //without clusterEngines, the local engines make up the cluster
            clusterEngines = localEngines;
        }
        // Only the IDs of cluster engines are kept; their endpoints are found again through DNS
        // each time getClusterEngines runs.
        final ImmutableSet<EngineId> clusterEngineIds = clusterEngines.stream()
                .map(Engine::getEngineId)
                .distinct()
                .collect(toImmutableSet());

        // Each settings object gets its own resolver, while lookups still run on the shared
        // executor. In the prefix derivation below, a gateway host
        // engine-0.service-manager-abc.ns.svc.cluster.local gives
        // service-manager-abc.ns.svc.cluster.local and then service-manager-abc, and
        // service-manager.ns.svc.cluster.local gives service-manager. With no cluster engines the
        // prefix is null.
        final DnsSrvResolver srvResolver = createSrvResolver();
        //derive the engine service prefix from the gateway host of any cluster engine
        final String engineServicePrefix = clusterEngines.stream()
                .findAny()
                .map(Engine::getGatewayAddress)
                .map(HostAndPort::getHost)
                //strip the pod name from the gateway FQDN to get the engine service name
                .map(DNSBackedTopologySettings::getServiceFromTopologyEntry)
                //keep an instance suffix (service-manager-$INSTNAME), up to the domain
                .map(service -> substringBeforeLast(service, ENGINE_SVC_PREFIX_TERMINATOR) + ENGINE_SVC_PREFIX_TERMINATOR
                        + substringBefore(substringAfterLast(service, ENGINE_SVC_PREFIX_TERMINATOR), "."))
                .orElse(null);
        final String zookeeperServiceName;
        if (topologyConfig.hasPath(ZK_HOSTS_KEY)) {
            // Only one entry of the list is used, since every entry should share the same service
            // domain; an empty list makes get() throw NoSuchElementException.
            zookeeperServiceName = getServiceFromTopologyEntry(topologyConfig.getStringList(ZK_HOSTS_KEY)
                    .stream()
                    .findAny()
                    .get());
        } else {
            zookeeperServiceName = null;
        }
        // Kafka hosts are required: a missing path makes getStringList throw and an empty list
        // makes get() throw. For example, kafka-0.kafka.ns.svc.cluster.local:9092 gives the
        // service name kafka.ns.svc.cluster.local.
        final String kafkaServiceName = getServiceFromTopologyEntry(topologyConfig.getStringList(KAFKA_HOSTS_KEY)
                .stream()
                .findAny()
                .get());
        // Full-name resolution is deferred to lookup time, so a DNS failure here shows up later as
        // an empty host list instead of stopping startup.
        final UnaryOperator<String> serviceFQDNResolver = DNSBackedTopologySettings::getServiceFQDNOrThrow;

        // Source Kafka brokers and mirror maker hosts below are optional and default to empty
        // immutable lists.
        final List<String> sourceKafkaBrokers;
        if (topologyConfig.hasPath(SOURCE_KAFKA_HOSTS_KEY)) {
            sourceKafkaBrokers = topologyConfig.getStringList(SOURCE_KAFKA_HOSTS_KEY);
        } else {
            sourceKafkaBrokers = ImmutableList.of();
        }

        final List<String> mirrorMakerInstances;
        if (topologyConfig.hasPath(MIRROR_MAKER_HOSTS_KEY)) {
            mirrorMakerInstances = topologyConfig.getStringList(MIRROR_MAKER_HOSTS_KEY);
        } else {
            mirrorMakerInstances = ImmutableList.of();
        }

        // Unlike fromParts, leadership eligibility comes from the caller.
        return new AutoValue_DNSBackedTopologySettings(
                localEngines,
                adminPort,
                clusterEngineIds,
                sourceKafkaBrokers,
                mirrorMakerInstances,
                isLeadershipEligible,
                shardLimit,
                metricsProxyInboundPort,
                kafkaMetricsPort,
                zookeeperMetricsPort,
                mirrorMetricsPort,
                maxEngineReplicasNonWindows,
                engineServicePrefix,
                zookeeperServiceName,
                kafkaServiceName,
                srvResolver,
                serviceFQDNResolver);
    }

    /**
     * Resolves the current endpoints of every cluster engine through SRV lookups.
     * Engines whose lookup fails are left out.
     */
    @Override
    public ImmutableSet<Engine> getClusterEngines() {
        // Each engine ID is resolved on its own, so a failed lookup drops only that engine. An
        // endpoint such as engine-0.svc.local:7000 becomes an engine whose gateway is
        // engine-0.svc.local:7000 and whose k-port address is engine-0.svc.local:0.
        return getClusterEngineIds()
              .stream()
              .flatMap(engineId -> {
                  try {
                      return getEndpointsForEngine(getDnsSrvResolver(), getEngineServicePrefix(), engineId, getServiceFQDNResolver())
                              .stream()
                              .map(endpoint -> Engine.fromParts(engineId.getName(),
                                      engineId.getShard(),
                                      HostAndPort.fromString(endpoint),
                                      HostAndPort.fromParts(StringUtils.substringBefore(endpoint, HOST_PORT_SEPARATOR), DEFAULT_K_PORT)));
                  } catch (Exception e) {
                      // Catching Exception also catches InterruptedException, so the interrupt
                      // flag is set again for the caller to see.
                      if (e instanceof InterruptedException) {
                          Thread.currentThread().interrupt();
                      }
                      LOG.warn("Unable to get latest endpoints for {}, using {} due to {}", engineId, emptyList(), e);
                      return Stream.empty();
                  }
              })
              .collect(toImmutableSet());
    }

    @Override
    public List<String> getClusterKomodoHosts() {
        // Calls getClusterEngines, so each call repeats every engine SRV lookup; hosts are made
        // unique in the order the set yields them.
        return getClusterEngines().stream()
                .map(Engine::getGatewayAddress)
                .map(HostAndPort::getHost)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getZookeeperHosts() {
        if(getZookeeperServiceName() == null) {
            return Collections.emptyList();
        }
        try {
            // A fresh lookup on every call, so the list follows pods as they come and go.
            return getEndpointsForZookeeper(getDnsSrvResolver(), getZookeeperServiceName(), getServiceFQDNResolver());
        } catch (Exception e) {
            LOG.warn("Unable to get latest endpoints for zookeeper, using {} due to {}", emptyList(), e);
            return emptyList();
        }
    }

    @Override
    public List<String> getKafkaHosts() {
        try {
            return getEndpointsForKafka(getDnsSrvResolver(), getKafkaServiceName(), getServiceFQDNResolver());
        } catch (Exception e) {
            LOG.warn("Unable to get latest endpoints for kafka, using {} due to {}", emptyList(), e);
            return emptyList();
        }
    }

    @Override
    public List<String> getSimplifiedKafkaHosts() {
        // Each Kafka host is shortened with getSimplifiedConnectionString; an empty lookup result
        // gives an empty list.
        return getKafkaHosts().stream()
                .map(DNSBackedTopologySettings::getSimplifiedConnectionString)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the host up to its second dot, plus the port: kafka-0.kafka.ns.svc.cluster.local:9092
     * becomes kafka-0.kafka:9092. A host with fewer than two dots makes substring throw
     * StringIndexOutOfBoundsException, and a string without a port makes getPort throw
     * IllegalStateException.
     */
    public static String getSimplifiedConnectionString(String connectString) {
        final HostAndPort hp = HostAndPort.fromString(connectString);
        //find the second .
        int firstSeparator = hp.getHost().indexOf(".");
        int secondSeparator = hp.getHost().indexOf(".", firstSeparator + 1);
        final String podAndService = hp.getHost().substring(0, secondSeparator);
        return StringUtils.joinWith(HOST_PORT_SEPARATOR, podAndService, hp.getPort());
    }

    @VisibleForTesting
    protected int getBrokerIdFromPodName(final String podName) {
        // Takes the number after the last hyphen, so kafka-2 gives 2. A name without a hyphen is
        // parsed whole, and a non-numeric tail throws NumberFormatException.
        final String podOrdinal = podName.substring(podName.lastIndexOf('-') + 1);
        return Integer.parseInt(podOrdinal);
    }

    @Override
    public int getLocalBrokerId() {
        final String podName = System.getenv("POD_NAME");
        // Without the POD_NAME variable this throws NullPointerException with the given message.
        Preconditions.checkNotNull(podName, "DNS backed topology requires Kubernetes");
        return getBrokerIdFromPodName(podName);
    }

    /**
     * Given an entry in a list from config like host1:port1
     * Return the domain name after the first dot, without the port
     */
    public static String getServiceFromTopologyEntry(String topologyEntry) {
        // For zk-1.zk.ns.svc.cluster.local:2181 this returns zk.ns.svc.cluster.local; an entry
        // without a dot gives an empty string.
        return substringBefore(substringAfter(topologyEntry, "."), HOST_PORT_SEPARATOR);
    }

    private static String createSrvName(final String portName, final String serviceFQDN) {
        // Follows the _service._protocol.name form of SRV names: broker and
        // kafka.ns.svc.cluster.local give _broker._tcp.kafka.ns.svc.cluster.local.
        return String.join(".", "_" + portName, "_" + PORT_PROTOCOL, serviceFQDN);
    }

    public static List<String> getEndpointsForEngine(final DnsSrvResolver srvResolver, final String servicePrefix,
            final EngineId engineId) throws ExecutionException, InterruptedException, TimeoutException {
        // Uses the blocking getServiceFQDNOrThrow as the resolver for full names.
        return getEndpointsForEngine(srvResolver, servicePrefix, engineId, DNSBackedTopologySettings::getServiceFQDNOrThrow);
    }

    public static List<String> getEndpointsForEngine(final DnsSrvResolver srvResolver, final String servicePrefix,
            final EngineId engineId, final UnaryOperator<String> fqdnResolver) throws ExecutionException, InterruptedException, TimeoutException {
        // The headless service name is the prefix, the engine's external ID and the headless
        // suffix joined with hyphens; it is made fully qualified, then looked up under the engine
        // port name.
        final String serviceName = fqdnResolver.apply(
                servicePrefix + "-" + engineId.getExternalId() + "-" + HEADLESS_SUFFIX);
        return getEndpointsBySRVRecordName(srvResolver, createSrvName(ENGINE_PORT_NAME, serviceName));
    }

    private static List<String> getEndpointsForKafka(final DnsSrvResolver srvResolver, final String serviceName,
            final UnaryOperator<String> fqdnResolver) throws ExecutionException, InterruptedException, TimeoutException {
        final String fqdnServiceName = fqdnResolver.apply(serviceName);
        return getEndpointsBySRVRecordName(srvResolver, createSrvName(KAFKA_PORT_NAME, fqdnServiceName));
    }

    private static List<String> getEndpointsForZookeeper(final DnsSrvResolver srvResolver, final String serviceName,
            final UnaryOperator<String> fqdnResolver) throws ExecutionException, InterruptedException, TimeoutException {
        final String fqdnServiceName = fqdnResolver.apply(serviceName);
        return getEndpointsBySRVRecordName(srvResolver, createSrvName(ZOOKEEPER_PORT_NAME, fqdnServiceName));
    }

    private static List<String> getEndpointsBySRVRecordName(DnsSrvResolver srvResolver, String srvRecordName)
            throws ExecutionException, InterruptedException, TimeoutException {
        // Blocks the calling thread on the async lookup. If the lookup takes longer than twice
        // LOOKUP_TIMEOUT, a TimeoutException is thrown, and callers turn it into an empty result.
        // Each SRV result becomes a host:port string.
        return srvResolver.resolveAsync(srvRecordName)
                //wait up to twice the single lookup timeout
                .toCompletableFuture()
                .get(LOOKUP_TIMEOUT.toMillis() * 2, TimeUnit.MILLISECONDS)
                .stream()
                .map(lookupResult -> lookupResult.host() + HOST_PORT_SEPARATOR + lookupResult.port())
                .collect(Collectors.toList());
    }

    public static String getServiceFQDNOrThrow(final String service) {
        try {
            // Resolves the service name to an address and then looks up that address's canonical
            // host name, which is usually a pod's full name, so its domain can be reused. An
            // UnknownHostException is wrapped in an unchecked exception so this method fits
            // UnaryOperator.
            return getServiceFQDNFromRandomFQDN(service, InetAddress.getByName(service).getCanonicalHostName());
        } catch (final UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Given a random fully qualified host name in a kubernetes cluster and a service name,
     * get the fully qualified host for the service.
     *
     * e.g. engine-i001-komodo-1.engine-i001-komodo.xxxxxxx.svc.cluster.local -> engine-i001-komodo.xxxxxxx.svc.cluster.local
     */
    @VisibleForTesting
    protected static String getServiceFQDNFromRandomFQDN(final String service, final String randomFQDN) {
        //before the first . is the pod name (e.g. zk-1), then the rest of the parts are the FQDN ending in .local
        final String randomServiceFQDN = substringAfter(randomFQDN, ".");
        //just after the first . in the FQDN follows the next . before svc
        final String genericDomainQualifier = substringAfter(randomServiceFQDN, ".");
        // Tracing zk with zk-1.zk.ns.svc.cluster.local: dropping the pod gives
        // zk.ns.svc.cluster.local, dropping the service gives ns.svc.cluster.local, and the result
        // is zk.ns.svc.cluster.local.
        return StringUtils.joinWith(".", service, genericDomainQualifier);
    }

    /**
     * @return true always
     */
    @Override
    public boolean isDns() {
        return true;
    }
}
