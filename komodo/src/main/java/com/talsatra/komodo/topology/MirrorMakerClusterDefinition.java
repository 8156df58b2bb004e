package com.talsatra.komodo.topology;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a cluster of MirrorMaker instances which will be running across disparate physical servers. (in practice there will only ever be one).
 */
class MirrorMakerClusterDefinition {
    /**
     * Filled from repeated instance elements. It stays null rather than empty when none are
     * present, so check it before iterating.
     */
    private List<MirrorMakerInstanceDefinition> instanceDefinitions;

    @XmlElement(name = "instance")
    public List<MirrorMakerInstanceDefinition> getInstanceDefinitions() {
        return instanceDefinitions;
    }

    public void setInstanceDefinitions(final List<MirrorMakerInstanceDefinition> instanceDefinitions) {
        this.instanceDefinitions = instanceDefinitions;
    }
}
