package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/** Flag, also referred to as Quality Indicator, for a point. */
public enum Flag {
  /**
   * If set the information is considered not authoritative by the outstation either because its
   * connection to the field device is considered offline.
   *
   * <p>OFFLINE is not a plain bit set. Its encoder clears bit 0 and its decoder reports it when bit
   * 0 is 0, which is the inverse of every other flag.
   */
  OFFLINE(
      v -> v & 0b1111_1110,
      v -> (v & 0b0000_0001) == 0),
  /** If set the field device that originates the point has restarted. */
  RESTART(
      v -> v | 0b0000_0010,
      v -> (v & 0b0000_0010) != 0),
  /**
   * If set the connection to the field device is considered not authoritative by the outstation
   * either because no communication with the field device is possible.
   */
  COMM_LOST(
      v -> v | 0b0000_0100,
      v -> (v & 0b0000_0100) != 0),
  /** If set this point has been manually forced by a master station. */
  REMOTE_FORCED(
      v -> v | 0b0000_1000,
      v -> (v & 0b0000_1000) != 0),
  /** If set this point has been manually forced by an operator. */
  LOCAL_FORCED(
      v -> v | 0b0001_0000,
      v -> (v & 0b0001_0000) != 0),
  /** If set this point has been chattering. */
  CHATTER_FILTER(
      v -> v | 0b0010_0000,
      v -> (v & 0b0010_0000) != 0),
  /**
   * If set the Point Value is not of sufficient resolution and/or has been clipped to fit in the
   * defined size.
   */
  OVER_RANGE(
      v -> v | 0b0010_0000,
      v -> (v & 0b0010_0000) != 0),
  /** If set events may have been lost or skipped since last time. */
  DISCONTINUITY(
      v -> v | 0b0100_0000,
      v -> (v & 0b0100_0000) != 0),
  /** If set one or more reference points for this value are erroneous or missing. */
  REFERENCE_ERR(
      v -> v | 0b0100_0000,
      v -> (v & 0b0100_0000) != 0);

  /**
   * Each set lists the flags that decode() reads for a group. Flags that share a bit, such as
   * CHATTER_FILTER and OVER_RANGE, are never in the same set.
   */
  public static final Set<Flag> BINARY_INPUT_FLAGS;
  public static final Set<Flag> BINARY_OUTPUT_FLAGS;
  public static final Set<Flag> DOUBLE_BIT_FLAGS;
  public static final Set<Flag> ANALOG_FLAGS;
  public static final Set<Flag> COUNTER_FLAGS;

  static {
    final EnumSet<Flag> commonFlags = EnumSet.of(OFFLINE, RESTART, COMM_LOST, REMOTE_FORCED, LOCAL_FORCED);

    BINARY_INPUT_FLAGS = combineFlagsToImmutableSet(commonFlags, CHATTER_FILTER);
    BINARY_OUTPUT_FLAGS = combineFlagsToImmutableSet(commonFlags);
    DOUBLE_BIT_FLAGS = combineFlagsToImmutableSet(commonFlags, CHATTER_FILTER);
    ANALOG_FLAGS = combineFlagsToImmutableSet(commonFlags, OVER_RANGE, REFERENCE_ERR);
    COUNTER_FLAGS = combineFlagsToImmutableSet(commonFlags, DISCONTINUITY);
  }

  private final IntUnaryOperator encodeMethod;
  private final IntPredicate decodeFunction;

  private Flag(IntUnaryOperator encodeMethod, IntPredicate decodeFunction) {
    this.encodeMethod = encodeMethod;
    this.decodeFunction = decodeFunction;
  }

  private static Set<Flag> combineFlagsToImmutableSet(EnumSet<Flag> commonFlags, Flag... flags) {
    final Set<Flag> combinedFlags = EnumSet.copyOf(commonFlags);
    combinedFlags.addAll(Arrays.asList(flags));

    return ImmutableEnumSets.copyOf(combinedFlags);
  }

  // TODO tests for empty flags
  public static Set<Flag> decode(ByteBuffer srcBuffer, Variation variation) {
    if (!variation.hasFlags()) {
      return ImmutableEnumSets.of();
    }

    final Set<Flag> flags = EnumSet.noneOf(Flag.class);
    // Reads one byte only when the variation carries flags. Bytes are signed, but the masks only
    // test the low 8 bits.
    final int code = srcBuffer.get();

    // Only flags valid for the variation's static group are reported, because several flags share
    // the same bit.
    for (final Flag flag : variation.staticGroup().validFlags()) {
      if (flag.isSet(code)) {
        flags.add(flag);
      }
    }

    return ImmutableEnumSets.copyOf(flags);
  }

  /**
   * Encode flags that are set for a point into a flag bit field (0 is lowest value, 255 is highest
   * value).
   */
  static void encode(ByteBuffer destBuffer, Variation variation, Set<Flag> flags, Dnp3Value value) {
    if (!variation.hasFlags()) {
      return;
    }

    // Starts with bit 0 set. The OFFLINE encoder clears this bit, so an empty flag set encodes to
    // 1.
    int code = 1;
    for (final Flag flag : flags) {
      code = flag.set(code);
    }

    // A value that does not fit the variation forces OVER_RANGE even if the caller did not set it.
    if (DpType.of(value).overflows(variation, value)) {
      code = Flag.OVER_RANGE.set(code);
    }

    destBuffer.put((byte) code);
  }

  private int set(int code) {
    return encodeMethod.applyAsInt(code);
  }

  private boolean isSet(int code) {
    return decodeFunction.test(code);
  }
}
