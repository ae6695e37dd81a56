/*
 * Static entry points for clamping numbers and building integer progressions, each passing its
 * arguments unchanged to the same-named method in RangesKt___RangesKt. The int, long and double
 * overloads are chosen by the Java compiler from the static argument types, not at run time.
 */
package kotlin.ranges;

public final class RangesKt extends RangesKt___RangesKt {
    /**
     * Overload choice follows Java widening: coerceAtLeast(5, 3L) widens 5 to long and binds to
     * the long version, returning a long.
     */
    public static int coerceAtLeast(int value, int minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
    }

    public static long coerceAtLeast(long value, long minimumValue) {
        return RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return RangesKt___RangesKt.coerceAtMost(value, maximumValue);
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return RangesKt___RangesKt.coerceAtMost(value, maximumValue);
    }

    public static double coerceAtMost(double value, double maximumValue) {
        return RangesKt___RangesKt.coerceAtMost(value, maximumValue);
    }

    /**
     * In the Kotlin library this clamps both ways, so coerceIn(15, 0, 10) gives 10 and
     * coerceIn(-2, 0, 10) gives 0.
     */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static long coerceIn(long value, long minimumValue, long maximumValue) {
        return RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static double coerceIn(double value, double minimumValue, double maximumValue) {
        return RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static IntProgression downTo(int from, int to) {
        return RangesKt___RangesKt.downTo(from, to);
    }

    public static IntProgression step(IntProgression intProgression, int step) {
        return RangesKt___RangesKt.step(intProgression, step);
    }

    /**
     * In the Kotlin library the end is excluded, so until(0, 5) covers 0 through 4 and until(3, 3)
     * is empty.
     */
    public static IntRange until(int start, int end) {
        return RangesKt___RangesKt.until(start, end);
    }
}
