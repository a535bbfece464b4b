/*
 * Holds the configuration of an analog input group and its data points, and applies it to a data
 * source, an event buffer and an initial data list. The group constructor replaces null arguments
 * with defaults. Each data point keeps null for any field it leaves unset. configureDataSource and
 * addInitData then walk the data points in list order and use the group value wherever a point's
 * value is null, so a point override always wins. configureBuffer uses only group-level queue
 * settings.
 */
package com.belvario.dnp3bean.app.config;

import static com.belvario.dnp3bean.ObjectsHelper.checkClosedRange;
import static com.belvario.dnp3bean.ObjectsHelper.requireNonNullElse;
import static com.belvario.dnp3bean.app.config.CfgValidation.getGrpVar;

import com.belvario.dnp3bean.AnalogFloat;
import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.DataSource;
import com.belvario.dnp3bean.DataSource.EventTrigger;
import com.belvario.dnp3bean.DpAddress;
import com.belvario.dnp3bean.EventClass;
import com.belvario.dnp3bean.Flag;
import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.Variation;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Value;

import java.util.List;
import java.util.Set;

/**
 * Configuration class for an Analog Input Object Group.
 * <p>
 * Default static and event variations can be set here or overridden on {@link AnalogInputDpCfg}.
 */
@Value
public class AnalogInputGrpCfg implements GrpCfg
{
    /**
     * Group numbers come from the catch-all variations and are passed to CfgValidation with each
     * variation number, static ones against the static group and event ones against the event
     * group.
     */
    private static final int STATIC_GROUP = Variation.ANALOG_INPUT_ANY.groupNumber();
    /**
     * Fallback used when the group config gives no static variation; data points without their own
     * variation inherit the group's resolved value.
     */
    private static final int DEFAULT_DEFAULT_STATIC_VARIATION = Variation.ANALOG_INPUT_INT32_NO_FLAGS.variationNumber();

    private static final int EVENT_GROUP = Variation.ANALOG_INPUT_EVENT_ANY.groupNumber();
    private static final int DEFAULT_DEFAULT_EVENT_VARIATION = Variation.ANALOG_INPUT_EVENT_INT32_WITH_TIME.variationNumber();

    /**
     * Both group and point init flags are validated against this analog flag set.
     */
    private static final Set<Flag> VALID_INIT_FLAGS = Flag.ANALOG_FLAGS;

    EventClass eventClass;

    EventTrigger eventTrigger;

    EventQueueType eventQueueType;

    /**
     * Resolved from the queue type when null; it sizes the single buffer entry for the whole
     * group, not per point.
     */
    int eventQueueCapacity;

    int defaultStaticVariation;

    int defaultEventVariation;

    double initValue;

    Set<Flag> initFlags;

    List<AnalogInputDpCfg> dataPoints;

    double deadband;

    public AnalogInputGrpCfg(EventClass eventClass,
                             EventTrigger eventTrigger,
                             EventQueueType eventQueueType,
                             Integer capacity,
                             Integer defaultStaticVariation,
                             Integer defaultEventVariation,
                             Double initVal,
                             Set<Flag> initFlags,
                             Double deadband,
                             List<AnalogInputDpCfg> dpCfgs)
    {
        // Null arguments fall back to defaults, so an empty JSON group still yields class 1 events
        // on data or quality change with a per-group queue.
        this.eventClass = requireNonNullElse(eventClass, EventClass.CLASS_1);
        this.eventTrigger = requireNonNullElse(eventTrigger, EventTrigger.DATA_OR_QUALITY_CHANGE);
        this.eventQueueType = requireNonNullElse(eventQueueType, EventQueueType.PER_GROUP);
        // Must follow the eventQueueType assignment, because a null capacity takes its default from
        // the resolved queue type.
        this.eventQueueCapacity = CfgValidation.requireValidCapacity(this.eventQueueType, capacity);
        // A null variation becomes the default; a given one is validated against the static group
        // instead of being replaced.
        this.defaultStaticVariation = CfgValidation.requireValidVarWithDefault(
                defaultStaticVariation, STATIC_GROUP, DEFAULT_DEFAULT_STATIC_VARIATION);
        this.defaultEventVariation = CfgValidation.requireValidVarWithDefault(
                defaultEventVariation, EVENT_GROUP, DEFAULT_DEFAULT_EVENT_VARIATION);
        // Stored as double but narrowed to float in addInitData.
        this.initValue = requireNonNullElse(initVal, 0.0);
        this.initFlags = CfgValidation.requireValidInitFlagsOrDefault(initFlags, VALID_INIT_FLAGS);
        this.deadband = requireNonNullElse(deadband, 0.0);
        // A null list becomes empty, so both data-point loops simply do nothing.
        this.dataPoints = CfgValidation.getOrEmpty(dpCfgs);
    }

    /**
     * Configures the contained data points, falling back to this group's settings where a data point has none.
     *
     * @param dataSourceBuilder the {@link DataSource.Builder} being configured by this
     */
    @Override
    public void configureDataSource(DataSource.Builder dataSourceBuilder)
    {
        for (AnalogInputDpCfg dpCfg: dataPoints)
        {
            // Each setting resolves point-first, for example a point with a null event class in a
            // group set to class 2 is registered as class 2.
            dataSourceBuilder.analogInput(dpCfg.getIndex(),
                                          requireNonNullElse(dpCfg.getEventClass(), eventClass),
                                          requireNonNullElse(dpCfg.getEventTrigger(), eventTrigger),
                                          getGrpVar(STATIC_GROUP,
                                                    dpCfg.defaultStaticVariation,
                                                    defaultStaticVariation),
                                          getGrpVar(EVENT_GROUP,
                                                    dpCfg.defaultEventVariation,
                                                    defaultEventVariation));
        }
    }

    /**
     * Configures the {@link BufferBuilder} for this group.
     *
     * @param bufferBuilder the {@link BufferBuilder} being configured by this
     */
    @Override
    public void configureBuffer(BufferBuilder bufferBuilder)
    {
        // One entry covers all points of the group, whatever their count.
        bufferBuilder
                .add(StaticGroup.ANALOG_INPUT, eventQueueType, eventQueueCapacity);
    }

    /**
     * Adds the initial value and the deadband of each data point of this group to the given list.
     *
     * @param data the List with data being added
     */
    @SuppressWarnings("deprecation")
    @Override
    public void addInitData(List<DataPoint> data)
    {
        for (AnalogInputDpCfg dpCfg: dataPoints)
        {
            // Every point contributes two entries, its value and its deadband; with initVal null
            // and group initValue 5.0 the value becomes 5.0f with the resolved flags.
            data.add(DataPoint.of(StaticGroup.ANALOG_INPUT,
                                  dpCfg.getIndex(),
                                  AnalogFloat.valueOf((float) requireNonNullElse(dpCfg.getInitVal(), initValue)),
                                  requireNonNullElse(dpCfg.initFlags, initFlags)));
            // The deadband is addressed at the same index under the deadband group, so value and
            // deadband pair up by index.
            data.add(DataPoint.of(DpAddress.of(StaticGroup.ANALOG_INPUT_DEADBAND, dpCfg.index),
                                  AnalogFloat.valueOf((float) requireNonNullElse(dpCfg.getDeadband(), deadband))));
        }
    }

    /**
     * Represents the configuration for an Analog Input data point.
     */
    @Value
    public static class AnalogInputDpCfg implements DpCfg
    {
        /**
         * Required in JSON and checked to lie in 0 to 65535 inclusive, so 65536 is rejected.
         */
        int index;

        EventClass eventClass;

        EventTrigger eventTrigger;

        /**
         * Nullable: null means inherit the group's default variation.
         */
        Integer defaultStaticVariation;

        Integer defaultEventVariation;

        Double initVal;

        Set<Flag> initFlags;

        Double deadband;

        @SuppressWarnings("MagicNumber")
        public AnalogInputDpCfg(@JsonProperty(required = true) int index,
                                EventClass eventClass,
                                EventTrigger eventTrigger,
                                Integer defaultStaticVariation,
                                Integer defaultEventVariation,
                                Double initVal,
                                Set<Flag> initFlags,
                                Double deadband)
        {
            // Range matches a 16-bit point index, for example -1 or 0x10000 fail the check.
            this.index = checkClosedRange(index, 0, 0xFFFF, "index");
            this.eventClass = eventClass;
            this.eventTrigger = eventTrigger;
            // Unlike the group constructor, null is kept here so configureDataSource can tell an
            // unset point value from an explicit one.
            this.defaultStaticVariation = CfgValidation.requireValidVarOrNull(defaultStaticVariation,
                                                                      STATIC_GROUP);
            this.defaultEventVariation = CfgValidation.requireValidVarOrNull(defaultEventVariation,
                                                                     EVENT_GROUP);
            this.initVal = initVal;
            // Null flags stay null and are replaced by the group flags when initial data is built.
            this.initFlags = CfgValidation.requireValidInitFlagsOrNull(initFlags, VALID_INIT_FLAGS);
            this.deadband = deadband;
        }
    }

}
