/*
 * Maps a "topology" XML root holding servers, replica servers, main and source Kafka clusters, a
 * MirrorMaker cluster and a Zookeeper cluster. After unmarshalling, JAXB calls afterUnmarshal,
 * which runs port assignment for every server and replica server against the shared base port. The
 * cluster definitions are left exactly as read.
 */
package com.talsatra.komodo.topology;

import java.util.List;
import java.util.stream.Stream;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a topology made of servers, replica servers and the Kafka, MirrorMaker and Zookeeper clusters.
 */
@XmlRootElement(name = "topology")
class TopologyDefinition {
    // Base port used for servers that do not declare their own port
    private static final Integer DEFAULT_TOPOLOGY_PORT = 5000;
    /**
     * Base port for every server and replica server that lacks its own; stays 5000 when the
     * attribute is absent.
     */
    private int port = DEFAULT_TOPOLOGY_PORT;
    private List<ServerDefinition> serverDefinitions;
    /**
     * Replica servers use the same ServerDefinition shape as servers, read from "replica-server"
     * elements.
     */
    private List<ServerDefinition> replicaServerDefinitions;
    private KafkaClusterDefinition kafkaClusterDefinition;
    /**
     * Reuses KafkaClusterDefinition for the source cluster, so both clusters list "broker"
     * elements.
     */
    private KafkaClusterDefinition sourceKafkaClusterDefinition;
    private MirrorMakerClusterDefinition mirrorMakerClusterDefinition;
    private ZookeeperClusterDefinition zookeeperClusterDefinition;

    @XmlAttribute
    public int getPort() {
        return port;
    }

    public void setPort(final int basePort) {
        this.port = basePort;
    }

    @XmlElement(name = "server")
    public List<ServerDefinition> getServerDefinitions() {
        return serverDefinitions;
    }

    public void setServerDefinitions(final List<ServerDefinition> serverDefinitions) {
        this.serverDefinitions = serverDefinitions;
    }

    /**
     * The list is null when the XML has no server elements; this returns an empty stream in that
     * case.
     */
    public Stream<ServerDefinition> streamServerDefinitions() {
        if (serverDefinitions != null) {
            return serverDefinitions.stream();
        } else {
            return Stream.empty();
        }
    }

    @XmlElement(name = "replica-server")
    public List<ServerDefinition> getReplicaServerDefinitions() {
        return replicaServerDefinitions;
    }

    public void setReplicaServerDefinitions(final List<ServerDefinition> replicaServerDefinitions) {
        this.replicaServerDefinitions = replicaServerDefinitions;
    }

    /**
     * Applies the same null handling as streamServerDefinitions, for replica servers.
     */
    public Stream<ServerDefinition> streamReplicaServerDefinitions() {
        if (replicaServerDefinitions != null) {
            return replicaServerDefinitions.stream();
        } else {
            return Stream.empty();
        }
    }

    /**
     * Returns null when the element is missing, since this class supplies no default for any
     * cluster definition.
     */
    @XmlElement(name = "kafkaCluster")
    public KafkaClusterDefinition getKafkaClusterDefinition() {
        return kafkaClusterDefinition;
    }

    public void setKafkaClusterDefinition(final KafkaClusterDefinition kafkaClusterDefinition) {
        this.kafkaClusterDefinition = kafkaClusterDefinition;
    }

    @XmlElement(name = "sourceKafkaCluster")
    public KafkaClusterDefinition getSourceKafkaClusterDefinition() {
        return sourceKafkaClusterDefinition;
    }

    public void setSourceKafkaClusterDefinition(final KafkaClusterDefinition kafkaClusterDefinition) {
        this.sourceKafkaClusterDefinition = kafkaClusterDefinition;
    }

    @XmlElement(name = "mirrorMakerCluster")
    public MirrorMakerClusterDefinition getMirrorMakerClusterDefinition() {
        return mirrorMakerClusterDefinition;
    }

    public void setMirrorMakerClusterDefinition(final MirrorMakerClusterDefinition mirrorMakerClusterDefinition) {
        this.mirrorMakerClusterDefinition = mirrorMakerClusterDefinition;
    }

    @XmlElement(name = "zookeeperCluster")
    public ZookeeperClusterDefinition getZookeeperClusterDefinition() {
        return zookeeperClusterDefinition;
    }

    public void setZookeeperClusterDefinition(final ZookeeperClusterDefinition zookeeperClusterDefinition) {
        this.zookeeperClusterDefinition = zookeeperClusterDefinition;
    }

    /**
     * Servers and replica servers are initialised separately with the same base port. Port
     * collisions between a server and a replica server are therefore not checked here; each list's
     * checks stay per server.
     */
    void afterUnmarshal(final Unmarshaller u, final Object parent) {
        streamServerDefinitions().forEach(it -> it.init(this.port));
        streamReplicaServerDefinitions().forEach(it -> it.init(this.port));
    }
}
