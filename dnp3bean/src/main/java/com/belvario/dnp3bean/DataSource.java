/*
 * Keeps the configured data points and turns updates into events. A Builder records one
 * StaticDpHolder per group and index, and build() turns each group into a StaticGroupHolder,
 * pairing every analog input with a deadband point in ANALOG_INPUT_DEADBAND. update() validates a
 * batch and stamps missing times. Under a shared lock it lets each point's group holder apply the
 * point and perhaps yield an event, then passes the events to registered listeners. Read
 * sub-requests are dispatched to the group holders, which append their point sub-messages to the
 * caller's response list.
 */
package com.belvario.dnp3bean;

import static com.belvario.dnp3bean.InternalIndication.OBJECT_UNKNOWN;
import static com.belvario.dnp3bean.ObjectsHelper.requireNonNullWithName;
import static com.belvario.dnp3bean.StaticGroup.ANALOG_INPUT;
import static com.belvario.dnp3bean.StaticGroup.ANALOG_INPUT_DEADBAND;
import static com.belvario.dnp3bean.StaticGroup.BINARY_INPUT;
import static com.belvario.dnp3bean.StaticGroup.DOUBLE_BIT_INPUT;
import static com.belvario.dnp3bean.Variation.ANALOG_INPUT_ANY;
import static com.belvario.dnp3bean.Variation.ANALOG_INPUT_EVENT_ANY;
import static com.belvario.dnp3bean.Variation.BINARY_INPUT_EVENT_ANY;
import static com.belvario.dnp3bean.Variation.BINARY_INPUT_WITH_FLAGS;
import static com.belvario.dnp3bean.Variation.DOUBLE_BIT_INPUT_EVENT_ANY;
import static com.belvario.dnp3bean.Variation.DOUBLE_BIT_INPUT_WITH_FLAGS;

import com.belvario.dnp3bean.ReadRequest.ReadAllSubRequest;
import com.belvario.dnp3bean.ReadRequest.ReadRangeSubRequest;
import com.belvario.dnp3bean.ReadRequest.ReadSubRequest;
import com.belvario.dnp3bean.internal.util.CollectionsHelper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DataSource {

    /**
     * Only the constructor fills this map, so the set of groups never changes afterwards. A group
     * is present only if at least one of its points was configured, or if it is the deadband group
     * derived from analog inputs.
     */
    private final Map<StaticGroup, StaticGroupHolder> staticGroupHoldersByGroup =
            new EnumMap<>(StaticGroup.class);

    private final Object lock = new Object();

    private final Set<EventListener> eventListeners = new CopyOnWriteArraySet<>();

    private DataSource(Builder builder) {
        for (var groupAndStaticDpHoldersByIndex : builder.dpsByIndexByGroup.entrySet()) {
            StaticGroup group = groupAndStaticDpHoldersByIndex.getKey();
            // The Builder keeps points in a HashMap by index, whose values have no order of their
            // own, so they pass through CollectionsHelper.asSortedList before becoming the group's
            // list.
            List<StaticDpHolder> dps =
                    CollectionsHelper.asSortedList(groupAndStaticDpHoldersByIndex.getValue().values());

            if (group == ANALOG_INPUT) {
                // Analog inputs are not stored as configured: each is rebuilt with a linked
                // deadband point, and the deadband group is created alongside them.
                addAnalogInputsAndItsDeadbands(dps, builder.deadbandCalculator);
                continue;
            }

            staticGroupHoldersByGroup.put(group, new StaticGroupHolder(dps));
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    interface EventListener {
        void newEvents(List<Event> events);
    }

    /**
     * Adding a listener that is already registered has no effect, because the set rejects equal
     * elements.
     */
    void registerListener(EventListener listener) {
        synchronized (lock) {
            eventListeners.add(listener);
        }
    }

    private void addAnalogInputsAndItsDeadbands(List<StaticDpHolder> analogInputConfigs,
            DeadbandCalculator deadbandCalculator) {
        List<StaticDpHolder> deadbandDpHolders = new ArrayList<>();
        List<StaticDpHolder> analogInputDpHolders = new ArrayList<>();
        for (StaticDpHolder analogInputConfig : analogInputConfigs) {
            // The deadband point takes the same index as its analog input. It has no event class
            // or trigger, a fixed float deadband static variation and no default event variation.
            var deadbandDpHolder =
                    new StaticDpHolder(DpAddress.of(ANALOG_INPUT_DEADBAND,
                            analogInputConfig.address().index()), EventClass.NONE,
                            EventTrigger.NONE, Variation.ANALOG_INPUT_DEADBAND_FLOAT, null);
            deadbandDpHolders.add(deadbandDpHolder);

            // Each analog input holder keeps its configured address, event settings and
            // variations, and it also gets its own deadband holder and the shared calculator.
            analogInputDpHolders.add(new StaticAnalogInputDpHolder(analogInputConfig.address(),
                    analogInputConfig.eventClass(), analogInputConfig.eventTrigger(),
                    analogInputConfig.defaultStaticVariationWithFlags(),
                    analogInputConfig.defaultEventVariation(), deadbandDpHolder,
                    deadbandCalculator));
        }
        // The Builder offers no way to configure deadband points directly, so this put does not
        // overwrite a configured group.
        staticGroupHoldersByGroup.put(ANALOG_INPUT_DEADBAND, new StaticGroupHolder(deadbandDpHolders));
        staticGroupHoldersByGroup.put(ANALOG_INPUT, new StaticGroupHolder(analogInputDpHolders));
    }

    public void update(List<DataPoint> data) {
        requireNonNullWithName(data, "data");

        // An empty list is refused instead of being treated as a no-op.
        if (data.size() == 0) {
            throw new IllegalArgumentException("data point list must not be empty");
        }

        // All points are checked before any holder changes, so one unknown group or index rejects
        // the whole batch without a partial update.
        requireDpsExists(data);

        List<DataPoint> dataWithTime = setTimeIfNotSet(data);

        List<Event> events = new ArrayList<>();
        synchronized (lock) {
            for (DataPoint dp : dataWithTime) {
                Event event = staticGroupHoldersByGroup.get(dp.address().group())
                        .updateAndGetEvent(dp);

                if (event != null) {
                    events.add(event);
                }
            }
        }

        // The listener set is copied on write, so it is iterated without the lock. Listeners are
        // told only when at least one event arose, and all get the same list.
        for (EventListener listener : eventListeners) {
            if (events.size() > 0) {
                listener.newEvents(events);
            }
        }
    }

    public void update(DataPoint first, DataPoint... rest) {
        requireNonNullWithName(first, "first");
        // Because first is required, the combined list cannot be empty.
        update(CollectionsHelper.varargsToList(first, rest));
    }

    private List<DataPoint> setTimeIfNotSet(List<DataPoint> data) {
        // When every point already carries a time, the same list is returned unchanged.
        if (data.stream().allMatch(dp -> dp.timestamp().isPresent())) {
            return data;
        }

        List<DataPoint> correctedData = new ArrayList<>(data.size());
        // One Instant.now() is shared by every point that lacks a time, so three untimed points in
        // one call get identical timestamps, while points with their own time keep it. Rebuilding
        // through DataPoint.of runs its flag and type checks again.
        Instant timestamp = Instant.now();
        for (DataPoint dp : data) {
            correctedData.add(dp.timestamp().isPresent() ? dp
                    : DataPoint.of(dp.address(), dp.value(), timestamp, dp.flags()));
        }
        return correctedData;
    }

    private void requireDpsExists(List<DataPoint> data) {
        for (DataPoint dp : data) {
            StaticGroupHolder staticGroupHolder = staticGroupHoldersByGroup.get(dp.address().group());
            if (staticGroupHolder == null) {
                throw new IllegalArgumentException("No data point in group " + dp.address().group() + " exists.");
            }

            // The group holder checks the index, because a configured group need not contain every
            // index.
            if (!staticGroupHolder.validIndex(dp.address().index())) {
                throw new IllegalArgumentException("Group " + dp.address().group() + " does not contain a data point with index " + dp.address().index());
            }
        }
    }

    void handleStaticReadSubRequests(List<PointMessage.PointSubMessage> readSubResponses,
            List<ReadRequest.ReadSubRequest> staticReadSubRequests) throws RequestHandlingException {

        // Sub-requests are handled in order and their responses are appended. A failure stops at
        // that sub-request, and earlier responses stay in the list.
        for (ReadRequest.ReadSubRequest readSubRequest : staticReadSubRequests) {
            handleStaticReadSubRequest(readSubRequest, readSubResponses);
        }
    }

    void addEventResponses(List<PointMessage.PointSubMessage> readSubResponses, StaticGroup group,
            List<DataPoint> events, Variation variation) {
        // The group must have a holder, since get() returns null for an unconfigured group.
        staticGroupHoldersByGroup.get(group)
                .addEventResponses(readSubResponses, events, variation);
    }

    private void handleStaticReadSubRequest(ReadSubRequest readSubRequest,
            List<PointMessage.PointSubMessage> readSubResponses) throws RequestHandlingException {

        if (readSubRequest instanceof ReadAllSubRequest) {
            ReadAllSubRequest readAllSubRequest = (ReadAllSubRequest) readSubRequest;
            // Only the read-all form with qualifier 0x06 is served. Other read-all forms fail with
            // OBJECT_UNKNOWN, as does a variation that does not support 0x06.
            if (!readAllSubRequest.isReadAllWoLimit0x06()) {
                throw new RequestHandlingException("Limit reads are not supported yet",
                        OBJECT_UNKNOWN);
            }
            if (!readSubRequest.variation.supportsReadAllWoLimit0x06()) {
                throw new RequestHandlingException(
                        "Read all wo limit (qualifier code 0x06) not supported for this variation: "
                                + readSubRequest.variation, OBJECT_UNKNOWN);
            }

            if (readAllSubRequest.variation == Variation.CLASS_0) {
                // Every configured group contributes, in StaticGroup declaration order because
                // EnumMap iterates that way.
                for (StaticGroupHolder staticGroupHolder : staticGroupHoldersByGroup.values()) {
                    staticGroupHolder.readAllClass0(readSubResponses);
                }
            } else if (readSubRequest.variation.isAnyVariation()) {
                // An any-variation read leaves the choice of variation to the group holder, while
                // a specific variation is passed down for the holder to use.
                requireStaticGroupHolder(readSubRequest.variation)
                        .readAllAnyVar(readSubResponses);
            } else {
                requireStaticGroupHolder(readSubRequest.variation)
                        .readAllSpecificVar(readSubResponses, readSubRequest.variation);
            }

            return;
        }


        if (readSubRequest instanceof ReadRangeSubRequest) {
            ReadRangeSubRequest readRangeSubRequest = (ReadRangeSubRequest) readSubRequest;
            Variation variation = readRangeSubRequest.variation;
            // Range reads follow the same any-or-specific split, and class, event and indexless
            // variations are refused for ranges.
            if (variation.isAnyVariation()) {
                requireStaticGroupHolder(readRangeSubRequest.variation)
                        .readRangeAnyVar(readSubResponses, readRangeSubRequest.start(),
                                readRangeSubRequest.stop());
            } else if (variation.isClassVariation() || variation.isEvent() || variation.isIndexless()) {
                throw new RequestHandlingException(
                        "Read range of this variation is not supported: "
                                + readSubRequest.variation, OBJECT_UNKNOWN);
            } else {
                requireStaticGroupHolder(readRangeSubRequest.variation)
                        .readRangeSpecificVar(readSubResponses, readRangeSubRequest.start(),
                                readRangeSubRequest.stop(), variation);
            }
            return;
        }

        // Any other sub-request type ends up here and is reported as OBJECT_UNKNOWN.
        throw new RequestHandlingException(
                "Unsupported read sub-request type: " + readSubRequest.getClass().getSimpleName(),
                OBJECT_UNKNOWN);
    }

    /** A group that was never configured has no holder; its read is answered OBJECT_UNKNOWN. */
    private StaticGroupHolder requireStaticGroupHolder(Variation variation)
            throws RequestHandlingException {
        StaticGroupHolder staticGroupHolder = staticGroupHoldersByGroup.get(variation.staticGroup());
        if (staticGroupHolder == null) {
            throw new RequestHandlingException(
                    "No data point in group " + variation.staticGroup() + " exists.", OBJECT_UNKNOWN);
        }
        return staticGroupHolder;
    }

    /**
     * Stored with each point and passed on to its holder; deadband points always use NONE.
     */
    public enum EventTrigger {
        DATA_CHANGE,
        DATA_OR_QUALITY_CHANGE,
        DATA_UPDATE,
        NONE,
    }

    public static class Builder {
        /**
         * Maps group to index to holder. A group appears only once a point is added to it, and the
         * index key allows one point per index.
         */
        private final Map<StaticGroup, Map<Integer, StaticDpHolder>> dpsByIndexByGroup =
                new EnumMap<>(StaticGroup.class);

        /**
         * By default, the check is true when the new value differs from the last event value by
         * strictly more than the deadband. With a deadband of 0.5 and a last value of 10.0, 10.6
         * passes and 10.5 does not.
         */
        private DeadbandCalculator deadbandCalculator = Builder::exceedsFixedDeadband;

        private Builder() {
        }

        private static boolean exceedsFixedDeadband(double newValue, double lastEventValue,
                double deadband) {
            return Math.abs(newValue - lastEventValue) > deadband;
        }

        private static Variation requireValidNonDefaultVariation(Variation variation, String argName,
                int groupNum) {
            requireNonNullWithName(variation, argName);
            // ANY variations are refused as defaults. The group number check catches a variation
            // from the wrong group, such as a binary event variation given to analogInput.
            if (variation.isAnyVariation()) {
                throw new IllegalArgumentException(argName + ": " + variation
                        + " is not a valid variation. 'ANY' variations are not allowed.");
            }
            if (variation.groupNumber() != groupNum) {
                throw new IllegalArgumentException(
                        argName + " is not a not a variation of group " + groupNum + ": "
                                + variation);
            }
            return variation;
        }

        public Builder deadbandCalculator(DeadbandCalculator calculator) {
            this.deadbandCalculator = calculator;
            return this;
        }

        public Builder binaryInput(int index, EventClass eventClass, EventTrigger eventTrigger,
                Variation defaultEventVariation) {
            requireValidNonDefaultVariation(defaultEventVariation, "defaultEventVariation",
                    BINARY_INPUT_EVENT_ANY.groupNumber());
            // Binary inputs always use BINARY_INPUT_WITH_FLAGS as the static variation; only the
            // event default is the caller's choice.
            return addInputDataPoint(DpAddress.of(BINARY_INPUT, index), eventClass, eventTrigger,
                    BINARY_INPUT_WITH_FLAGS, defaultEventVariation);
        }

        public Builder doubleBitInput(int index, EventClass eventClass, EventTrigger eventTrigger,
                Variation defaultEventVariation) {
            requireValidNonDefaultVariation(defaultEventVariation, "defaultEventVariation",
                    DOUBLE_BIT_INPUT_EVENT_ANY.groupNumber());
            return addInputDataPoint(DpAddress.of(DOUBLE_BIT_INPUT, index), eventClass, eventTrigger,
                    DOUBLE_BIT_INPUT_WITH_FLAGS, defaultEventVariation);
        }

        public Builder analogInput(int index, EventClass eventClass, EventTrigger eventTrigger,
                Variation defaultStaticVariation, Variation defaultEventVariation) {
            // Analog inputs are the only points whose static variation can be set. Each default is
            // checked against its own group number: the static one against ANALOG_INPUT_ANY and
            // the event one against ANALOG_INPUT_EVENT_ANY.
            requireValidNonDefaultVariation(defaultStaticVariation, "defaultStaticVariation",
                    ANALOG_INPUT_ANY.groupNumber());
            requireValidNonDefaultVariation(defaultEventVariation, "defaultEventVariation",
                    ANALOG_INPUT_EVENT_ANY.groupNumber());
            return addInputDataPoint(DpAddress.of(ANALOG_INPUT, index), eventClass, eventTrigger,
                    defaultStaticVariation, defaultEventVariation);
        }

        private Builder addInputDataPoint(DpAddress address, EventClass eventClass,
                EventTrigger eventTrigger, Variation defaultStaticVariation,
                Variation defaultEventVariation) {
            requireNonNullWithName(address, "address");
            StaticGroup group = address.group();
            int index = address.index();
            requireNonNullWithName(eventClass, "eventClass");
            requireNonNullWithName(eventTrigger, "eventTrigger");

            // The group's map is created on first use, so a group gets a holder at build time only
            // if this method ran for it.
            Map<Integer, StaticDpHolder> dpsByIndex =
                    dpsByIndexByGroup.computeIfAbsent(group, g -> new HashMap<>());

            // Each index may be configured only once per group; a duplicate is rejected when it is
            // added rather than overwriting the earlier one.
            if (dpsByIndex.containsKey(index)) {
                throw new IllegalArgumentException(group + " with index " + index + " already exists.");
            }

            dpsByIndex.put(index, new StaticDpHolder(address, eventClass, eventTrigger,
                    defaultStaticVariation, defaultEventVariation));

            return this;
        }

        public DataSource build() {
            // The configured holders are not copied. Non-analog groups use the Builder's
            // StaticDpHolder objects directly, while analog inputs are rebuilt as new
            // StaticAnalogInputDpHolder objects.
            return new DataSource(this);
        }
    }
}
