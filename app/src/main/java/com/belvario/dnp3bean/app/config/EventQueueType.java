package com.belvario.dnp3bean.app.config;

/**
 * Picks how a group's events are queued and what a null capacity defaults to.
 */
public enum EventQueueType {
  /** Each data point has its own event queue with specified capacity. */
  PER_DATA_POINT,

  /** Each group (binary, analog, ...) has its own event queue with specified capacity. */
  PER_GROUP,

  /**
   * Create a single event queue configuration shared by all groups where the capacity is the max
   * of the capacity of any group.
   */
  SHARED
}
