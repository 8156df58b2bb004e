package com.talsatra.komodo.topology;

import java.util.List;

import komodo.shaded.com.google.common.net.HostAndPort;

/**
 * Contains the required info to access the details of an Talsatra kafka topology
 */
public interface KafkaTopology {
    String getZookeeperHostsAsCSVs();

    List<String> getKafkaHosts();

    default HostAndPort getHotKafkaHost() {
        // Only the first listed host is used, and an empty host list makes get(0) throw.
        return HostAndPort.fromString(getKafkaHosts().get(0));
    }

    default int getReplicationFactor() {
        // Capped at three, so one host gives 1, two give 2 and five give 3.
        return getKafkaHosts().size() > 2 ? 3 : getKafkaHosts().size();
    }

    default List<String> getSimplifiedKafkaHosts() {
        return getKafkaHosts();
    }
}
