package com.talsatra.komodo.topology;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a cluster of Kafka instances which will be running across disparate physical servers.
 */
class KafkaClusterDefinition {

    /**
     * Stays null when the XML has no broker elements, so callers must handle null as well as an
     * empty list.
     */
    private List<KafkaBrokerDefinition> brokerDefinitions;

    @XmlElement(name = "broker")
    public List<KafkaBrokerDefinition> getBrokerDefinitions() {
        return brokerDefinitions;
    }

    public void setBrokerDefinitions(final List<KafkaBrokerDefinition> brokerDefinitions) {
        this.brokerDefinitions = brokerDefinitions;
    }
}
