/*
 * Caches the results of asRange and toKipcDictionary from the parent class, computing each at most
 * once per instance and returning the same object on every later call.
 */
package com.talsatra.komodo.api;

import com.google.errorprone.annotations.concurrent.LazyInit;

import java.util.List;

import komodo.shaded.com.google.common.collect.Range;

/**
 * Memoizing subclass of the AutoValue implementation for an {@link IdBlock} object; it caches the results of
 * {@link #asRange()} and {@link #toKipcDictionary()}.
 */
@SuppressWarnings("auto")
final class AutoValue_IdBlock extends $AutoValue_IdBlock {

    /**
     * Volatile, so a value written inside the synchronized block is seen by threads that read it
     * without the lock; transient, so it is not serialized and starts null again after
     * deserialization, which leads to a recompute.
     */
    @LazyInit
    private transient volatile Range<Integer> asRange;
    @LazyInit
    private transient volatile List<Object> toKipcDictionary;
    AutoValue_IdBlock(ShardedProcessObjectType objectType, int firstId, int lastId, int shard) {
        super(objectType, firstId, lastId, shard);
    }

    @Override
    public Range<Integer> asRange() {
        // The outer check skips the lock once a value is cached, and the inner one stops two
        // threads that both saw null from each computing and storing; a null result throws rather
        // than being stored, since null marks the unset state.
        if (this.asRange == null) {
            synchronized (this) {
                if (this.asRange == null) {
                    Range<Integer> value = super.asRange();
                    if (value == null) {
                        throw new NullPointerException("asRange() cannot return null");
                    }
                    this.asRange = value;
                }
            }
        }
        return this.asRange;
    }

    @Override
    public List<Object> toKipcDictionary() {
        if (this.toKipcDictionary == null) {
            synchronized (this) {
                if (this.toKipcDictionary == null) {
                    List<Object> value = super.toKipcDictionary();
                    if (value == null) {
                        throw new NullPointerException("toKipcDictionary() cannot return null");
                    }
                    this.toKipcDictionary = value;
                }
            }
        }
        return this.toKipcDictionary;
    }

}
