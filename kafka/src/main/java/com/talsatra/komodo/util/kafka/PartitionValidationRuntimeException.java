/*
 * Defines the accepted partition range, 0 through 3999 inclusive, and the exception raised for
 * values outside it. Callers check a value with validate, which throws with a message naming the
 * rejected partition and both bounds. The getters expose the bounds and the rejected value.
 */
package com.talsatra.komodo.util.kafka;

/**
 * Thrown when a partition supplied is outside the allowed range
 */
public class PartitionValidationRuntimeException extends TopicPartitionRuntimeException {

    private static final long serialVersionUID = 0L;
    private static final int MIN_PARTITION_INCLUSIVE = 0;
    private static final int MAX_PARTITION_INCLUSIVE = 3999;
    private final int partition;

    public PartitionValidationRuntimeException(int partition) {
        super("partition [" + partition + "]: must be between [" + MIN_PARTITION_INCLUSIVE + "] and [" +
            MAX_PARTITION_INCLUSIVE + "] inclusive");
        this.partition = partition;
    }

    public int getPartition() {
        return partition;
    }

    public static int getMinimumPartitionInclusive() {
        return MIN_PARTITION_INCLUSIVE;
    }

    public static int getMaximumPartitionInclusive() {
        return MAX_PARTITION_INCLUSIVE;
    }

    public static void validate(int partitionToValidate) {
        // Both bounds are inclusive: for example -1 and 4000 throw, while 0 and 3999 pass.
        if (partitionToValidate < MIN_PARTITION_INCLUSIVE || partitionToValidate > MAX_PARTITION_INCLUSIVE) {
            throw new PartitionValidationRuntimeException(partitionToValidate);
        }
    }
}
