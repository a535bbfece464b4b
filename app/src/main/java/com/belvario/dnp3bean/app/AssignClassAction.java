/*
 * Collects class assignments from repeatable "all" and "range" subrequests into one
 * AssignClassesRequest, then sends it through the console master's Master and prints the returned
 * internal indications. Each subcommand reaches the parent through its @ParentCommand field and
 * adds one entry to the parent's shared requestBuilder. run() builds whatever entries are in that
 * builder at the time, so a subrequest is only part of the request if it ran before run(). Request
 * numbers come from the counter in ConsoleMaster, shared by all actions.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.AssignClassesRequest;
import com.belvario.dnp3bean.EventClass;
import com.belvario.dnp3bean.InternalIndication;
import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;
import com.belvario.dnp3bean.app.internal.cli.CliParseException;
import com.belvario.dnp3bean.app.internal.cli.IntRange;

import java.util.Set;

import picocli.CommandLine;

@CommandLine.Command(
    name = AssignClassAction.NAME,
    description = AssignClassAction.DESCRIPTION,
    sortOptions = false,
    usageHelpAutoWidth = true,
    subcommands = {
      AssignClassAction.AssignClassToAllCommand.class,
      AssignClassAction.AssignClassToRangeCommand.class
    },
    subcommandsRepeatable = true,
    synopsisSubcommandLabel = "SUBREQUEST...",
    commandListHeading = "Subrequests:%n",
    scope = CommandLine.ScopeType.INHERIT)
class AssignClassAction extends Action {

  public static final String NAME = "c";
  public static final String DESCRIPTION = "assign classes";

  // Shared by every subcommand of this action through assignClassAction.requestBuilder, so
  // repeated subrequests such as "all 1 X range 2 Y 0-5" end up as entries of one request.
  private final AssignClassesRequest.Builder requestBuilder = AssignClassesRequest.newBuilder();
  private final ConsoleMaster consoleMaster;

  public AssignClassAction(ConsoleMaster consoleMaster) {
    // The supplier builds a new AssignClassAction with its own empty builder, bound to the same
    // ConsoleMaster.
    super(NAME, DESCRIPTION, () -> new AssignClassAction(consoleMaster), true, true);
    this.consoleMaster = consoleMaster;
  }

  @Override
  public void run() throws ActionException {

    AssignClassesRequest request = requestBuilder.build();

    // The number is taken once, before sending, so the "Sending" line, the response line and any
    // error message all carry it; the third request sent by any action prints "#3" in all three.
    final int requestNumber = consoleMaster.getNextRequestSequenceNumber();

    System.out.println("Sending assign classes request #" + requestNumber + ".");

    final Set<InternalIndication> internalIndications;
    try {
      internalIndications = consoleMaster.getMaster().assignClasses(request);
    } catch (Exception e) {
      // Any failure from assignClasses is rethrown as an ActionException whose message is prefixed
      // with the number, e.g. "Req#3:" followed by the cause's message.
      throw new ActionException("Req#" + requestNumber + ":" + e.getMessage(), e);
    }

    System.out.println(
        "Assign classes response #" + requestNumber + ":" + "\nIIN: " + internalIndications);
  }

  @CommandLine.Command(
      name = "all",
      description = "Assign class to all data points of a static group.")
  static class AssignClassToAllCommand implements Runnable {

    @CommandLine.Parameters(
        paramLabel = "<class>",
        description = "The class to assign. Allowed values: 0-3. 0 = disable sending events")
    int eventClass;

    @CommandLine.Mixin StaticGroupArgHolder staticGroupArgHolder;

    @CommandLine.ParentCommand AssignClassAction assignClassAction;

    @Override
    public void run() {

      // EventClass.instance yields an empty Optional for a value it does not accept, which becomes
      // a CliParseException instead of adding an entry.
      assignClassAction.requestBuilder.assignClassToStaticGroup(
          EventClass.instance(eventClass)
              .orElseThrow(() -> new CliParseException("Invalid event class.")),
          staticGroupArgHolder.staticGroup);
    }
  }

  @CommandLine.Command(
      name = "range",
      description = "Assign class to a range of data points of a static group.")
  static class AssignClassToRangeCommand implements Runnable {

    @CommandLine.Parameters(
        paramLabel = "<class>",
        description = "The class to assign. Allowed values: 0-3. 0 = disable sending events")
    int eventClass;

    @CommandLine.Mixin StaticGroupArgHolder staticGroupArgHolder;

    @CommandLine.ParentCommand AssignClassAction assignClassAction;

    /**
     * The text is turned into an IntRange by IntRange.Converter, and its start and stop are passed
     * to the builder unchanged.
     */
    @CommandLine.Parameters(
        paramLabel = "<start-stop>",
        description = "The start and stop indexes of the range to assign the class to.",
        converter = IntRange.Converter.class)
    IntRange rangeArg;

    @Override
    public void run() {

      assignClassAction.requestBuilder.assignClassToRange(
          EventClass.instance(eventClass)
              .orElseThrow(() -> new CliParseException("Invalid event class.")),
          staticGroupArgHolder.staticGroup,
          rangeArg.getStart(),
          rangeArg.getStop());
    }
  }

  // Mixed into both subcommands so the <static-group> positional parameter is declared once.
  static class StaticGroupArgHolder {
    @CommandLine.Parameters(
        paramLabel = "<static-group>",
        description = "The static group to assign classes to.")
    StaticGroup staticGroup;
  }
}
