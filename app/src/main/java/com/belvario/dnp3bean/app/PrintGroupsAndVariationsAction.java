/*
 * Implements a console command that prints two tables: every Variation constant with its group and
 * variation numbers, then every StaticGroup constant. Both follow the enums' declaration order,
 * because EnumSet.allOf iterates that way.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.Variation;
import com.belvario.dnp3bean.app.internal.cli.Action;

import java.util.EnumSet;

import picocli.CommandLine.Command;

@Command(
    name = PrintGroupsAndVariationsAction.NAME,
    description = PrintGroupsAndVariationsAction.DESCRIPTION,
    sortOptions = false,
    usageHelpAutoWidth = true)
class PrintGroupsAndVariationsAction extends Action {

  public static final String NAME = "p";
  public static final String DESCRIPTION = "print groups and variations";

  /**
   * The method reference gives Action a way to create new instances of this command.
   */
  public PrintGroupsAndVariationsAction() {
    super(NAME, DESCRIPTION, PrintGroupsAndVariationsAction::new, false, false);
  }

  @Override
  public void run() {
    System.out.println(TableStrings.generateVariationTableString(EnumSet.allOf(Variation.class)));
    System.out.println(
        TableStrings.generateStaticGroupsTableString(EnumSet.allOf(StaticGroup.class)));
  }
}
