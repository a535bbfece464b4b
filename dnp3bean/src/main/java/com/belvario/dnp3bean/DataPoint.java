/*
 * Holds one point as an immutable record: its address (group and index), its value, its flags and
 * an optional timestamp. Every public of() overload ends in the four-argument one, which checks
 * the flags and the value type against the address's group before building. decode() builds points
 * straight from a buffer and skips those checks. Encoding and decoding walk the same order (flags,
 * then value, then time), and the Variation chooses each part. Helpers work out how many points
 * fit in a buffer and split a list into batches of one group and one value type.
 */
package com.belvario.dnp3bean;

import static com.belvario.dnp3bean.ObjectsHelper.requireNonNullWithName;
import static com.belvario.dnp3bean.ObjectsHelper.requireSubsetOf;
import static com.belvario.dnp3bean.Variation.EventTimeVariation.ABS_TIME;
import static com.belvario.dnp3bean.Variation.EventTimeVariation.NO_TIME;

import com.belvario.dnp3bean.Variation.EventTimeVariation;
import com.belvario.dnp3bean.internal.util.DecodingException;
import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class DataPoint {
    private final DpAddress address;
    private final Dnp3Value value;
    private final Set<Flag> flags;
    private final Optional<Instant> timestamp;

    private DataPoint(DpAddress address, Dnp3Value value, Set<Flag> flags,
            Optional<Instant> timestamp) {
        this.address = address;
        this.value = value;
        this.flags = flags;
        this.timestamp = timestamp;
    }

    public static DataPoint of(StaticGroup group, int index, Dnp3Value value, Set<Flag> flags) {
        return DataPoint.of(DpAddress.of(group, index), value, flags);
    }

    public static DataPoint of(StaticGroup group, int index, Dnp3Value value, Flag... flags) {
        return DataPoint.of(DpAddress.of(group, index), value, flags);
    }

    public static DataPoint of(DpAddress address, Dnp3Value value, Flag... flags) {
        // EnumSet absorbs duplicate flags, so passing the same flag twice yields one entry. Empty
        // varargs give an empty set, which still goes through validation.
        Set<Flag> flagSet = EnumSet.noneOf(Flag.class);
        flagSet.addAll(Arrays.asList(flags));
        return DataPoint.of(address, value, flagSet);
    }

    public static DataPoint of(DpAddress address, Dnp3Value value, Set<Flag> flags) {
        // The null timestamp selects the Instant overload and becomes Optional.empty() there.
        return DataPoint.of(address, value, null, flags);
    }

    public static DataPoint of(DpAddress address, Dnp3Value value, Instant timestamp,
            Flag... flags) {
        Set<Flag> flagSet = EnumSet.noneOf(Flag.class);
        flagSet.addAll(Arrays.asList(flags));
        return DataPoint.of(address, value, timestamp, flagSet);
    }

    public static DataPoint of(DpAddress address, Dnp3Value value, Instant timestamp,
            Set<Flag> flags) {
        requireNonNullWithName(address, "address");
        requireNonNullWithName(value, "value");
        if (flags == null) {
            flags = ImmutableEnumSets.of();
        } else {
            // A flag outside the group's validFlags is rejected with the supplier's message.
            requireSubsetOf(flags, address.group().validFlags(),
                    () -> "Invalid flag for group " + address.group());
            flags = ImmutableEnumSets.copyOf(flags);
        }
        // DpType.of maps the value to its type, and that type must be among the group's
        // validTypes.
        if (!address.group().validTypes().contains(DpType.of(value))) {
            throw new IllegalArgumentException(
                    "Group " + address.group() + " cannot contain values of type: " + DpType.of(
                            value));
        }
        return new DataPoint(address, value, flags, Optional.ofNullable(timestamp));
    }

    static DataPoint decode(ByteBuffer srcBuffer, Variation variation, int index)
            throws DecodingException {
        DpAddress address = DpAddress.of(variation.staticGroup(), index);
        Set<Flag> flags = Flag.decode(srcBuffer, variation);
        // The parts are read in wire order: flags, then value, then time. encode() writes them in
        // the same order, so the two methods must change together.
        Dnp3Value dnp3Value = variation.dpType().decode(srcBuffer, variation);
        Optional<Instant> instant = decodeTime(srcBuffer, variation);
        return new DataPoint(address, dnp3Value, flags, instant);
    }

    static int calcNumToEncode(int numFixedBytes, int bitsPerDataPoint, int numDataPoints,
            int bufferSpace) {
        // The fixed header bytes are taken off first, and if they alone exceed the space, nothing
        // fits. For example, 22 bytes with 2 fixed and 40 bits per point leave 160 bits, room for
        // 4 points, so min(10, 4) gives 4 when 10 points are waiting. Counting in bits lets packed
        // one-bit points fit, so 3 spare bytes hold 24 of them. bitsPerDataPoint must be positive.
        int spaceForDataPoints = bufferSpace - numFixedBytes;
        if (spaceForDataPoints < 0) {
            return 0;
        }
        return Math.min(numDataPoints, (spaceForDataPoints * Byte.SIZE) / bitsPerDataPoint);
    }

    private static Optional<Instant> decodeTime(ByteBuffer srcBuffer, Variation variation)
            throws DecodingException {

        EventTimeVariation eventTimeVariation = variation.eventTimeVariation();
        // A missing or NO_TIME variation reads no bytes. Only absolute time is read, and other
        // time variations stop decoding with a DecodingException.
        if ((eventTimeVariation == null) || (eventTimeVariation == NO_TIME)) {
            return Optional.empty();
        }
        if (eventTimeVariation == ABS_TIME) {
            return Optional.of(AbsoluteTime.decodeAbsoluteTime(srcBuffer));
        }
        throw new DecodingException("EventTimeVariation: " + eventTimeVariation + " not supported.");
    }

    // TODO data point class should only know the data point attributes
    void encode(ByteBuffer destBuffer, Variation variation) {
        Flag.encode(destBuffer, variation, this.flags, this.value);
        encodeValue(destBuffer, variation, this.value);
        encodeTime(destBuffer, variation, this.timestamp);
    }

    private void encodeValue(ByteBuffer destBuffer, Variation variation, Dnp3Value value) {
        DpType.of(value).encode(destBuffer, variation, value);
    }

    private void encodeTime(ByteBuffer destBuffer, Variation variation,
            Optional<Instant> timestamp) {
        EventTimeVariation timeVariation = variation.eventTimeVariation();
        if ((timeVariation == null) || (timeVariation == NO_TIME)) {
            return;
        }

        // A variation with time needs a timestamp, so a point built without one makes this throw
        // an IllegalArgumentException.
        Instant instant = timestamp.orElseThrow(() -> new IllegalArgumentException(
                "Data point has no time field, but shall be encoded in variation with time: "
                        + variation));
        if (timeVariation == ABS_TIME) {
            AbsoluteTime.encode(destBuffer, instant);
        } else {
            throw new AssertionError("Time variation " + timeVariation + " not implemented yet");
        }
    }

    static Collection<List<DataPoint>> splitByStaticGroupAndType(List<DataPoint> points) {
        // The key is a (group, DpType) pair, and SimpleImmutableEntry compares by both key and
        // value, so points share a list only when both match. Each list keeps the input order, but
        // groupingBy does not define the order of the lists themselves.
        return points
                .stream()
                .collect(
                        Collectors.groupingBy(
                                dp ->
                                        new AbstractMap.SimpleImmutableEntry<>(
                                                dp.address().group(),
                                                DpType.of(dp.value()))))
                .values();
    }

    Variation getVariation() {
        DpType dpType = DpType.of(value);
        // The lookup first runs with the boolean false and falls back to true only when that finds
        // nothing. If neither finds a variation, an IllegalArgumentException is thrown.
        return Variation.getStaticVariationFrom(address.group(), dpType, false)
                .orElseGet(
                        () ->
                                Variation.getStaticVariationFrom(address.group(), dpType, true)
                                        .orElseThrow(
                                                () ->
                                                        new IllegalArgumentException(
                                                                "No variation exists for data point: " + this)));
    }

    public DpAddress address() {
        return address;
    }

    public Dnp3Value value() {
        return value;
    }

    public Set<Flag> flags() {
        return flags;
    }

    public Optional<Instant> timestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // The timestamp part concatenates the Optional itself, so it prints as Optional[...].
        return address + ": " + value
                + (flags.isEmpty() ? "" : " " + flags)
                + (timestamp.isPresent() ? " " + timestamp : "");
    }
}
