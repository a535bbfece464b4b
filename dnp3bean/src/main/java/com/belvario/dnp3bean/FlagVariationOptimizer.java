/*
 * Splits a run of contiguous points of one type into ranges that use either the flagged variation
 * or its flagless counterpart, and appends one range sub-message per range. Points are grouped by
 * whether their flag set is empty. A flagless run is switched to flagged when it is short enough
 * that sparing a range header outweighs the extra flag bits, as DpType.maxDpsWoFlagToCombine
 * decides. Adjacent flagged ranges are merged, so flagged ranges never sit next to each other in
 * the result.
 */
package com.belvario.dnp3bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FlagVariationOptimizer {
  public static void addOptimizedRangeResponses(
      List<DataPoint> continuousDpsOfSameType,
      Variation staticGrpVarWithFlags,
      List<PointMessage.PointSubMessage> readSubResponses) {
    final List<FlagRange> flagRanges =
        calculateOptimizedFlagRanges(continuousDpsOfSameType, staticGrpVarWithFlags);

    for (final FlagRange flagRange : flagRanges) {
      final Variation variation =
          flagRange.withFlag ? staticGrpVarWithFlags : staticGrpVarWithFlags.getMatchingFlagVariation();
      // Stop is inclusive, hence stop + 1; subList returns a view over the caller's list.
      readSubResponses.add(
          new PointMessage.PointRangeSubMessage(
              variation, continuousDpsOfSameType.subList(flagRange.start, flagRange.stop + 1)));
    }
  }

  private static List<FlagRange> calculateOptimizedFlagRanges(
      List<DataPoint> continuousDps, Variation staticGrpVarWithFlags) {
    final List<FlagRange> flagRanges = new ArrayList<>();

    // TODO test -> Test for secondary vars (G40/41)
    if (staticGrpVarWithFlags.getMatchingFlagVariation() == null) {
      flagRanges.add(new FlagRange(0, continuousDps.size() - 1, true));
      return flagRanges;
    }

    final Iterator<DataPoint> it = continuousDps.iterator();
    // Needs at least one point; an empty list throws NoSuchElementException here.
    DataPoint dataPoint = it.next();

    int currentDpIndex = 0;
    int currentRangeStart = currentDpIndex;
    boolean currentRangeHasFlags = !dataPoint.flags().isEmpty();

    while (it.hasNext()) {
      dataPoint = it.next();
      final boolean currentDpHasFlags = !dataPoint.flags().isEmpty();
      currentDpIndex++;

      // A range grows while each point matches its flag state (empty flags or not).
      if (currentRangeHasFlags == currentDpHasFlags) {
        continue;
      }

      // The closed range ends at the previous point; another range follows, so isLast is false.
      optimizedAdd(
          flagRanges,
          new FlagRange(currentRangeStart, currentDpIndex - 1, currentRangeHasFlags),
          staticGrpVarWithFlags.dpType(),
          false);

      currentRangeHasFlags = currentDpHasFlags;
      currentRangeStart = currentDpIndex;
    }

    // The last range always ends at the final index and has no successor.
    optimizedAdd(
        flagRanges,
        new FlagRange(currentRangeStart, currentDpIndex, currentRangeHasFlags),
        staticGrpVarWithFlags.dpType(),
        true);

    return flagRanges;
  }

  private static void optimizedAdd(List<FlagRange> flagRanges, FlagRange flagRange, DpType dpType, boolean isLast) {

    if (flagRange.withFlag) {
      combineOrAdd(flagRanges, flagRange);
      return;
    }

    // Counts the neighbouring ranges whose headers a merge would spare: a previous range if any,
    // plus a following one unless this is the last.
    final int numRangesToCombineWith = (flagRanges.size() == 0 ? 0 : 1) + (isLast ? 0 : 1);
    final int maxDpsToCombine =
        dpType.maxDpsWoFlagToCombine(
            Qualifier.rangeFieldSizeFor(flagRange.start), numRangesToCombineWith);

    // TODO tests
    if (flagRange.length() <= maxDpsToCombine) {
      // Marking it flagged lets combineOrAdd join it with a flagged neighbour.
      combineOrAdd(flagRanges, new FlagRange(flagRange.start, flagRange.stop, true));
    } else {
      combineOrAdd(flagRanges, flagRange);
    }
  }

  private static void combineOrAdd(List<FlagRange> flagRanges, FlagRange flagRange) {

    // Flagless ranges and the very first range are appended without merging.
    if (!flagRange.withFlag || flagRanges.size() == 0) {
      flagRanges.add(flagRange);
      return;
    }

    final FlagRange prevRange = flagRanges.get(flagRanges.size() - 1);
    if (prevRange.withFlag) {
      // Extends the previous flagged range to the new stop, keeping its start.
      flagRanges.set(
          flagRanges.size() - 1, new FlagRange(prevRange.start, flagRange.stop, true));

    } else {
      flagRanges.add(flagRange);
    }
  }

  /**
   * Start and stop are inclusive indices into the point list.
   */
  private static class FlagRange {
    final int start;
    final int stop;
    final boolean withFlag;

    FlagRange(int start, int stop, boolean withFlag) {
      this.start = start;
      this.stop = stop;
      this.withFlag = withFlag;
    }

    public int length() {
      return stop - start + 1;
    }
  }
}
