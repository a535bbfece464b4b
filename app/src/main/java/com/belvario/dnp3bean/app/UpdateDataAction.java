/*
 * Implements the "u" console command, which turns one or more command-line groups (static group,
 * index, value, optional flags and time) into DataPoint objects and hands them to a DataSource in
 * a single update call. Picocli fills updateSingleDpArgsList with one UpdateSingleDpArgs per
 * group. run converts each group in turn, choosing the value type from the static group and from
 * the value text. It calls dataSource.update only after every group has converted. Any failure, in
 * parsing or in the update, is rethrown as an ActionException carrying the cause's message.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.AnalogDouble;
import com.belvario.dnp3bean.AnalogFloat;
import com.belvario.dnp3bean.AnalogInt16;
import com.belvario.dnp3bean.AnalogInt32;
import com.belvario.dnp3bean.Binary;
import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.DataSource;
import com.belvario.dnp3bean.Dnp3Value;
import com.belvario.dnp3bean.DpAddress;
import com.belvario.dnp3bean.Flag;
import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        name = UpdateDataAction.NAME,
        description = UpdateDataAction.DESCRIPTION,
        sortOptions = false,
        usageHelpAutoWidth = true)
class UpdateDataAction extends Action {

  public static final String NAME = "u";
  public static final String DESCRIPTION = "update data";
  private final DataSource dataSource;

  /**
   * Non-exclusive group that may repeat: each occurrence holds the positional parameters and
   * options for one data point, and at least one occurrence is required.
   */
  @ArgGroup(exclusive = false, multiplicity = "1..*")
  List<UpdateSingleDpArgs> updateSingleDpArgsList;

  public UpdateDataAction(DataSource dataSource) {
    // The supplier creates a further instance bound to the same data source, with its own argument
    // list.
    super(NAME, DESCRIPTION, () -> new UpdateDataAction(dataSource), true, false);
    this.dataSource = dataSource;
  }

  /**
   * Picks the value type from the static group and, for analog inputs, from the text: suffix s
   * gives int16 ("23s"), suffix f gives float ("23.0f"), otherwise a dot gives double ("23.0") and
   * anything else int32 ("23"). The suffix is stripped before parsing.
   */
  private static Dnp3Value dnp3ValueFromString(StaticGroup staticGroup, String valueString) {
    switch (staticGroup) {
      case BINARY_INPUT:
        return Binary.valueOf(valueString);
      case ANALOG_INPUT:
        if (valueString.endsWith("s")) {
          return AnalogInt16.valueOf(valueString.substring(0, valueString.length() - 1));
        } else if (valueString.endsWith("f")) {
          return AnalogFloat.valueOf(valueString.substring(0, valueString.length() - 1));
        } else if (valueString.contains(".")) {
          return AnalogDouble.valueOf(valueString);
        } else {
          return AnalogInt32.valueOf(valueString);
        }
      // Only binary and analog inputs can be updated; any other group fails the command through
      // the catch in run.
      default:
        throw new IllegalArgumentException("Unknown static group: " + staticGroup);
    }
  }

  @Override
  public void run() throws ActionException {

    List<DataPoint> dps = new ArrayList<>(updateSingleDpArgsList.size());

    try {
      for (UpdateSingleDpArgs dpArgs : updateSingleDpArgsList) {

        DpAddress dpAddress = DpAddress.of(dpArgs.staticGroup, dpArgs.index);
        // Absent options become null and are passed on as null to DataPoint.of.
        Set<Flag> flags = dpArgs.flags.map(FlagSet::getFlags).orElse(null);
        Instant time = dpArgs.time.orElse(null);
        Dnp3Value value = dnp3ValueFromString(dpArgs.staticGroup, dpArgs.valueString);

        dps.add(DataPoint.of(dpAddress, value, time, flags));
      }

      // Called once with the whole list after every entry has converted, so a bad value in any
      // group stops the update of all of them.
      dataSource.update(dps);

    } catch (Exception e) {
      throw new ActionException("Error setting value: " + e.getMessage(), e);
    }
  }

  static class UpdateSingleDpArgs {
    @Parameters(
            paramLabel = "<static-group>",
            description = "The static group of the data point to set.")
    StaticGroup staticGroup;

    /**
     * An index of -1 marks a point that has no index.
     */
    @Parameters(
            paramLabel = "<index>",
            description =
                    "The index of the data point to set. Set to -1 if the data point has not index.")
    int index;

    @Parameters(
            paramLabel = "<value>",
            description =
                    "The value to set. E.g. binary: true/false, analog int32/int16/float/double: 23/23s/23.0f/23.0.")
    String valueString;

    @Option(
            names = {"-f", "--flags"},
            paramLabel = "<flag1,flag2,...>",
            description = "The flags to set.",
            converter = FlagSet.Converter.class)
    private Optional<FlagSet> flags;

    @Option(
            names = {"-t", "--time"},
            paramLabel = "<timestamp>",
            description = "The time to set. Default is current time.")
    private Optional<Instant> time;
  }
}
