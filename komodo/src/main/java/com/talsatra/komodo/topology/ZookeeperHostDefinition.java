/*
 * Holds a ZooKeeper host and port, bound as XML attributes through the getters; if an attribute is
 * absent, its field keeps the default of localhost or 2181.
 */
package com.talsatra.komodo.topology;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Represents the topology details of a ZooKeeper host
 */
public class ZookeeperHostDefinition {
    private String host = "localhost";
    private int port = 2181;

    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    @XmlAttribute
    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }
}
