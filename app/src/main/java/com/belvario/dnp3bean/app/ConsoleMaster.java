/*
 * Command-line DNP3 master console: picocli fills the fields and mixins from the arguments, and
 * call() turns them into a Master through Master.TcpBuilder. It then runs an ActionProcessor
 * holding the master actions, each of which is given this object so it can reach the built Master
 * and the shared request counter. The Master is assigned before the processor starts and closed in
 * a finally block once the processor returns or fails. Each setup failure prints a message and
 * makes call() return exit code 1.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.Dnp3Value;
import com.belvario.dnp3bean.ListeningEndPointException;
import com.belvario.dnp3bean.Master;
import com.belvario.dnp3bean.TcpEndPointType;
import com.belvario.dnp3bean.app.internal.cli.ActionProcessor;
import com.belvario.dnp3bean.internal.util.LoggingConfigurator;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

@CommandLine.Command(
    name = "dnp3-console-master",
    description = "A console application to access DNP3 outstations.",
    version = ConsoleMaster.VERSION,
    mixinStandardHelpOptions = true,
    sortOptions = false,
    usageHelpAutoWidth = true)
public final class ConsoleMaster implements Callable<Integer> {

  static final String VERSION = "0.1-SNAPSHOT";

  /**
   * Starts at 1 and is advanced by getAndIncrement, so requests from all actions are numbered 1,
   * 2, 3 and so on without repeats.
   */
  private final AtomicInteger requestNumber = new AtomicInteger(1);
  /**
   * Stays null until call() builds the Master, so getMaster() returns null before that.
   */
  private Master master;

  @CommandLine.Option(
      names = {"-p", "--port"},
      paramLabel = "<num>",
      description = "The port to connect to. The default is: ${DEFAULT-VALUE}.")
  private int port = 20_000;

  @CommandLine.Option(
      names = "--listening-port",
      paramLabel = "<num>",
      description =
          "The port to listen on for connections by the outstation. "
              + "Only relevant when in listening or dual end point mode. "
              + "The default is: ${DEFAULT-VALUE}.")
  private int listeningPort = 20_001;

  @CommandLine.Option(
      names = "--local-ip",
      paramLabel = "<ip>",
      description =
          "The local IP/interface address used for connecting to the outstation "
              + "and/or used for listening for connections. "
              + "Set to 0.0.0.0 to let the system choose a valid IP when initiating a connection and to listen "
              + "on all interfaces when listening for connections. The default is: ${DEFAULT-VALUE}.")
  private String localIp = "0.0.0.0";

  @CommandLine.Option(
      names = {"-l", "--listening-mode"},
      description = "Enable listening end point mode.")
  private boolean listeningModeFlag;

  /**
   * The mixin classes are package-visible and static so ConsoleOutstation reuses the same options
   * and defaults.
   */
  @CommandLine.Mixin private DualModeArg dualModeArg;

  @CommandLine.Mixin private TcpReconnectIntervalArg tcpReconnectIntervalArg;

  @CommandLine.Mixin private LinkLayerArgs linkLayerArgs;

  @CommandLine.Mixin private MaxFragmentSizeArgs maxFragmentSizeArgs;

  @CommandLine.Option(
      names = "--resp-frag-timeout",
      paramLabel = "<seconds>",
      description =
          "The time to wait for a response fragment in seconds. Is reset after each fragment received. "
              + "Set to 0 to disable timeout. The default is: ${DEFAULT-VALUE}.")
  private int responseFragmentTimeout = 5;

  @CommandLine.Mixin private VerboseArg verboseArg;

  @CommandLine.Parameters(description = "The IP/domain address of the outstation to access.")
  private String host;

  public static void main(String[] args) {

    // Installed before execute and removed in finally, so the console is restored even if execute
    // throws.
    AnsiConsole.systemInstall();

    final int exitCode;
    try {
      exitCode =
          new CommandLine(new ConsoleMaster())
              .setCaseInsensitiveEnumValuesAllowed(true)
              .execute(args);
    } finally {
      AnsiConsole.systemUninstall();
    }

    // The code from execute becomes the process exit status: 0 or 1 from call(), or the status
    // picocli returns itself for parse errors.
    System.exit(exitCode);
  }

  @Override
  public Integer call() {

    // Logging is switched on before the Master is built, so its setup is logged too.
    if (verboseArg.verboseFlag) {
      LoggingConfigurator.enableAll("com.belvario.dnp3bean");
    }

    InetAddress localAddress = null;
    // The comparison is exact, so any other spelling is passed to InetAddress.getByName, which
    // also accepts host names. A failure there ends the command with 1.
    if (!localIp.equals("0.0.0.0")) {
      try {
        localAddress = InetAddress.getByName(localIp);
      } catch (Exception e) {
        System.out.println("Invalid local IP: " + localIp);
        return 1;
      }
    }

    // Default is INITIATING, -l turns it into LISTENING, and -d overrides both, so "-l -d" gives
    // DUAL.
    TcpEndPointType tcpEndPointType = TcpEndPointType.INITIATING;

    if (listeningModeFlag) {
      tcpEndPointType = TcpEndPointType.LISTENING;
    }

    if (dualModeArg.dualModeFlag) {
      tcpEndPointType = TcpEndPointType.DUAL;
    }

    // Every RuntimeException thrown while setting builder values is reported and ends the command
    // with 1. Second counts are turned into Durations, so 0 becomes Duration.ZERO.
    final Master.TcpBuilder masterBuilder;
    try {
      masterBuilder =
          Master.newTcpBuilder()
              .outstationHost(host)
              .outstationPort(port)
              .listeningPort(listeningPort)
              .localAddress(localAddress)
              .endPointType(tcpEndPointType)
              .reconnectInterval(Duration.ofSeconds(tcpReconnectIntervalArg.tcpReconnectInterval))
              .masterDlAddress(linkLayerArgs.masterDlAddress)
              .outstationDlAddress(linkLayerArgs.outstationDlAddress)
              .linkStatusRequestTimeout(Duration.ofSeconds(linkLayerArgs.linkStatusRequestTimeout))
              .linkStatusResponseTimeout(
                  Duration.ofSeconds(linkLayerArgs.linkStatusResponseTimeout))
              .eventListener(new EventReceiver())
              .tcpConnectionListener(new TcpConnectionEventPrinter())
              .maxSendMessageFragmentSize(maxFragmentSizeArgs.maxSendMessageFragmentSize)
              .maxReceiveMessageFragmentSize(maxFragmentSizeArgs.maxReceiveMessageFragmentSize)
              .responseFragmentTimeout(Duration.ofSeconds(responseFragmentTimeout));
    } catch (RuntimeException e) {
      System.out.println("Error configuring master: " + e.getMessage());
      return 1;
    }

    try {
      // Building is kept apart from configuring, so a ListeningEndPointException is reported as a
      // listening failure; it is caught before RuntimeException.
      master = masterBuilder.build();
    } catch (ListeningEndPointException e) {
      System.out.println("Error starting to listen for connections: " + e.getMessage());
      return 1;
    } catch (RuntimeException e) {
      System.out.println("Error setting up master: " + e.getMessage());
      return 1;
    }

    try {
      // Every master action gets this object, and the converter registered here turns text
      // arguments typed Dnp3Value into values.
      final ActionProcessor actionProcessor =
          ActionProcessor.newBuilder()
              .verbose(verboseArg.verboseFlag)
              .action(new PrintGroupsAndVariationsAction())
              .action(new IntegrityPollAction(this))
              .action(new ReadAction(this))
              .action(new WriteAction(this))
              .action(new OperateAction(this))
              .action(new UnsolicitedEnableDisableAction(this))
              .action(new AssignClassAction(this))
              .registerConverter(Dnp3Value.class, new Dnp3ValueConverter())
              .build();

      // Returns 0 only after run() completes normally. The finally block closes the Master on that
      // path, on an IOException (which returns 1), and on any other exception, which still
      // propagates.
      actionProcessor.run();
    } catch (IOException e) {
      System.out.println(e.getMessage());
      if (verboseArg.verboseFlag) {
        e.printStackTrace();
      }
      return 1;
    } finally {
      System.out.println("Closing master.");
      master.close();
    }

    return 0;
  }

  /**
   * Used by each action to label its request; safe to call from several threads because the
   * counter is atomic.
   */
  public int getNextRequestSequenceNumber() {
    return requestNumber.getAndIncrement();
  }

  /**
   * Returns the Master built in call(), or null if call() has not built it yet.
   */
  public Master getMaster() {
    return master;
  }

  static class VerboseArg {
    @CommandLine.Option(
        names = "-v",
        description = "Enable verbose output.")
    boolean verboseFlag;
  }

  /**
   * A value of 0 turns reconnecting off; the seconds are passed to the builder as a Duration.
   */
  static class TcpReconnectIntervalArg {
    @CommandLine.Option(
        names = {"-r", "--reconnect-interval"},
        paramLabel = "<seconds>",
        description =
            "The time in seconds to wait after a failed connection attempt or a closed connection util a new connection"
                + " attempt. 0 = disabled The default is: ${DEFAULT-VALUE}.")
    int tcpReconnectInterval = 5;
  }

  static class DualModeArg {
    @CommandLine.Option(
        names = {"-d", "--dual-mode"},
        description = "Enable dual end point mode.")
    boolean dualModeFlag;
  }

  static class LinkLayerArgs {
    @CommandLine.Option(
        names = {"-m", "--master-addr"},
        paramLabel = "<address>",
        description =
            "The master's link layer address. The default is: ${DEFAULT-VALUE}.")
    int masterDlAddress = 0;

    @CommandLine.Option(
        names = {"-o", "--outstation-addr"},
        paramLabel = "<address>",
        description =
            "The outstation's link layer address. The default is: ${DEFAULT-VALUE}.")
    int outstationDlAddress = 1;

    @CommandLine.Option(
        names = "--link-status-req-timeout",
        paramLabel = "<seconds>",
        description =
            "The maximum idle time in seconds after which a link status message is requested. Set to 0 to disable "
                + "these keep-alive/heartbeat messages. The default is: ${DEFAULT-VALUE}.")
    int linkStatusRequestTimeout = 60;

    @CommandLine.Option(
        names = "--link-status-resp-timeout",
        paramLabel = "<seconds>",
        description =
            "The maximum time in seconds to wait for a link status response. 0 = disabled. The default is: "
                + "${DEFAULT-VALUE}.")
    int linkStatusResponseTimeout = 10;
  }

  /**
   * The allowed range in the descriptions is not checked here; the values go straight to the
   * builder, whose errors end up in call()'s catch.
   */
  static class MaxFragmentSizeArgs {
    @CommandLine.Option(
        names = "--max-tx-fragsize",
        paramLabel = "<bytes>",
        description =
            "The maximum send message fragment size. Allowed range: 249-65535. The default is: ${DEFAULT-VALUE}.")
    int maxSendMessageFragmentSize = 2048;

    @CommandLine.Option(
        names = "--max-rx-fragsize",
        paramLabel = "<bytes>",
        description =
            "The maximum receive message fragment size. Allowed range: 249-65535. The default is: ${DEFAULT-VALUE}.")
    int maxReceiveMessageFragmentSize = 4096;
  }

  /**
   * Prints each batch of events handed to it as one table.
   */
  private static class EventReceiver implements Master.EventListener {
    @Override
    public void onEvents(List<DataPoint> events) {
      System.out.println("Received events:\n" + TableStrings.generateDataPointTableString(events));
    }
  }
}
