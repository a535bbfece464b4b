package com.belvario.dnp3bean;

import java.util.List;

/**
 * Holds the outstation's events until they are removed after the master confirmed them. Lists are
 * in the order the events were added; a limit below 0 means no limit.
 */
public interface EventBuffer {

  void add(List<Event> events);

  List<Event> readAll();

  List<Event> readClass(EventClass eventClass, int limit);

  List<Event> readGroup(StaticGroup group, int limit);

  void remove(List<Event> events);
}
