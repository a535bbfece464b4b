package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.ByteBufferHelper;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.google.errorprone.annotations.Immutable;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

public enum Variation {
  BINARY_INPUT_ANY(1, StaticGroup.BINARY_INPUT, false),
  BINARY_INPUT_PACKED(1, 1, 1, StaticGroup.BINARY_INPUT, DpType.BINARY, false, false),
  BINARY_INPUT_WITH_FLAGS(1, 2, 8, StaticGroup.BINARY_INPUT, DpType.BINARY, true, true),
  BINARY_INPUT_EVENT_ANY(2, StaticGroup.BINARY_INPUT, true),
  BINARY_INPUT_EVENT_NO_TIME(
      2, 1, 8, StaticGroup.BINARY_INPUT, DpType.BINARY, true, EventTimeVariation.NO_TIME),
  BINARY_INPUT_EVENT_WITH_ABS_TIME(
      2, 2, 56, StaticGroup.BINARY_INPUT, DpType.BINARY, true, EventTimeVariation.ABS_TIME),
  BINARY_INPUT_EVENT_WITH_REL_TIME(
      2, 3, 24, StaticGroup.BINARY_INPUT, DpType.BINARY, true, EventTimeVariation.REL_TIME),

  DOUBLE_BIT_INPUT_ANY(3, StaticGroup.DOUBLE_BIT_INPUT, false),
  DOUBLE_BIT_INPUT_PACKED(3, 1, 2, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, false, false),
  DOUBLE_BIT_INPUT_WITH_FLAGS(3, 2, 8, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, true, true),
  DOUBLE_BIT_INPUT_EVENT_ANY(4, StaticGroup.DOUBLE_BIT_INPUT, true),
  DOUBLE_BIT_INPUT_EVENT_NO_TIME(
      4, 1, 8, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, true, EventTimeVariation.NO_TIME),
  DOUBLE_BIT_INPUT_EVENT_WITH_ABS_TIME(
      4,
      2,
      56,
      StaticGroup.DOUBLE_BIT_INPUT,
      DpType.DOUBLE_BIT,
      true,
      EventTimeVariation.ABS_TIME),
  DOUBLE_BIT_INPUT_EVENT_WITH_REL_TIME(
      4,
      3,
      24,
      StaticGroup.DOUBLE_BIT_INPUT,
      DpType.DOUBLE_BIT,
      true,
      EventTimeVariation.REL_TIME),

  BINARY_OUTPUT_ANY(10, StaticGroup.BINARY_OUTPUT, false),
  BINARY_OUTPUT_PACKED(10, 1, 1, StaticGroup.BINARY_OUTPUT, DpType.BINARY, false, false),
  BINARY_OUTPUT_WITH_FLAGS(10, 2, 8, StaticGroup.BINARY_OUTPUT, DpType.BINARY, true, true),

  ANALOG_INPUT_ANY(30, StaticGroup.ANALOG_INPUT, false),
  ANALOG_INPUT_INT32_WITH_FLAGS(
      30, 1, 40, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT32, true, false),
  ANALOG_INPUT_INT16_WITH_FLAGS(
      30, 2, 24, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT16, true, false),
  ANALOG_INPUT_INT32_NO_FLAGS(30, 3, 32, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT32, false, false),
  ANALOG_INPUT_INT16_NO_FLAGS(30, 4, 16, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT16, false, false),
  ANALOG_INPUT_FLOAT_WITH_FLAGS(
      30, 5, 40, StaticGroup.ANALOG_INPUT, DpType.ANALOG_FLOAT, true, false),
  ANALOG_INPUT_EVENT_ANY(32, StaticGroup.ANALOG_INPUT, true),
  ANALOG_INPUT_EVENT_INT32_WITH_TIME(
      32, 3, 88, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT32, false, EventTimeVariation.ABS_TIME),
  ANALOG_INPUT_DEADBAND_ANY(34, StaticGroup.ANALOG_INPUT_DEADBAND, false),
  ANALOG_INPUT_DEADBAND_INT16(
      34, 1, 16, StaticGroup.ANALOG_INPUT_DEADBAND, DpType.ANALOG_INT16, false, false),
  ANALOG_INPUT_DEADBAND_INT32(
      34, 2, 32, StaticGroup.ANALOG_INPUT_DEADBAND, DpType.ANALOG_INT32, false, false),
  ANALOG_INPUT_DEADBAND_FLOAT(
      34, 3, 32, StaticGroup.ANALOG_INPUT_DEADBAND, DpType.ANALOG_FLOAT, false, false),

  TIME_AND_DATE_ABSOLUTE(50, 1, 48, StaticGroup.TIME_AND_DATE, DpType.ABSOLUTE_TIME, false, false),
  TIME_AND_DATE_ABSOLUTE_RECORDED(
      50, 3, 48, StaticGroup.TIME_AND_DATE_RECORDED, DpType.ABSOLUTE_TIME, false, false),

  INTERNAL_INDICATION_PACKED(
      80, 1, 1, StaticGroup.INTERNAL_INDICATION, DpType.BINARY, false, false),

  CLASS_0(60, 1, false, null),
  CLASS_1(60, 2, true, EventClass.CLASS_1),
  CLASS_2(60, 3, true, EventClass.CLASS_2),
  CLASS_3(60, 4, true, EventClass.CLASS_3);

  /**
   * Key is the group in the high byte and the variation in the low byte, e.g. group 30 variation 2
   * gives 30 << 8 | 2 = 7682. Both codes are below 256 here, so no two constants share a key; a
   * duplicate would make toMap throw and fail class initialisation.
   */
  private static final Map<Integer, Variation> variationsByCode =
      Stream.of(values())
          .collect(Collectors.toMap(e -> e.groupCode << 8 | e.variationCode, e -> e));

  /**
   * Class variations have no static group and are left out. Every remaining constant must have
   * distinct properties, or toMap throws; this is why each event variation carries its own time
   * variation.
   */
  private static final Map<GroupVariationProperties, Variation> variationsByProperties =
      Stream.of(values())
          .filter(variation -> variation.properties.staticGroup != null)
          .collect(
              Collectors.toMap(
                  variation -> variation.properties,
                  variation -> variation));

  static {
    // Runs after both maps exist, because static initialisers run in textual order and the lookup
    // below reads variationsByProperties.
    setMatchingFlagVars();
  }

  /*
   * For all Variations without flags, set the variation that has the same properties, but flags are
   * included. For all Variations with flags, set the variation that has the same properties, but
   * flags are not included.
   */
  private static void setMatchingFlagVars() {
    for (Variation variation : Variation.values()) {
      // The lookup key always has event, any and time variation false or null, so only static
      // variations can find a partner. Event, ANY and class variations, and static ones with no
      // counterpart such as the float analog input, end with null.
      variation.matchingFlagVar =
          variationsByProperties.get(
              new GroupVariationProperties(
                  variation.properties.staticGroup,
                  variation.properties.dpType,
                  !variation.properties.withFlags,
                  false,
                  false,
                  null));
    }
  }

  private final int groupCode;
  private final int variationCode;
  private final GroupVariationProperties properties;
  private final int codeSizeInBits;
  private final boolean valueAndFlagsCodedInOneByte;
  private final boolean packed;
  private final EventClass eventClass;
  private Variation matchingFlagVar;

  /** constructor for static variations, e.g. ANALOG_INPUT_INT16_WITH_FLAGS */
  Variation(
      final int groupNum,
      final int variationNum,
      final int codeSizeInBits,
      final StaticGroup staticGroup,
      final DpType dpType,
      final boolean withFlags,
      final boolean valueAndFlagsCodedInOneByte) {
    this(
        groupNum,
        variationNum,
        codeSizeInBits,
        staticGroup,
        dpType,
        false,
        false,
        withFlags,
        valueAndFlagsCodedInOneByte,
        null,
        null);
  }

  /**
   * constructor for ANY-type variations, e.g. BINARY_INPUT_EVENT_ANY, BINARY_INPUT_ANY and
   * BINARY_OUTPUT_ANY. For ANY-type variations the code size, dp type, and event time variation is
   * not relevant.
   */
  Variation(final int groupNum, final StaticGroup staticGroup, final boolean event) {
    // ANY variations use variation code 0 and a code size of -1, and are never counted as packed
    // because their dp type is null.
    this(groupNum, 0, -1, staticGroup, null, event, true, false, false, null, null);
  }

  /** constructor for class variations */
  Variation(
      final int objectGroup,
      final int variationCode,
      final boolean event,
      final EventClass eventClass) {
    // Class variations have neither static group nor dp type, so isDataPoint is false and they are
    // absent from variationsByProperties.
    this(objectGroup, variationCode, -1, null, null, event, false, false, false, null, eventClass);
  }

  /** constructor for event variations, e.g. BINARY_INPUT_EVENT_WITH_ABS_TIME */
  Variation(
      final int groupNum,
      final int variationNum,
      final int codeSizeInBits,
      final StaticGroup staticGroup,
      final DpType dpType,
      final boolean valueAndFlagsCodedInOneByte,
      final EventTimeVariation eventTimeVariation) {
    this(
        groupNum,
        variationNum,
        codeSizeInBits,
        staticGroup,
        dpType,
        true,
        false,
        true,
        valueAndFlagsCodedInOneByte,
        eventTimeVariation,
        null);
  }

  /** generic constructor */
  Variation(
      final int groupNum,
      final int variationNum,
      final int codeSizeInBits,
      final StaticGroup staticGroup,
      final DpType dpType,
      final boolean event,
      final boolean anyVar,
      final boolean withFlags,
      final boolean valueAndFlagsCodedInOneByte,
      final EventTimeVariation eventTimeVariation,
      final EventClass eventClass) {
    this.groupCode = groupNum;
    this.variationCode = variationNum;
    this.codeSizeInBits = codeSizeInBits;
    this.properties =
        new GroupVariationProperties(
            staticGroup, dpType, withFlags, event, anyVar, eventTimeVariation);
    this.valueAndFlagsCodedInOneByte = valueAndFlagsCodedInOneByte;
    // Binary and double-bit values without flags are packed several to a byte; with flags the
    // state sits inside the flag byte, so those are not packed.
    this.packed =
        (dpType == DpType.BINARY || dpType == DpType.DOUBLE_BIT) && !valueAndFlagsCodedInOneByte;
    this.eventClass = eventClass;
  }

  public static Optional<Variation> instance(final int group, final int variation) {
    // Returns empty for any pair not listed above, including codes above 255 that wrap into
    // another key.
    return Optional.ofNullable(variationsByCode.get(group << 8 | variation));
  }

  /**
   * Matches static variations only; events, ANY and class variations never match because those
   * keys differ in event, any or time variation.
   */
  static Optional<Variation> getStaticVariationFrom(
      final StaticGroup group, final DpType dpType, final boolean withFlags) {
    return Optional.ofNullable(
        variationsByProperties.get(
            new GroupVariationProperties(group, dpType, withFlags, false, false, null)));
  }

  static Optional<Variation> getStaticAnyVariationFrom(final StaticGroup group) {
    return Optional.ofNullable(
        variationsByProperties.get(new GroupVariationProperties(group, null, false, false, true, null)));
  }

  /**
   * Reads exactly two bytes, group then variation, and fails with DecodingException for any pair
   * not listed here.
   */
  static Variation decode(final ByteBuffer srcBuffer) throws DecodingException {
    final int groupCode = ByteBufferHelper.getUnsignedByte(srcBuffer);
    final int variationCode = ByteBufferHelper.getUnsignedByte(srcBuffer);
    final int groupVariationCode = groupCode << 8 | variationCode;

    final Variation variation = variationsByCode.get(groupVariationCode);

    if (variation == null) {
      throw new DecodingException(
          "Unknown group variation, group: " + groupCode + ", variation: " + variationCode);
    }

    return variation;
  }

  public StaticGroup staticGroup() {
    return properties.staticGroup;
  }

  public int groupNumber() {
    return groupCode;
  }

  public int variationNumber() {
    return variationCode;
  }

  void encode(final ByteBuffer byteBuffer) {
    // The casts keep the low 8 bits; every group and variation code listed is below 256, so
    // nothing is lost.
    byteBuffer.put((byte) groupNumber());
    byteBuffer.put((byte) variationNumber());
  }

  DpType dpType() {
    return properties.dpType;
  }

  int codeSizeInBits() {
    return codeSizeInBits;
  }

  boolean valueAndFlagsCodedInOneByte() {
    return valueAndFlagsCodedInOneByte;
  }

  boolean packed() {
    return packed;
  }

  boolean isClassVariation() {
    return groupCode == 60;
  }

  boolean isDataPoint() {
    return !properties.anyVariation && properties.staticGroup != null;
  }

  boolean isEvent() {
    return properties.event;
  }

  boolean isAnyVariation() {
    return properties.isAnyVariation();
  }

  boolean hasFlags() {
    return properties.withFlags;
  }

  EventTimeVariation eventTimeVariation() {
    return properties.eventTimeVariation;
  }

  Variation getVariationPreferablyWithFlags() {
    // Flagged variations, and those with no flagged counterpart, return themselves.
    if (!properties.withFlags && matchingFlagVar != null) {
      return matchingFlagVar;
    } else {
      return this;
    }
  }

  Variation getMatchingFlagVariation() {
    return matchingFlagVar;
  }

  boolean isIndexless() {
    // False for class variations, whose static group is null.
    return staticGroup() != null && !properties.staticGroup.hasIndexes();
  }

  EventClass eventClass() {
    return eventClass;
  }

  boolean supportsReadAllWoLimit0x06() {
    return true;
  }

  enum EventTimeVariation {
    NO_TIME,
    REL_TIME,
    ABS_TIME
  }

  @Immutable
  @Value
  private static class GroupVariationProperties {
    private final StaticGroup staticGroup;
    private final DpType dpType;
    private final boolean withFlags;
    private final boolean event;
    private final boolean anyVariation;
    private final EventTimeVariation eventTimeVariation;
  }
}
