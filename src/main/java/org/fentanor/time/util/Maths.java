/*
 * Static wrappers over Math's overflow-checked and floor operations and Long.compare.
 */
package org.fentanor.time.util;

/**
 * Exact long arithmetic: overflow throws ArithmeticException instead of wrapping.
 */
public final class Maths {

    private Maths() {
    }

    public static long safeAdd(long a, long b) {
        return Math.addExact(a, b);
    }

    public static long safeMultiply(long a, int b) {
        return Math.multiplyExact(a, (long) b);
    }

    public static long floorDiv(long a, long b) {
        return Math.floorDiv(a, b);
    }

    /**
     * floorMod(-7, 3) gives 2, not -1; the result lies between 0 and b, so it fits an int.
     */
    public static int floorMod(long a, int b) {
        return (int) Math.floorMod(a, (long) b);
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }
}
