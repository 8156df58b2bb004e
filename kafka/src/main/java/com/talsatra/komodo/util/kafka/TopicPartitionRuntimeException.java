/*
 * Signals an invalid topic-partition as an IllegalArgumentException; its static validator rejects
 * a null value, then checks the topic name and the partition number.
 */
package com.talsatra.komodo.util.kafka;

import org.apache.kafka.common.TopicPartition;

public class TopicPartitionRuntimeException extends IllegalArgumentException {
    private static final long serialVersionUID = 0L;

    public TopicPartitionRuntimeException(String msg) {
        super(msg);
    }

    public static void validateTopicPartition(TopicPartition topicPartition) {
        if (topicPartition == null) {
            // Null must be rejected here first, because the next two lines call methods on
            // topicPartition.
            throw new TopicPartitionRuntimeException("topicPartition cannot be null");
        }

        TopicValidationRuntimeException.validate(topicPartition.topic());
        PartitionValidationRuntimeException.validate(topicPartition.partition());
    }
}
