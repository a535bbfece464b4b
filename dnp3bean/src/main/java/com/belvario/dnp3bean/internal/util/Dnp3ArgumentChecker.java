/*
 * Checks point indexes, ranges and limits against the inclusive range 0 to 0xFFFF (65535),
 * throwing IllegalArgumentException at the first value outside it.
 */
package com.belvario.dnp3bean.internal.util;

public class Dnp3ArgumentChecker {
    public static void checkIndexes(int[] indexes) {
        // An empty array passes without error.
        for (int i : indexes) {
            if (i < 0) {
                throw new IllegalArgumentException("Index is negative: " + i);
            }
            if (i > 0xFFFF) {
                throw new IllegalArgumentException("Index " + i + " exceeds max of " + 0xFFFF);
            }
        }
    }

    public static void checkRange(int start, int stop) {
        if (start < 0 || start > 0xFFFF) {
            throw new IllegalArgumentException("Start index out of bound: " + start);
        }
        if (stop < 0 || stop > 0xFFFF) {
            throw new IllegalArgumentException("Stop index out of bound: " + stop);
        }
        // The order check runs only after both bounds pass. Equal start and stop is allowed and
        // covers a single index.
        if (start > stop) {
            throw new IllegalArgumentException(
                    "Start index > stop index. start: " + start + ", stop: " + stop);
        }
    }

    public static void checkLimit(int limit) {
        if (limit < 0 || limit > 0xFFFF) {
            throw new IllegalArgumentException("Limit out of bound: " + limit);
        }
    }
}
