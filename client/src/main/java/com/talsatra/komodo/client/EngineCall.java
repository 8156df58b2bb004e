/*
 * Immutable description of one engine request in flight: the request itself, the promises to
 * complete, its deadlines, and whether to force the primary. Instances come from the nested
 * builder. channelRequest builds a call that owns a channel promise, and subchannelRequest builds
 * one that must not have one. createRetryCall derives a fresh channel-level call from an existing
 * one.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.AutoGson;
import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.google.auto.value.AutoValue;

import io.netty.util.concurrent.Promise;

import javax.annotation.Nullable;

import komodo.shaded.com.google.common.base.Preconditions;

@AutoGson
@AutoValue
public abstract class EngineCall {

    public abstract EngineRequest getEngineRequest();

    @Nullable
    public abstract Promise<EngineResponse> getChannelPromise();

    /**
     * Not marked nullable, so the generated builder refuses to build a call that lacks it.
     */
    public abstract Promise<EngineResponse> getSubchannelPromise();

    @Nullable
    public abstract Long getDispatchDeadline();

    @Nullable
    public abstract Long getRetryDeadline();

    public abstract boolean getForcePrimary();

    @Nullable
    public abstract Long getDispatchTimeoutMs();

    public abstract Builder toBuilder();

    public static Builder builder() {
        // forcePrimary is a primitive, so it gets its default here; leaving it unset would
        // otherwise fail the build.
        return new AutoValue_EngineCall.Builder().setForcePrimary(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder setEngineRequest(EngineRequest engineRequest);

        public abstract Builder setChannelPromise(Promise<EngineResponse> promise);

        public abstract Builder setSubchannelPromise(Promise<EngineResponse> promise);

        public abstract Builder setDispatchDeadline(Long deadline);

        public abstract Builder setRetryDeadline(Long deadline);

        public abstract Builder setForcePrimary(boolean forcePrimary);

        public abstract Builder setDispatchTimeoutMs(Long timeoutMs);

        abstract Long getDispatchDeadline();

        abstract Long getDispatchTimeoutMs();

        abstract EngineCall autoBuild();

        /**
         * When no dispatch deadline is set, this fills it from the timeout: a timeout of 20000 at
         * clock 1000 gives 21000. A deadline set explicitly is kept. The timeout, channel promise
         * and retry deadline must all be present, or this throws.
         */
        public EngineCall channelRequest() {
            Preconditions.checkNotNull(getDispatchTimeoutMs());
            if (getDispatchDeadline() == null) {
                this.setDispatchDeadline(System.currentTimeMillis() + getDispatchTimeoutMs());
            }

            EngineCall call = autoBuild();

            Preconditions.checkNotNull(call.getChannelPromise());
            Preconditions.checkNotNull(call.getDispatchDeadline());
            Preconditions.checkNotNull(call.getRetryDeadline());

            return call;
        }

        public EngineCall subchannelRequest() {
            EngineCall call = autoBuild();

            Preconditions.checkState(call.getChannelPromise() == null);

            return call;
        }
    }

    /**
     * The request, channel promise and retry deadline carry over, so repeated retries share one
     * overall retry deadline. Each attempt gets a fresh dispatch deadline of now plus the timeout,
     * and a new subchannel promise.
     */
    EngineCall createRetryCall(Promise<EngineResponse> newSubchannelPromise, boolean retryPrimary) {
        Preconditions.checkNotNull(getDispatchTimeoutMs());
        return toBuilder()
                .setSubchannelPromise(newSubchannelPromise)
                .setDispatchDeadline(System.currentTimeMillis() + getDispatchTimeoutMs())
                .setForcePrimary(retryPrimary)
                .channelRequest();
    }
}
