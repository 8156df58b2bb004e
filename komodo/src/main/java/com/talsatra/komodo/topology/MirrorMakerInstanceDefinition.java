package com.talsatra.komodo.topology;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Represents the topology details of a definitions for a Kafka MirrorMaker process
 */
public class MirrorMakerInstanceDefinition {
    /**
     * Kept as localhost when the XML omits the host attribute.
     */
    private String host = "localhost";

    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }
}
