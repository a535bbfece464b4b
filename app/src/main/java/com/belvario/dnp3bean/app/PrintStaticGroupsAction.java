/*
 * Implements a console command that prints one table listing every StaticGroup constant in lower
 * case, in enum declaration order. It takes no options or subrequests and makes no call to the
 * master.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.app.internal.cli.Action;

import java.util.EnumSet;

import picocli.CommandLine.Command;

@Command(
    name = PrintStaticGroupsAction.NAME,
    description = PrintStaticGroupsAction.DESCRIPTION,
    sortOptions = false,
    usageHelpAutoWidth = true)
class PrintStaticGroupsAction extends Action {

  public static final String NAME = "g";
  public static final String DESCRIPTION = "print static groups";

  public PrintStaticGroupsAction() {
    super(NAME, DESCRIPTION, PrintStaticGroupsAction::new, false, false);
  }

  @Override
  public void run() {
    System.out.println(
        TableStrings.generateStaticGroupsTableString(EnumSet.allOf(StaticGroup.class)));
  }
}
