/*
 * Catalogues the DNP3 object group and variation pairs the library knows. Each constant records
 * its group and variation codes, its encoded size in bits and a properties value: static group,
 * data point type, flags, event, any-variation and event time. At class initialisation two lookup
 * maps are built, one keyed by the combined code and one keyed by properties. The static block
 * then links each constant to the static variation of the same group and type with the opposite
 * flags setting. decode and encode convert a constant to and from its two-byte wire form.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.ByteBufferHelper;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.google.errorprone.annotations.Immutable;
import lombok.Data;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Represents a Group Variation. */
public enum Variation {

  // group 1 variations
  BINARY_INPUT_ANY(1, StaticGroup.BINARY_INPUT, false),
  /**
   * Through the static constructor, packed is derived as true here because the type is BINARY and
   * the value is not sharing a byte with flags, so each point takes 1 bit.
   */
  BINARY_INPUT_PACKED(1, 1, 1, StaticGroup.BINARY_INPUT, DpType.BINARY, false, false),
  /**
   * The value and flags share one 8-bit byte, so packed comes out false even though the type is
   * BINARY.
   */
  BINARY_INPUT_WITH_FLAGS(1, 2, 8, StaticGroup.BINARY_INPUT, DpType.BINARY, true, true),

  // group 2 variations
  BINARY_INPUT_EVENT_ANY(2, StaticGroup.BINARY_INPUT, true),
  /**
   * Event constants use the event-time constructor, which always sets withFlags to true and event
   * to true.
   */
  BINARY_INPUT_EVENT_NO_TIME(2, 1, 8, StaticGroup.BINARY_INPUT, DpType.BINARY, true, EventTimeVariation.NO_TIME),
  BINARY_INPUT_EVENT_WITH_ABS_TIME(2, 2, 56, StaticGroup.BINARY_INPUT, DpType.BINARY, true, EventTimeVariation.ABS_TIME),
  BINARY_INPUT_EVENT_WITH_REL_TIME(2, 3, 24, StaticGroup.BINARY_INPUT, DpType.BINARY, true, EventTimeVariation.REL_TIME),

  // group 3 variations
  DOUBLE_BIT_INPUT_ANY(3, StaticGroup.DOUBLE_BIT_INPUT, false),
  DOUBLE_BIT_INPUT_PACKED(3, 1, 2, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, false, false),
  DOUBLE_BIT_INPUT_WITH_FLAGS(3, 2, 8, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, true, true),

  // group 4 variations
  DOUBLE_BIT_INPUT_EVENT_ANY(4, StaticGroup.DOUBLE_BIT_INPUT, true),
  DOUBLE_BIT_INPUT_EVENT_NO_TIME(4, 1, 8, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, true, EventTimeVariation.NO_TIME),
  DOUBLE_BIT_INPUT_EVENT_WITH_ABS_TIME(4, 2, 56, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, true, EventTimeVariation.ABS_TIME),
  DOUBLE_BIT_INPUT_EVENT_WITH_REL_TIME(4, 3, 24, StaticGroup.DOUBLE_BIT_INPUT, DpType.DOUBLE_BIT, true, EventTimeVariation.REL_TIME),

  // group 10 variations
  BINARY_OUTPUT_ANY(10, StaticGroup.BINARY_OUTPUT, false),
  BINARY_OUTPUT_PACKED(10, 1, 1, StaticGroup.BINARY_OUTPUT, DpType.BINARY, false, false),
  BINARY_OUTPUT_WITH_FLAGS(10, 2, 8, StaticGroup.BINARY_OUTPUT, DpType.BINARY, true, true),

  // group 30 variations
  ANALOG_INPUT_ANY(30, StaticGroup.ANALOG_INPUT, false),
  ANALOG_INPUT_INT32_WITH_FLAGS(30, 1, 40, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT32, true, false),
  ANALOG_INPUT_INT16_WITH_FLAGS(30, 2, 24, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT16, true, false),
  ANALOG_INPUT_INT32_NO_FLAGS(30, 3, 32, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT32, false, false),
  ANALOG_INPUT_INT16_NO_FLAGS(30, 4, 16, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT16, false, false),
  ANALOG_INPUT_FLOAT_WITH_FLAGS(30, 5, 40, StaticGroup.ANALOG_INPUT, DpType.ANALOG_FLOAT, true, false),
  ANALOG_INPUT_DOUBLE_WITH_FLAGS(30, 6, 72, StaticGroup.ANALOG_INPUT, DpType.ANALOG_DOUBLE, true, false),

  // group 32 variations
  ANALOG_INPUT_EVENT_ANY(32, StaticGroup.ANALOG_INPUT, true),
  ANALOG_INPUT_EVENT_INT32_WITH_TIME(32, 3, 88, StaticGroup.ANALOG_INPUT, DpType.ANALOG_INT32, false, EventTimeVariation.ABS_TIME),

  // group 34 variations
  ANALOG_INPUT_DEADBAND_ANY(34, StaticGroup.ANALOG_INPUT_DEADBAND, false),
  ANALOG_INPUT_DEADBAND_INT16(34, 1, 16, StaticGroup.ANALOG_INPUT_DEADBAND, DpType.ANALOG_INT16, false, false),
  ANALOG_INPUT_DEADBAND_INT32(34, 2, 32, StaticGroup.ANALOG_INPUT_DEADBAND, DpType.ANALOG_INT32, false, false),
  ANALOG_INPUT_DEADBAND_FLOAT(34, 3, 32, StaticGroup.ANALOG_INPUT_DEADBAND, DpType.ANALOG_FLOAT, false, false),


  // group 40 variations
  ANALOG_OUTPUT_STATUS_ANY(40, StaticGroup.ANALOG_OUTPUT_STATUS, false),
  ANALOG_OUTPUT_STATUS_INT32_WITH_FLAGS(40, 1, 40, StaticGroup.ANALOG_OUTPUT_STATUS, DpType.ANALOG_INT32, true, false),
  ANALOG_OUTPUT_STATUS_INT16_WITH_FLAGS(40, 2, 24, StaticGroup.ANALOG_OUTPUT_STATUS, DpType.ANALOG_INT16, true, false),
  ANALOG_OUTPUT_STATUS_FLOAT_WITH_FLAGS(40, 3, 40, StaticGroup.ANALOG_OUTPUT_STATUS, DpType.ANALOG_FLOAT, true, false),
  ANALOG_OUTPUT_STATUS_DOUBLE_WITH_FLAGS(40, 4, 72, StaticGroup.ANALOG_OUTPUT_STATUS, DpType.ANALOG_DOUBLE, true, false),

  // group 41 variations
  ANALOG_OUTPUT_ANY(41, StaticGroup.ANALOG_OUTPUT, false),
  ANALOG_OUTPUT_INT32(41, 1, 40, StaticGroup.ANALOG_OUTPUT, DpType.ANALOG_CONTROL_INT32, false, false),
  ANALOG_OUTPUT_INT16(41, 2, 24, StaticGroup.ANALOG_OUTPUT, DpType.ANALOG_CONTROL_INT16, false, false),
  ANALOG_OUTPUT_FLOAT(41, 3, 40, StaticGroup.ANALOG_OUTPUT, DpType.ANALOG_CONTROL_FLOAT, false, false),
  ANALOG_OUTPUT_DOUBLE(41, 4, 72, StaticGroup.ANALOG_OUTPUT, DpType.ANALOG_CONTROL_DOUBLE, false, false),

  // group 50 variations
  TIME_AND_DATE_ABSOLUTE(50, 1, 48, StaticGroup.TIME_AND_DATE, DpType.ABSOLUTE_TIME, false, false),

  // group 50 variations
  TIME_AND_DATE_ABSOLUTE_RECORDED(50, 3, 48, StaticGroup.TIME_AND_DATE_RECORDED, DpType.ABSOLUTE_TIME, false, false),

  // group 80 variations
  INTERNAL_INDICATION_PACKED(80, 1, 1, StaticGroup.INTERNAL_INDICATION, DpType.BINARY, false, false),

  // group 60 variations start
  CLASS_0(60, 1, false, null),
  /**
   * Group 60 constants have no static group or data point type, so variationsByProperties leaves
   * them out and isDataPoint returns false for them; CLASS_0 is not marked as an event and carries
   * no event class.
   */
  CLASS_1(60, 2, true, EventClass.CLASS_1),
  CLASS_2(60, 3, true, EventClass.CLASS_2),
  CLASS_3(60, 4, true, EventClass.CLASS_3);
  // group 60 variations end

  private static final Map<Integer, Variation> variationsByCode =
      Stream.of(values())
          .collect(Collectors.toMap(e -> e.groupCode << 8 | e.variationCode, e -> e));

  /**
   * Keys are compared with the equals and hashCode that Lombok generates for
   * GroupVariationProperties; a duplicate key would make toMap throw and fail class
   * initialisation, so no two constants with a static group may share all six properties.
   */
  private static final Map<GroupVariationProperties, Variation> variationsByProperties =
      Stream.of(values())
          .filter(variation -> variation.properties.staticGroup != null)
          .collect(Collectors.toMap(variation -> variation.properties, variation -> variation));

  static {
    // This must stay textually after both map initialisers, because static initialisers run in
    // source order and setMatchingFlagVars reads variationsByProperties.
    setMatchingFlagVars();
  }

  private final int groupCode;
  private final int variationCode;
  private final GroupVariationProperties properties;
  /**
   * This is -1 for any-variation and class constants, which carry no point data.
   */
  private final int codeSizeInBits;
  private final boolean valueAndFlagsCodedInOneByte;
  private final boolean packed;
  private final EventClass eventClass;

  // static variation of the same group and type, but with the opposite flags setting
  private Variation matchingFlagVar;

  /**
   * Builds a plain static variation: it is not an event, not an any-variation, and has no event
   * time or event class.
   */
  Variation(
      int groupNum,
      int variationNum,
      int codeSizeInBits,
      StaticGroup staticGroup,
      DpType dpType,
      boolean withFlags,
      boolean valueAndFlagsCodedInOneByte) {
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
        null, null);
  }

  /**
   * Builds an any-variation constant with variation code 0 and size -1; the event flag keeps, for
   * example, group 1 and group 2 any-variations distinct in the properties map.
   */
  Variation(int groupNum, StaticGroup staticGroup, boolean event) {
    this(groupNum, 0, -1, staticGroup, null, event, true, false, false, null, null);
  }

  /**
   * Builds a group 60 class constant with no static group, type or flags.
   */
  Variation(int objectGroup, int variationCode, boolean event, EventClass eventClass) {
    this(objectGroup, variationCode, -1, null, null, event, false, false, false, null, eventClass);
  }

  /**
   * Builds an event variation; withFlags is fixed to true and anyVar to false.
   */
  Variation(
      int groupNum,
      int variationNum,
      int codeSizeInBits,
      StaticGroup staticGroup,
      DpType dpType,
      boolean valueAndFlagsCodedInOneByte,
      EventTimeVariation eventTimeVariation) {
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

  Variation(
      int groupNum,
      int variationNum,
      int codeSizeInBits,
      StaticGroup staticGroup,
      DpType dpType,
      boolean event,
      boolean anyVar,
      boolean withFlags,
      boolean valueAndFlagsCodedInOneByte,
      EventTimeVariation eventTimeVariation,
      EventClass eventClass) {
    this.groupCode = groupNum;
    this.variationCode = variationNum;
    this.codeSizeInBits = codeSizeInBits;
    this.properties = new GroupVariationProperties(staticGroup, dpType, withFlags, event, anyVar, eventTimeVariation);
    this.valueAndFlagsCodedInOneByte = valueAndFlagsCodedInOneByte;
    // Only BINARY and DOUBLE_BIT types can be packed; for example, INTERNAL_INDICATION_PACKED
    // gives true and DOUBLE_BIT_INPUT_WITH_FLAGS gives false.
    this.packed = (dpType == DpType.BINARY || dpType == DpType.DOUBLE_BIT) && !valueAndFlagsCodedInOneByte;
    this.eventClass = eventClass;
  }

  /**
   * The lookup key always has event and anyVar false and no event time, so any match is a static
   * variation. For example, ANALOG_INPUT_INT32_WITH_FLAGS maps to ANALOG_INPUT_INT32_NO_FLAGS.
   * BINARY_INPUT_EVENT_NO_TIME (withFlags true) maps to BINARY_INPUT_PACKED.
   * ANALOG_INPUT_FLOAT_WITH_FLAGS, deadband, any-variation and class constants find nothing and
   * keep null.
   */
  private static void setMatchingFlagVars() {
    for (Variation variation : Variation.values()) {
      variation.matchingFlagVar =
          variationsByProperties.get(
              new GroupVariationProperties(variation.properties.staticGroup, variation.properties.dpType, !variation.properties.withFlags, false, false, null));
    }
  }

  /**
   * The key is built as in variationsByCode, so group 30 variation 5 looks up 30 << 8 | 5 = 7685;
   * an unknown pair yields an empty Optional.
   */
  public static Optional<Variation> instance(int group, int variation) {
    return Optional.ofNullable(variationsByCode.get(group << 8
        | variation));
  }

  static Optional<Variation> getStaticVariationFrom(
      StaticGroup group, DpType dpType, boolean withFlags) {
    return Optional.ofNullable(
        variationsByProperties.get(
            new GroupVariationProperties(group, dpType, withFlags, false, false, null)));
  }

  static Optional<Variation> getStaticAnyVariationFrom(StaticGroup group) {
    return Optional.ofNullable(variationsByProperties.get(
        new GroupVariationProperties(group, null, false, false, true, null)));
  }

  /**
   * Consumes the group byte and then the variation byte. An unknown pair throws only after both
   * bytes have been read, so the buffer position has already moved on.
   */
  static Variation decode(ByteBuffer srcBuffer) throws DecodingException {

    int groupCode = ByteBufferHelper.getUnsignedByte(srcBuffer);
    int variationCode = ByteBufferHelper.getUnsignedByte(srcBuffer);

    // For example, group 60 variation 2 gives 15362, which is the CLASS_1 key.
    int groupVariationCode = groupCode << 8 | variationCode;

    Variation variation = variationsByCode.get(groupVariationCode);
    if (variation == null) {
      throw (new DecodingException(
          "Unknown group variation, group: " + groupCode + ", variation: " + variationCode));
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

  /**
   * Writes the same two bytes that decode reads; every code defined here fits in one unsigned
   * byte.
   */
  void encode(ByteBuffer byteBuffer) {
    byteBuffer.put((byte) groupNumber());
    byteBuffer.put((byte) variationNumber());
  }

  DpType dpType() {
    return this.properties.dpType;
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

  /**
   * This is false for any-variation constants and for group 60 constants, whose static group is
   * null.
   */
  boolean isDataPoint() {
    return !this.properties.anyVariation && this.properties.staticGroup != null;
  }

  boolean isEvent() {
    return properties.event;
  }

  boolean isAnyVariation() {
    return this.properties.isAnyVariation();
  }

  boolean hasFlags() {
    return properties.withFlags;
  }

  EventTimeVariation eventTimeVariation() {
    return properties.eventTimeVariation;
  }

  /**
   * Returns the flagged counterpart when one exists. ANALOG_INPUT_INT16_NO_FLAGS gives
   * ANALOG_INPUT_INT16_WITH_FLAGS, while ANALOG_INPUT_DEADBAND_INT16 has no match and gives
   * itself.
   */
  Variation getVariationPreferablyWithFlags() {
    if (properties.withFlags || matchingFlagVar == null) {
      return this;
    }
    return matchingFlagVar;
  }

  Variation getMatchingFlagVariation() {
    return matchingFlagVar;
  }

  boolean isIndexless() {
    // The null check comes first, so class constants return false instead of failing on a null
    // static group.
    return staticGroup() != null && !this.properties.staticGroup.hasIndexes();
  }

  EventClass eventClass() {
    return this.eventClass;
  }

  /**
   * Every constant returns true.
   */
  boolean supportsReadAllWoLimit0x06() {
    return true;
  }

  enum EventTimeVariation {
    NO_TIME,
    REL_TIME,
    ABS_TIME
  }

  @Immutable
  @Data
  private static final class GroupVariationProperties {
    private final StaticGroup staticGroup;
    private final DpType dpType;
    private final boolean withFlags;
    private final boolean event;
    private final boolean anyVariation;
    private final EventTimeVariation eventTimeVariation;
  }
}
