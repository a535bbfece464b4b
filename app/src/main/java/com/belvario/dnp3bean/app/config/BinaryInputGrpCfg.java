package com.belvario.dnp3bean.app.config;

import static com.belvario.dnp3bean.ObjectsHelper.checkClosedRange;
import static com.belvario.dnp3bean.ObjectsHelper.requireNonNullElse;
import static com.belvario.dnp3bean.app.config.CfgValidation.getGrpVar;
import static com.belvario.dnp3bean.app.config.CfgValidation.getOrEmpty;
import static com.belvario.dnp3bean.app.config.CfgValidation.requireValidCapacity;
import static com.belvario.dnp3bean.app.config.CfgValidation.requireValidInitFlagsOrDefault;
import static com.belvario.dnp3bean.app.config.CfgValidation.requireValidInitFlagsOrNull;
import static com.belvario.dnp3bean.app.config.CfgValidation.requireValidVarOrNull;
import static com.belvario.dnp3bean.app.config.CfgValidation.requireValidVarWithDefault;

import com.belvario.dnp3bean.Binary;
import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.DataSource;
import com.belvario.dnp3bean.DataSource.EventTrigger;
import com.belvario.dnp3bean.EventClass;
import com.belvario.dnp3bean.Flag;
import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.Variation;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** Static behavior config for binary inputs. */
@Getter
@EqualsAndHashCode
@ToString
public final class BinaryInputGrpCfg implements GrpCfg {
  /**
   * Event variations for the group and for every data point are checked against this group number,
   * so a data point cannot name a static variation.
   */
  private static final int EVENT_GROUP = Variation.BINARY_INPUT_EVENT_ANY.groupNumber();
  /**
   * Used when the config gives no defaultEventVariation; it is still run through requireValidVar
   * like any given value.
   */
  private static final int DEFAULT_DEFAULT_EVENT_VARIATION =
      Variation.BINARY_INPUT_EVENT_WITH_ABS_TIME.variationNumber();
  /**
   * Both the group and per data point initFlags must be a subset of this set, or construction
   * throws.
   */
  private static final Set<Flag> VALID_INIT_FLAGS = Flag.BINARY_INPUT_FLAGS;

  private final EventClass eventClass;
  private final DataSource.EventTrigger eventTrigger;
  private final EventQueueType eventQueueType;
  private final int eventQueueCapacity;
  private final int defaultEventVariation;
  private final boolean initValue;
  private final Set<Flag> initFlags;
  private final List<BinaryInputDpCfg> dataPoints;

  /**
   * Constructor for the Jackson deserializer. Sets default values and validates those
   * properties as needed including that specified values are within allowed ranges.
   *
   * @param eventClass what event class to assign to data points with events ({@code null} -> {@link
   *     EventClass#CLASS_1})
   * @param eventTrigger when to generate an event for data point ({@code null} -> {@link
   *     DataSource.EventTrigger#DATA_OR_QUALITY_CHANGE})
   * @param eventQueueType what type of event queue to use ({@code null} -> {@link
   *     EventQueueType#PER_GROUP})
   * @param capacity max number of events in the queue(s) ({@code null} -> default per {@link
   *     EventQueueType})
   * @param defaultEventVariation default event variation for static data ({@code null} -> {@link
   *     #DEFAULT_DEFAULT_EVENT_VARIATION})
   * @param initVal default value of the binary inputs unless overridden by a data point ({@code
   *     null} meaning false)
   * @param initFlags initial flags for all binary inputs unless overridden by the data point
   * @param dpCfgs per-data point configuration ({@code null} -> none)
   */
  public BinaryInputGrpCfg(
      EventClass eventClass,
      EventTrigger eventTrigger,
      EventQueueType eventQueueType,
      Integer capacity,
      Integer defaultEventVariation,
      Boolean initVal,
      Set<Flag> initFlags,
      List<BinaryInputDpCfg> dpCfgs) {
    this.eventClass = requireNonNullElse(eventClass, EventClass.CLASS_1);
    this.eventTrigger = requireNonNullElse(eventTrigger, EventTrigger.DATA_OR_QUALITY_CHANGE);
    this.eventQueueType = requireNonNullElse(eventQueueType, EventQueueType.PER_GROUP);
    // Must follow the eventQueueType assignment, because a null capacity takes its default from
    // the resolved queue type (1 for PER_DATA_POINT, 100 otherwise).
    this.eventQueueCapacity = requireValidCapacity(this.eventQueueType, capacity);
    this.defaultEventVariation =
        requireValidVarWithDefault(
            defaultEventVariation, EVENT_GROUP, DEFAULT_DEFAULT_EVENT_VARIATION);
    this.initValue = requireNonNullElse(initVal, false);
    // A null set becomes the shared default of only OFFLINE, not an empty set.
    this.initFlags = requireValidInitFlagsOrDefault(initFlags, VALID_INIT_FLAGS);
    // A null list becomes an empty list, so the loops below never see null.
    this.dataPoints = getOrEmpty(dpCfgs);
  }

  @Override
  public void configureDataSource(DataSource.Builder dataSourceBuilder) {
    // Each data point falls back field by field to the group value; a data point that sets only
    // eventClass still inherits trigger and variation.
    for (BinaryInputDpCfg dpCfg : dataPoints) {
      dataSourceBuilder.binaryInput(
          dpCfg.getIndex(),
          requireNonNullElse(dpCfg.getEventClass(), eventClass),
          requireNonNullElse(dpCfg.getEventTrigger(), eventTrigger),
          getGrpVar(EVENT_GROUP, dpCfg.defaultEventVariation, defaultEventVariation));
    }
  }

  @Override
  public void configureBuffer(BufferBuilder bufferBuilder) {
    // One call for the whole group; BufferBuilder decides from the queue type whether this becomes
    // a group, shared or per data point queue.
    bufferBuilder.add(StaticGroup.BINARY_INPUT, eventQueueType, eventQueueCapacity);
  }

  @Override
  public void addInitData(List<DataPoint> data) {
    for (BinaryInputDpCfg dpCfg : dataPoints) {
      // The initial value and flags are resolved separately, so a data point can override only one
      // of them.
      data.add(
          DataPoint.of(
              StaticGroup.BINARY_INPUT,
              dpCfg.getIndex(),
              Binary.valueOf(requireNonNullElse(dpCfg.getInitVal(), initValue)),
              requireNonNullElse(dpCfg.initFlags, initFlags)));
    }
  }

  @Getter
  @EqualsAndHashCode
  @ToString
  public static final class BinaryInputDpCfg implements DpCfg {
    /**
     * Bounded to 0..65535; duplicate indices are not rejected here.
     */
    private final int index;
    private final EventClass eventClass;
    private final DataSource.EventTrigger eventTrigger;
    /**
     * Boxed so that null can mean "use the group's value"; a given value must be a valid, non zero
     * variation of EVENT_GROUP.
     */
    private final Integer defaultEventVariation;
    private final Boolean initVal;
    private final Set<Flag> initFlags;

    /**
     * Constructor for the Jackson deserializer. Validates those properties as needed
     * including that specified values are within allowed ranges.
     *
     * @param index data point index
     * @param eventClass what event class to assign to the data point ({@code null} -> the group's
     *     value)
     * @param eventTrigger when to generate an event for data point ({@code null} -> the group's
     *     value)
     * @param defaultEventVariation default event variation for static data ({@code null} -> the
     *     group's value)
     * @param initVal initial value of the binary input ({@code null} -> the group's value)
     * @param initFlags initial flags of the binary input ({@code null} -> the group's value)
     */
    public BinaryInputDpCfg(
        @JsonProperty(required = true) int index,
        EventClass eventClass,
        EventTrigger eventTrigger,
        Integer defaultEventVariation,
        Boolean initVal,
        Set<Flag> initFlags) {
      // A missing index fails in Jackson through required = true, because a primitive int would
      // otherwise default to 0.
      this.index = checkClosedRange(index, 0, 65535, "index");
      this.eventClass = eventClass; // null signals use the group's value
      this.eventTrigger = eventTrigger; // null signals use the group's value
      this.defaultEventVariation =
          requireValidVarOrNull(defaultEventVariation, BinaryInputGrpCfg.EVENT_GROUP);
      this.initVal = initVal;
      this.initFlags = requireValidInitFlagsOrNull(initFlags, BinaryInputGrpCfg.VALID_INIT_FLAGS);
    }
  }
}
