/*
 * Holds a broker's host and port, bound as XML attributes through the getters; if an attribute is
 * absent, its field keeps the default of localhost or 9092.
 */
package com.talsatra.komodo.topology;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Represents the topology details of a Kafka broker
 */
public class KafkaBrokerDefinition {
    private String host = "localhost";
    private int port = 9092;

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
