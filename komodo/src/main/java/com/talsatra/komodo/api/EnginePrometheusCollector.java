/*
 * Describes a Prometheus collector, with a name, type, help text and label names, as an immutable
 * AutoValue value with a Builder. fromKipcDictionary turns a column-oriented dictionary of four
 * key and column pairs into a set of collectors. listFromArray first converts each column into a
 * list, then the column lengths are checked to agree, and row i of every column forms one
 * collector. listFromArray recurses one level into nested arrays for columns whose cells are
 * themselves arrays.
 */
package com.talsatra.komodo.api;

import com.google.auto.value.AutoValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.collect.ImmutableMap;

@AutoGson
@AutoValue
public abstract class EnginePrometheusCollector {
    /**
     * Keys expected as element 0 of each dictionary entry; NUM_KEYS counts them and is the exact
     * size a non-empty dictionary must have.
     */
    static final String NAME_KEY = "name";
    static final String TYPE_KEY = "type";
    static final String HELP_KEY = "help";
    static final String LABEL_NAMES_KEY = "labelNames";
    static final int NUM_KEYS = 4;

    public abstract String getName();

    public abstract String getType();

    public abstract String getHelp();

    public abstract List<String> getLabelNames();

    private Map<String, Object> toMap() {
        return ImmutableMap
                .<String, Object>builder()
                .put(NAME_KEY, getName())
                .put(TYPE_KEY, getType())
                .put(HELP_KEY, getHelp())
                .put(LABEL_NAMES_KEY, getLabelNames())
                .build();
    }

    @SuppressWarnings("unchecked")
    public static Set<EnginePrometheusCollector> fromKipcDictionary(List<Object> dictionary) {
        // An empty dictionary means no collectors; any other size must be exactly four entries.
        if (dictionary.size() == 0) {
            return Collections.emptySet();
        }
        Preconditions.checkArgument(dictionary.size() == NUM_KEYS, "Expected an array of length " + NUM_KEYS +
                " but the input array is length " + dictionary.size());

        // Each entry must be an Object[] whose element 0 is the key String and whose element 1
        // holds the column values; Collectors.toMap throws IllegalStateException if two entries
        // share a key.
        Map<String, List<Object>> items = dictionary
                .stream()
                .map(a -> (Object[]) a)
                .collect(Collectors.toMap(a -> (String) a[0], a -> listFromArray(a[1], 0)));

        // Collects the distinct column lengths, and exactly one means every column has the same
        // row count: names of length 3 with label names of length 2 give {3, 2} and fail. The map
        // has four entries here, so iterator().next() finds a value.
        Set<Integer> rowLengths = items
                .values()
                .stream()
                .map(List::size)
                .collect(Collectors.toSet());
        Preconditions.checkArgument(rowLengths.size() == 1, "All keys in the KIPC dictionary " +
                "did not have the same number of values");
        int numCollectors = rowLengths.iterator().next();

        // A HashSet compares by the value-based equals, so identical rows collapse into one
        // collector and row order is not kept.
        Set<EnginePrometheusCollector> resultBuilder = new HashSet<>();
        for (int i = 0; i < numCollectors; i++) {
            String name = (String) items.get(NAME_KEY).get(i);
            String type = (String) items.get(TYPE_KEY).get(i);
            // Each help cell is itself a list, such as a byte[] cell that listFromArray turned
            // into a one-element list holding its UTF-8 text, and only its first element becomes
            // the help text.
            List<String> enlistedHelp = (List<String>) items.get(HELP_KEY).get(i);
            String help = enlistedHelp.get(0);
            List<String> labelNames = (List<String>) items.get(LABEL_NAMES_KEY).get(i);
            resultBuilder.add(EnginePrometheusCollector
                    .builder()
                    .setName(name)
                    .setType(type)
                    .setHelp(help)
                    .setLabelNames(labelNames)
                    .build());
        }

        return resultBuilder;
    }

    // Converts a list, a UTF-8 byte string, a string array or an array of such values (one level deep)
    // into a list of objects
    @SuppressWarnings("SuspiciousArrayCast")
    private static List<Object> listFromArray(Object object, int depth) {
        // Depth 0 is the column and depth 1 a cell inside it, so an Object[] cell that holds
        // further arrays reaches depth 2 and fails.
        if (depth > 1) {
            throw new IllegalStateException("Exceeded maximum recursion depth");
        }
        if (object instanceof List) {
            return (List<Object>) object;
        }
        if (object instanceof byte[]) {
            return Arrays.asList(new String((byte[]) object, StandardCharsets.UTF_8));
        }
        // Must come before the Object[] check, since a String[] is also an Object[]; here it
        // yields a flat list of strings instead of recursing into each one.
        if (object instanceof String[]) {
            return Arrays.asList((String[]) object);
        }
        // For example, a help column Object[] holding two byte[] cells with the UTF-8 text a and b
        // becomes [[a], [b]], two rows that are each a one-element list.
        if (object instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object array : Arrays.asList((Object[]) object)) {
                list.add(listFromArray(array, depth + 1));
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported value type: " + object.getClass());
    }

    public static Builder builder() {
        return new AutoValue_EnginePrometheusCollector.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @SuppressWarnings("unused")
    public abstract static class Builder {
        public abstract Builder setName(String name);

        public abstract Builder setType(String type);

        public abstract Builder setHelp(String help);

        public abstract Builder setLabelNames(List<String> labels);

        abstract EnginePrometheusCollector autoBuild();

        public EnginePrometheusCollector build() {
            return autoBuild();
        }
    }

}
