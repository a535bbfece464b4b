package com.belvario.dnp3bean.internal.applicationlayer;

/**
 * Progress of encoding one message over several fragments: the sub-message and point to go on
 * with, whether all is encoded, and how many events were encoded since they were last confirmed.
 */
public final class EncodingState {

  private int subMessageIndex = 0;
  private int pointIndex = 0;
  private boolean completed = false;
  private int encodedEvents = 0;

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted() {
    completed = true;
  }

  /** True while events encoded since the last {@link #getAndResetEncodedEvents()} await confirm. */
  public boolean containsEvents() {
    return encodedEvents > 0;
  }

  public int getAndResetEncodedEvents() {
    int events = encodedEvents;
    encodedEvents = 0;
    return events;
  }

  public void addEncodedEvents(int numEvents) {
    encodedEvents += numEvents;
  }

  public int subMessageIndex() {
    return subMessageIndex;
  }

  public int pointIndex() {
    return pointIndex;
  }

  public void setPointIndex(int pointIndex) {
    this.pointIndex = pointIndex;
  }

  public void nextSubMessage() {
    subMessageIndex++;
    pointIndex = 0;
  }
}
