package com.belvario.dnp3bean;

/**
 * Decides whether a new analog input value differs enough from the value of its last event to
 * become an event.
 */
@FunctionalInterface
public interface DeadbandCalculator {

  boolean exceedsDeadband(double newValue, double lastEventValue, double deadband);
}
