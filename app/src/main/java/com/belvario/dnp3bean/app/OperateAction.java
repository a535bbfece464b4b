/*
 * Defines the console's operate command: each analogs subrequest on the command line adds analog
 * output commands to one shared OperateRequest builder. Run then builds the request, numbers it
 * and sends it through the console master in select/operate or direct mode. Because subrequests
 * may repeat, several groups of index=value pairs can be combined into a single request before it
 * is sent.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.AnalogValue;
import com.belvario.dnp3bean.Dnp3OperateException;
import com.belvario.dnp3bean.Dnp3Value;
import com.belvario.dnp3bean.InternalIndication;
import com.belvario.dnp3bean.OperateRequest;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;

import java.util.Map;
import java.util.Set;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.ScopeType;

@Command(
    name = OperateAction.NAME,
    description = OperateAction.DESCRIPTION,
    sortOptions = false,
    usageHelpAutoWidth = true,
    subcommands = {OperateAction.OperateAnalogsCommand.class},
    subcommandsRepeatable = true,
    synopsisSubcommandLabel = "SUBREQUEST...",
    commandListHeading = "Subrequests:%n",
    scope = ScopeType.INHERIT)
class OperateAction extends Action {

  public static final String NAME = "o";
  public static final String DESCRIPTION = "operate with control command";

  private final ConsoleMaster consoleMaster;

  // Collects the output commands of every subrequest, which reach it through their parent
  // reference, so it must be filled before run builds the request.
  private final OperateRequest.Builder requestBuilder = OperateRequest.newBuilder();

  @Option(
      names = {"-d", "--direct"},
      description = "use direct operate instead of select/operate")
  boolean directOperate;

  // The supplier handed to Action creates another instance around the same ConsoleMaster, and that
  // instance starts with an empty request builder.
  public OperateAction(ConsoleMaster consoleMaster) {
    super(NAME, DESCRIPTION, () -> new OperateAction(consoleMaster), true, true);
    this.consoleMaster = consoleMaster;
  }

  @Override
  public void run() throws ActionException {
    OperateRequest request = requestBuilder.build();
    // The number is taken before sending so that both the success and the error output can name
    // it; for example, request 4 failing with message timeout is reported as Req#4:timeout.
    int requestNumber = consoleMaster.getNextRequestSequenceNumber();
    System.out.println("Sending a select/operate request #" + requestNumber + ".");

    Set<InternalIndication> internalIndications;
    try {
      internalIndications =
          consoleMaster
              .getMaster()
              .operate(
                  request,
                  directOperate
                      ? OperateRequest.OperationMode.DIRECT
                      : OperateRequest.OperationMode.SELECT);
    } catch (Dnp3OperateException e) {
      // A select or operate stage rejected by the outstation is printed with its IIN and data
      // points, and the method then returns normally instead of raising ActionException; isSelect
      // tells which stage failed.
      System.out.println(
          (e.isSelect() ? "Select" : "Operate")
              + " response error #"
              + requestNumber
              + ":"
              + "\nIIN: "
              + e.getInternalIndications()
              + "\nDataPoints: "
              + e.getDataPoints());
      return;
    } catch (Exception e) {
      // Any other failure is wrapped in ActionException with the request number and the original
      // cause.
      throw new ActionException("Req#" + requestNumber + ":" + e.getMessage(), e);
    }
    System.out.println("Operate response #" + requestNumber + ":" + "\nIIN: " + internalIndications);
  }

  @Command(
      name = "analogs",
      aliases = "a",
      description = "Operate Analog Output Commands (group 41).")
  static class OperateAnalogsCommand implements Runnable {

    @ParentCommand OperateAction operateAction;

    @Parameters(
        index = "0..*",
        arity = "1..*",
        paramLabel = "<index=value>",
        description =
            "The index-value pairs to write. "
                + "The analog type/variation can be int32/int16/float/double: 23/23s/23.0f/23.0")
    Map<Integer, Dnp3Value> valuesByIndex;

    @Override
    public void run() {
      // Each pair becomes one analog output command. The cast throws ClassCastException for a
      // value that is not an AnalogValue, and since the map holds one entry per index, a repeated
      // index yields only one command.
      for (Map.Entry<Integer, Dnp3Value> indexAndDnp3Value : valuesByIndex.entrySet()) {
        operateAction.requestBuilder.operateAnalogOutput(
            indexAndDnp3Value.getKey(), (AnalogValue) indexAndDnp3Value.getValue());
      }
    }
  }
}
