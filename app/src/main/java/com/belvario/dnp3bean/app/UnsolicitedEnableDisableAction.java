/*
 * Implements the console command that turns unsolicited event reporting on or off for event
 * classes 1 to 3. A single enable or disable subrequest runs first and writes the event classes
 * and the direction into the parent's fields. Run then checks that at least one class flag is set,
 * takes a request number, calls enableUnsolicited or disableUnsolicited on the master with the
 * three flags, and prints the resulting IIN. Failures from the master are wrapped in
 * ActionException tagged with the request number.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.InternalIndication;
import com.belvario.dnp3bean.Master;
import com.belvario.dnp3bean.ReadRequest;
import com.belvario.dnp3bean.ReadResponse;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;
import com.belvario.dnp3bean.app.internal.cli.IntArray;

import java.util.Arrays;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.ScopeType;

@Command(
    name = UnsolicitedEnableDisableAction.NAME,
    description = UnsolicitedEnableDisableAction.DESCRIPTION,
    sortOptions = false,
    usageHelpAutoWidth = true,
    subcommands = {
      UnsolicitedEnableDisableAction.EnableUnsolicitedCommand.class,
      UnsolicitedEnableDisableAction.DisableUnsolicitedCommand.class
    },
    subcommandsRepeatable = false,
    synopsisSubcommandLabel = "SUBREQUEST",
    commandListHeading = "Subrequests:%n",
    scope = ScopeType.INHERIT)
class UnsolicitedEnableDisableAction extends Action {

  public static final String NAME = "u";
  public static final String DESCRIPTION = "enable/disable unsolicited responses";

  private final ConsoleMaster consoleMaster;

  // Holds the parsed classes in ascending order and is used here only in the progress message; the
  // class flags decide what is actually sent.
  NavigableSet<Integer> sortedEventClasses;
  private boolean class1;
  private boolean class2;
  private boolean class3;
  // Direction of the request: false means disable, and each subrequest sets it explicitly.
  private boolean enable = false;

  public UnsolicitedEnableDisableAction(ConsoleMaster consoleMaster) {
    super(
        NAME,
        DESCRIPTION,
        () -> new UnsolicitedEnableDisableAction(consoleMaster),
        true,
        true);
    this.consoleMaster = consoleMaster;
  }

  // Sends readRequest through master, wraps any failure in ActionException tagged with the request
  // number, and prints the IIN and a data point table.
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
    // Classes outside 1 to 3 set no flag. So input such as 5 alone, or a command line with no
    // subrequest, leaves all three flags false and is rejected here before a request number is
    // used.
    if (!(class1 || class2 || class3)) {
      throw new ActionException("At least one event class (1,2, or 3) must be specified.");
    }

    int requestNumber = consoleMaster.getNextRequestSequenceNumber();

    Set<InternalIndication> internalIndications;
    if (enable) {
      System.out.println(
          "Enabling unsolicited reporting for classes "
              + sortedEventClasses
              + ". Req #"
              + requestNumber
              + ".");
      try {
        internalIndications = consoleMaster.getMaster().enableUnsolicited(class1, class2, class3);
      } catch (Exception e) {
        throw new ActionException("Req#" + requestNumber + ":" + e.getMessage(), e);
      }
    } else {
      System.out.println(
          "Disabling unsolicited reporting for classes "
              + sortedEventClasses
              + ". Req #"
              + requestNumber
              + ".");
      try {
        internalIndications = consoleMaster.getMaster().disableUnsolicited(class1, class2, class3);
      } catch (Exception e) {
        throw new ActionException("Req#" + requestNumber + ":" + e.getMessage(), e);
      }
    }
    // Reached only after the master call returns, and prints the IIN that call reported.
    System.out.println("Req #" + requestNumber + " successful. IIN:" + internalIndications);
  }

  @Command(name = "enable", description = "Enable sending of events in unsolicited messages.")
  static class EnableUnsolicitedCommand implements Runnable {

    @ParentCommand UnsolicitedEnableDisableAction unsolicitedEnableDisableAction;

    @Parameters(
        paramLabel = "<event-classes>",
        description = "Comma separated event classes to enable, e.g. 1,2,3.",
        converter = IntArray.Converter.class)
    IntArray eventClassesArg;

    @Override
    public void run() {
      // Duplicates collapse in the set, and values are not range-checked; for example, 2,4 shows
      // as [2, 4] in the message but sets only class2.
      Set<Integer> eventClasses =
          Arrays.stream(eventClassesArg.getInts()).boxed().collect(Collectors.toSet());

      unsolicitedEnableDisableAction.sortedEventClasses = new TreeSet<>(eventClasses);
      unsolicitedEnableDisableAction.enable = true;
      unsolicitedEnableDisableAction.class1 = eventClasses.contains(1);
      unsolicitedEnableDisableAction.class2 = eventClasses.contains(2);
      unsolicitedEnableDisableAction.class3 = eventClasses.contains(3);
    }
  }

  @Command(name = "disable", description = "Disable sending of events in unsolicited messages.")
  static class DisableUnsolicitedCommand implements Runnable {
    @ParentCommand UnsolicitedEnableDisableAction unsolicitedEnableDisableAction;

    @Parameters(
        paramLabel = "<event-classes>",
        description = "Comma separated event classes to disable, e.g. 1,2,3.",
        converter = IntArray.Converter.class)
    IntArray eventClassesArg;

    @Override
    public void run() {
      // Values outside 1 to 3 are dropped before the flags are set, so 0,3,5 leaves [3] with only
      // class3 true. Input with no value in range leaves the set empty, and run then rejects it.
      Set<Integer> eventClasses =
          Arrays.stream(eventClassesArg.getInts())
              .filter(i -> (i >= 1) && (i <= 3))
              .boxed()
              .collect(Collectors.toSet());

      unsolicitedEnableDisableAction.sortedEventClasses = new TreeSet<>(eventClasses);
      unsolicitedEnableDisableAction.enable = false;
      unsolicitedEnableDisableAction.class1 = eventClasses.contains(1);
      unsolicitedEnableDisableAction.class2 = eventClasses.contains(2);
      unsolicitedEnableDisableAction.class3 = eventClasses.contains(3);
    }
  }
}
