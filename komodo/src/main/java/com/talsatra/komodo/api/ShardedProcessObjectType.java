/*
 * Lists the kinds of sharded process objects, each with a one-byte id, a short type string and an
 * optional Talsatra type id. A static block runs once after all constants exist and fills three
 * immutable lookup maps, one per key. The static finders then query those maps, and each one wraps
 * a miss in an empty Optional rather than returning null.
 */
package com.talsatra.komodo.api;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import komodo.shaded.com.google.common.collect.ImmutableMap;

public enum ShardedProcessObjectType
{
    EXPRESSION((byte) 1, "EXPR", 238L),

    EXPRESSION_GROUP((byte) 2, "EXPR_G", null),

    MESSAGE_CONSUMER_RUNTIME((byte) 3, "MessageConsumerRuntime", null),

    NODE((byte) 4, "N_P", null),

    NODE_PARENT((byte) 5, "Np", null),

    NODE_TEMPLATE((byte) 6, "N_T", null),

    NOTE((byte) 7, "note", 31L),

    PROCESS((byte) 8, "P", 22L),

    PROCESS_MODEL_TEMPLATE((byte) 9, "T", null),

    TASK((byte) 10, "ACr", 21L),

    TASK_CHAINING((byte) 11, "Chaining", null),

    ;

    /**
     * Unique one-byte identifier for the object type.
     */
    private final byte id;

    /**
     * Unique String identifier for the object type.
     */
    private final String objectType;

    /**
     * Talsatra type id mapped to this object type, or null if there is none.
     */
    private final Long mappedTalsatraTypeId;

    /**
     * Holds only the constants whose Talsatra type id is not null, so types such as NODE can never
     * be found through from.
     */
    private static Map<Long, ShardedProcessObjectType> talsatraTypeIdMapping;

    private static Map<Byte, ShardedProcessObjectType> idMapping;

    private static Map<String, ShardedProcessObjectType> objectTypeMapping;

    /**
     * Guava's ImmutableMap builder throws IllegalArgumentException on a duplicate key, so two
     * constants sharing an id, type string or Talsatra id would make class initialisation fail.
     */
    static
    {
        ImmutableMap.Builder<Long, ShardedProcessObjectType> talsatraTypeIdMapBuilder = ImmutableMap.builder();
        ImmutableMap.Builder<Byte, ShardedProcessObjectType> idMapBuilder = ImmutableMap.builder();
        ImmutableMap.Builder<String, ShardedProcessObjectType> objectTypeBuilder = ImmutableMap.builder();

        Arrays.stream(ShardedProcessObjectType.values()).forEach(type -> {
            if (type.mappedTalsatraTypeId != null)
            {
                talsatraTypeIdMapBuilder.put(type.mappedTalsatraTypeId, type);
            }
            idMapBuilder.put(type.getId(), type);
            objectTypeBuilder.put(type.getObjectType(), type);
        });

        talsatraTypeIdMapping = talsatraTypeIdMapBuilder.build();
        idMapping = idMapBuilder.build();
        objectTypeMapping = objectTypeBuilder.build();
    }

    ShardedProcessObjectType(byte id, String objectType, Long mappedTalsatraTypeId)
    {
        this.id = id;
        this.objectType = objectType;
        this.mappedTalsatraTypeId = mappedTalsatraTypeId;
    }

    public byte getId()
    {
        return id;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public Long getMappedTalsatraTypeId()
    {
        return mappedTalsatraTypeId;
    }


    public static Optional<ShardedProcessObjectType> from(Long talsatraType)
    {
        // A null argument throws NullPointerException with this message instead of reaching the
        // map lookup.
        Objects.requireNonNull(talsatraType, "Talsatra Type cannot be null to obtain the mapping to ShardedProcessObjectType");

        // For example 22L resolves to PROCESS, while a value that no constant maps, such as 5L,
        // gives an empty Optional.
        ShardedProcessObjectType typeId = talsatraTypeIdMapping.get(talsatraType);
        return Optional.ofNullable(typeId);
    }

    public static Optional<ShardedProcessObjectType> findById(byte id)
    {
        // The byte is boxed for the lookup; (byte) 10 yields TASK, and 0 yields an empty Optional.
        return Optional.ofNullable(idMapping.get(id));
    }

    public static Optional<ShardedProcessObjectType> findByObjectType(String objectType)
    {
        return Optional.ofNullable(objectTypeMapping.get(objectType));
    }
}
