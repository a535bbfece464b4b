/*
 * Command-line DNP3 outstation console: it reads a YAML file into a data source and event buffer,
 * builds an Outstation from the options through Outstation.TcpBuilder, and then runs an
 * ActionProcessor with actions for printing static groups and updating data. The same data source
 * object is passed to the Outstation and to UpdateDataAction, so updates made from the console go
 * into the data the Outstation was built with. Option mixins are shared with ConsoleMaster. Each
 * setup failure prints a message and returns exit code 1, and the Outstation is closed in finally.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.ListeningEndPointException;
import com.belvario.dnp3bean.Outstation;
import com.belvario.dnp3bean.TcpEndPointType;
import com.belvario.dnp3bean.app.internal.cli.ActionProcessor;
import com.belvario.dnp3bean.internal.util.LoggingConfigurator;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

@CommandLine.Command(
    name = "dnp3-console-outstation",
    description =
        "A console application to run a DNP3 outstation"
            + ". By default the application starts an outstation in listening mode on port 20_000.",
    version = ConsoleMaster.VERSION,
    mixinStandardHelpOptions = true,
    sortOptions = false,
    usageHelpAutoWidth = true)
public final class ConsoleOutstation implements Callable<Integer> {

  @CommandLine.Parameters(
      paramLabel = "<config-file>",
      description = "The YAML configuration file containing the outstation's data points.")
  private File configFile;

  @CommandLine.Option(
      names = "--master-host",
      paramLabel = "<ip|domain>",
      description =
          "The master IP/domain address to connect to when initiating a connection. "
              + "Only relevant, when in initiating or dual end point mode. The default is: ${DEFAULT-VALUE}.")
  private String masterHost = "localhost";

  @CommandLine.Option(
      names = "--master-port",
      paramLabel = "<num>",
      description =
          "The master port to connect to when initiating a connection. "
              + "Only relevant, when in initiating or dual end point mode. The default is: ${DEFAULT-VALUE}.")
  private int masterPort = 20_001;

  @CommandLine.Option(
      names = {"-p", "--listening-port"},
      paramLabel = "<num>",
      description = "The port to listen on for connections by the master. The default is: ${DEFAULT-VALUE}.")
  private int listeningPort = 20_000;

  @CommandLine.Option(
      names = "--local-ip",
      paramLabel = "<ip>",
      description =
          "The local IP/interface address "
              + "used for listening for connections and/or for connecting to the master when initiating a connection. "
              + "Set to 0.0.0.0 to listen on all interfaces when listening for connections "
              + "and to let the system choose a valid IP when initiating a connection. The default is: ${DEFAULT-VALUE}.")
  private String localIp = "0.0.0.0";

  @CommandLine.Option(
      names = {"-i", "--initiating-mode"},
      description = "Enable initiating end point mode. The default is: ${DEFAULT-VALUE}.")
  private boolean initiatingModeFlag;

  /**
   * These mixins come from ConsoleMaster, so option names and defaults match the master console,
   * e.g. -m defaults to 0 and -o to 1.
   */
  @CommandLine.Mixin private ConsoleMaster.DualModeArg dualModeArg;

  @CommandLine.Mixin private ConsoleMaster.TcpReconnectIntervalArg tcpReconnectIntervalArg;

  @CommandLine.Mixin private ConsoleMaster.LinkLayerArgs linkLayerArgs;

  @CommandLine.Mixin private ConsoleMaster.MaxFragmentSizeArgs maxFragmentSizeArgs;

  @CommandLine.Option(
      names = "--solicited-confirm-timeout",
      paramLabel = "<seconds>",
      description =
          "The maximum time to wait for an application confirmation to a solicited response message. "
              + "Set to 0 to disable the timeout. The default is: ${DEFAULT-VALUE}.")
  private int solicitedConfirmTimeout = 5;

  @CommandLine.Mixin private ConsoleMaster.VerboseArg verboseArg;

  public static void main(String[] args) {

    AnsiConsole.systemInstall();

    final int exitCode;
    try {
      // Unlike ConsoleMaster, no case-insensitive enum matching is set on this CommandLine.
      exitCode = new CommandLine(new ConsoleOutstation()).execute(args);
    } finally {
      AnsiConsole.systemUninstall();
    }

    System.exit(exitCode);
  }

  @Override
  public Integer call() {

    final OutstationConfigParser.DataSourceAndBuffer dataSourceAndBuffer;
    try {
      // The file is parsed before logging is configured or any network setup is done, so a bad
      // file exits with 1 without opening a socket.
      dataSourceAndBuffer = OutstationConfigParser.parse(configFile);
    } catch (JsonMappingException e) {
      // A JsonMappingException is caught before the general Exception, so mapping errors report
      // the line from the parser's location.
      System.out.println(
          "Error parsing config file near line "
              + e.getLocation().getLineNr()
              + ": "
              + e.getOriginalMessage());
      return 1;
    } catch (Exception e) {
      System.out.println("Error parsing config file: " + e.getMessage());
      return 1;
    }

    // Logging is switched on only after parsing, so the config parse itself runs with the default
    // logging.
    if (verboseArg.verboseFlag) {
      LoggingConfigurator.enableAll("com.belvario.dnp3bean");
    }

    InetAddress localAddress = null;
    if (!localIp.equals("0.0.0.0")) {
      try {
        localAddress = InetAddress.getByName(localIp);
      } catch (Exception e) {
        System.out.println("Invalid local IP: " + localIp);
        return 1;
      }
    }

    // Default is LISTENING, -i makes it INITIATING, and -d overrides both, so "-i -d" gives DUAL.
    TcpEndPointType tcpEndPointType = TcpEndPointType.LISTENING;

    if (initiatingModeFlag) {
      tcpEndPointType = TcpEndPointType.INITIATING;
    }

    if (dualModeArg.dualModeFlag) {
      tcpEndPointType = TcpEndPointType.DUAL;
    }

    // Any RuntimeException while setting values is reported as a configuration error. The data
    // source and event buffer are the parsed ones from the config file.
    Outstation.TcpBuilder outstationBuilder;
    try {
      outstationBuilder =
          Outstation.newTcpBuilder()
              .masterHost(masterHost)
              .masterPort(masterPort)
              .listeningPort(listeningPort)
              .localAddress(localAddress)
              .endPointType(tcpEndPointType)
              .reconnectInterval(Duration.ofSeconds(tcpReconnectIntervalArg.tcpReconnectInterval))
              .masterDlAddress(linkLayerArgs.masterDlAddress)
              .outstationDlAddress(linkLayerArgs.outstationDlAddress)
              .linkStatusRequestTimeout(Duration.ofSeconds(linkLayerArgs.linkStatusRequestTimeout))
              .linkStatusResponseTimeout(Duration.ofSeconds(linkLayerArgs.linkStatusResponseTimeout))
              .tcpConnectionListener(new TcpConnectionEventPrinter())
              .maxSendMessageFragmentSize(maxFragmentSizeArgs.maxSendMessageFragmentSize)
              .maxReceiveMessageFragmentSize(maxFragmentSizeArgs.maxReceiveMessageFragmentSize)
              .solicitedConfirmTimeout(Duration.ofSeconds(solicitedConfirmTimeout))
              .dataSource(dataSourceAndBuffer.dataSource)
              .eventBuffer(dataSourceAndBuffer.eventBuffer);
    } catch (RuntimeException e) {
      System.out.println("Error configuring outstation: " + e.getMessage());
      return 1;
    }

    Outstation outstation;
    try {
      // ListeningEndPointException is caught before RuntimeException so it gets its own listening
      // message.
      outstation = outstationBuilder.build();
    } catch (ListeningEndPointException e) {
      System.out.println("Error starting to listen for connections: " + e.getMessage());
      return 1;
    } catch (RuntimeException e) {
      System.out.println("Error setting up outstation: " + e.getMessage());
      return 1;
    }

    try {
      final ActionProcessor actionProcessor =
          ActionProcessor.newBuilder()
              .verbose(verboseArg.verboseFlag)
              .action(new PrintStaticGroupsAction())
              .action(new UpdateDataAction(dataSourceAndBuffer.dataSource))
              .build();

      // The Outstation is closed in finally after run() returns or throws; exit code 0 is returned
      // only after a normal return.
      actionProcessor.run();
    } catch (IOException e) {
      System.out.println(e.getMessage());
      if (verboseArg.verboseFlag) {
        e.printStackTrace();
      }
      return 1;
    } finally {
      System.out.println("Closing outstation.");
      outstation.close();
    }

    return 0;
  }
}
