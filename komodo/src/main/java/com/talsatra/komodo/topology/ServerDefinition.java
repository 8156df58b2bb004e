/*
 * Holds one server's host, optional base port and engine list as read from topology XML, and
 * assigns engine ports. init takes a fallback base port, fills any missing gateway and K ports in
 * consecutive pairs, and rejects port collisions and repeated engine names within this server.
 */
package com.talsatra.komodo.topology;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.Sets;

/**
 * Represents details of a server containing an instance of Komodo
 */
public class ServerDefinition {
    /**
     * Used when the XML has no host attribute.
     */
    private String host = "localhost";
    /**
     * Null when there is no port attribute, in which case init falls back to the base port it is
     * given.
     */
    private Integer port;
    private List<EngineDefinition> engineDefinitions = new ArrayList<>();

    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    @XmlAttribute
    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    @XmlElement(name = "engine")
    public List<EngineDefinition> getEngineDefinitions() {
        return engineDefinitions;
    }

    public void setEngineDefinitions(final List<EngineDefinition> engineDefinitions) {
        this.engineDefinitions = engineDefinitions;
    }

    /**
     * Perform port assignment for topology entries
     *
     * @param defaultBasePort the initial port to assign starting with the first entry
     */
    public void init(final int defaultBasePort) {
        // Ports advance by two per engine whether or not the engine set its own, so base 5000 with
        // three bare engines gives the pairs 5000/5001, 5002/5003 and 5004/5005. If the first
        // engine declares gateway 5002, its K port becomes 5003; the second engine then also gets
        // 5002 and fails with IllegalArgumentException. Collisions and names are checked only
        // within this server.
        int nextPort = (port == null) ? defaultBasePort : port;
        // Accumulate ports for collision detection
        Set<Integer> assignedPorts = Sets.newHashSetWithExpectedSize(engineDefinitions.size() * 2);
        // Accumulate names for duplicate detection
        Set<String> processedNames = Sets.newHashSetWithExpectedSize(engineDefinitions.size());
        // Engines that already carry ports keep them, so a second init call changes no ports and
        // only repeats the checks.
        for (EngineDefinition engineDefinition : engineDefinitions) {
            if (engineDefinition.getGatewayPort() == null) {
                engineDefinition.setGatewayPort(nextPort);
            }
            if (engineDefinition.getKPort() == null) {
                engineDefinition.setKPort(engineDefinition.getGatewayPort() + 1);
            }
            nextPort += 2;
            Preconditions.checkArgument(
                    !assignedPorts.contains(engineDefinition.getGatewayPort()),
                    "Port collision for local port %s",
                    engineDefinition.getGatewayPort()
            );
            assignedPorts.add(engineDefinition.getGatewayPort());
            Preconditions.checkArgument(
                    !assignedPorts.contains(engineDefinition.getKPort()),
                    "Port collision for remote port %s",
                    engineDefinition.getKPort()
            );
            assignedPorts.add(engineDefinition.getKPort());
            Preconditions.checkArgument(
                    !processedNames.contains(engineDefinition.getName()),
                    "Multiple instances of %s in topology",
                    engineDefinition.getName()
            );
            processedNames.add(engineDefinition.getName());
        }
    }
}
