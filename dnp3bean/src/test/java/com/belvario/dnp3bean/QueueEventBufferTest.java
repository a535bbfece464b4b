/*
 * Exercises QueueEventBuffer's capacity and read rules: a full queue drops its oldest event on
 * add, the read methods return events without taking them out, and remove frees places for later
 * adds.
 */
package com.belvario.dnp3bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class QueueEventBufferTest {

  private static Event binary(int index, EventClass eventClass) {
    return new Event(DataPoint.of(StaticGroup.BINARY_INPUT, index, Binary.TRUE), eventClass);
  }

  private static Event analog(int index, EventClass eventClass) {
    return new Event(DataPoint.of(StaticGroup.ANALOG_INPUT, index, AnalogInt32.valueOf(1)),
        eventClass);
  }

  @Test
  void fullQueueDropsOldestAndEventsStayUntilRemoved() {
    // Binary inputs share one queue of two places; each analog input point gets its own queue of
    // one place.
    QueueEventBuffer buffer = QueueEventBuffer.newBuilder()
        .groupsQueue(2, StaticGroup.BINARY_INPUT)
        .dataPointQueues(1, StaticGroup.ANALOG_INPUT)
        .build();
    Event b0 = binary(0, EventClass.CLASS_1);
    Event a0 = analog(0, EventClass.CLASS_1);
    Event b1 = binary(1, EventClass.CLASS_2);
    Event a1 = analog(1, EventClass.CLASS_3);
    Event b2 = binary(2, EventClass.CLASS_1);
    Event a0Again = analog(0, EventClass.CLASS_1);
    buffer.add(List.of(b0, a0, b1, a1));
    // The group queue and the queue of analog 0 are full: each drops its oldest.
    buffer.add(List.of(b2, a0Again));

    assertEquals(List.of(b1, a1, b2, a0Again), buffer.readAll());
    // Of the CLASS_1 events left, b2 and a0Again, a limit of 1 keeps only b2.
    assertEquals(List.of(b2), buffer.readClass(EventClass.CLASS_1, 1));
    assertEquals(List.of(a1, a0Again), buffer.readGroup(StaticGroup.ANALOG_INPUT, -1));
    // Reads leave the events in the buffer; remove takes them out and frees their places.
    buffer.remove(List.of(b1, a0Again));
    Event b3 = binary(3, EventClass.CLASS_1);
    buffer.add(List.of(b3));
    // Only b2 is left in the binary queue, so b3 fits without dropping anything.
    assertEquals(List.of(a1, b2, b3), buffer.readAll());

    // One queue for all groups.
    QueueEventBuffer shared = QueueEventBuffer.newBuilder().allGroupsQueue(1).build();
    // The single place is shared by all groups, so adding a0 pushes out b0.
    shared.add(List.of(b0, a0));
    assertEquals(List.of(a0), shared.readAll());
  }
}
