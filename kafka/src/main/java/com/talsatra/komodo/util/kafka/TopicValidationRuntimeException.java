/*
 * Signals a null topic name; handlers for TopicPartitionRuntimeException also catch it. validate()
 * throws only on null, so an empty name passes.
 */
package com.talsatra.komodo.util.kafka;

public class TopicValidationRuntimeException extends TopicPartitionRuntimeException { // NOPMD AvoidUncheckedExceptionsInSignatures
    private static final long serialVersionUID = 0L;

    public TopicValidationRuntimeException() {
        this("topic cannot be null");
    }

    public TopicValidationRuntimeException(String msg) {
        super(msg);
    }

    public static void validate(String topic) {
        if (topic == null) {
            throw new TopicValidationRuntimeException();
        }
    }
}
