package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.CollectionsHelper;
import com.google.errorprone.annotations.concurrent.GuardedBy;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * An event buffer of bounded queues: one shared by some groups, or one per data point of a group.
 * A full queue drops its oldest event. Events of a group without a queue are not kept. Thread-safe.
 */
public final class QueueEventBuffer implements EventBuffer {

  private final Object lock = new Object();

  private final Map<StaticGroup, EventQueue> groupQueues;
  private final Map<StaticGroup, Integer> dataPointQueueCapacities;

  @GuardedBy("lock")
  private final Map<DpAddress, EventQueue> dataPointQueues = new HashMap<>();

  /** Every kept event of all queues, in the order added. */
  @GuardedBy("lock")
  private final LinkedHashSet<Event> events = new LinkedHashSet<>();

  private QueueEventBuffer(Builder builder) {
    // Fresh queues, one for each queue of the builder, so two builds share none.
    Map<EventQueue, EventQueue> newQueues = new IdentityHashMap<>();
    groupQueues = new EnumMap<>(StaticGroup.class);
    builder.groupQueues.forEach((group, queue) -> groupQueues.put(
        group, newQueues.computeIfAbsent(queue, q -> new EventQueue(q.capacity))));
    dataPointQueueCapacities = new EnumMap<>(builder.dataPointQueueCapacities);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @GuardedBy("lock")
  private EventQueue queueOf(DpAddress address) {
    Integer capacity = dataPointQueueCapacities.get(address.group());
    if (capacity != null) {
      return dataPointQueues.computeIfAbsent(address, a -> new EventQueue(capacity));
    }
    return groupQueues.get(address.group());
  }

  @Override
  public void add(List<Event> newEvents) {
    synchronized (lock) {
      for (Event event : newEvents) {
        EventQueue queue = queueOf(event.dataPoint().address());
        if (queue == null || queue.capacity == 0) {
          continue;
        }
        if (queue.events.size() == queue.capacity) {
          events.remove(queue.events.peek());
        }
        CollectionsHelper.addToCircularQueue(queue.events, queue.capacity, event);
        events.add(event);
      }
    }
  }

  @Override
  public List<Event> readAll() {
    return read(event -> true, -1);
  }

  @Override
  public List<Event> readClass(EventClass eventClass, int limit) {
    return read(event -> event.eventClass() == eventClass, limit);
  }

  @Override
  public List<Event> readGroup(StaticGroup group, int limit) {
    return read(event -> event.dataPoint().address().group() == group, limit);
  }

  private List<Event> read(Predicate<Event> filter, int limit) {
    synchronized (lock) {
      return events.stream()
          .filter(filter)
          .limit(limit < 0 ? Long.MAX_VALUE : limit)
          .collect(Collectors.toList());
    }
  }

  @Override
  public void remove(List<Event> eventsToRemove) {
    synchronized (lock) {
      for (Event event : eventsToRemove) {
        if (events.remove(event)) {
          queueOf(event.dataPoint().address()).events.remove(event);
        }
      }
    }
  }

  private static final class EventQueue {
    final int capacity;
    final Queue<Event> events = new ArrayDeque<>();

    EventQueue(int capacity) {
      this.capacity = capacity;
    }
  }

  /** A group configured more than once keeps its last configuration. */
  public static final class Builder {
    private final Map<StaticGroup, EventQueue> groupQueues = new EnumMap<>(StaticGroup.class);
    private final Map<StaticGroup, Integer> dataPointQueueCapacities =
        new EnumMap<>(StaticGroup.class);

    private Builder() {}

    /** One queue shared by all groups. */
    public Builder allGroupsQueue(int capacity) {
      return groupsQueue(capacity, StaticGroup.values());
    }

    /** One queue shared by the given groups. */
    public Builder groupsQueue(int capacity, StaticGroup... groups) {
      return groupsQueue(capacity, Arrays.asList(groups));
    }

    public Builder groupsQueue(int capacity, List<StaticGroup> groups) {
      EventQueue queue = new EventQueue(capacity);
      for (StaticGroup group : groups) {
        dataPointQueueCapacities.remove(group);
        groupQueues.put(group, queue);
      }
      return this;
    }

    /** One queue of the given capacity for each data point of the group. */
    public Builder dataPointQueues(int capacity, StaticGroup group) {
      groupQueues.remove(group);
      dataPointQueueCapacities.put(group, capacity);
      return this;
    }

    public QueueEventBuffer build() {
      return new QueueEventBuffer(this);
    }
  }
}
