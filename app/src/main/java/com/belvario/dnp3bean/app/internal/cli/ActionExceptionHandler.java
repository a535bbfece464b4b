/*
 * Reports exceptions raised while picocli runs a command: it writes a colored error line to the
 * command's error stream, adds the stack trace when verbose, and returns an exit code taken from
 * the command spec.
 */
package com.belvario.dnp3bean.app.internal.cli;

import picocli.CommandLine;

public class ActionExceptionHandler implements CommandLine.IExecutionExceptionHandler {

  private final boolean verbose;

  public ActionExceptionHandler(boolean verbose) {
    this.verbose = verbose;
  }

  @Override
  public int handleExecutionException(
      Exception ex, CommandLine cmd, CommandLine.ParseResult parseResult) {
    if (ex instanceof ActionException) {
      cmd.getErr()
          .println(cmd.getColorScheme().errorText("Command execution error: " + ex.getMessage()));
      if (verbose) {
        ex.printStackTrace(cmd.getErr());
      }
      return cmd.getCommandSpec().exitCodeOnExecutionException();
    } else {
      cmd.getErr().println(cmd.getColorScheme().errorText("Error: " + ex.getMessage()));
      if (verbose) {
        ex.printStackTrace(cmd.getErr());
      }
      // Any exception other than ActionException counts as invalid input, so usage help is printed
      // as well.
      cmd.usage(cmd.getOut());
      return cmd.getCommandSpec().exitCodeOnInvalidInput();
    }
  }
}
