/*
 * Static entry points for comparison helpers: each method passes its arguments unchanged to
 * ComparisonsKt__ComparisonsKt and returns that result, whether an int ordering or a Comparator.
 */
package kotlin.comparisons;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;

public final class ComparisonsKt extends ComparisonsKt___ComparisonsKt {
    public static <T extends Comparable<?>> int compareValues(T first, T second) {
        return ComparisonsKt__ComparisonsKt.compareValues(first, second);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return ComparisonsKt__ComparisonsKt.naturalOrder();
    }

    public static <T extends Comparable<? super T>> Comparator<T> reverseOrder() {
        return ComparisonsKt__ComparisonsKt.reverseOrder();
    }

    /**
     * The varargs array goes on as a single array argument, not spread again; a call with no
     * selectors passes an empty array.
     */
    public static <T> Comparator<T> compareBy(Function1<? super T, ? extends Comparable<?>>... selectors) {
        return ComparisonsKt__ComparisonsKt.compareBy(selectors);
    }
}
