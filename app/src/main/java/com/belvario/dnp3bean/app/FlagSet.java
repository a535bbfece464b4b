/*
 * Holds a set of Flag values, with a picocli converter that builds one from comma-separated text.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.Flag;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

public class FlagSet {
  private final Set<Flag> flags;

  public FlagSet(Set<Flag> flags) {
    this.flags = flags;
  }

  public Set<Flag> getFlags() {
    return flags;
  }

  public static class Converter implements CommandLine.ITypeConverter<FlagSet> {
    @Override
    public FlagSet convert(String value) {
      // Splits on commas and upper-cases each part before Flag.valueOf, with no trimming, so a
      // space after a comma stays in the name; repeated names collapse into one set entry.
      Set<Flag> flags =
          Stream.of(value.split(",")).map(s -> Flag.valueOf(s.toUpperCase())).collect(Collectors.toSet());
      return new FlagSet(flags);
    }
  }
}
