package com.belvario.dnp3bean;

/** A data point change kept in the event buffer until the master confirms it. */
public final class Event {

  private final DataPoint dataPoint;
  private final EventClass eventClass;

  Event(DataPoint dataPoint, EventClass eventClass) {
    this.dataPoint = dataPoint;
    this.eventClass = eventClass;
  }

  public DataPoint dataPoint() {
    return dataPoint;
  }

  public EventClass eventClass() {
    return eventClass;
  }
}
