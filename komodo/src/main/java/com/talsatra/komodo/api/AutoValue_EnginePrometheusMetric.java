/*
 * Holds one immutable Prometheus sample: a metric name, label values, a boxed Double value and a
 * type. Instances are made only through the nested Builder, whose autoBuild throws until all four
 * properties are set. toBuilder reopens an existing sample so it can be changed and built again.
 * equals and hashCode use all four properties.
 */
package com.talsatra.komodo.api;

import java.util.List;

final class AutoValue_EnginePrometheusMetric extends EnginePrometheusMetric {

  private final String name;

  /**
   * Label values in the order they were given. List.equals makes that order part of equality.
   */
  private final List<String> labels;

  /**
   * Boxed, so the Builder can use null to mean "value not yet set"; the setter itself refuses
   * null.
   */
  private final Double value;

  private final String type;

  private AutoValue_EnginePrometheusMetric(
      String name,
      List<String> labels,
      Double value,
      String type) {
    this.name = name;
    this.labels = labels;
    this.value = value;
    this.type = type;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getLabels() {
    return labels;
  }

  @Override
  public Double getValue() {
    return value;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return "EnginePrometheusMetric{"
        + "name=" + name + ", "
        + "labels=" + labels + ", "
        + "value=" + value + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EnginePrometheusMetric) {
      EnginePrometheusMetric that = (EnginePrometheusMetric) o;
      // value is compared with Double.equals, which compares bit patterns. So NaN equals NaN while
      // 0.0 and -0.0 differ, and this matches Double.hashCode below.
      return this.name.equals(that.getName())
          && this.labels.equals(that.getLabels())
          && this.value.equals(that.getValue())
          && this.type.equals(that.getType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in its hash, in the order
    // equals checks them.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= labels.hashCode();
    h$ *= 1000003;
    h$ ^= value.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  @Override
  public EnginePrometheusMetric.Builder toBuilder() {
    return new AutoValue_EnginePrometheusMetric.Builder(this);
  }

  static final class Builder extends EnginePrometheusMetric.Builder {
    private String name;
    private List<String> labels;
    /**
     * Stays null until setValue is called. That null is how autoBuild detects a missing value,
     * which a primitive double could not show.
     */
    private Double value;
    private String type;
    Builder() {
    }
    Builder(EnginePrometheusMetric source) {
      this.name = source.getName();
      this.labels = source.getLabels();
      this.value = source.getValue();
      this.type = source.getType();
    }
    @Override
    public EnginePrometheusMetric.Builder setName(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public EnginePrometheusMetric.Builder setLabels(List<String> labels) {
      if (labels == null) {
        throw new NullPointerException("Null labels");
      }
      this.labels = labels;
      return this;
    }
    @Override
    public EnginePrometheusMetric.Builder setValue(Double value) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      this.value = value;
      return this;
    }
    @Override
    public EnginePrometheusMetric.Builder setType(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    EnginePrometheusMetric autoBuild() {
      // Example: if labels and value were never set, the message is "Missing required properties:
      // labels value".
      if (this.name == null
          || this.labels == null
          || this.value == null
          || this.type == null) {
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.labels == null) {
          missing.append(" labels");
        }
        if (this.value == null) {
          missing.append(" value");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EnginePrometheusMetric(
          this.name,
          this.labels,
          this.value,
          this.type);
    }
  }

}
