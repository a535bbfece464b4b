/*
 * Turns each group's event-queue settings into one QueueEventBuffer. PER_GROUP and PER_DATA_POINT
 * requests go straight to the QueueEventBuffer builder, while SHARED requests are pooled and only
 * added in build(), so every add call must come before build.
 */
package com.belvario.dnp3bean.app.config;

import com.belvario.dnp3bean.QueueEventBuffer;
import com.belvario.dnp3bean.StaticGroup;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
  private final List<StaticGroup> sharedBufferGroups = new ArrayList<>();
  private final QueueEventBuffer.Builder eventBufferBuilder = QueueEventBuffer.newBuilder();
  private int sharedBufferCapacity = 0;

  public void add(StaticGroup group, EventQueueType eventQueueType, int capacity) {
    if (eventQueueType == EventQueueType.SHARED) {
      // The shared queue takes the largest capacity any group asks for; groups asking 50 and 100
      // share one queue of 100.
      sharedBufferCapacity = Math.max(capacity, sharedBufferCapacity);
      sharedBufferGroups.add(group);
    } else if (eventQueueType == EventQueueType.PER_GROUP) {
      eventBufferBuilder.groupsQueue(capacity, group);
    } else {
      // PER_DATA_POINT lands here, giving each data point in the group its own queue.
      eventBufferBuilder.dataPointQueues(capacity, group);
    }
  }

  public QueueEventBuffer build() {
    // No shared queue is added when no group asked for one.
    if (sharedBufferGroups.size() > 0) {
      eventBufferBuilder.groupsQueue(sharedBufferCapacity, sharedBufferGroups);
    }
    return eventBufferBuilder.build();
  }
}
