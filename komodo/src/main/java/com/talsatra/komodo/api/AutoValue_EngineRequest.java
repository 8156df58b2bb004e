/*
 * Holds one immutable engine request: two flags, the function and interface names, optional
 * parameters, credentials, locale, time zone, shard and topology name, two timestamps, a random
 * integer, a transaction id, an API version and a correlation id byte array. The constructor is
 * private, so the nested Builder is the only way to create one. Its autoBuild throws
 * IllegalStateException naming every required property that was not given, and toBuilder copies an
 * existing request into a fresh Builder. equals and hashCode cover all sixteen properties, treat
 * null as a value of its own for the six optional ones, and compare the byte array by content.
 */
package com.talsatra.komodo.api;

import java.util.Arrays;
import javax.annotation.Nullable;

final class AutoValue_EngineRequest extends EngineRequest {

  /**
   * A primitive, so the Builder tracks whether it was set with bit 1 of its mask rather than with
   * null.
   */
  private final boolean updateFlag;

  private final String functionName;

  @Nullable
  private final Object params;

  @Nullable
  private final EngineCredentials credentials;

  @Nullable
  private final String localeId;

  @Nullable
  private final String timeZoneId;

  private final int timestampInteger;

  /**
   * Stored next to timestampInteger as a separate required property; equals compares it by bit
   * pattern, not with ==.
   */
  private final double timestampDouble;

  private final int randomInteger;

  private final boolean isForMigration;

  /**
   * Required and non-null. Its own equals and hashCode feed into this object's equals and
   * hashCode.
   */
  private final TransactionId transactionId;

  private final String interfaceName;

  /**
   * A boxed Integer, unlike the other ints, so "no shard" can be represented by null.
   */
  @Nullable
  private final Integer shard;

  @Nullable
  private final String engineTopologyName;

  /**
   * A required primitive, tracked by bit 0x20 in the Builder's mask.
   */
  private final int apiVersion;

  /**
   * Required and held by reference: the array passed to setCorrelationId is the same one
   * getCorrelationId returns.
   */
  private final byte[] correlationId;

  private AutoValue_EngineRequest(
      boolean updateFlag,
      String functionName,
      @Nullable Object params,
      @Nullable EngineCredentials credentials,
      @Nullable String localeId,
      @Nullable String timeZoneId,
      int timestampInteger,
      double timestampDouble,
      int randomInteger,
      boolean isForMigration,
      TransactionId transactionId,
      String interfaceName,
      @Nullable Integer shard,
      @Nullable String engineTopologyName,
      int apiVersion,
      byte[] correlationId) {
    this.updateFlag = updateFlag;
    this.functionName = functionName;
    this.params = params;
    this.credentials = credentials;
    this.localeId = localeId;
    this.timeZoneId = timeZoneId;
    this.timestampInteger = timestampInteger;
    this.timestampDouble = timestampDouble;
    this.randomInteger = randomInteger;
    this.isForMigration = isForMigration;
    this.transactionId = transactionId;
    this.interfaceName = interfaceName;
    this.shard = shard;
    this.engineTopologyName = engineTopologyName;
    this.apiVersion = apiVersion;
    this.correlationId = correlationId;
  }

  @Override
  public boolean getUpdateFlag() {
    return updateFlag;
  }

  @Override
  public String getFunctionName() {
    return functionName;
  }

  @Nullable
  @Override
  public Object getParams() {
    return params;
  }

  @Nullable
  @Override
  public EngineCredentials getCredentials() {
    return credentials;
  }

  @Nullable
  @Override
  public String getLocaleId() {
    return localeId;
  }

  @Nullable
  @Override
  public String getTimeZoneId() {
    return timeZoneId;
  }

  @Override
  public int getTimestampInteger() {
    return timestampInteger;
  }

  @Override
  public double getTimestampDouble() {
    return timestampDouble;
  }

  @Override
  public int getRandomInteger() {
    return randomInteger;
  }

  @Override
  public boolean getIsForMigration() {
    return isForMigration;
  }

  @Override
  public TransactionId getTransactionId() {
    return transactionId;
  }

  @Override
  public String getInterfaceName() {
    return interfaceName;
  }

  @Nullable
  @Override
  public Integer getShard() {
    return shard;
  }

  @Nullable
  @Override
  public String getEngineTopologyName() {
    return engineTopologyName;
  }

  @Override
  public int getApiVersion() {
    return apiVersion;
  }

  @Override
  public byte[] getCorrelationId() {
    return correlationId;
  }

  @Override
  public String toString() {
    // correlationId goes through Arrays.toString so its bytes appear, for example [1, 2], instead
    // of an array identity.
    return "EngineRequest{"
        + "updateFlag=" + updateFlag + ", "
        + "functionName=" + functionName + ", "
        + "params=" + params + ", "
        + "credentials=" + credentials + ", "
        + "localeId=" + localeId + ", "
        + "timeZoneId=" + timeZoneId + ", "
        + "timestampInteger=" + timestampInteger + ", "
        + "timestampDouble=" + timestampDouble + ", "
        + "randomInteger=" + randomInteger + ", "
        + "isForMigration=" + isForMigration + ", "
        + "transactionId=" + transactionId + ", "
        + "interfaceName=" + interfaceName + ", "
        + "shard=" + shard + ", "
        + "engineTopologyName=" + engineTopologyName + ", "
        + "apiVersion=" + apiVersion + ", "
        + "correlationId=" + Arrays.toString(correlationId)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EngineRequest) {
      EngineRequest that = (EngineRequest) o;
      // Compares against any EngineRequest through its getters. Primitives use ==, required
      // references use equals, and optional references count two nulls as equal. timestampDouble
      // uses doubleToLongBits, so NaN equals NaN while 0.0 and -0.0 differ. For correlationId, the
      // field is read directly when the other object is this class and through getCorrelationId
      // otherwise. Arrays.equals then checks length and bytes, so two separate arrays holding the
      // same bytes are equal.
      return this.updateFlag == that.getUpdateFlag()
          && this.functionName.equals(that.getFunctionName())
          && (this.params == null ? that.getParams() == null : this.params.equals(that.getParams()))
          && (this.credentials == null ? that.getCredentials() == null : this.credentials.equals(that.getCredentials()))
          && (this.localeId == null ? that.getLocaleId() == null : this.localeId.equals(that.getLocaleId()))
          && (this.timeZoneId == null ? that.getTimeZoneId() == null : this.timeZoneId.equals(that.getTimeZoneId()))
          && this.timestampInteger == that.getTimestampInteger()
          && Double.doubleToLongBits(this.timestampDouble) == Double.doubleToLongBits(that.getTimestampDouble())
          && this.randomInteger == that.getRandomInteger()
          && this.isForMigration == that.getIsForMigration()
          && this.transactionId.equals(that.getTransactionId())
          && this.interfaceName.equals(that.getInterfaceName())
          && (this.shard == null ? that.getShard() == null : this.shard.equals(that.getShard()))
          && (this.engineTopologyName == null ? that.getEngineTopologyName() == null : this.engineTopologyName.equals(that.getEngineTopologyName()))
          && this.apiVersion == that.getApiVersion()
          && Arrays.equals(this.correlationId, (that instanceof AutoValue_EngineRequest) ? ((AutoValue_EngineRequest) that).correlationId : that.getCorrelationId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in its hash, in the order
    // equals checks them. A null optional property adds 0.
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= updateFlag ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= functionName.hashCode();
    h$ *= 1000003;
    h$ ^= (params == null) ? 0 : params.hashCode();
    h$ *= 1000003;
    h$ ^= (credentials == null) ? 0 : credentials.hashCode();
    h$ *= 1000003;
    h$ ^= (localeId == null) ? 0 : localeId.hashCode();
    h$ *= 1000003;
    h$ ^= (timeZoneId == null) ? 0 : timeZoneId.hashCode();
    h$ *= 1000003;
    h$ ^= timestampInteger;
    h$ *= 1000003;
    // XORs the high and low 32 bits of the double's bit pattern, the same fold Double.hashCode
    // uses. This keeps it consistent with the bit-pattern test in equals.
    h$ ^= (int) ((Double.doubleToLongBits(timestampDouble) >>> 32) ^ Double.doubleToLongBits(timestampDouble));
    h$ *= 1000003;
    h$ ^= randomInteger;
    h$ *= 1000003;
    h$ ^= isForMigration ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= transactionId.hashCode();
    h$ *= 1000003;
    h$ ^= interfaceName.hashCode();
    h$ *= 1000003;
    h$ ^= (shard == null) ? 0 : shard.hashCode();
    h$ *= 1000003;
    h$ ^= (engineTopologyName == null) ? 0 : engineTopologyName.hashCode();
    h$ *= 1000003;
    h$ ^= apiVersion;
    h$ *= 1000003;
    // Hashes the array's content, which agrees with the Arrays.equals test in equals.
    h$ ^= Arrays.hashCode(correlationId);
    return h$;
  }

  @Override
  public EngineRequest.Builder toBuilder() {
    return new AutoValue_EngineRequest.Builder(this);
  }

  static final class Builder extends EngineRequest.Builder {
    private boolean updateFlag;
    private String functionName;
    private Object params;
    private EngineCredentials credentials;
    private String localeId;
    private String timeZoneId;
    private int timestampInteger;
    private double timestampDouble;
    private int randomInteger;
    private boolean isForMigration;
    private TransactionId transactionId;
    private String interfaceName;
    /**
     * Stays null unless setShard is called, and setShard accepts null too.
     */
    private Integer shard;
    private String engineTopologyName;
    private int apiVersion;
    private byte[] correlationId;
    /**
     * Bit mask for the six primitive properties, which have no null to mark them unset: 1
     * updateFlag, 2 timestampInteger, 4 timestampDouble, 8 randomInteger, 0x10 isForMigration,
     * 0x20 apiVersion. 0x3f (63) means all six are set.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Copies every property, the optional ones included, so only the changed properties need
     * setting before building again.
     */
    Builder(EngineRequest source) {
      this.updateFlag = source.getUpdateFlag();
      this.functionName = source.getFunctionName();
      this.params = source.getParams();
      this.credentials = source.getCredentials();
      this.localeId = source.getLocaleId();
      this.timeZoneId = source.getTimeZoneId();
      this.timestampInteger = source.getTimestampInteger();
      this.timestampDouble = source.getTimestampDouble();
      this.randomInteger = source.getRandomInteger();
      this.isForMigration = source.getIsForMigration();
      this.transactionId = source.getTransactionId();
      this.interfaceName = source.getInterfaceName();
      this.shard = source.getShard();
      this.engineTopologyName = source.getEngineTopologyName();
      this.apiVersion = source.getApiVersion();
      this.correlationId = source.getCorrelationId();
      // A copied request starts with all six bits set, so autoBuild accepts it even if no setter
      // is called.
      set$0 = (byte) 0x3f;
    }
    @Override
    public EngineRequest.Builder setUpdateFlag(boolean updateFlag) {
      this.updateFlag = updateFlag;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public EngineRequest.Builder setFunctionName(String functionName) {
      // Required references fail at once on null. autoBuild still catches the case where the
      // setter was never called.
      if (functionName == null) {
        throw new NullPointerException("Null functionName");
      }
      this.functionName = functionName;
      return this;
    }
    @Override
    public EngineRequest.Builder setParams(Object params) {
      // Optional properties accept null without complaint.
      this.params = params;
      return this;
    }
    @Override
    public EngineRequest.Builder setCredentials(EngineCredentials credentials) {
      this.credentials = credentials;
      return this;
    }
    @Override
    public EngineRequest.Builder setLocaleId(String localeId) {
      this.localeId = localeId;
      return this;
    }
    @Override
    public EngineRequest.Builder setTimeZoneId(String timeZoneId) {
      this.timeZoneId = timeZoneId;
      return this;
    }
    @Override
    public EngineRequest.Builder setTimestampInteger(int timestampInteger) {
      this.timestampInteger = timestampInteger;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public EngineRequest.Builder setTimestampDouble(double timestampDouble) {
      this.timestampDouble = timestampDouble;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public EngineRequest.Builder setRandomInteger(int randomInteger) {
      this.randomInteger = randomInteger;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public EngineRequest.Builder setIsForMigration(boolean isForMigration) {
      this.isForMigration = isForMigration;
      set$0 |= (byte) 0x10;
      return this;
    }
    @Override
    public EngineRequest.Builder setTransactionId(TransactionId transactionId) {
      if (transactionId == null) {
        throw new NullPointerException("Null transactionId");
      }
      this.transactionId = transactionId;
      return this;
    }
    @Override
    public EngineRequest.Builder setInterfaceName(String interfaceName) {
      if (interfaceName == null) {
        throw new NullPointerException("Null interfaceName");
      }
      this.interfaceName = interfaceName;
      return this;
    }
    @Override
    public EngineRequest.Builder setShard(Integer shard) {
      this.shard = shard;
      return this;
    }
    @Override
    public EngineRequest.Builder setEngineTopologyName(String engineTopologyName) {
      this.engineTopologyName = engineTopologyName;
      return this;
    }
    @Override
    public EngineRequest.Builder setApiVersion(int apiVersion) {
      this.apiVersion = apiVersion;
      set$0 |= (byte) 0x20;
      return this;
    }
    /**
     * The null check keeps a required array from being cleared. Whatever array passes the check is
     * stored without a copy.
     */
    @Override
    public EngineRequest.Builder setCorrelationId(byte[] correlationId) {
      if (correlationId == null) {
        throw new NullPointerException("Null correlationId");
      }
      this.correlationId = correlationId;
      return this;
    }
    @Override
    EngineRequest autoBuild() {
      // A build needs all six mask bits plus the four required references: functionName,
      // transactionId, interfaceName and correlationId. The six optional properties are not
      // checked.
      if (set$0 != 0x3f
          || this.functionName == null
          || this.transactionId == null
          || this.interfaceName == null
          || this.correlationId == null) {
        // Example: if everything is set except randomInteger and apiVersion, set$0 is 1|2|4|0x10 =
        // 0x17 (23), not 63. The message is then "Missing required properties: randomInteger
        // apiVersion", with names in declaration order.
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" updateFlag");
        }
        if (this.functionName == null) {
          missing.append(" functionName");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" timestampInteger");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" timestampDouble");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" randomInteger");
        }
        if ((set$0 & 0x10) == 0) {
          missing.append(" isForMigration");
        }
        if (this.transactionId == null) {
          missing.append(" transactionId");
        }
        if (this.interfaceName == null) {
          missing.append(" interfaceName");
        }
        if ((set$0 & 0x20) == 0) {
          missing.append(" apiVersion");
        }
        if (this.correlationId == null) {
          missing.append(" correlationId");
        }
        // Every missing property is reported in one message, not just the first one found.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments go in declaration order, as the positional constructor requires.
      return new AutoValue_EngineRequest(
          this.updateFlag,
          this.functionName,
          this.params,
          this.credentials,
          this.localeId,
          this.timeZoneId,
          this.timestampInteger,
          this.timestampDouble,
          this.randomInteger,
          this.isForMigration,
          this.transactionId,
          this.interfaceName,
          this.shard,
          this.engineTopologyName,
          this.apiVersion,
          this.correlationId);
    }
  }

}
