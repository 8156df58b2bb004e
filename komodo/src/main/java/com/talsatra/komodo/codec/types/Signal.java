/*
 * Value type for a named signal, flagged as terminal when its text is one of a fixed set of names.
 */
package com.talsatra.komodo.codec.types;

import com.talsatra.komodo.api.AutoGson;
import com.google.auto.value.AutoValue;

import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.collect.ImmutableSet;

@AutoGson
@Immutable
@AutoValue
public abstract class Signal implements Serializable {

    public static final String WSFULL = "wsfull";

    public static final String ABORT_SIGNAL = "abort";
    private static final Set<String> TERMINAL_SIGNALS = ImmutableSet.of(ABORT_SIGNAL, WSFULL);

    private static final long serialVersionUID = 1L;

    Signal() {
    } // package private

    public static Signal of(@Nullable String value) {
        // A null value is stored as an empty string and is never terminal, since
        // ImmutableSet.contains(null) is false. Matching is exact and case-sensitive, so only
        // "abort" and "wsfull" are terminal.
        return new AutoValue_Signal(value == null ? "" : value, TERMINAL_SIGNALS.contains(value));
    }

    public abstract String getValue();

    public abstract boolean isTerminal();
}
