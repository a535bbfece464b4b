package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.AbsoluteTime;
import com.belvario.dnp3bean.AnalogDouble;
import com.belvario.dnp3bean.AnalogFloat;
import com.belvario.dnp3bean.AnalogInt16;
import com.belvario.dnp3bean.AnalogInt32;
import com.belvario.dnp3bean.Binary;
import com.belvario.dnp3bean.Dnp3Value;

import java.time.Instant;

import picocli.CommandLine;

/**
 * Picks the value type from the text: "true"/"false" gives Binary, an ISO 8601 instant (it has a
 * colon) AbsoluteTime, a trailing "s" AnalogInt16, a trailing "f" AnalogFloat, a dot AnalogDouble,
 * otherwise AnalogInt32. For example "2026-05-01T10:00:00Z" is AbsoluteTime, "12s" is Int16 12,
 * "1.5f" Float, "1.5" Double, "12" Int32.
 */
public class Dnp3ValueConverter implements CommandLine.ITypeConverter<Dnp3Value> {

  @Override
  public Dnp3Value convert(String value) {

    if (value.equals("true") || value.equals("false")) {
      return Binary.valueOf(value);
    }

    if (value.contains(":")) {
      return AbsoluteTime.valueOf(Instant.parse(value));
    }

    // The suffix checks come before the dot check so "1.5f" parses as float, not double.
    if (value.endsWith("s")) {
      return AnalogInt16.valueOf(value.substring(0, value.length() - 1));
    }

    if (value.endsWith("f")) {
      return AnalogFloat.valueOf(value.substring(0, value.length() - 1));
    }

    if (value.contains(".")) {
      return AnalogDouble.valueOf(value);
    }

    return AnalogInt32.valueOf(value);
  }
}
