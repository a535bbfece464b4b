/*
 * Holds an int that steps by one through the inclusive range minValue..maxValue and wraps to
 * minValue after maxValue, so the range 0..2 yields 0, 1, 2, 0, and so on.
 */
package com.belvario.dnp3bean.app.internal.cli;

/** For cyclically incrementing a sequence number. */
public final class SequenceNumber {

  private final int maxValue;

  private final int minValue;

  private int value;

  public SequenceNumber(int initValue, int minValue, int maxValue) {
    assert (initValue >= minValue && initValue <= maxValue);
    this.minValue = minValue;
    this.maxValue = maxValue;
    value = initValue;
  }

  /**
   * Stateless form of the same wrap rule, which returns the successor without touching any
   * instance.
   */
  public static int getIncrement(int value, int minValue, int maxValue) {
    assert (value >= minValue && value <= maxValue);
    return value == maxValue ? minValue : value + 1;
  }

  public int getAndIncrement() {
    int oldValue = value;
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
