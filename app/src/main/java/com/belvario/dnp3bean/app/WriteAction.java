/*
 * Implements the "w" console command, which assembles one DNP3 write request from repeatable
 * subcommands and sends it through the console master. Each subcommand reaches the enclosing
 * WriteAction through @ParentCommand and adds its part to that instance's requestBuilder:
 * index-prefixed points, ranges, an indexless value, the time, or a clear of the device-restart
 * indication. WriteAction.run then builds the request from everything added, sends it with the
 * master and prints the returned internal indications. The subcommands therefore have to run
 * before the parent's run, or the request carries none of their parts.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.Dnp3Value;
import com.belvario.dnp3bean.InternalIndication;
import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.WriteRequest;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.ScopeType;

/**
 * subcommandsRepeatable lets several subrequests follow a single "w", all feeding the same
 * builder; INHERIT scope passes this command's settings on to the subcommands.
 */
@Command(
        name = WriteAction.NAME,
        description = WriteAction.DESCRIPTION,
        sortOptions = false,
        usageHelpAutoWidth = true,
        subcommands = {
                WriteAction.WriteIndexesCommand.class,
                WriteAction.WriteRangeCommand.class,
                WriteAction.WriteIndexlessCommand.class,
                WriteAction.WriteTimeCommand.class,
                WriteAction.ClearDeviceRestartIndicationCommand.class
        },
        subcommandsRepeatable = true,
        synopsisSubcommandLabel = "SUBREQUEST...",
        commandListHeading = "Subrequests:%n",
        scope = ScopeType.INHERIT
)
class WriteAction extends Action {

  public static final String NAME = "w";
  public static final String DESCRIPTION = "write";
  private final ConsoleMaster consoleMaster;
  // Per-instance accumulator shared by every subcommand of one invocation; the supplier in the
  // constructor makes a new WriteAction, and with it an empty builder.
  private final WriteRequest.Builder requestBuilder = WriteRequest.newBuilder();

  public WriteAction(ConsoleMaster consoleMaster) {
    super(NAME, DESCRIPTION, () -> new WriteAction(consoleMaster), true, true);
    this.consoleMaster = consoleMaster;
  }

  @Override
  public void run() throws ActionException {

    WriteRequest request = requestBuilder.build();

    // Taken before sending so the request line, any error and the response all carry the same
    // number.
    int requestNumber = consoleMaster.getNextRequestSequenceNumber();

    System.out.println("Sending write request #" + requestNumber + ".");

    Set<InternalIndication> internalIndications;
    try {
      // Any exception from the write is rethrown tagged with the request number, and no response
      // line is printed.
      internalIndications = consoleMaster.getMaster().write(request);
    } catch (Exception e) {
      throw new ActionException("Req#" + requestNumber + ":" + e.getMessage(), e);
    }
    System.out.println("Write response #" + requestNumber + ":\nIIN: " + internalIndications);
  }

  @Command(
          name="indexes",
          aliases="i",
          description = "Write index prefixed values using the qualifiers 0x17 and 0x28."
  )
  static class WriteIndexesCommand implements Runnable {

    /**
     * Injected by picocli with the WriteAction being parsed, giving this subcommand its builder.
     */
    @ParentCommand
    WriteAction writeAction;

    @Parameters(paramLabel = "<static-group>",
            description = "The object group of the data points to write.")
    StaticGroup staticGroupArg;

    /**
     * Positional index 1 onward holds one or more index=value tokens, which picocli splits into
     * map entries; since this is a Map, a repeated index keeps only one value.
     */
    @Parameters(paramLabel = "<index=value>",
            arity = "1..*",
            description = "The index-value pairs to write. Examples for values are true (binary),"
                    + " 1.2 (analog float)",
            index = "1..*"
    )
    Map<Integer, Dnp3Value> valuesByIndex;

    @Override
    public void run() {
      // Each map entry becomes one DataPoint in the given static group.
      List<DataPoint> dataPoints = new ArrayList<>(valuesByIndex.size());
      for (Entry<Integer, Dnp3Value> indexAndDnp3Value : valuesByIndex.entrySet()) {
        dataPoints.add(
                DataPoint.of(
                        staticGroupArg, indexAndDnp3Value.getKey(), indexAndDnp3Value.getValue()));
      }
      // Only adds the points as index-prefixed objects; nothing is sent until the parent's run
      // builds the request.
      writeAction.requestBuilder.writeIndexPrefixed(dataPoints);
    }
  }

  @Command(
          name="ranges",
          aliases = "r",
          description = "Write values as ranges using qualifiers 0x17 and 0x28."
  )
  static class WriteRangeCommand implements Runnable {

    @ParentCommand
    WriteAction writeAction;

    @Parameters(paramLabel = "<static-group>",
            description = "The object group of the data points to write.")
    StaticGroup staticGroupArg;

    @Parameters(paramLabel = "<index=value>",
            arity = "1..*",
            description = "The index-value pairs to write. Examples for values are true (binary), "
                    + "1.2 (analog float)."
                    + "Data point indexes may contain gaps. In this case they are coded in "
                    + "separate subrequests.",
            index = "1..*"
    )
    Map<Integer, Dnp3Value> valuesByIndex;

    @Override
    public void run() {
      List<DataPoint> dataPoints = new ArrayList<>(valuesByIndex.size());
      for (Entry<Integer, Dnp3Value> indexAndDnp3Value : valuesByIndex.entrySet()) {
        dataPoints.add(
                DataPoint.of(
                        staticGroupArg, indexAndDnp3Value.getKey(), indexAndDnp3Value.getValue()));
      }
      // Same points as the indexes form but handed to writeRanges; the parameter description
      // states that gaps in the indexes are coded as separate subrequests.
      writeAction.requestBuilder.writeRanges(dataPoints);
    }
  }

  @Command(
          name = "indexless",
          aliases = "l",
          description = "Write a data value that has no index (e.g. current time) "
                  + "using qualifier 0x07."
  )
  static class WriteIndexlessCommand implements Runnable {

    @ParentCommand
    WriteAction writeAction;

    @Parameters(paramLabel = "<static-group>",
            description = "The object group of the data point to write.")
    StaticGroup staticGroupArg;

    @Parameters(paramLabel = "<value>",
            description = "The value to write. A time is specified in ISO 8601 format,"
                    + " e.g. 2020-04-01T14:59:05.173Z.")
    Dnp3Value value;

    @Override
    public void run() {
      // Uses -1 as the index of a point without one, the same convention stated by the update
      // command's index parameter.
      writeAction.requestBuilder.writeIndexless(DataPoint.of(staticGroupArg, -1,value));
    }
  }

  @Command(
          name = "time",
          aliases = "t",
          description = "Set the time of the outstation."
  )
  static class WriteTimeCommand implements Runnable {

    @Parameters(paramLabel = "<iso-8601-format|now>",
            description = "The time to write. The time is specified in ISO 8601 format."
                    + " e.g. 2020-04-01T14:59:05.173Z."
                    + " Set the time to \"now\" to write the current time of the master")
    String timeArg;

    @ParentCommand
    WriteAction writeAction;

    @Override
    public void run() {
      // Only the exact lowercase text "now" selects the master's clock, read when this subcommand
      // runs. Any other text goes to Instant.parse, which throws DateTimeParseException unless it
      // is an ISO-8601 instant, such as one ending in Z.
      writeAction.requestBuilder.writeTime(timeArg.equals("now") ? Instant.now() : Instant
              .parse(timeArg));
    }
  }

  @Command(
          name = "clear-restart",
          aliases = "c",
          description = "Clear internal indication DEVICE_RESTART."
  )
  static class ClearDeviceRestartIndicationCommand implements Runnable {

    @ParentCommand
    WriteAction writeAction;

    @Override
    public void run() {
      // Takes no arguments; it only adds the clear of DEVICE_RESTART to the shared builder.
      writeAction.requestBuilder.clearDeviceRestartIndication();
    }
  }
}
