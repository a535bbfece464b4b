/*
 * Interactive "i" action that sends an integrity poll, a read of classes 0-3, through the console
 * master's Master. It numbers the request from ConsoleMaster's shared counter and prints that
 * number. Sending and handling the result are left to ReadAction.read.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.ReadRequest;
import com.belvario.dnp3bean.app.internal.cli.Action;
import com.belvario.dnp3bean.app.internal.cli.ActionException;

import picocli.CommandLine;

@CommandLine.Command(name = IntegrityPollAction.NAME, description = IntegrityPollAction.DESCRIPTION)
class IntegrityPollAction extends Action {

  static final String NAME = "i";
  static final String DESCRIPTION = "integrity poll (read classes 0-3)";

  private final ConsoleMaster consoleMaster;

  public IntegrityPollAction(ConsoleMaster consoleMaster) {
    super(
        NAME,
        DESCRIPTION,
        () -> new IntegrityPollAction(consoleMaster),
        true,
        false);
    this.consoleMaster = consoleMaster;
  }

  @Override
  public void run() throws ActionException {

    // The request is built through the builder's integrityPoll() call, not from explicit class
    // entries.
    ReadRequest readRequest = ReadRequest.newBuilder().integrityPoll().build();

    // Taken from the counter shared with all other master actions, so numbers keep rising across
    // action types.
    final int requestNumber = consoleMaster.getNextRequestSequenceNumber();

    System.out.println(
        "Sending read request for classes 0-3 (integrity poll) #" + requestNumber + ".");

    // The request number printed above is passed along, so ReadAction.read receives the same
    // number.
    ReadAction.read(readRequest, consoleMaster.getMaster(), requestNumber);
  }
}
