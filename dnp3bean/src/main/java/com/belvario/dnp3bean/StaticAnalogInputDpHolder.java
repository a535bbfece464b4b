package com.belvario.dnp3bean;

import com.belvario.dnp3bean.DataSource.EventTrigger;

/**
 * An analog input whose value changes count only when the deadband calculator says the new value
 * is far enough from the value of the last event; the deadband is the value of the deadband point
 * at the same index.
 */
final class StaticAnalogInputDpHolder extends StaticDpHolder {

  private final StaticDpHolder deadbandDpHolder;
  private final DeadbandCalculator deadbandCalculator;
  private double lastEventValue;

  StaticAnalogInputDpHolder(
      DpAddress address,
      EventClass eventClass,
      EventTrigger eventTrigger,
      Variation defaultStaticVariation,
      Variation defaultEventVariation,
      StaticDpHolder deadbandDpHolder,
      DeadbandCalculator deadbandCalculator) {
    super(address, eventClass, eventTrigger, defaultStaticVariation, defaultEventVariation);
    this.deadbandDpHolder = deadbandDpHolder;
    this.deadbandCalculator = deadbandCalculator;
    this.lastEventValue = doubleValueOf(dataPoint());
  }

  private static double doubleValueOf(DataPoint dataPoint) {
    return ((AnalogValue) dataPoint.value()).doubleValue();
  }

  @Override
  Event setDataPoint(DataPoint newDataPoint) {
    Event event = super.setDataPoint(newDataPoint);
    if (event != null) {
      lastEventValue = doubleValueOf(newDataPoint);
    }
    return event;
  }

  @Override
  boolean valueChanged(DataPoint oldDataPoint, DataPoint newDataPoint) {
    return deadbandCalculator.exceedsDeadband(
        doubleValueOf(newDataPoint), lastEventValue, doubleValueOf(deadbandDpHolder.dataPoint()));
  }
}
