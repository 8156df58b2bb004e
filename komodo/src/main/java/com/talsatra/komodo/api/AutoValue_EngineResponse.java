/*
 * Holds an immutable engine response with fourteen properties and supplies the value-based equals,
 * hashCode and toString that EngineResponse declares. Instances are made only through the nested
 * Builder: callers set properties through its setters, then build checks that updated, duration,
 * correlationId and size were all set before it calls the private constructor. toBuilder goes the
 * other way, loading every property of an existing response into a new Builder so a changed copy
 * can be built while the original stays as it was. equals and hashCode read the same fourteen
 * properties in the same order, so responses that compare equal also hash alike.
 */
package com.talsatra.komodo.api;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * This class is the AutoValue implementation of equals, hashCode and toString for an {@link EngineResponse} object.
 *
 */
@SuppressWarnings("auto")
final class AutoValue_EngineResponse extends EngineResponse {
    private final Object value;

    private final boolean updated;

    private final TransactionId transactionId;

    private final Integer firstTransactionTimestamp;

    /**
     * Required: the constructor does not check it, but build refuses to run without it and
     * setDuration rejects null, so equals and hashCode dereference it without a null test.
     */
    private final Double duration;

    private final Double differenceUsed;

    private final Double totalUsed;

    private final Double differenceAllocated;

    private final Double totalAllocated;

    private final Object changeLog;

    private final Integer statusCode;

    private final Object retryData;

    /**
     * Required, like duration; it is compared and hashed by its byte contents rather than by array
     * identity, so two responses holding separate arrays with equal bytes are equal.
     */
    private final byte[] correlationId;

    /**
     * Stored as a primitive here, while the Builder holds it as an Integer so that an unset size
     * can be told apart from zero.
     */
    private final int size;

    /**
     * Private, so build is the only caller; it stores each argument as given and relies on build's
     * checks for the non-null rule on duration and correlationId.
     */
    private AutoValue_EngineResponse(
            @Nullable Object value,
            boolean updated,
            @Nullable TransactionId transactionId,
            @Nullable Integer firstTransactionTimestamp,
            Double duration,
            @Nullable Double differenceUsed,
            @Nullable Double totalUsed,
            @Nullable Double differenceAllocated,
            @Nullable Double totalAllocated,
            @Nullable Object changeLog,
            @Nullable Integer statusCode,
            @Nullable Object retryData,
            byte[] correlationId,
            int size) {
        this.value = value;
        this.updated = updated;
        this.transactionId = transactionId;
        this.firstTransactionTimestamp = firstTransactionTimestamp;
        this.duration = duration;
        this.differenceUsed = differenceUsed;
        this.totalUsed = totalUsed;
        this.differenceAllocated = differenceAllocated;
        this.totalAllocated = totalAllocated;
        this.changeLog = changeLog;
        this.statusCode = statusCode;
        this.retryData = retryData;
        this.correlationId = correlationId;
        this.size = size;
    }

    @Nullable
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean getUpdated() {
        return updated;
    }

    @Nullable
    @Override
    public TransactionId getTransactionId() {
        return transactionId;
    }

    @Nullable
    @Override
    public Integer getFirstTransactionTimestamp() {
        return firstTransactionTimestamp;
    }

    @Override
    public Double getDuration() {
        return duration;
    }

    @Nullable
    @Override
    public Double getDifferenceUsed() {
        return differenceUsed;
    }

    @Nullable
    @Override
    public Double getTotalUsed() {
        return totalUsed;
    }

    @Nullable
    @Override
    public Double getDifferenceAllocated() {
        return differenceAllocated;
    }

    @Nullable
    @Override
    public Double getTotalAllocated() {
        return totalAllocated;
    }

    @Nullable
    @Override
    public Object getChangeLog() {
        return changeLog;
    }

    @Nullable
    @Override
    public Integer getStatusCode() {
        return statusCode;
    }

    @Nullable
    @Override
    public Object getRetryData() {
        return retryData;
    }

    @Override
    public byte[] getCorrelationId() {
        return correlationId;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        // correlationId goes through Arrays.toString so its bytes are shown, for example
        // correlationId=[1, 2], instead of the array's identity string.
        return "EngineResponse{"
                + "value=" + value + ", "
                + "updated=" + updated + ", "
                + "transactionId=" + transactionId + ", "
                + "firstTransactionTimestamp=" + firstTransactionTimestamp + ", "
                + "duration=" + duration + ", "
                + "differenceUsed=" + differenceUsed + ", "
                + "totalUsed=" + totalUsed + ", "
                + "differenceAllocated=" + differenceAllocated + ", "
                + "totalAllocated=" + totalAllocated + ", "
                + "changeLog=" + changeLog + ", "
                + "statusCode=" + statusCode + ", "
                + "retryData=" + retryData + ", "
                + "correlationId=" + Arrays.toString(correlationId) + ", "
                + "size=" + size
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any EngineResponse, not only this class, and reads the other side through its
        // getters. Nullable properties match when both are null or when equals holds, and the
        // Double properties use Double.equals, so two NaN values count as equal while 0.0 and -0.0
        // do not.
        if (o instanceof EngineResponse) {
            EngineResponse that = (EngineResponse) o;
            // When the other object is also this class, its correlationId field is read directly
            // instead of through the getter, and Arrays.equals then compares the two arrays by
            // content.
            return ((this.value == null) ? (that.getValue() == null) : this.value.equals(that.getValue()))
                    && (this.updated == that.getUpdated())
                    && ((this.transactionId == null) ? (that.getTransactionId() == null) : this.transactionId.equals(that.getTransactionId()))
                    && ((this.firstTransactionTimestamp == null) ? (that.getFirstTransactionTimestamp() == null) : this.firstTransactionTimestamp.equals(that.getFirstTransactionTimestamp()))
                    && (this.duration.equals(that.getDuration()))
                    && ((this.differenceUsed == null) ? (that.getDifferenceUsed() == null) : this.differenceUsed.equals(that.getDifferenceUsed()))
                    && ((this.totalUsed == null) ? (that.getTotalUsed() == null) : this.totalUsed.equals(that.getTotalUsed()))
                    && ((this.differenceAllocated == null) ? (that.getDifferenceAllocated() == null) : this.differenceAllocated.equals(that.getDifferenceAllocated()))
                    && ((this.totalAllocated == null) ? (that.getTotalAllocated() == null) : this.totalAllocated.equals(that.getTotalAllocated()))
                    && ((this.changeLog == null) ? (that.getChangeLog() == null) : this.changeLog.equals(that.getChangeLog()))
                    && ((this.statusCode == null) ? (that.getStatusCode() == null) : this.statusCode.equals(that.getStatusCode()))
                    && ((this.retryData == null) ? (that.getRetryData() == null) : this.retryData.equals(that.getRetryData()))
                    && (Arrays.equals(this.correlationId, (that instanceof AutoValue_EngineResponse) ? ((AutoValue_EngineResponse) that).correlationId : that.getCorrelationId()))
                    && (this.size == that.getSize());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the properties in the same order as equals: multiply by 1000003, then XOR in the
        // next property's hash, with null giving 0 and updated giving 1231 for true or 1237 for
        // false. For example, with value null, h$ is 1000003 after the first step; it is then
        // multiplied again, wrapping past the int range, and XORed with 1231 when updated is true.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (value == null) ? 0 : value.hashCode();
        h$ *= 1000003;
        h$ ^= updated ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= (transactionId == null) ? 0 : transactionId.hashCode();
        h$ *= 1000003;
        h$ ^= (firstTransactionTimestamp == null) ? 0 : firstTransactionTimestamp.hashCode();
        h$ *= 1000003;
        h$ ^= duration.hashCode();
        h$ *= 1000003;
        h$ ^= (differenceUsed == null) ? 0 : differenceUsed.hashCode();
        h$ *= 1000003;
        h$ ^= (totalUsed == null) ? 0 : totalUsed.hashCode();
        h$ *= 1000003;
        h$ ^= (differenceAllocated == null) ? 0 : differenceAllocated.hashCode();
        h$ *= 1000003;
        h$ ^= (totalAllocated == null) ? 0 : totalAllocated.hashCode();
        h$ *= 1000003;
        h$ ^= (changeLog == null) ? 0 : changeLog.hashCode();
        h$ *= 1000003;
        h$ ^= (statusCode == null) ? 0 : statusCode.hashCode();
        h$ *= 1000003;
        h$ ^= (retryData == null) ? 0 : retryData.hashCode();
        h$ *= 1000003;
        // Hashes the array contents, which matches the content comparison in equals.
        h$ ^= Arrays.hashCode(correlationId);
        h$ *= 1000003;
        h$ ^= size;
        return h$;
    }

    @Override
    public EngineResponse.Builder toBuilder() {
        // The new Builder starts with every property of this response, so build can be called at
        // once and returns an equal instance; later changes to the builder leave this object
        // untouched because its fields are final.
        return new Builder(this);
    }

    /**
     * Holds each property in a boxed or reference field so that null means not yet set; only
     * updated, duration, correlationId and size must be set before build.
     */
    static final class Builder extends EngineResponse.Builder {
        private Object value;
        private Boolean updated;
        private TransactionId transactionId;
        private Integer firstTransactionTimestamp;
        private Double duration;
        private Double differenceUsed;
        private Double totalUsed;
        private Double differenceAllocated;
        private Double totalAllocated;
        private Object changeLog;
        private Integer statusCode;
        private Object retryData;
        private byte[] correlationId;
        private Integer size;
        /**
         * Starts with every property unset; nullable properties left unset become null in the
         * built response.
         */
        Builder() {
        }
        /**
         * Reads every property through the source's getters, so it accepts any EngineResponse; for
         * a source built by this class the four required properties are non-null, so the copy
         * passes build's checks.
         */
        private Builder(EngineResponse source) {
            this.value = source.getValue();
            this.updated = source.getUpdated();
            this.transactionId = source.getTransactionId();
            this.firstTransactionTimestamp = source.getFirstTransactionTimestamp();
            this.duration = source.getDuration();
            this.differenceUsed = source.getDifferenceUsed();
            this.totalUsed = source.getTotalUsed();
            this.differenceAllocated = source.getDifferenceAllocated();
            this.totalAllocated = source.getTotalAllocated();
            this.changeLog = source.getChangeLog();
            this.statusCode = source.getStatusCode();
            this.retryData = source.getRetryData();
            this.correlationId = source.getCorrelationId();
            this.size = source.getSize();
        }
        @Override
        public EngineResponse.Builder setValue(Object value) {
            this.value = value;
            return this;
        }
        @Override
        public EngineResponse.Builder setUpdated(boolean updated) {
            this.updated = updated;
            return this;
        }
        @Override
        public EngineResponse.Builder setTransactionId(TransactionId transactionId) {
            this.transactionId = transactionId;
            return this;
        }
        @Override
        public EngineResponse.Builder setFirstTransactionTimestamp(Integer firstTransactionTimestamp) {
            this.firstTransactionTimestamp = firstTransactionTimestamp;
            return this;
        }
        @Override
        public EngineResponse.Builder setDuration(Double duration) {
            // Null is rejected here, in the setter, so the exception points at the caller that
            // passed it rather than at a later build.
            if (duration == null) {
                throw new NullPointerException("Null duration");
            }
            this.duration = duration;
            return this;
        }
        @Override
        public EngineResponse.Builder setDifferenceUsed(Double differenceUsed) {
            this.differenceUsed = differenceUsed;
            return this;
        }
        @Override
        public EngineResponse.Builder setTotalUsed(Double totalUsed) {
            this.totalUsed = totalUsed;
            return this;
        }
        @Override
        public EngineResponse.Builder setDifferenceAllocated(Double differenceAllocated) {
            this.differenceAllocated = differenceAllocated;
            return this;
        }
        @Override
        public EngineResponse.Builder setTotalAllocated(Double totalAllocated) {
            this.totalAllocated = totalAllocated;
            return this;
        }
        @Override
        public EngineResponse.Builder setChangeLog(Object changeLog) {
            this.changeLog = changeLog;
            return this;
        }
        @Override
        public EngineResponse.Builder setStatusCode(Integer statusCode) {
            this.statusCode = statusCode;
            return this;
        }
        @Override
        public EngineResponse.Builder setRetryData(Object retryData) {
            this.retryData = retryData;
            return this;
        }
        @Override
        public EngineResponse.Builder setCorrelationId(byte[] correlationId) {
            // Same eager null check as duration; the array itself is stored as passed.
            if (correlationId == null) {
                throw new NullPointerException("Null correlationId");
            }
            this.correlationId = correlationId;
            return this;
        }
        @Override
        public EngineResponse.Builder setSize(Integer size) {
            // Taken as an Integer but stored unboxed in the built response, so null is rejected
            // now instead of failing at unboxing.
            if (size == null) {
                throw new NullPointerException("Null size");
            }
            this.size = size;
            return this;
        }
        @Override
        public EngineResponse build() {
            // Gathers every missing required property before failing so that one exception names
            // them all; with updated and size unset, for example, the message is "Missing required
            // properties: updated size".
            String missing = "";
            if (this.updated == null) {
                missing += " updated";
            }
            if (this.duration == null) {
                missing += " duration";
            }
            if (this.correlationId == null) {
                missing += " correlationId";
            }
            if (this.size == null) {
                missing += " size";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Reached only when all four required properties are non-null, which is why unboxing
            // updated and size cannot throw here.
            return new AutoValue_EngineResponse(
                    this.value,
                    this.updated,
                    this.transactionId,
                    this.firstTransactionTimestamp,
                    this.duration,
                    this.differenceUsed,
                    this.totalUsed,
                    this.differenceAllocated,
                    this.totalAllocated,
                    this.changeLog,
                    this.statusCode,
                    this.retryData,
                    this.correlationId,
                    this.size);
        }
    }

}
