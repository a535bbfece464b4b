/*
 * Checks when a DataSource turns point updates into events. A listener registered on the source
 * collects every event list it is given, and each test feeds updates and checks which indexes, or
 * how many events, came out. Updates build on each other, so each expectation depends on the state
 * the previous update left.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvario.dnp3bean.DataSource.EventTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class DataSourceEventTest {

  /**
   * Filled by the listener registered in each test; update clears it first, so it holds only the
   * events of one call.
   */
  private final List<Event> events = new ArrayList<>();

  /** Returns the indexes of the events the update gave. */
  private List<Integer> update(DataSource dataSource, List<DataPoint> points) {
    events.clear();
    dataSource.update(points);
    return events.stream().map(e -> e.dataPoint().address().index()).collect(Collectors.toList());
  }

  /**
   * Five points, indexes 0 to 4, all with the same value and flags, so only each input's trigger
   * and class decide whether it gives an event.
   */
  private static List<DataPoint> binaries(boolean value, Flag... flags) {
    List<DataPoint> points = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      points.add(DataPoint.of(StaticGroup.BINARY_INPUT, i, Binary.valueOf(value), flags));
    }
    return points;
  }

  @Test
  void eachTriggerAndClassDecidesWhichUpdatesAreEvents() {
    Variation var = Variation.BINARY_INPUT_EVENT_WITH_ABS_TIME;
    // Inputs 3 and 4 never appear in any expected list: a NONE trigger or a NONE class stops each
    // of them from giving events, whatever changes.
    DataSource dataSource = DataSource.newBuilder()
        .binaryInput(0, EventClass.CLASS_1, EventTrigger.DATA_CHANGE, var)
        .binaryInput(1, EventClass.CLASS_1, EventTrigger.DATA_OR_QUALITY_CHANGE, var)
        .binaryInput(2, EventClass.CLASS_1, EventTrigger.DATA_UPDATE, var)
        .binaryInput(3, EventClass.CLASS_1, EventTrigger.NONE, var)
        .binaryInput(4, EventClass.NONE, EventTrigger.DATA_UPDATE, var)
        .build();
    dataSource.registerListener(events::addAll);

    // Same value and flags as the initial point: only an update trigger fires.
    assertEquals(List.of(2), update(dataSource, binaries(false)));
    // Flags change.
    assertEquals(List.of(1, 2), update(dataSource, binaries(false, Flag.OFFLINE)));
    // Value changes.
    assertEquals(List.of(0, 1, 2), update(dataSource, binaries(true, Flag.OFFLINE)));
  }

  @Test
  void analogValueChangeCountsWhenBeyondDeadbandOfLastEventValue() {
    DataSource dataSource = DataSource.newBuilder()
        .analogInput(0, EventClass.CLASS_2, EventTrigger.DATA_CHANGE,
            Variation.ANALOG_INPUT_FLOAT_WITH_FLAGS, Variation.ANALOG_INPUT_EVENT_INT32_WITH_TIME)
        .build();
    dataSource.registerListener(events::addAll);
    // The deadband is set through the same update call as data, as an ANALOG_INPUT_DEADBAND point
    // at the same index; update clears whatever this call puts in events.
    dataSource.update(DataPoint.of(StaticGroup.ANALOG_INPUT_DEADBAND, 0, AnalogFloat.valueOf(0.5f)));

    List<Integer> eventCounts = new ArrayList<>();
    for (double value : new double[] {10.0, 10.5, 10.4, 10.8, 10.4}) {
      eventCounts.add(update(dataSource,
          List.of(DataPoint.of(StaticGroup.ANALOG_INPUT, 0, AnalogDouble.valueOf(value)))).size());
    }
    // 10.5 is not more than 0.5 from 10.0; 10.8 is compared with 10.0, the last event's value, not
    // with 10.4; 10.4 is within 0.5 of 10.8.
    assertEquals(List.of(1, 0, 0, 1, 0), eventCounts);
  }
}
