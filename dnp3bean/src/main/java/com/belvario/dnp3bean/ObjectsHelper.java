/*
 * Static helpers with no state. The null checks throw NullPointerException; the subset, range and
 * duration checks throw IllegalArgumentException. The duration checks run the null check first, so
 * a null never reaches isNegative.
 */
package com.belvario.dnp3bean;

import java.time.Duration;
import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Argument checks that return their argument and name it in the exception message. */
public final class ObjectsHelper {

  private ObjectsHelper() {}

  public static <T> T requireNonNullWithName(T obj, String name) {
    if (obj == null) {
      throw new NullPointerException(name + " must not be null.");
    }
    return obj;
  }

  public static <T> T requireNonNullElse(T obj, T defaultObj) {
    return obj != null ? obj : defaultObj;
  }

  /** Unboxed form, so a caller may cast the result to a narrower primitive, e.g. float. */
  public static double requireNonNullElse(Double obj, double defaultValue) {
    return obj != null ? obj : defaultValue;
  }

  public static <E, S extends Collection<E>> S requireSubsetOf(
      S subset, Set<E> allowed, String message) {
    return requireSubsetOf(subset, allowed, () -> message);
  }

  /** Throws IllegalArgumentException with the message and the elements not allowed. */
  public static <E, S extends Collection<E>> S requireSubsetOf(
      S subset, Set<E> allowed, Supplier<String> message) {
    // containsAll is the fast path, so the message supplier and the stream run only on failure and
    // a costly message adds nothing on success. For example, subset [A, B, C] with allowed {A}
    // throws "msg: B, C", and a duplicate in the subset is listed each time it occurs.
    if (!allowed.containsAll(subset)) {
      String notAllowed = subset.stream()
          .filter(e -> !allowed.contains(e))
          .map(String::valueOf)
          .collect(Collectors.joining(", "));
      throw new IllegalArgumentException(message.get() + ": " + notAllowed);
    }
    return subset;
  }

  public static int checkClosedRange(int value, int min, int max, String name) {
    // Both bounds are inclusive: with min 0 and max 15, 15 passes and 16 throws "name must be in
    // range 0-15: 16".
    if (value < min || value > max) {
      throw new IllegalArgumentException(
          name + " must be in range " + min + "-" + max + ": " + value);
    }
    return value;
  }

  public static Duration requireNonNullAndNonNegative(Duration duration) {
    return requireNonNullAndNonNegative(duration, "duration");
  }

  public static Duration requireNonNullAndNonNegative(Duration duration, String name) {
    requireNonNullWithName(duration, name);
    // A zero duration passes; only durations below zero are rejected.
    if (duration.isNegative()) {
      throw new IllegalArgumentException(name + " must not be negative: " + duration);
    }
    return duration;
  }
}
