/*
 * Runs each console program in a JVM of its own, types commands into its standard input and waits
 * for expected text in its printed output. One test checks the outstation and the master against
 * each other, another checks the master against a separate device program, and the third runs bad
 * starts in-process through picocli. Each Console owns one child process, and a reader thread
 * queues its output lines. Because await consumes that queue in order, each expected line must
 * come after the one awaited before it on the same console. Try-with-resources destroys both
 * processes even when an assertion fails.
 */
package com.belvario.dnp3bean.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import picocli.CommandLine;

/** The console programs as a user runs them: typed commands in, printed lines out. */
class ConsoleProgramsTest {

  /**
   * The children get the test's own class path so they can load the console main classes.
   */
  private static final String CLASS_PATH = System.getProperty("java.class.path");
  /**
   * Matches the start of an ISO-8601 timestamp (year, month, day, then T); only event lines carry
   * one, so a match tells an event from a static value.
   */
  private static final Pattern EVENT_TIME = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT");

  /**
   * Port 0 lets the OS pick a free port; the socket is closed on return so the outstation can bind
   * that port.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void outstationServesTheMasterConsole() throws Exception {
    // Passed as a string because it becomes a command-line argument of both programs.
    String port = String.valueOf(freePort());
    try (Console outstation =
            new Console(CLASS_PATH, ConsoleOutstation.class.getName(), "-p", port, "outstation.yaml");
        Console master = new Console(CLASS_PATH, ConsoleMaster.class.getName(), "-p", port, "localhost")) {
      // Nothing is typed until both sides print that they are connected.
      master.await("Connected.");
      outstation.await("Connected.");

      outstation.type("g");
      outstation.await("internal_indication");
      // One update sets three points with the comm_lost flag. The next update names index 9, which
      // the outstation's configuration lacks, so it must print an execution error and leave the
      // outstation running.
      outstation.type("u binary_input 0 true analog_input 0 23 analog_input 1 3.5 -f comm_lost");
      outstation.type("u binary_input 9 true");
      outstation.await("Command execution error: Error setting value: Group BINARY_INPUT does not "
          + "contain a data point with index 9");

      master.type("p");
      master.await("analog_output_double");
      master.await("time_and_date_recorded");
      // The events come first, with their time; the static points follow.
      master.type("i");
      // The first response still carries the restart IIN. Its events come before the static
      // values, so the first matching analog_input line is the timestamped event and the second is
      // the static point with its flag.
      master.await("Read response #1:");
      master.await("IIN: [DEVICE_RESTART]");
      assertTrue(EVENT_TIME.matcher(master.await("binary_input     0  true")).find());
      assertTrue(EVENT_TIME.matcher(master.await("analog_input     1     3")).find());
      assertTrue(master.await("analog_input     1     3").endsWith("[COMM_LOST]"));
      // Confirmed events are gone from the second poll.
      master.type("i");
      master.await("Read response #2:");
      // After the confirm, the first binary_input 0 line is the static value and has no time.
      assertFalse(EVENT_TIME.matcher(master.await("binary_input     0  true")).find());
      // Binary input 3 and analog input 2 are never updated here, so they show their initial
      // state, such as OFFLINE.
      master.type("r all binary_input_any range analog_input_int32_with_flags 2-2");
      master.await("Read response #3:");
      master.await("binary_input     3 false -    [OFFLINE]");
      master.await("analog_input     2    10 -    []");

      outstation.type("h");
      outstation.await(" u - update data");
      // Quitting the outstation drops the link. The next poll fails as Req#4, because request
      // numbers keep counting across failures.
      outstation.type("q");
      outstation.await("Closing outstation.");
      master.await("Disconnected: '");
      master.type("i");
      master.await("Command execution error: Req#4:");
      master.type("q");
      master.await("Closing master.");
    }
  }

  @Test
  void masterWritesOperatesAndReceivesEventsOfTheStandInDevice() throws Exception {
    String port = String.valueOf(freePort());
    // The device program is loaded from the stubs module's compiled classes at a path relative to
    // the working directory, so that module must be built first. The device prints what it
    // receives, so each command is checked on both sides.
    try (Console device = new Console(Path.of("..", "stubs", "target", "classes").toString(),
            "com.belvario.dnp3bean.stubs.StandInOutstation", "--port", port);
        Console master = new Console(CLASS_PATH, ConsoleMaster.class.getName(), "-p", port, "localhost")) {
      master.await("Connected.");
      // The device must then report its IIN index 7 as false.
      master.type("w time now clear-restart");
      master.await("Write response #1:");
      master.await("IIN: []");
      device.await("IIN index 7 = false");

      master.type("o analogs 1=23 2=4.5f");
      master.await("Operate response #2:");
      device.await("<- OPERATE seq 2");
      master.type("o -d analogs 3=7s");
      master.await("Operate response #3:");
      // The device rejects index 12 and echoes status 4 in the select step, so the failure shows
      // as a select error for request #4.
      master.type("o analogs 12=1");
      master.await("Select response error #4:");
      master.await("DataPoints: [ANALOG_OUTPUT[12]: 1 [status 4]]");

      // Class 4 is refused by the master before anything is sent; the next request is still #5.
      master.type("u enable 4");
      master.await("At least one event class (1,2, or 3) must be specified.");
      master.type("u enable 1,2,3");
      master.await("Req #5 successful.");
      // Typing on the device changes binary input 3, which the master receives as a timestamped
      // event. The device logs the confirm at sequence 0 marked UNS, numbered apart from the
      // request sequences.
      device.type("3 true");
      master.await("Received events:");
      assertTrue(EVENT_TIME.matcher(master.await("binary_input     3  true")).find());
      device.await("<- CONFIRM seq 0 (UNS)");

      // Checked by the exact object bytes the device logs.
      master.type("c all 2 binary_input range 3 analog_input 0-5");
      master.await("Assign classes response #6:");
      device.await("<- ASSIGN_CLASS seq 6, objects: 3C 03 06 01 00 06 3C 04 06 1E 00 00 00 05");

      master.type("w indexless time_and_date 2026-05-01T10:00:00Z");
      master.await("Write response #7:");
      device.await("<- WRITE seq 7, objects: 32 01 07 01");
      device.await("time: 2026-05-01T10:00:00Z");
    }
  }

  @Test
  void badStartsPrintTheirErrors() throws Exception {
    Path badConfig = Files.createTempFile("outstation", ".yaml");
    // Index 70000 is above 65535; the reported line may be 4 or 5.
    Files.writeString(badConfig, "binaryInput:\n  dpCfgs:\n    - index: 0\n    - index: 70000\n");
    String error = run(new ConsoleOutstation(), 1, badConfig.toString());
    assertTrue(error.matches("Error parsing config file near line [45]: .*"), error);
    assertTrue(error.endsWith("problem: index must be in range 0-65535: 70000"), error);
    Files.delete(badConfig);
    // 100 is below the minimum of 249, so the master exits with code 1.
    assertEquals("Error configuring master: maxSendMessageFragmentSize must be in range "
        + "249-65535: 100", run(new ConsoleMaster(), 1, "--max-tx-fragsize", "100", "localhost"));
    // The outstation prints the master's VERSION constant with exit code 0.
    assertEquals(ConsoleMaster.VERSION, run(new ConsoleOutstation(), 0, "--version"));
  }

  /** Runs the program's command line and returns what it printed. */
  private static String run(Object program, int exitCode, String... args) {
    // System.out is swapped to capture the output and is restored in finally, even when execute
    // throws or the exit code assertion fails.
    PrintStream systemOut = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      assertEquals(exitCode, new CommandLine(program).execute(args));
    } finally {
      System.setOut(systemOut);
    }
    // Trimmed so the comparisons ignore the final line break.
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  /** A program in a JVM of its own, fed lines on its standard input. */
  private static final class Console implements AutoCloseable {
    private final Process process;
    /**
     * Filled by the reader thread and drained by await, which blocks on it for up to 20 seconds
     * per line.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Console(String classPath, String mainClass, String... args) throws IOException {
      // Uses the java binary of the running JDK, so the child runs on the same runtime.
      List<String> command = new ArrayList<>(List.of(
          Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", classPath, mainClass));
      command.addAll(List.of(args));
      // Error output is merged so error messages reach the same queue.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      Thread reader = new Thread(() -> {
        try (BufferedReader in = new BufferedReader(
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.add(line);
          }
        } catch (IOException ignored) {
          // the program ended
        }
      });
      // As a daemon thread, a reader still blocked on a live process cannot keep the test JVM
      // running.
      reader.setDaemon(true);
      reader.start();
    }

    void type(String line) throws IOException {
      process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
      // Without the flush, the command can sit in the pipe's buffer and never reach the program.
      process.getOutputStream().flush();
    }

    /** The next printed line that contains the text; lines before it are skipped. */
    String await(String text) throws InterruptedException {
      List<String> skipped = new ArrayList<>();
      while (true) {
        // A null after 20 seconds fails the test and lists the lines skipped so far.
        String line = lines.poll(20, TimeUnit.SECONDS);
        assertNotNull(line, "No line with '" + text + "' after " + skipped);
        // This is a substring match, and every line before the match is consumed, so a skipped
        // line cannot be awaited later.
        if (line.contains(text)) {
          return line.trim();
        }
        skipped.add(line);
      }
    }

    @Override
    public void close() throws InterruptedException {
      process.destroy();
      // Waits for the exit so no child outlives the test.
      process.waitFor();
    }
  }
}
