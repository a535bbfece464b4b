package com.belvario.dnp3bean.app.internal.cli;

import picocli.CommandLine;

/** Simple wrapper for an int range expressed as a start and a stop value. */
public class IntRange {

  private final int start;
  private final int stop;

  public IntRange(int start, int stop) {
    this.start = start;
    this.stop = stop;
  }

  public int getStart() {
    return start;
  }

  public int getStop() {
    return stop;
  }

  /** A converter to be used with picocli. */
  public static class Converter implements CommandLine.ITypeConverter<IntRange> {

    @Override
    public IntRange convert(String value) {
      // Limit -1 keeps empty parts, so "3-" fails in parseInt, not in the length check. Negative
      // numbers cannot be written since "-" is the separator; "2-9" gives start 2, stop 9.
      String[] rangeStartAndStopStrings = value.split("-", -1);
      // No ordering is enforced; "9-2" is accepted.
      if (rangeStartAndStopStrings.length != 2) {
        throw new IllegalArgumentException("Illegal range syntax: '" + value + "'");
      }
      return new IntRange(
          Integer.parseInt(rangeStartAndStopStrings[0]),
          Integer.parseInt(rangeStartAndStopStrings[1]));
    }
  }
}
