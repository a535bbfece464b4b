/*
 * Describes each kind of point value by its encoded size in bits with and without a flags byte,
 * the functions that decode, encode and check overflow for it, a default value and its concrete
 * value class. The class-to-constant map lets of() find the kind of any value instance. After
 * that, decode, encode and overflows hand the buffer, Variation and value to the stored functions.
 * The static sets group the constants by kind. maxDpsWoFlagToCombine weighs the header bytes a
 * merge saves against the flag bits it adds.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Constructor arguments, in order: size without flags, size with flags, decoder, encoder, overflow
 * check, default value, value class; for the analog input types the flagged size is exactly eight
 * bits more.
 */
enum DpType {
  /**
   * A flagless binary packs into one bit but needs a whole byte with flags, so merging flagless
   * binaries costs seven bits per point.
   */
  BINARY(
      1,
      8,
      Binary::decode,
      Binary::encode,
      (ignore, ignored) -> false,
      Binary.valueOf(false),
      Binary.class),
  /**
   * Two bits per point without flags, a full byte with them, so merging costs six bits per point.
   */
  DOUBLE_BIT(
      2,
      8,
      DoubleBit::decode,
      DoubleBit::encode,
      (ignore, ignored) -> false,
      DoubleBit.INTERMEDIATE,
      DoubleBit.class),
  ANALOG_INT16(
      16,
      24,
      AnalogInt16::decode,
      AnalogInt16::encode,
      (ignore, ignored) -> false,
      AnalogInt16.valueOf((short) 0),
      AnalogInt16.class),
  /**
   * Only the 32-bit integer, float and double analog types check for overflow; every other
   * constant passes a checker that always returns false.
   */
  ANALOG_INT32(
      32,
      40,
      AnalogInt32::decode,
      AnalogInt32::encode,
      AnalogInt32::overflows,
      AnalogInt32.valueOf(0),
      AnalogInt32.class),
  ANALOG_FLOAT(
      32,
      40,
      AnalogFloat::decode,
      AnalogFloat::encode,
      AnalogFloat::overflows,
      AnalogFloat.valueOf(0f),
      AnalogFloat.class),
  ANALOG_DOUBLE(
      64,
      72,
      AnalogDouble::decode,
      AnalogDouble::encode,
      AnalogDouble::overflows,
      AnalogDouble.valueOf(0d),
      AnalogDouble.class),
  // Group 41 controls: the analog value followed by a control status byte, and no flags.
  ANALOG_CONTROL_INT16(
      24,
      24,
      AnalogControl::decode,
      AnalogControl::encode,
      (ignore, ignored) -> false,
      AnalogControl.of(AnalogInt16.valueOf((short) 0)),
      AnalogControl.OfInt16.class),
  ANALOG_CONTROL_INT32(
      40,
      40,
      AnalogControl::decode,
      AnalogControl::encode,
      (ignore, ignored) -> false,
      AnalogControl.of(AnalogInt32.valueOf(0)),
      AnalogControl.OfInt32.class),
  ANALOG_CONTROL_FLOAT(
      40,
      40,
      AnalogControl::decode,
      AnalogControl::encode,
      (ignore, ignored) -> false,
      AnalogControl.of(AnalogFloat.valueOf(0f)),
      AnalogControl.OfFloat.class),
  ANALOG_CONTROL_DOUBLE(
      72,
      72,
      AnalogControl::decode,
      AnalogControl::encode,
      (ignore, ignored) -> false,
      AnalogControl.of(AnalogDouble.valueOf(0d)),
      AnalogControl.OfDouble.class),
  /**
   * Absolute time carries no flags byte, so both sizes are 48 bits; the default is the epoch
   * instant.
   */
  ABSOLUTE_TIME(
      48,
      48,
      AbsoluteTime::decode,
      AbsoluteTime::encode,
      (ignore, ignored) -> false,
      AbsoluteTime.valueOf(Instant.ofEpochMilli(0)),
      AbsoluteTime.class);

  /**
   * The analog set also holds doubles; the analog deadband set holds the other three types.
   */
  static final Set<DpType>
      BINARY_TYPES = ImmutableEnumSets.of(DpType.BINARY),
      DOUBLE_BIT_TYPES = ImmutableEnumSets.of(DpType.DOUBLE_BIT),
      ANALOG_TYPES =
          ImmutableEnumSets.of(ANALOG_INT16, ANALOG_INT32, ANALOG_FLOAT, ANALOG_DOUBLE),
      ANALOG_DEADBAND_TYPES = ImmutableEnumSets.of(ANALOG_INT16, ANALOG_INT32, ANALOG_FLOAT),
      ANALOG_CONTROL_TYPES =
          ImmutableEnumSets.of(
              ANALOG_CONTROL_INT16,
              ANALOG_CONTROL_INT32,
              ANALOG_CONTROL_FLOAT,
              ANALOG_CONTROL_DOUBLE),
      ABSOLUTE_TIME_TYPES = ImmutableEnumSets.of(DpType.ABSOLUTE_TIME);

  /**
   * Built in the static initializer after every constant exists; Collectors.toMap throws
   * IllegalStateException if two constants share a value class.
   */
  private static final Map<Class<? extends Dnp3Value>, DpType> dpTypeByDnp3ValueTypeToken =
      Stream.of(values()).collect(Collectors.toMap(dpType -> dpType.typeToken, dpType -> dpType));
  private final int bitSizeWoFlag;
  private final int bitSizeWithFlag;
  private final Class<? extends Dnp3Value> typeToken;
  private final Decoder decoder;
  private final Encoder encoder;
  private final OverflowChecker overflowChecker;
  private final Dnp3Value defaultValue;

  DpType(
      int bitSizeWoFlag,
      int bitSizeWithFlag,
      Decoder decoder,
      Encoder encoder,
      OverflowChecker overflowChecker,
      Dnp3Value defaultValue,
      Class<? extends Dnp3Value> typeToken) {
    this.bitSizeWoFlag = bitSizeWoFlag;
    this.bitSizeWithFlag = bitSizeWithFlag;
    this.decoder = decoder;
    this.encoder = encoder;
    this.overflowChecker = overflowChecker;
    this.defaultValue = defaultValue;
    this.typeToken = typeToken;
  }

  /**
   * Ceiling division for a positive divisor and non-negative numerator, e.g. (80 + 7 - 1) / 7 =
   * 12.
   */
  private static int divideAndRoundUp(int num, int divisor) {
    return (num + divisor - 1) / divisor;
  }

  /**
   * Looks up the exact runtime class, so a subclass or an unlisted class yields null, and a null
   * value throws NullPointerException.
   */
  static DpType of(Dnp3Value value) {
    return dpTypeByDnp3ValueTypeToken.get(value.getClass());
  }

  Dnp3Value getDefaultValue() {
    return defaultValue;
  }

  Dnp3Value decode(ByteBuffer srcBuffer, Variation variation) throws DecodingException {
    return decoder.decode(srcBuffer, variation);
  }

  void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value value) {
    encoder.encode(destBuffer, variation, value);
  }

  boolean overflows(Variation variation, Dnp3Value value) {
    return overflowChecker.overflows(variation, value);
  }

  /**
   * Returns the longest flagless run worth encoding with flags instead of as separate ranges.
   */
  int maxDpsWoFlagToCombine(int rangeFieldSize, int numRangesToCombineWith) {
    // Each range header avoided saves three bytes plus a start and stop field of rangeFieldSize
    // bytes each; e.g. size 1 with two neighbours saves 8 * 2 * 5 = 80 bits.
    int headerBitsSaved = Byte.SIZE * numRangesToCombineWith * (3 + 2 * rangeFieldSize);
    // With those 80 bits, ANALOG_INT16 adds 8 bits per point, giving 10, and BINARY adds 7, giving
    // 12.
    return divideAndRoundUp(headerBitsSaved, bitSizeWithFlag - bitSizeWoFlag);
  }

  /**
   * Compares classes by identity, so only the exact value class matches.
   */
  boolean isOfType(Dnp3Value dnp3Value) {
    return typeToken == dnp3Value.getClass();
  }

  /**
   * Custom interfaces are needed because the decoder throws the checked DecodingException, which
   * the java.util.function types cannot declare.
   */
  @FunctionalInterface
  private interface Decoder {
    Dnp3Value decode(ByteBuffer srcBuffer, Variation variation) throws DecodingException;
  }

  @FunctionalInterface
  private interface Encoder {
    void encode(ByteBuffer destBuffer, Variation variation, Dnp3Value value);
  }

  @FunctionalInterface
  private interface OverflowChecker {
    boolean overflows(Variation variation, Dnp3Value value);
  }
}
