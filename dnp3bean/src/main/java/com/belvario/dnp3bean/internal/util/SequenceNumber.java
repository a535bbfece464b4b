/*
 * Counter over the inclusive range minValue to maxValue that wraps from maxValue back to minValue.
 * It is not synchronized, and its bounds are only checked by assert when assertions are enabled.
 */
package com.belvario.dnp3bean.internal.util;

public final class SequenceNumber {

    private final int minValue;
    private final int maxValue;

    private int value;

    public SequenceNumber(int initValue, int minValue, int maxValue) {
        assert initValue >= minValue && initValue <= maxValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = initValue;
    }

    public static int getIncrement(int value, int minValue, int maxValue) {
        assert value >= minValue && value <= maxValue;
        // For example, with min 0 and max 15, 14 becomes 15 and 15 becomes 0.
        return value == maxValue ? minValue : value + 1;
    }

    public int getAndIncrement() {
        int oldValue = value;
        // The value from before the step is returned.
        value = value == maxValue ? minValue : value + 1;
        return oldValue;
    }

    public int get() {
        return value;
    }

    public void increment() {
        value = value == maxValue ? minValue : value + 1;
    }

    public int incrementAndGet() {
        value = value == maxValue ? minValue : value + 1;
        return value;
    }
}
