package com.belvario.dnp3bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The response to a read request, gathered from all its fragments. */
public final class ReadResponse {

  private final Set<InternalIndication> internalIndications;
  private final List<DataPoint> dataPoints;

  /** Each fragment is a {@link ReadResponseInternal}; there is at least one. */
  ReadResponse(List<Response> fragments) {
    List<DataPoint> points = new ArrayList<>();
    for (Response fragment : fragments) {
      points.addAll(((ReadResponseInternal) fragment).dataPoints);
    }
    this.dataPoints = Collections.unmodifiableList(points);
    this.internalIndications =
        ((ReadResponseInternal) fragments.get(fragments.size() - 1)).internalIndications;
  }

  /** The internal indications of the last fragment. */
  public Set<InternalIndication> internalIndications() {
    return internalIndications;
  }

  /** The data points of all fragments, in order. */
  public List<DataPoint> dataPoints() {
    return dataPoints;
  }
}
