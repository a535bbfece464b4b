package com.belvario.dnp3bean.app.internal.cli;

import java.util.stream.Stream;

import picocli.CommandLine;

/** Simple wrapper for an int array. */
public class IntArray {

  private final int[] ints;

  public IntArray(int[] ints) {
    this.ints = ints;
  }

  public int[] getInts() {
    return ints;
  }

  /** A converter to be used with picocli. */
  public static class Converter implements CommandLine.ITypeConverter<IntArray> {

    @Override
    public IntArray convert(String value) {
      // Comma separated, no spaces; "1,5,7" gives {1, 5, 7}. Bad numbers throw
      // NumberFormatException, which picocli reports as invalid input.
      int[] indexes = Stream.of(value.split(",")).mapToInt(Integer::parseInt).toArray();
      return new IntArray(indexes);
    }
  }
}
