package com.talsatra.komodo.api;

import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.config.EngineName;
import com.talsatra.komodo.util.KDateTimeUtils;
import com.talsatra.komodo.util.UUIDUtils;
import com.google.auto.value.AutoValue;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;

/** A single transactional request for the engine. */
@AutoGson
@Immutable
@AutoValue
public abstract class EngineRequest {

  /**
   * Slot in the credentials payload array that carries the migration flag; the payload needs at
   * least seven elements.
   */
  private static final int IS_FOR_MIGRATION_CREDENTIALS_INDEX = 6;
  /**
   * Integer flags are written into the credentials payload in place of booleans.
   */
  public static final Integer FALSE = 0;
  public static final Integer TRUE = 1;
  private static final TransactionId DEFAULT_TRANSACTION_ID = TransactionId.from(0);
  private static final String REDACTED_PARAMS_STRING = "<params redacted>";

  private static int nextRandom() {
    return ThreadLocalRandom.current().nextInt();
  }

  public enum RequestType {
    READ, WRITE;

    public static RequestType forRequest(EngineRequest request) {
      // A set update flag marks a WRITE; everything else is a READ.
      return request.getUpdateFlag() ? WRITE : READ;
    }
  }

  public abstract boolean getUpdateFlag();

  /** The Komodo function name to call in the engine. */
  public abstract String getFunctionName();

  /** The parameters to pass to the function. */
  @Nullable
  public abstract Object getParams();

  /** The credentials for validation and logging. */
  @Nullable
  public abstract EngineCredentials getCredentials();

  /**
   * The username associated with the request. Will return null if there are no credentials.
   */
  public String getIdentity() {
    // Returns null when no credentials are set.
    return getCredentials() != null ? getCredentials().getIdentity() : null;
  }

  /** The user locale to use (e.g., "en-US"). Defaults to "". */
  @Nullable
  public abstract String getLocaleId();

  /** The user timezone to use (e.g., "America/New_York"). Defaults to "". */
  @Nullable
  public abstract String getTimeZoneId();

  /**
   * The request timestamp as an integer Komodo timestamp.
   */
  public abstract int getTimestampInteger();

  /**
   * The request timestamp as a double Komodo timestamp.
   */
  public abstract double getTimestampDouble();

  /** A random integer seed for function calls. */
  public abstract int getRandomInteger();

  public abstract boolean getIsForMigration();

  public abstract TransactionId getTransactionId();

  /** The name of the executing process interface. */
  public abstract String getInterfaceName();

  /**
   * The target shard.
   */
  @Nullable
  public abstract Integer getShard();

  /**
   * The target engine.
   */
  @Nullable
  public abstract String getEngineTopologyName();

  /**
   * The API Version used to uniquely identify this API.
   *
   */
  public abstract int getApiVersion();

  /**
   * Correlation ID used to track requests.
   *
   * <p>Returned as a byte array.
   */
  public abstract byte[] getCorrelationId();


  public EngineRequest getRedactedEngineRequest() {
    // Built through clientRequest, so the same topology name, shard and credentials checks apply
    // and can throw.
    return this.toBuilder().setParams(REDACTED_PARAMS_STRING).clientRequest();
  }


  /**
   * Returns new EngineRequest with params redacted, built as a server request.
  */
  public EngineRequest getRedactedServerRequest() {
    // Built through serverRequest, so missing required fields are not rejected.
    return this.toBuilder().setParams(REDACTED_PARAMS_STRING).serverRequest();
  }

  /**
   * Returns a list of engine request fields for the connector interface.
   */
  public Object[] createAPIRequest() {
    // Positions here are the connector wire layout, and reordering shifts every later index. A
    // null locale or time zone is sent as "".
    return new Object[]{
        getApiVersion(),
        getUpdateFlag() ? KipcConstants.UPDATE_TRUE : KipcConstants.UPDATE_FALSE,
        getInterfaceName(),
        getFunctionName(),
        getParams(),
        getCredentialsPayload(),
        getLocaleId() == null ? "" : getLocaleId(),
        getTimeZoneId() == null ? "" : getTimeZoneId(),
        getTimestampInteger(),
        getTimestampDouble(),
        getRandomInteger(),
        getTransactionId().toKFormat(),
        9,
        getEngineTopologyName(),
        getShard(),
        getCorrelationId()
    };
  }

  private Object getCredentialsPayload() {

    if (getCredentials() == null) {
      return null;
    }

    // Writes the flag into the array returned by getPayload(), which must be an Object[]; any
    // other payload type throws ClassCastException.
    Object[] credentialsPayload = (Object[]) getCredentials().getPayload();
    // The migration flag is carried inside the credentials payload.
    credentialsPayload[IS_FOR_MIGRATION_CREDENTIALS_INDEX] = getIsForMigration()
        ? EngineRequest.TRUE
        : EngineRequest.FALSE;
    return credentialsPayload;
  }

  public abstract Builder toBuilder();

  public static Builder builder() {
    // Defaults are transaction id 0, the current time, a random seed, empty locale and time zone,
    // the app-server API version, no migration and a fresh random correlation id. Setters called
    // afterwards override them.
    return new AutoValue_EngineRequest.Builder()
        .setTransactionId(DEFAULT_TRANSACTION_ID)
        .setTimestamp(System.currentTimeMillis())
        .setRandomInteger(nextRandom())
        .setTimeZoneId("")
        .setLocaleId("")
        .setApiVersion(KipcConstants.KOMODO_API_APPSERVER)
        .setIsForMigration(false)
        .setCorrelationId(UUID.randomUUID());
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setCredentials(EngineCredentials credentials);

    public abstract Builder setFunctionName(String value);

    public abstract Builder setParams(Object value);

    public abstract Builder setUpdateFlag(boolean value);

    public abstract Builder setLocaleId(String value);

    public abstract Builder setTimeZoneId(String value);

    public abstract Builder setRandomInteger(int value);

    public abstract Builder setTransactionId(TransactionId value);

    public abstract Builder setIsForMigration(boolean value);

    public abstract Builder setInterfaceName(String value);

    public abstract Builder setEngineTopologyName(String value);

    public abstract Builder setShard(Integer value);

    public abstract Builder setApiVersion(int value);

    public abstract Builder setCorrelationId(byte[] value);

    public abstract Builder setTimestampInteger(int value);

    public abstract Builder setTimestampDouble(double value);

    /**
     * Set the correlationId on an EngineRequest as UUID
     *
     * @param value The UUID corresponding to this request
     * @return and engine builder
     */
    public Builder setCorrelationId(UUID value) {
      this.setCorrelationId(UUIDUtils.uuidToByteArray(value));
      return this;
    }

    /**
     * Set the timestamp as a long type.
     *
     * @param timestamp UTC timestamp in milliseconds since the epoch.
     */
    public Builder setTimestamp(final long timestamp) {
      // Both the integer and the double timestamp come from one conversion, so they always
      // describe the same instant.
      final double tsd = KDateTimeUtils.toKTimestamp(timestamp);

      return this.setTimestampInteger(KDateTimeUtils.toKIntegerTimestamp(tsd))
          .setTimestampDouble(tsd);
    }


    public Builder setTimeZone(final TimeZone timeZone) {
      // A null time zone maps to "", the same as the builder default.
      if (timeZone == null) {
        return this.setTimeZoneId("");
      }
      return this.setTimeZoneId(timeZone.getID());
    }

    /**
     * Sets the engine name and shard.
     */
    public Builder setEngineId(EngineId engineId) {
      // The shard is left null when the engine id has none.
      return this
          .setEngineTopologyName(engineId.getName().getTopologyName())
          .setShard(engineId.getShard().orElse(null));
    }

    abstract EngineRequest autoBuild();

    /**
     * Construct an EngineRequest from the Builder object. (CLIENT-SIDE)
     * Ensures that all required fields are non-null and creates an immutable instance of the object.
     *
     * @return The built immutable EngineRequest object.
     */
    public EngineRequest clientRequest() {
      // Checks run on the built object, so a missing field throws NullPointerException only after
      // building.
      EngineRequest result = autoBuild();

      // The engine name should be provided.
      Preconditions.checkNotNull(result.getEngineTopologyName());

      // If sharded, the shard should be provided.
      final EngineName engineName = EngineName.parse(result.getEngineTopologyName());
      // Only ANALYTICS and EXECUTION engines must carry a shard; others may leave it null.
      if (engineName == EngineName.ANALYTICS || engineName == EngineName.EXECUTION) {
        Preconditions.checkNotNull(result.getShard());
      }

      Preconditions.checkNotNull(result.getCredentials());

      return result;
    }

    /**
     * Constructs an EngineRequest from the builder object. (SERVER-SIDE)
     * Required fields are not checked, so the object may lack some of them.
     *
     * @return The built immutable EngineRequest object.
     */
    public EngineRequest serverRequest() {
      return autoBuild();
    }
  }
}
