// Part of the stand-in for the Firebase SDK's Firestore (com.google.firebase.firestore), written
// for this project (Firebase is not available in this build). Not an SDK class: value handling
// shared by the stand-in classes - conversion of app values to stored values, the order and
// equality Firestore uses in queries, and copies.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    /** Returned by FieldValue.delete(): the field is removed. */
    static final Object DELETE = new Object();

    static final int MAX_DEPTH = 500;

    private Values() {
    }

    /**
     * Converts an app value to the stored form: integers become Long, decimals Double, Date becomes
     * Timestamp, enums their names, beans maps (see ClassMapper). FieldValue sentinels are kept
     * for the write to resolve.
     */
    static Object toFirestore(Object value) {
        return toFirestore(value, 0);
    }

    static Object toFirestore(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Could not serialize object. Exceeded maximum depth of "
                    + MAX_DEPTH + ", which likely indicates there's an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof DocumentReference
                || value instanceof FieldValue) {
            return value;
        }
        // Short and Byte are accepted here and stored as Long, while the SDK's mapper rejects
        // every Number except Integer, Long, Float and Double with the error thrown below.
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            throw new IllegalArgumentException("Could not serialize object. Numbers of type "
                    + value.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Character) {
            throw new IllegalArgumentException("Could not serialize object. Characters are not supported, please use Strings");
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Enum) {
            return ClassMapper.enumName((Enum<?>) value);
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Could not serialize object. Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), toFirestore(entry.getValue(), depth + 1));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(toFirestore(item, depth + 1));
            }
            return result;
        }
        if (value instanceof Collection) {
            throw new IllegalArgumentException("Could not serialize object. Serializing Collections is not supported, please use Lists instead");
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Could not serialize object. Serializing Arrays is not supported, please use Lists instead");
        }
        return ClassMapper.serialize(value, depth);
    }

    /** Resolves the FieldValue sentinels in a converted value, given the value it replaces. */
    static Object resolve(Object value, Object current) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).apply(current);
        }
        if (value instanceof Map) {
            Map<?, ?> currentMap = current instanceof Map ? (Map<?, ?>) current : null;
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object resolved = resolve(entry.getValue(), currentMap == null ? null : currentMap.get(entry.getKey()));
                if (resolved != DELETE) {
                    result.put((String) entry.getKey(), resolved);
                }
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item instanceof FieldValue) {
                    throw new IllegalArgumentException("FieldValue sentinels are not supported inside arrays");
                }
                result.add(resolve(item, null));
            }
            return result;
        }
        return value;
    }

    /** The value at a dot-separated field path, or null when a segment is missing. */
    static Object getField(Map<String, Object> data, String path) {
        Object current = data;
        for (String segment : path.split("\\.", -1)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    static boolean hasField(Map<String, Object> data, String path) {
        Object current = data;
        for (String segment : path.split("\\.", -1)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return false;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return true;
    }

    static Object deepCopy(Object value) {
        if (value instanceof Map) {
            return deepCopyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return deepCopyList((List<?>) value);
        }
        return value;
    }

    static Map<String, Object> deepCopyMap(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), deepCopy(entry.getValue()));
        }
        return copy;
    }

    static List<Object> deepCopyList(List<?> list) {
        List<Object> copy = new ArrayList<>(list.size());
        for (Object item : list) {
            copy.add(deepCopy(item));
        }
        return copy;
    }

    static int indexOf(List<?> list, Object value) {
        for (int i = 0; i < list.size(); i++) {
            if (equal(list.get(i), value)) {
                return i;
            }
        }
        return -1;
    }

    /** Firestore equality: numbers compare by value whether stored as Long or Double. */
    static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        // Ranks 5 and 7 are left free, but blobs and geo points have no rank here and throw.
        // Firestore orders blobs between strings and references, and geo points between references
        // and arrays.
        if (value instanceof DocumentReference) return 6;
        if (value instanceof List) return 8;
        if (value instanceof Map) return 9;
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int typeA = typeOrder(a);
        int typeB = typeOrder(b);
        if (typeA != typeB) {
            return Integer.compare(typeA, typeB);
        }
        switch (typeA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                // String.compareTo orders by UTF-16 code units. Firestore orders strings by their
                // UTF-8 bytes, so the two can disagree for characters outside the Basic
                // Multilingual Plane.
                return ((String) a).compareTo((String) b);
            case 6:
                return comparePaths(((DocumentReference) a).getPath(), ((DocumentReference) b).getPath());
            case 8: {
                List<Object> listA = (List<Object>) a;
                List<Object> listB = (List<Object>) b;
                for (int i = 0; i < listA.size() && i < listB.size(); i++) {
                    int result = compare(listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            default: {
                Iterator<Map.Entry<String, Object>> itA = new TreeMap<>((Map<String, Object>) a).entrySet().iterator();
                Iterator<Map.Entry<String, Object>> itB = new TreeMap<>((Map<String, Object>) b).entrySet().iterator();
                while (itA.hasNext() && itB.hasNext()) {
                    Map.Entry<String, Object> entryA = itA.next();
                    Map.Entry<String, Object> entryB = itB.next();
                    int result = entryA.getKey().compareTo(entryB.getKey());
                    if (result == 0) {
                        result = compare(entryA.getValue(), entryB.getValue());
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return Boolean.compare(itA.hasNext(), itB.hasNext());
            }
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if (a instanceof Long && b instanceof Long) {
            return Long.compare(a.longValue(), b.longValue());
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        // NaN sorts before every other number and equals itself.
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
        }
        if (x != y) {
            return Double.compare(x, y);
        }
        // Same double value: compare exactly when one side is a long beyond double precision.
        if (a instanceof Long || b instanceof Long) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return 0;
    }

    /** Document paths order by segment, so "a/b" comes before "a/b/c/d" and "a-b". */
    static int comparePaths(String a, String b) {
        String[] segmentsA = a.split("/");
        String[] segmentsB = b.split("/");
        for (int i = 0; i < segmentsA.length && i < segmentsB.length; i++) {
            int result = segmentsA[i].compareTo(segmentsB[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(segmentsA.length, segmentsB.length);
    }
}
