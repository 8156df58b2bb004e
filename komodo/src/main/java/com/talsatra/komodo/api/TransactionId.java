/*
 * Wraps a long transaction id as an immutable value, ordered numerically through compareTo, which
 * all the before, after and range checks build on. Ids convert to and from a K format of one or
 * two ints, in which the first int holds the bits above the lowest 31. The sequence helpers treat
 * consecutive ids as ids that differ by exactly one.
 */
package com.talsatra.komodo.api;

import com.google.auto.value.AutoValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.collect.ComparisonChain;

@AutoGson
@Immutable
@AutoValue
public abstract class TransactionId implements Comparable<TransactionId> {

    public static TransactionId from(long id) {
        return new AutoValue_TransactionId(id);
    }

    /**
     Builds a transaction id from its K format of one or two ints; any other length is rejected.
     */
    public static TransactionId fromKFormat(int[] kFormatTxId) throws NumberFormatException
    {
        if (kFormatTxId.length == 1)
        {
            // A single int is widened with its sign kept, so [-3] gives id -3.
            return new AutoValue_TransactionId(kFormatTxId[0]);
        }
        else if (kFormatTxId.length == 2)
        {
            // Example: [1, 5] gives 1 shifted left by 31, which is 2147483648, plus 5, so
            // 2147483653, matching what toKFormat returns for that id.
            long firstWord = ((long) kFormatTxId[0]) << 31;
            long secondWord = ((long) kFormatTxId[1]) & 0xFFFFFFFFL; // converts a signed int to an unsigned long
            return new AutoValue_TransactionId(firstWord + secondWord);
        }
        else
        {
            throw new NumberFormatException("Transaction id from K is too big to fit into a long: " + Arrays.toString(kFormatTxId));
        }
    }

    public abstract long getId();

    /**
     Splits the id into K format: the bits above the lowest 31 and the lowest 31 bits. Returns only the low part when the high part
     is zero.
     */
    @VisibleForTesting
    public int[] toKFormat()
    {
        // The shift is arithmetic, so the sign is kept; for 2147483653, firstWord is 1 and
        // secondWord is 5.
        int firstWord = (int) (getId() >> 31);
        int secondWord = (int) (getId() & 0x7FFFFFFFL);

        // Non-negative ids below 2^31, such as 7, come back as the one-element array [7].
        if (firstWord == 0)
        {
            return new int[]{secondWord};
        }

        return new int[]{firstWord, secondWord};
    }

    public final boolean isSameOrAfter(TransactionId transactionId) {
        return equals(transactionId) || isAfter(transactionId);
    }

    public final boolean isSameOrBefore(TransactionId transactionId)
    {
        return equals(transactionId) || isBefore(transactionId);
    }

    public final boolean isBefore(TransactionId transactionId) {
        return this.compareTo(transactionId) < 0;
    }

    public final boolean isAfter(TransactionId transactionId) {
        return this.compareTo(transactionId) > 0;
    }

    public final TransactionId nextInSequence() {
        return TransactionId.from(getId() + 1);
    }

    public final boolean isTransactionInSequence(@Nullable TransactionId previousTransactionId) {
        // A null previous id counts as in sequence; otherwise 42 follows 41 but not 40 or 42.
        return previousTransactionId == null || getId() == previousTransactionId.getId() + 1;
    }

    public final boolean isTransactionInRange(TransactionId firstTransactionId, TransactionId lastTransactionId)
    {
        // Both ends are inclusive, so an id equal to either bound is in range.
        return (firstTransactionId.compareTo(this) <= 0) && (this.compareTo(lastTransactionId) <= 0);
    }

    @Override
    public int compareTo(TransactionId t) {
        return ComparisonChain
            .start()
            .compare(getId(), t.getId())
            .result();
    }

    @Override
    public String toString() {
        return Long.toString(getId());
    }

    // lazily initialized on first use
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private static TransactionId DEFAULT_TX_ID = null;

    public static TransactionId getDefaultTransactionId() {
        // The first call stores id 0 here, and calls made after that return the stored instance.
        if (DEFAULT_TX_ID == null) {
            DEFAULT_TX_ID = from(0);
        }
        return DEFAULT_TX_ID;
    }
}
