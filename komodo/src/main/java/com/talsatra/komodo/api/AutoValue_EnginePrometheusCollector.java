/*
 * Holds an immutable description of one Prometheus collector: a name, a type, help text and a list
 * of label names. The constructor is private, so instances come only from Builder.autoBuild, which
 * refuses to build until all four properties are non-null. toBuilder returns a Builder pre-filled
 * from an existing instance, so a changed copy is made by setting one property and building again.
 * equals and hashCode both cover all four properties.
 */
package com.talsatra.komodo.api;

import java.util.List;

final class AutoValue_EnginePrometheusCollector extends EnginePrometheusCollector {

  private final String name;

  private final String type;

  private final String help;

  /**
   * Kept as the exact list handed to the Builder. Equality on it follows List.equals, so the order
   * of the names matters.
   */
  private final List<String> labelNames;

  private AutoValue_EnginePrometheusCollector(
      String name,
      String type,
      String help,
      List<String> labelNames) {
    this.name = name;
    this.type = type;
    this.help = help;
    this.labelNames = labelNames;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getHelp() {
    return help;
  }

  @Override
  public List<String> getLabelNames() {
    return labelNames;
  }

  @Override
  public String toString() {
    return "EnginePrometheusCollector{"
        + "name=" + name + ", "
        + "type=" + type + ", "
        + "help=" + help + ", "
        + "labelNames=" + labelNames
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EnginePrometheusCollector) {
      EnginePrometheusCollector that = (EnginePrometheusCollector) o;
      // Reads the other object through its getters, so any EnginePrometheusCollector with equal
      // values matches, whatever its class.
      return this.name.equals(that.getName())
          && this.type.equals(that.getType())
          && this.help.equals(that.getHelp())
          && this.labelNames.equals(that.getLabelNames());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each property, multiplies by 1000003 and XORs in that property's hash, in the same order
    // equals uses, so equal objects always hash the same.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= help.hashCode();
    h$ *= 1000003;
    h$ ^= labelNames.hashCode();
    return h$;
  }

  @Override
  public EnginePrometheusCollector.Builder toBuilder() {
    return new AutoValue_EnginePrometheusCollector.Builder(this);
  }

  /**
   * Every property is a reference, so null alone marks one as unset and no bit mask is needed.
   */
  static final class Builder extends EnginePrometheusCollector.Builder {
    private String name;
    private String type;
    private String help;
    private List<String> labelNames;
    Builder() {
    }
    Builder(EnginePrometheusCollector source) {
      this.name = source.getName();
      this.type = source.getType();
      this.help = source.getHelp();
      this.labelNames = source.getLabelNames();
    }
    @Override
    public EnginePrometheusCollector.Builder setName(String name) {
      // Setters reject null at once, so no null gets in through them. autoBuild still checks for
      // properties whose setter was never called.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public EnginePrometheusCollector.Builder setType(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public EnginePrometheusCollector.Builder setHelp(String help) {
      if (help == null) {
        throw new NullPointerException("Null help");
      }
      this.help = help;
      return this;
    }
    @Override
    public EnginePrometheusCollector.Builder setLabelNames(List<String> labelNames) {
      if (labelNames == null) {
        throw new NullPointerException("Null labelNames");
      }
      this.labelNames = labelNames;
      return this;
    }
    @Override
    EnginePrometheusCollector autoBuild() {
      // Example: with only name and type set, the message is "Missing required properties: help
      // labelNames", with names in declaration order.
      if (this.name == null
          || this.type == null
          || this.help == null
          || this.labelNames == null) {
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.help == null) {
          missing.append(" help");
        }
        if (this.labelNames == null) {
          missing.append(" labelNames");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EnginePrometheusCollector(
          this.name,
          this.type,
          this.help,
          this.labelNames);
    }
  }

}
