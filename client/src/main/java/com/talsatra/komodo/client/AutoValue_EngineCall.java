/*
 * Immutable value for one dispatch attempt of an engine request: the request, the caller-facing
 * channel promise, the per-attempt subchannel promise, optional dispatch and retry deadlines, a
 * flag that forces routing to the primary, and the dispatch timeout. Instances are made only
 * through the nested Builder, which checks the required properties, and toBuilder copies a call
 * back into a Builder so a changed call can be derived from it. Equality and hashing cover all
 * seven properties and treat the nullable ones null-safely.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;

import io.netty.util.concurrent.Promise;

import javax.annotation.Nullable;

final class AutoValue_EngineCall extends EngineCall {

    private final EngineRequest engineRequest;

    private final Promise<EngineResponse> channelPromise;

    private final Promise<EngineResponse> subchannelPromise;

    /**
     * The three Long properties and channelPromise may be null; engineRequest and
     * subchannelPromise are never null, because the builder rejects null for them.
     */
    private final Long dispatchDeadline;

    private final Long retryDeadline;

    private final boolean forcePrimary;

    private final Long dispatchTimeoutMs;

    private AutoValue_EngineCall(
        EngineRequest engineRequest,
        @Nullable Promise<EngineResponse> channelPromise,
        Promise<EngineResponse> subchannelPromise,
        @Nullable Long dispatchDeadline,
        @Nullable Long retryDeadline,
        boolean forcePrimary,
        @Nullable Long dispatchTimeoutMs) {
        this.engineRequest = engineRequest;
        this.channelPromise = channelPromise;
        this.subchannelPromise = subchannelPromise;
        this.dispatchDeadline = dispatchDeadline;
        this.retryDeadline = retryDeadline;
        this.forcePrimary = forcePrimary;
        this.dispatchTimeoutMs = dispatchTimeoutMs;
    }

    @Override
    public EngineRequest getEngineRequest() {
        return engineRequest;
    }

    @Nullable
    @Override
    public Promise<EngineResponse> getChannelPromise() {
        return channelPromise;
    }

    @Override
    public Promise<EngineResponse> getSubchannelPromise() {
        return subchannelPromise;
    }

    @Nullable
    @Override
    public Long getDispatchDeadline() {
        return dispatchDeadline;
    }

    @Nullable
    @Override
    public Long getRetryDeadline() {
        return retryDeadline;
    }

    @Override
    public boolean getForcePrimary() {
        return forcePrimary;
    }

    @Nullable
    @Override
    public Long getDispatchTimeoutMs() {
        return dispatchTimeoutMs;
    }

    @Override
    public String toString() {
        return "EngineCall{"
            + "engineRequest=" + engineRequest + ", "
            + "channelPromise=" + channelPromise + ", "
            + "subchannelPromise=" + subchannelPromise + ", "
            + "dispatchDeadline=" + dispatchDeadline + ", "
            + "retryDeadline=" + retryDeadline + ", "
            + "forcePrimary=" + forcePrimary + ", "
            + "dispatchTimeoutMs=" + dispatchTimeoutMs
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any EngineCall and compares it through its getters; two nullable fields match
        // when both are null or equals holds.
        if (o instanceof EngineCall) {
            EngineCall that = (EngineCall) o;
            return this.engineRequest.equals(that.getEngineRequest())
                && (this.channelPromise == null ? that.getChannelPromise() == null : this.channelPromise.equals(that.getChannelPromise()))
                && this.subchannelPromise.equals(that.getSubchannelPromise())
                && (this.dispatchDeadline == null ? that.getDispatchDeadline() == null : this.dispatchDeadline.equals(that.getDispatchDeadline()))
                && (this.retryDeadline == null ? that.getRetryDeadline() == null : this.retryDeadline.equals(that.getRetryDeadline()))
                && this.forcePrimary == that.getForcePrimary()
                && (this.dispatchTimeoutMs == null ? that.getDispatchTimeoutMs() == null : this.dispatchTimeoutMs.equals(that.getDispatchTimeoutMs()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds each property in declaration order by multiplying by 1000003 and XOR-ing its hash.
        // A null contributes 0, and the boolean contributes 1231 or 1237, the values
        // Boolean.hashCode uses. It covers the same seven properties as equals, so equal calls
        // hash equally.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.engineRequest.hashCode();
        h$ *= 1000003;
        h$ ^= (channelPromise == null) ? 0 : this.channelPromise.hashCode();
        h$ *= 1000003;
        h$ ^= this.subchannelPromise.hashCode();
        h$ *= 1000003;
        h$ ^= (dispatchDeadline == null) ? 0 : this.dispatchDeadline.hashCode();
        h$ *= 1000003;
        h$ ^= (retryDeadline == null) ? 0 : this.retryDeadline.hashCode();
        h$ *= 1000003;
        h$ ^= this.forcePrimary ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= (dispatchTimeoutMs == null) ? 0 : this.dispatchTimeoutMs.hashCode();
        return h$;
    }

    @Override
    public EngineCall.Builder toBuilder() {
        return new AutoValue_EngineCall.Builder(this);
    }

    static final class Builder extends EngineCall.Builder {
        private EngineRequest engineRequest;
        private Promise<EngineResponse> channelPromise;
        private Promise<EngineResponse> subchannelPromise;
        private Long dispatchDeadline;
        private Long retryDeadline;
        /**
         * Boxed so autoBuild can tell an unset flag (null) from an explicit false; the value class
         * stores it as a primitive.
         */
        private Boolean forcePrimary;
        private Long dispatchTimeoutMs;

        Builder() {
        }

        /**
         * Copies every property, including the null ones, so toBuilder followed by a few setters
         * yields a call that differs only in those properties.
         */
        private Builder(EngineCall source) {
            this.engineRequest = source.getEngineRequest();
            this.channelPromise = source.getChannelPromise();
            this.subchannelPromise = source.getSubchannelPromise();
            this.dispatchDeadline = source.getDispatchDeadline();
            this.retryDeadline = source.getRetryDeadline();
            this.forcePrimary = source.getForcePrimary();
            this.dispatchTimeoutMs = source.getDispatchTimeoutMs();
        }

        @Override
        public EngineCall.Builder setEngineRequest(EngineRequest engineRequest) {
            // Required properties fail fast here with a NullPointerException; the setters for
            // optional ones accept null and clear the value.
            if (engineRequest == null) {
                throw new NullPointerException("Null engineRequest");
            }
            this.engineRequest = engineRequest;
            return this;
        }

        @Override
        public EngineCall.Builder setChannelPromise(Promise<EngineResponse> channelPromise) {
            this.channelPromise = channelPromise;
            return this;
        }

        @Override
        public EngineCall.Builder setSubchannelPromise(Promise<EngineResponse> subchannelPromise) {
            if (subchannelPromise == null) {
                throw new NullPointerException("Null subchannelPromise");
            }
            this.subchannelPromise = subchannelPromise;
            return this;
        }

        @Override
        public EngineCall.Builder setDispatchDeadline(Long dispatchDeadline) {
            this.dispatchDeadline = dispatchDeadline;
            return this;
        }

        /**
         * The dispatch deadline and the dispatch timeout are the only properties that can be read
         * back from the builder before build.
         */
        @Nullable
        @Override
        Long getDispatchDeadline() {
            return this.dispatchDeadline;
        }

        @Override
        public EngineCall.Builder setRetryDeadline(Long retryDeadline) {
            this.retryDeadline = retryDeadline;
            return this;
        }

        @Override
        public EngineCall.Builder setForcePrimary(boolean forcePrimary) {
            this.forcePrimary = forcePrimary;
            return this;
        }

        @Override
        public EngineCall.Builder setDispatchTimeoutMs(Long dispatchTimeoutMs) {
            this.dispatchTimeoutMs = dispatchTimeoutMs;
            return this;
        }

        @Nullable
        @Override
        Long getDispatchTimeoutMs() {
            return this.dispatchTimeoutMs;
        }

        @Override
        EngineCall autoBuild() {
            // Collects every missing required property before failing. For example, a builder with
            // only engineRequest set throws "Missing required properties: subchannelPromise
            // forcePrimary".
            String missing = "";
            if (this.engineRequest == null) {
                missing += " engineRequest";
            }
            if (this.subchannelPromise == null) {
                missing += " subchannelPromise";
            }
            if (this.forcePrimary == null) {
                missing += " forcePrimary";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // forcePrimary is unboxed here, so the null check above has to run before this point.
            return new AutoValue_EngineCall(
                this.engineRequest,
                this.channelPromise,
                this.subchannelPromise,
                this.dispatchDeadline,
                this.retryDeadline,
                this.forcePrimary,
                this.dispatchTimeoutMs);
        }
    }

}
