package com.belvario.dnp3bean;

import com.belvario.dnp3bean.DataSource.EventTrigger;

/**
 * Holds the current value of one static point and decides, by its event trigger and class, which
 * updates become events. Updates run under the data source's lock; reads may come from another
 * thread, hence the volatile point.
 */
class StaticDpHolder implements Comparable<StaticDpHolder> {

  private final DpAddress address;
  private final EventClass eventClass;
  private final EventTrigger eventTrigger;
  private final Variation defaultStaticVariationWithFlags;
  private final Variation defaultEventVariation;
  private volatile DataPoint dataPoint;

  StaticDpHolder(
      DpAddress address,
      EventClass eventClass,
      EventTrigger eventTrigger,
      Variation defaultStaticVariation,
      Variation defaultEventVariation) {
    this.address = address;
    this.eventClass = eventClass;
    this.eventTrigger = eventTrigger;
    this.defaultStaticVariationWithFlags = defaultStaticVariation.getVariationPreferablyWithFlags();
    this.defaultEventVariation = defaultEventVariation;
    // Until the first update the point holds its type's default value.
    this.dataPoint = DataPoint.of(address, defaultStaticVariation.dpType().getDefaultValue());
  }

  DpAddress address() {
    return address;
  }

  int index() {
    return address.index();
  }

  EventClass eventClass() {
    return eventClass;
  }

  EventTrigger eventTrigger() {
    return eventTrigger;
  }

  Variation defaultStaticVariationWithFlags() {
    return defaultStaticVariationWithFlags;
  }

  Variation defaultEventVariation() {
    return defaultEventVariation;
  }

  DataPoint dataPoint() {
    return dataPoint;
  }

  /** Stores the point and returns the event it gives, or null when it gives none. */
  Event setDataPoint(DataPoint newDataPoint) {
    DataPoint oldDataPoint = dataPoint;
    dataPoint = newDataPoint;
    if (eventClass == EventClass.NONE || !triggersEvent(oldDataPoint, newDataPoint)) {
      return null;
    }
    return new Event(newDataPoint, eventClass);
  }

  private boolean triggersEvent(DataPoint oldDataPoint, DataPoint newDataPoint) {
    switch (eventTrigger) {
      case DATA_CHANGE:
        return valueChanged(oldDataPoint, newDataPoint);
      case DATA_OR_QUALITY_CHANGE:
        return valueChanged(oldDataPoint, newDataPoint)
            || !oldDataPoint.flags().equals(newDataPoint.flags());
      case DATA_UPDATE:
        return true;
      default:
        return false;
    }
  }

  boolean valueChanged(DataPoint oldDataPoint, DataPoint newDataPoint) {
    return !oldDataPoint.value().equals(newDataPoint.value());
  }

  @Override
  public int compareTo(StaticDpHolder other) {
    return Integer.compare(index(), other.index());
  }
}
