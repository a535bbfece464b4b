/*
 * Builds a plain-text table. The builder collects column properties, each column caches its
 * entries starting with its title, and addEntry fills cells row by row by cycling a SequenceNumber
 * over the columns. A column's width grows to its longest entry, capped at maxWidth and never
 * below minWidth. toString pads each cell according to its alignment, separates cells with one
 * space and ends each row with a newline; text that overruns a column is subtracted from the next
 * cell's padding.
 */
package com.belvario.dnp3bean.app.internal.cli;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** For building and printing tables. Newlines in entries are not supported. */
public class TablePrinter {

  private final List<ColumnCache> columnCaches = new ArrayList<>();
  private final SequenceNumber index;

  private TablePrinter(Builder builder) {
    for (ColumnProperties columnProperties : builder.columnPropertiesList) {
      columnCaches.add(new ColumnCache(columnProperties));
    }
    // With three columns, successive entries go to columns 0, 1, 2, 0 and so on; row 0 already
    // holds the titles, so the first added entry lands in row 1.
    index = new SequenceNumber(0, 0, columnCaches.size() - 1);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public TablePrinter addEntry(String s) {
    columnCaches.get(index.getAndIncrement()).addEntry(s);
    return this;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    int previousItemOverlap = 0;
    // The row count is taken from the first column, including its title row.
    for (int i = 0; i < columnCaches.get(0).entries.size(); i++) {
      for (Iterator<ColumnCache> it = columnCaches.iterator(); it.hasNext(); ) {
        ColumnCache columnCache = it.next();
        // The overflow returned by one cell becomes the offset for the next cell in the same row.
        previousItemOverlap = columnCache.addFormattedEntryToSb(sb, i, previousItemOverlap);
        if (it.hasNext()) {
          sb.append(" ");
        }
      }
      sb.append("\n");
      // Overflow never carries into the next row.
      previousItemOverlap = 0;
    }
    return sb.toString();
  }

  public enum Alignment {
    LEFT,
    RIGHT
  }

  private static class ColumnCache {

    private final ColumnProperties columnProperties;
    private final List<String> entries = new ArrayList<>();
    private int width;

    ColumnCache(ColumnProperties columnProperties) {
      this.columnProperties = columnProperties;
      this.width = columnProperties.minWidth;
      addEntry(columnProperties.title);
    }

    void addEntry(String entry) {
      entries.add(entry);
      // Width is the largest entry length clipped to maxWidth, but never less than minWidth. For
      // example, min 1, max 5 and entries "Id" and "abcdefg" give width 5. Longer entries are
      // still printed whole, not truncated.
      width = Math.max(width, Math.min(entry.length(), columnProperties.maxWidth));
    }

    public int addFormattedEntryToSb(StringBuilder sb, int i, int previousItemOverlap) {
      int nextOverlap;
      String value = entries.get(i);
      // Adding the previous cell's overflow shrinks this cell's padding: with width 5, value "ab"
      // and an overlap of 2, only 1 space is appended.
      int valueLengthAndPreviousOverlap = value.length() + previousItemOverlap;

      if (columnProperties.alignment == Alignment.RIGHT) {
        nextOverlap = appendSpaces(sb, valueLengthAndPreviousOverlap, width);
        sb.append(value);
      } else {
        sb.append(value);
        nextOverlap = appendSpaces(sb, valueLengthAndPreviousOverlap, width);
      }
      return nextOverlap;
    }

    private int appendSpaces(StringBuilder sb, int valueLength, int columnWidth) {
      int nextOverlap;
      if (valueLength <= columnWidth) {
        for (int j = 0; j < columnWidth - valueLength; j++) {
          sb.append(" ");
        }
        nextOverlap = 0;
      } else {
        // The text overshot the column, so no spaces are added and the excess is returned for the
        // next cell to absorb.
        nextOverlap = valueLength - columnWidth;
      }
      return nextOverlap;
    }
  }

  public static class Builder {

    private final List<ColumnProperties> columnPropertiesList = new ArrayList<>();

    private Builder() {}

    public Builder column(String title, Alignment alignment) {
      // These default bounds let the column grow to fit its longest entry.
      return column(title, alignment, 1, Integer.MAX_VALUE);
    }

    /**
     * A single width sets both bounds, so the column is exactly that wide and longer entries
     * overflow into the next cell.
     */
    public Builder column(String title, Alignment alignment, int width) {
      return column(title, alignment, width, width);
    }

    public Builder column(String title, Alignment alignment, int minWidth, int maxWidth) {
      Objects.requireNonNull(title);
      Objects.requireNonNull(alignment);
      if (minWidth < 1) {
        throw new IllegalArgumentException("minWidth < 1: " + minWidth);
      }
      if (maxWidth < 1) {
        throw new IllegalArgumentException("maxWidth < 1: " + maxWidth);
      }
      if (maxWidth < minWidth) {
        throw new IllegalArgumentException(
            "maxWidth < minWidth, maxWidth: " + maxWidth + ", minWidth: " + minWidth);
      }
      columnPropertiesList.add(new ColumnProperties(title, alignment, minWidth, maxWidth));
      return this;
    }

    public TablePrinter build() {
      return new TablePrinter(this);
    }
  }

  private static class ColumnProperties {

    private final Alignment alignment;
    private final String title;
    private final int minWidth;
    private final int maxWidth;

    private ColumnProperties(String title, Alignment alignment, int minWidth, int maxWidth) {
      this.alignment = alignment;
      this.title = title;
      this.minWidth = minWidth;
      this.maxWidth = maxWidth;
    }
  }
}
