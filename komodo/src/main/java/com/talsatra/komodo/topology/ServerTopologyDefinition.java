/*
 * Maps a "topology" XML root holding a list of servers and a base port, which JAXB's
 * afterUnmarshal callback hands to each server's init once the document has been read.
 */
package com.talsatra.komodo.topology;

import java.util.List;
import java.util.stream.Stream;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a topology made of servers and the engines they host.
 */
@XmlRootElement(name = "topology")
public class ServerTopologyDefinition {
    // Base port used for servers that do not declare their own port
    private static final Integer DEFAULT_TOPOLOGY_PORT = 5000;
    /**
     * Stays 5000 when the port attribute is absent.
     */
    private int port = DEFAULT_TOPOLOGY_PORT;
    private List<ServerDefinition> serverDefinitions;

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
     * The list is null when the XML has no server elements, so callers get an empty stream
     * instead.
     */
    public Stream<ServerDefinition> streamServerDefinitions() {
        if (serverDefinitions != null) {
            return serverDefinitions.stream();
        } else {
            return Stream.empty();
        }
    }

    /**
     * Every server receives the same base port, so two servers without their own port both start
     * at it; collisions are checked only inside each server.
     */
    void afterUnmarshal(final Unmarshaller u, final Object parent) {
        streamServerDefinitions().forEach(it -> it.init(this.port));
    }
}
