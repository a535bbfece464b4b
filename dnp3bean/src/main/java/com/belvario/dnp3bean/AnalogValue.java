package com.belvario.dnp3bean;

/** A numeric value, readable as any of the primitive analog types. */
public interface AnalogValue extends Dnp3Value {

  float floatValue();

  double doubleValue();

  int intValue();

  short shortValue();
}
