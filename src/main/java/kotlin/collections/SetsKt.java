/*
 * Static entry points for set helpers: each method passes its arguments unchanged to a same-named
 * static method in SetsKt__SetsKt, SetsKt__SetsJVMKt or SetsKt___SetsKt and returns that result.
 */
package kotlin.collections;

import java.util.Set;

public final class SetsKt extends SetsKt___SetsKt {
    public static <T> Set<T> emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    public static <T> Set<T> setOf(T element) {
        return SetsKt__SetsJVMKt.setOf(element);
    }

    /**
     * Redeclaring the parent's static plus here hides it, so SetsKt.plus resolves to this method,
     * which calls the parent version explicitly.
     */
    public static <T> Set<T> plus(Set<? extends T> set, Iterable<? extends T> iterable) {
        return SetsKt___SetsKt.plus(set, iterable);
    }

    public static <E> Set<E> build(Set<E> builder) {
        return SetsKt__SetsJVMKt.build(builder);
    }

    public static <E> Set<E> createSetBuilder() {
        return SetsKt__SetsJVMKt.createSetBuilder();
    }
}
