/*
 * JAXB-bound holder for a list of ZooKeeper host definitions, mapped from repeated zookeeper XML
 * elements through the annotated getter.
 */
package com.talsatra.komodo.topology;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

class ZookeeperClusterDefinition {

  private List<ZookeeperHostDefinition> zookeeperDefinitions;

  @XmlElement(name = "zookeeper")
  public List<ZookeeperHostDefinition> getZookeeperDefinitions() {
    return zookeeperDefinitions;
  }

  public void setZookeeperDefinitions(List<ZookeeperHostDefinition> zookeeperDefinitions) {
    this.zookeeperDefinitions = zookeeperDefinitions;
  }

}
