package com.belvario.dnp3bean;

import java.util.List;
import java.util.Set;

/**
 * Thrown when the outstation reports a failed select or operate step, in the IIN bits or in the
 * status of an echoed control point.
 */
public class Dnp3OperateException extends Exception {

  private final boolean select;
  private final Set<InternalIndication> internalIndications;
  private final List<DataPoint> dataPoints;

  Dnp3OperateException(
      boolean select, Set<InternalIndication> internalIndications, List<DataPoint> dataPoints) {
    super((select ? "Select" : "Operate") + " failed. IIN: " + internalIndications
        + ", data points: " + dataPoints);
    this.select = select;
    this.internalIndications = internalIndications;
    this.dataPoints = dataPoints;
  }

  /** True when the select step failed, false for the operate or direct operate step. */
  public boolean isSelect() {
    return select;
  }

  public Set<InternalIndication> getInternalIndications() {
    return internalIndications;
  }

  /** The data points echoed in the failed step's response. */
  public List<DataPoint> getDataPoints() {
    return dataPoints;
  }
}
