/*
 * Holds one engine entry of an XML topology: JAXB binds the gateway port, k-port and name as
 * attributes, while the parsed engine ID and the values derived from it are left out of the XML.
 */
package com.talsatra.komodo.topology;

import com.talsatra.komodo.config.EngineId;

import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class EngineDefinition {
    private Integer gatewayPort;
    private Integer kPort;
    private String name;
    private EngineId engineId;

    @XmlAttribute(name = "gw-port")
    public Integer getGatewayPort() {
        return gatewayPort;
    }

    public void setGatewayPort(Integer port) {
        this.gatewayPort = port;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // Setting the name also parses the engine ID, so getEngineId returns null and getShard and
        // getEngineName throw NullPointerException until setName has been called.
        this.engineId = EngineId.parse(name);
    }

    @XmlAttribute(name = "k-port")
    public Integer getKPort() {
        return kPort;
    }

    public void setKPort(Integer port) {
        this.kPort = port;
    }

    @XmlTransient
    public EngineId getEngineId() {
        return engineId;
    }

    @XmlTransient
    public Optional<Integer> getShard() {
        return engineId.getShard();
    }

    @XmlTransient
    public String getEngineName() {
        return engineId.getName().getTopologyName();
    }
}
