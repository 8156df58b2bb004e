package com.talsatra.komodo.api;

import com.talsatra.komodo.codec.types.Signal;
import com.google.auto.value.AutoValue;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.base.Preconditions;

/**
 * A single transactional response from the engine.
 */
@AutoGson
@Immutable
@AutoValue
public abstract class EngineResponse {

  public enum StatusCode {
    UNKNOWN(-1),
    OK(0),
    TOO_FAR_BEHIND(1),
    SIGNAL(400),
    CONNECTION_CLOSED(452),
    UNSPECIFIED_CLIENT_ERROR(499);

    final int code;

    StatusCode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static StatusCode valueOf(Integer code) {
      // Codes with no matching constant map to UNKNOWN. A null code throws NullPointerException
      // when unboxed for the comparison.
      return Arrays.stream(values()).filter(sc -> sc.code == code).findFirst().orElse(UNKNOWN);
    }
  }

  /**
   * The data value returned by the engine, or the signal in the case of a signal response.
   */
  @Nullable
  public abstract Object getValue();

  /**
   * Indicates whether the function call made an update.
   */
  public abstract boolean getUpdated();

  @Nullable
  public abstract TransactionId getTransactionId();

  /**
   * First transaction timestamp as an integer.
   */
  @Nullable
  public abstract Integer getFirstTransactionTimestamp();

  /**
   * Time it took to compute this transaction.
   */
  public abstract Double getDuration();

  /**
   * Velocity in bytes/sec since the last time measurement.
   */
  @Nullable
  public abstract Double getDifferenceUsed();

  /**
   * Total used in bytes.
   */
  @Nullable
  public abstract Double getTotalUsed();

  /**
   * Alternative (previous) method for velocity.
   */
  @Nullable
  public abstract Double getDifferenceAllocated();

  /**
   * Total allocated in bytes.
   */
  @Nullable
  public abstract Double getTotalAllocated();

  /**
   * The changelog of the transaction.
   */
  @Nullable
  public abstract Object getChangeLog();

  /**
   * The statusCode for this EngineResponse.
   */
  @Nullable
  public abstract Integer getStatusCode();

  /**
   * Data required by the client to conduct the retry.
   */
  @Nullable
  public abstract Object getRetryData();

  /**
   * The correlationId for this response. Used by client to match request and response.
   */
  public abstract byte[] getCorrelationId();

  /**
   * Size of payload for response.
   */
  public abstract int getSize();

  /**
   * Builds an Object array for this EngineResponse.
   *
   * @return An Object array constructed using the EngineResponse's fields.
   */
  public Object[] createAPIResponse() {
    // A null transaction id is replaced by the default, so the array always carries one.
    final int[] txId =
        getTransactionId() == null
            ? TransactionId.getDefaultTransactionId().toKFormat()
            : getTransactionId().toKFormat();
    // Positions here are the wire layout, and reordering shifts every later index.
    return new Object[] {
        getValue(),
        getUpdated() ? KipcConstants.UPDATE_TRUE : KipcConstants.UPDATE_FALSE,
        txId,
        getFirstTransactionTimestamp(),
        getDuration(),
        getDifferenceUsed(),
        getTotalUsed(),
        getDifferenceAllocated(),
        getTotalAllocated(),
        getChangeLog(),
        getStatusCode(),
        getRetryData(),
        getCorrelationId()
    };
  }

  public abstract Builder toBuilder();

  public static Builder builder() {
    // Duration and size default to 0 so that builders which never set them still build.
    return new AutoValue_EngineResponse.Builder().setDuration(0d)
        .setSize(0);
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setValue(Object value);

    public abstract Builder setUpdated(boolean value);

    public abstract Builder setTransactionId(TransactionId value);

    public abstract Builder setFirstTransactionTimestamp(Integer value);

    public abstract Builder setDuration(Double value);

    public abstract Builder setDifferenceUsed(Double value);

    public abstract Builder setTotalUsed(Double value);

    public abstract Builder setDifferenceAllocated(Double value);

    public abstract Builder setTotalAllocated(Double value);

    public abstract Builder setChangeLog(Object value);

    public abstract Builder setStatusCode(Integer value);

    public abstract Builder setRetryData(Object value);

    public abstract Builder setCorrelationId(byte[] value);

    public abstract Builder setSize(Integer value);

    public abstract EngineResponse build();
  }

  /**
   * Translates an Object[] to an EngineResponse
   *
   * @param response The object array containing engine response fields from raw api call.
   * @return The EngineResponse object built from response fields.
   */
  public static EngineResponse from(Object[] response) {
    // A size of 0 stands for unknown.
    return from(response, 0 /* unknown size */);
  }

  /**
   * Translates an Object[] to an EngineResponse
   *
   * @param response The object array containing engine response fields from raw api call.
   * @param size Number of bytes pulled from stream
   * @return The EngineResponse object built from response fields.
   */
  public static EngineResponse from(Object[] response, int size) {
    // Requires exactly one element per KomodoResponseField, otherwise it throws
    // IllegalArgumentException.
    Preconditions.checkArgument(response.length == KomodoResponseField.values().length);
    // Each field is cast to its wire type, so a field of another type throws ClassCastException.
    // Updated is true only for the integer 1; a null updated field throws NullPointerException on
    // unboxing.
    return EngineResponse.builder()
        .setValue(KomodoResponseField.IDX_KOMODO_API_RESULT_VALUE.get(response))
        .setUpdated(
            ((Integer) KomodoResponseField.IDX_KOMODO_API_RESULT_UPDATED.get(response)) == 1)
        .setTransactionId(
            TransactionId.fromKFormat(
                (int[]) KomodoResponseField.IDX_KOMODO_API_RESULT_TID.get(response)))
        .setFirstTransactionTimestamp(
            (Integer) KomodoResponseField.IDX_KOMODO_API_RESULT_FIRST_TX_TIMESTAMP_INTEGER.get(response))
        .setDuration((Double) KomodoResponseField.IDX_KOMODO_API_RESULT_DURATION.get(response))
        .setDifferenceUsed(
            (Double) KomodoResponseField.IDX_KOMODO_API_RESULT_DIFF_USED.get(response))
        .setTotalUsed(
            (Double) KomodoResponseField.IDX_KOMODO_API_RESULT_TOTAL_USED.get(response))
        .setDifferenceAllocated(
            (Double) KomodoResponseField.IDX_KOMODO_API_RESULT_DIFF_ALLOCATED.get(response))
        .setTotalAllocated(
            (Double) KomodoResponseField.IDX_KOMODO_API_RESULT_TOTAL_ALLOCATED.get(response))
        .setChangeLog(KomodoResponseField.IDX_KOMODO_API_RESULT_CHANGELOG.get(response))
        .setStatusCode((Integer) KomodoResponseField.IDX_KOMODO_API_RESULT_RETRY_CODE.get(response))
        .setRetryData(KomodoResponseField.IDX_KOMODO_API_RESULT_RETRY_DATA.get(response))
        .setCorrelationId((byte[]) KomodoResponseField.IDX_KOMODO_API_RESULT_CORREL_ID.get(response))
        .setSize(size)
        .build();
  }

  /**
   * The signal travels as the value with status SIGNAL (400), and every numeric field is zero,
   * including transaction id 0.
   */
  public static EngineResponse signalResponse(Signal signal, byte[] correlationId) {
    return EngineResponse.builder()
        .setValue(signal)
        .setUpdated(false)
        .setTransactionId(TransactionId.from(0))
        .setFirstTransactionTimestamp(0)
        .setDuration(0.0)
        .setDifferenceUsed(0.0)
        .setTotalUsed(0.0)
        .setDifferenceAllocated(0.0)
        .setTotalAllocated(0.0)
        .setChangeLog(0)
        .setStatusCode(StatusCode.SIGNAL.getCode())
        .setRetryData(0)
        .setCorrelationId(correlationId)
        .build();
  }
}
