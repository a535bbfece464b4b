/*
 * Renders data points, variations and static groups as text tables. Each column layout is held in
 * a static builder. Each call builds a TablePrinter from that builder, adds one entry per column
 * for each row in column order, and returns the printer's string form.
 */
package com.belvario.dnp3bean.app;

import com.belvario.dnp3bean.DataPoint;
import com.belvario.dnp3bean.StaticGroup;
import com.belvario.dnp3bean.Variation;
import com.belvario.dnp3bean.app.internal.cli.TablePrinter;
import com.belvario.dnp3bean.app.internal.cli.TablePrinter.Alignment;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

class TableStrings {

  private static final TablePrinter.Builder dataPointTablePrinterBuilder =
      TablePrinter.newBuilder()
          .column("OBJECT GROUP", Alignment.LEFT)
          .column("INDEX", Alignment.RIGHT)
          .column("VALUE", Alignment.RIGHT)
          .column("TIME", Alignment.LEFT)
          .column("FLAGS", Alignment.LEFT);

  private static final TablePrinter.Builder variationTablePrinterBuilder =
      TablePrinter.newBuilder()
          .column("GROUP VARIATION", Alignment.LEFT)
          .column("GROUP#", Alignment.RIGHT)
          .column("VAR#", Alignment.RIGHT);

  private static final TablePrinter.Builder staticGroupTablePrinterBuilder =
      TablePrinter.newBuilder().column("STATIC GROUP", Alignment.LEFT, 35);

  /**
   * Each data point fills five cells in column order, and the group name is lower-cased. A
   * negative index is shown as -, and so is a missing timestamp; for example, index 7 with no
   * timestamp shows 7 and -.
   */
  static String generateDataPointTableString(List<DataPoint> dataPoints) {
    TablePrinter dataPointTablePrinter = dataPointTablePrinterBuilder.build();

    for (DataPoint dataPoint : dataPoints) {
      long index = dataPoint.address().index();
      Optional<Instant> timestamp = dataPoint.timestamp();
      dataPointTablePrinter
          .addEntry(dataPoint.address().group().toString().toLowerCase())
          .addEntry(index < 0 ? "-" : Long.toString(index))
          .addEntry(dataPoint.value().toString())
          .addEntry(timestamp.map(Instant::toString).orElse("-"))
          .addEntry(dataPoint.flags().toString());
    }
    return dataPointTablePrinter.toString();
  }

  /**
   * One row per variation: the lower-cased name, the group number, then the variation number, with
   * rows in the set's iteration order.
   */
  static String generateVariationTableString(Set<Variation> variations) {
    TablePrinter variationTablePrinter = variationTablePrinterBuilder.build();

    for (Variation variation : variations) {
      variationTablePrinter
          .addEntry(variation.toString().toLowerCase())
          .addEntry(Integer.toString(variation.groupNumber()))
          .addEntry(Integer.toString(variation.variationNumber()));
    }
    return variationTablePrinter.toString();
  }

  /**
   * The table has a single column, so each lower-cased group name forms its own row.
   */
  static String generateStaticGroupsTableString(Set<StaticGroup> staticGroups) {
    TablePrinter staticGroupTablePrinter = staticGroupTablePrinterBuilder.build();

    for (StaticGroup staticGroup : staticGroups) {
      staticGroupTablePrinter.addEntry(staticGroup.toString().toLowerCase());
    }
    return staticGroupTablePrinter.toString();
  }
}
