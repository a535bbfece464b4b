/*
 * Implements the console read command. The all, range, indexes and indexless subrequests each add
 * one item to a shared ReadRequest builder, and run then builds the request, takes the next
 * request number and sends it through the console master. Because subrequests repeat, one command
 * line can combine several reads, for example all on one variation and range on another, into a
 * single request. Its response is printed as an IIN line followed by a data point table.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.Master;
import com.belvario.dnp3bean.ReadRequest;
import com.belvario.dnp3bean.ReadResponse;
import com.belvario.dnp3bean.Variation;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;
import com.belvario.dnp3bean.app.internal.cli.IntArray;
import com.belvario.dnp3bean.app.internal.cli.IntRange;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.ScopeType;

@Command(
    name = ReadAction.NAME,
    description = ReadAction.DESCRIPTION,
    sortOptions = false,
    usageHelpAutoWidth = true,
    subcommands = {
      ReadAction.ReadAllCommand.class,
      ReadAction.ReadRangeCommand.class,
      ReadAction.ReadIndexesCommand.class,
      ReadAction.ReadIndexlessCommand.class
    },
    subcommandsRepeatable = true,
    synopsisSubcommandLabel = "SUBREQUEST...",
    commandListHeading = "Subrequests:%n",
    scope = ScopeType.INHERIT)
class ReadAction extends Action {

  public static final String NAME = "r";
  public static final String DESCRIPTION = "read";

  // The subrequests fill this through their parent reference before run builds it.
  private final ReadRequest.Builder requestBuilder = ReadRequest.newBuilder();
  private final ConsoleMaster consoleMaster;

  public ReadAction(ConsoleMaster consoleMaster) {
    super(NAME, DESCRIPTION, () -> new ReadAction(consoleMaster), true, true);
    this.consoleMaster = consoleMaster;
  }

  // Needs no instance state, only the request, the master and the number. Any exception from the
  // read is wrapped in ActionException tagged with the request number, so only a successful
  // response gets printed.
  static void read(ReadRequest readRequest, Master master, int requestNumber) {
    ReadResponse readResponse;
    try {
      readResponse = master.read(readRequest);
    } catch (Exception e) {
      throw new ActionException("Req#" + requestNumber + ":" + e.getMessage(), e);
    }
    System.out.println(
        "Read response #"
            + requestNumber
            + ":"
            + "\nIIN: "
            + readResponse.internalIndications()
            + "\n"
            + TableStrings.generateDataPointTableString(readResponse.dataPoints()));
  }

  @Override
  public void run() throws ActionException {
    // Builds from whatever the subrequests added and takes the number just before sending, so the
    // announcement and the response carry the same number.
    ReadRequest readRequest = requestBuilder.build();
    int requestNumber = consoleMaster.getNextRequestSequenceNumber();
    System.out.println("Sending read request #" + requestNumber + ".");
    read(readRequest, consoleMaster.getMaster(), requestNumber);
  }

  @Command(
      name = "all",
      description =
          "Read all data of a variation. Optionally limit the number of data points " + "returned.")
  static class ReadAllCommand implements Runnable {

    @Mixin VariationArgHolder variationArgHolder;
    @ParentCommand ReadAction readAction;

    /**
     * Boxed so that null marks the option as absent.
     */
    @Option(
        names = {"-l", "--limit"},
        paramLabel = "<limit>",
        description = "The limit/count specifying the number of values to read.")
    private Integer limitArg;

    @Override
    public void run() {
      // Without -l the whole variation is requested; with it, for example -l 5, the count 5 is
      // passed to readAllWithLimit along with the variation.
      if (limitArg != null) {
        readAction.requestBuilder.readAllWithLimit(variationArgHolder.variationArg, limitArg);
      } else {
        readAction.requestBuilder.readAll(variationArgHolder.variationArg);
      }
    }
  }

  @Command(
      name = "range",
      description = "Read a range of indexes using qualifiers 0x00 and 0x01.")
  static class ReadRangeCommand implements Runnable {

    @Mixin VariationArgHolder variationArgHolder;

    @Parameters(
        paramLabel = "<start-stop>",
        description = "The start and stop indexes of the range to read.",
        converter = IntRange.Converter.class)
    IntRange rangeArg;

    @ParentCommand ReadAction readAction;

    @Override
    public void run() {
      // IntRange.Converter has already parsed the start-stop argument, and its start and stop go
      // to readRange unchanged.
      readAction.requestBuilder.readRange(
          variationArgHolder.variationArg, rangeArg.getStart(), rangeArg.getStop());
    }
  }

  // Mixed into every subrequest so that each one takes the same positional variation argument,
  // which picocli parses into a Variation constant.
  static class VariationArgHolder {
    @Parameters(
        paramLabel = "<variation>",
        description = "The object group variation.")
    Variation variationArg;
  }

  @Command(name = "indexes", description = "Read indexes using qualifiers 0x17 and 0x28.")
  static class ReadIndexesCommand implements Runnable {

    @Mixin VariationArgHolder variationArgHolder;

    @Parameters(
        paramLabel = "<index1,index2,...>",
        description = "The indexes to read.",
        converter = IntArray.Converter.class)
    IntArray indexesArg;

    @ParentCommand ReadAction readAction;

    @Override
    public void run() {
      // IntArray.Converter turns the comma-separated list into ints, which go to readIndexes
      // together as one item.
      readAction.requestBuilder.readIndexes(variationArgHolder.variationArg, indexesArg.getInts());
    }
  }

  @Command(
      name = "indexless",
      description = "Read single data point that has no index using qualifier 0x07 and limit/count=1.")
  static class ReadIndexlessCommand implements Runnable {

    @Mixin VariationArgHolder variationArgHolder;

    @ParentCommand ReadAction readAction;

    @Override
    public void run() {
      // Only the variation is needed here; no index, range or limit is given.
      readAction.requestBuilder.readIndexless(variationArgHolder.variationArg);
    }
  }
}
