/*
 * Describes a Prometheus metric sample, with a name, label values, a numeric value and a type, as
 * an immutable AutoValue value with a Builder. fromKipcDictionary reads the same column-oriented
 * dictionary form: each of four key and column entries is converted to a list by listFromArray,
 * the columns must have equal lengths, and row i of each column becomes one metric in the returned
 * set. A value column given as a double[] is boxed element by element so that each row can be cast
 * back to Double.
 */
package com.talsatra.komodo.api;

import com.google.auto.value.AutoValue;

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
public abstract class EnginePrometheusMetric {
    /**
     * Keys expected as element 0 of each dictionary entry; a non-empty dictionary must have
     * exactly NUM_KEYS entries.
     */
    static final String NAME_KEY = "name";
    static final String LABELS_KEY = "labels";
    static final String VALUE_KEY = "value";
    static final String TYPE_KEY = "type";
    static final int NUM_KEYS = 4;

    public abstract String getName();

    public abstract List<String> getLabels();

    public abstract Double getValue();

    public abstract String getType();

    private Map<String, Object> toMap() {
        return ImmutableMap
                .<String, Object>builder()
                .put(NAME_KEY, getName())
                .put(LABELS_KEY, getLabels())
                .put(VALUE_KEY, getValue())
                .put(TYPE_KEY, getType())
                .build();
    }

    @SuppressWarnings("unchecked")
    public static Set<EnginePrometheusMetric> fromKipcDictionary(List<Object> dictionary) {
        // An empty dictionary yields an empty set; any other size must be exactly four entries.
        if (dictionary.size() == 0) {
            return Collections.emptySet();
        }
        Preconditions.checkArgument(dictionary.size() == NUM_KEYS, "Expected an array of length " + NUM_KEYS +
                " but the input array is length " + dictionary.size());

        // Each entry is cast to Object[] with the key String at index 0 and the column at index 1;
        // a repeated key makes Collectors.toMap throw IllegalStateException.
        Map<String, List<Object>> items = dictionary
                .stream()
                .map(a -> (Object[]) a)
                .collect(Collectors.toMap(a -> (String) a[0], a -> listFromArray(a[1], 0)));

        // One distinct length means all columns agree; values of length 2 beside names of length 3
        // give {2, 3} and fail. The map has four entries at this point, so next() finds a length.
        Set<Integer> rowLengths = items
                .values()
                .stream()
                .map(List::size)
                .collect(Collectors.toSet());
        Preconditions.checkArgument(rowLengths.size() == 1, "All keys in the KIPC dictionary " +
                "did not have the same number of values");
        int numMetrics = rowLengths.iterator().next();

        // Rows that are equal in every property merge in the HashSet, and the order of rows is not
        // kept.
        Set<EnginePrometheusMetric> resultBuilder = new HashSet<>();
        for (int i = 0; i < numMetrics; i++) {
            String name = (String) items.get(NAME_KEY).get(i);
            // A labels cell is a list of label values, such as the flat list that listFromArray
            // made from a String[] cell.
            List<String> labels = (List<String>) items.get(LABELS_KEY).get(i);
            // The cast holds for value columns given as double[], whose elements listFromArray
            // boxed to Double.
            Double value = (Double) items.get(VALUE_KEY).get(i);
            String type = (String) items.get(TYPE_KEY).get(i);
            resultBuilder.add(EnginePrometheusMetric
                    .builder()
                    .setName(name)
                    .setLabels(labels)
                    .setValue(value)
                    .setType(type)
                    .build());
        }

        return resultBuilder;
    }

    // Converts a list, a double array, a string array or an array of such values (one level deep)
    // into a list of objects
    @SuppressWarnings("SuspiciousArrayCast")
    private static List<Object> listFromArray(Object object, int depth) {
        // A column is depth 0 and its cells depth 1; an Object[] cell holding more arrays would
        // recurse to depth 2 and throw.
        if (depth > 1) {
            throw new IllegalStateException("Exceeded maximum recursion depth");
        }
        if (object instanceof List) {
            return (List<Object>) object;
        }
        // A double[] is not an Object[], so it needs its own branch; for example {1.5, 2.0}
        // becomes the list [1.5, 2.0] of boxed Doubles.
        if (object instanceof double[]) {
            List<Object> list = new ArrayList<>();
            for (double d : (double[]) object) {
                list.add(d);
            }
            return list;
        }
        // Checked before Object[] because a String[] also matches Object[]; this way it stays a
        // flat list of strings.
        if (object instanceof String[]) {
            return Arrays.asList((String[]) object);
        }
        // For example, a labels column Object[] holding String[]{"a", "b"} and an empty String[]
        // becomes [[a, b], []], one list of labels per row.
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
        return new AutoValue_EnginePrometheusMetric.Builder();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @SuppressWarnings("unused")
    public abstract static class Builder {
        public abstract Builder setName(String name);

        public abstract Builder setLabels(List<String> labels);

        public abstract Builder setValue(Double value);

        public abstract Builder setType(String type);

        abstract EnginePrometheusMetric autoBuild();

        public EnginePrometheusMetric build() {
            return autoBuild();
        }
    }

}
