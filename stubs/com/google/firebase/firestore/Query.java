// Stand-in for the Firebase SDK class com.google.firebase.firestore.Query, written for this
// project (Firebase is not available in this build). Queries run against the in-memory store
// (MemoryStore) with Firestore's rules:
// - filters compare with Firestore's value order and equality (1 and 1.0 are equal numbers);
//   range filters (<, <=, >, >=) only match values of the same type as the operand; a document
//   missing the field never matches, and != does not match null either;
// - order: the orderBy() fields, or with none the field of the first inequality filter, then the
//   document path (in the direction of the last orderBy); documents missing an orderBy field are
//   left out;
// - startAfter(values) compares the values with the orderBy fields in turn; limit() comes last.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private enum Operator {
        EQUAL, NOT_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, ARRAY_CONTAINS, IN;

        boolean isInequality() {
            return this != EQUAL && this != ARRAY_CONTAINS && this != IN;
        }
    }

    private static final class Filter {
        final String field;
        final Operator operator;
        final Object value;

        Filter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        boolean matches(Map<String, Object> data) {
            if (!Values.hasField(data, field)) {
                return false;
            }
            Object actual = Values.getField(data, field);
            switch (operator) {
                case EQUAL:
                    return Values.equal(actual, value);
                case NOT_EQUAL:
                    return actual != null && !Values.equal(actual, value);
                case ARRAY_CONTAINS:
                    return actual instanceof List && Values.indexOf((List<?>) actual, value) >= 0;
                case IN:
                    return Values.indexOf((List<?>) value, actual) >= 0;
                default:
                    if (Values.typeOrder(actual) != Values.typeOrder(value)) {
                        return false;
                    }
                    int result = Values.compare(actual, value);
                    switch (operator) {
                        case LESS_THAN:
                            return result < 0;
                        case LESS_THAN_OR_EQUAL:
                            return result <= 0;
                        case GREATER_THAN:
                            return result > 0;
                        default:
                            return result >= 0;
                    }
            }
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;
    private final List<Object> startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.<Filter>emptyList(), Collections.<Order>emptyList(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
                  long limit, List<Object> startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    @NonNull
    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, @Nullable Object value) {
        return where(field, Operator.EQUAL, value);
    }

    @NonNull
    public Query whereNotEqualTo(@NonNull String field, @Nullable Object value) {
        return where(field, Operator.NOT_EQUAL, value);
    }

    @NonNull
    public Query whereLessThan(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.LESS_THAN, value);
    }

    @NonNull
    public Query whereLessThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.LESS_THAN_OR_EQUAL, value);
    }

    @NonNull
    public Query whereGreaterThan(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.GREATER_THAN, value);
    }

    @NonNull
    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.GREATER_THAN_OR_EQUAL, value);
    }

    @NonNull
    public Query whereArrayContains(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.ARRAY_CONTAINS, value);
    }

    @NonNull
    public Query whereIn(@NonNull String field, @NonNull List<? extends Object> values) {
        // Only an empty list is rejected here; the SDK also throws IllegalArgumentException when
        // the list holds more values than an 'in' filter allows.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Invalid Query. A non-empty array is required for 'in' filters.");
        }
        return where(field, Operator.IN, values);
    }

    private Query where(String field, Operator operator, Object value) {
        // A null operand is accepted here for every operator, unlike the SDK, which throws
        // IllegalArgumentException for null with any filter other than equal and not-equal.
        Object parsed = Values.toFirestore(value);
        if (parsed instanceof FieldValue) {
            throw new IllegalArgumentException("Invalid query. FieldValue sentinels can not be used in a filter");
        }
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(new Filter(field, operator, parsed));
        return new Query(firestore, collectionPath, newFilters, orders, limit, startAfter);
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        if (startAfter != null) {
            throw new IllegalStateException("Invalid query. You must not call startAfter() before calling orderBy().");
        }
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, newOrders, limit, startAfter);
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter);
    }

    @NonNull
    public Query startAfter(Object... fieldValues) {
        if (fieldValues.length > orders.size()) {
            throw new IllegalArgumentException("Too many arguments provided to startAfter(). The number of arguments "
                    + "must be less than or equal to the number of orderBy() clauses.");
        }
        List<Object> cursor = new ArrayList<>();
        for (Object value : Arrays.asList(fieldValues)) {
            cursor.add(Values.toFirestore(value));
        }
        return new Query(firestore, collectionPath, filters, orders, limit, cursor);
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        firestore.ensureClient();
        return Tasks.forResult(MemoryStore.get().runQuery(this));
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        firestore.ensureClient();
        return MemoryStore.get().listen(this, listener);
    }

    // ---- evaluation, used by MemoryStore ----

    /** The matching documents of the collection, in query order. */
    List<QueryDocumentSnapshot> execute(Map<String, Map<String, Object>> collectionDocuments) {
        List<Order> effective = effectiveOrders();
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : collectionDocuments.entrySet()) {
            if (matches(entry.getValue(), effective)) {
                result.add(new QueryDocumentSnapshot(firestore, entry.getKey(), entry.getValue()));
            }
        }
        Collections.sort(result, comparator());
        if (startAfter != null) {
            List<QueryDocumentSnapshot> after = new ArrayList<>();
            for (QueryDocumentSnapshot document : result) {
                if (compareToCursor(document.rawData(), effective) > 0) {
                    after.add(document);
                }
            }
            result = after;
        }
        if (limit > 0 && result.size() > limit) {
            result = new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    private boolean matches(Map<String, Object> data, List<Order> effective) {
        for (Filter filter : filters) {
            if (!filter.matches(data)) {
                return false;
            }
        }
        for (Order order : effective) {
            if (!Values.hasField(data, order.field)) {
                return false;
            }
        }
        return true;
    }

    private int compareToCursor(Map<String, Object> data, List<Order> effective) {
        for (int i = 0; i < startAfter.size(); i++) {
            Order order = effective.get(i);
            int result = Values.compare(Values.getField(data, order.field), startAfter.get(i));
            if (result != 0) {
                return order.direction == Direction.DESCENDING ? -result : result;
            }
        }
        return 0;
    }

    private List<Order> effectiveOrders() {
        if (!orders.isEmpty()) {
            return orders;
        }
        for (Filter filter : filters) {
            if (filter.operator.isInequality()) {
                return Collections.singletonList(new Order(filter.field, Direction.ASCENDING));
            }
        }
        return orders;
    }

    /** Query order: the effective orderBy fields, then the document path. */
    Comparator<DocumentSnapshot> comparator() {
        final List<Order> effective = effectiveOrders();
        final boolean pathDescending = !effective.isEmpty()
                && effective.get(effective.size() - 1).direction == Direction.DESCENDING;
        return new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                for (Order order : effective) {
                    int result = Values.compare(Values.getField(a.rawData(), order.field),
                            Values.getField(b.rawData(), order.field));
                    if (result != 0) {
                        return order.direction == Direction.DESCENDING ? -result : result;
                    }
                }
                int result = Values.comparePaths(a.path(), b.path());
                return pathDescending ? -result : result;
            }
        };
    }
}
