/*
 * Holds the static data points of one group, keyed by point index, and turns read requests into
 * point sub-messages appended to a caller's list. The constructor precomputes three partitions
 * into runs of consecutive indexes: plain runs, runs that also share a data-point type, and
 * same-type runs of points that have an event class. Read methods pick a partition, may clip it to
 * an index range, and hand each run with a variation to FlagVariationOptimizer; event responses
 * are grouped separately by default event variation.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.PointMessage.PointIndexesSubMessage;
import com.belvario.dnp3bean.PointMessage.PointSubMessage;
import com.belvario.dnp3bean.internal.util.CollectionsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class StaticGroupHolder {

	private final List<List<StaticDpHolder>> continuousDpsList;
	private final List<List<StaticDpHolder>> continuousSameTypeDpsList;
	private final List<List<StaticDpHolder>> continuousSameTypeClass0DpsList;
	private final Map<Integer, StaticDpHolder> dataPointsByIndex;

	StaticGroupHolder(List<StaticDpHolder> staticDpHolders) {

		// Collectors.toMap throws IllegalStateException when two holders share an index, so
		// indexes must be unique.
		dataPointsByIndex =
				staticDpHolders
						.stream()
						.collect(Collectors.toMap(dpHolder -> dpHolder.address().index(), e -> e));

		// Runs follow the input order: with holders at indexes 0,1,2,5,6, haveIndexGap is true
		// only between 2 and 5, giving runs [0,1,2] and [5,6].
		continuousDpsList =
				CollectionsHelper.partitionByComparingAdjacentElements(
						staticDpHolders, StaticGroupHolder::haveIndexGap);

		continuousSameTypeDpsList =
				CollectionsHelper.partitionByComparingAdjacentElements(
						staticDpHolders, StaticGroupHolder::haveIndexGapOrDifferentDpTypes);

		// Only holders whose event class is not NONE take part here, so a filtered-out point also
		// breaks the run around it.
		continuousSameTypeClass0DpsList =
				CollectionsHelper.partitionByComparingAdjacentElements(
						staticDpHolders
								.stream()
								.filter(dpHolder -> dpHolder.eventClass() != EventClass.NONE)
								.collect(Collectors.toList()),
						StaticGroupHolder::haveIndexGapOrDifferentDpTypes);
	}

	private static boolean haveIndexGapOrDifferentDpTypes(
			StaticDpHolder dpHolder1, StaticDpHolder dpHolder2) {
		return haveIndexGap(dpHolder1, dpHolder2)
				|| dpHolder1.defaultStaticVariationWithFlags().dpType()
						!= dpHolder2.defaultStaticVariationWithFlags().dpType();
	}

	private static boolean haveIndexGap(StaticDpHolder dpHolder1, StaticDpHolder dpHolder2) {

		return dpHolder1.address().index() + 1 != dpHolder2.address().index();
	}

	/**
	 * The point's index must be held here (see validIndex); otherwise the map lookup yields null
	 * and the call throws NullPointerException.
	 */
	public Event updateAndGetEvent(DataPoint dp) {

		return dataPointsByIndex.get(dp.address().index()).setDataPoint(dp);
	}

	public void readAllAnyVar(List<PointSubMessage> readSubResponses) {
		readContinuousDpsList(readSubResponses, continuousSameTypeDpsList);
	}

	/**
	 * One requested variation covers every point, so runs need only be contiguous, not of one
	 * type.
	 */
	public void readAllSpecificVar(List<PointSubMessage> readSubResponses, Variation variation) {
		readContinuousDpsListOfSpecificVariation(
				readSubResponses, continuousDpsList, variation.getVariationPreferablyWithFlags());
	}

	public void readRangeSpecificVar(
			List<PointSubMessage> readSubResponses, int start, int stop, Variation variation) {

		List<List<StaticDpHolder>> continuousDpsWithinRangeList =
				getContinuousDpsListWithinRange(continuousDpsList, start, stop);

		readContinuousDpsListOfSpecificVariation(
				readSubResponses, continuousDpsWithinRangeList, variation.getVariationPreferablyWithFlags());
	}

	public void readRangeAnyVar(List<PointSubMessage> readSubResponses, int start, int stop) {

		List<List<StaticDpHolder>> continuousDpsWithinRangeList =
				getContinuousDpsListWithinRange(continuousSameTypeDpsList, start, stop);

		readContinuousDpsList(readSubResponses, continuousDpsWithinRangeList);
	}

	/**
	 * Clips each run to start..stop as subList views. With runs [0..2], [5..6], [9] and range
	 * 1..5: the first run gives positions 1..2 (indexes 1,2), the second gives position 0 (index
	 * 5), and run [9] starts past stop, ending the inner loop after being taken from the iterator;
	 * the iterator is then exhausted, so the result is [[1,2],[5]]. Positions are index minus the
	 * run's first index, which holds only because each run is contiguous.
	 */
	private List<List<StaticDpHolder>> getContinuousDpsListWithinRange(
			List<List<StaticDpHolder>> continuousDpsList, int start, int stop) {

		List<List<StaticDpHolder>> continuousDpsWithinRangeList = new ArrayList<>();

		Iterator<List<StaticDpHolder>> it = continuousDpsList.iterator();
		while (it.hasNext()) {
			List<StaticDpHolder> continuousDps = it.next();
			int dataPointRangeStartIndex = continuousDps.get(0).index();
			int dataPointRangeStopIndex = continuousDps.get(continuousDps.size() - 1).index();

			if (dataPointRangeStopIndex >= start) {

				// fill list with overlapping DPs of range
				while (dataPointRangeStartIndex <= stop) {

					int dpsToAddStartIndex = Math.max(dataPointRangeStartIndex, start);
					int dpsToAddStopIndex = Math.min(dataPointRangeStopIndex, stop);

					continuousDpsWithinRangeList.add(
							continuousDps.subList(
									dpsToAddStartIndex - dataPointRangeStartIndex,
									dpsToAddStopIndex - dataPointRangeStartIndex + 1));

					if (!it.hasNext()) {
						break;
					}
					continuousDps = it.next();
					dataPointRangeStartIndex = continuousDps.get(0).index();
					dataPointRangeStopIndex = continuousDps.get(continuousDps.size() - 1).index();
				}
			}
		}
		return continuousDpsWithinRangeList;
	}

	private void readContinuousDpsList(
			List<PointSubMessage> readSubResponses, List<List<StaticDpHolder>> continuousDpsList) {

		for (List<StaticDpHolder> continuousDps : continuousDpsList) {

			List<DataPoint> dataPoints =
					continuousDps
							.stream()
							.map(StaticDpHolder::dataPoint)
							.collect(Collectors.toList());

			// The first holder's default static variation stands for the whole run, which matches
			// every point only in same-type runs.
			FlagVariationOptimizer.addOptimizedRangeResponses(
					dataPoints, continuousDps.get(0).defaultStaticVariationWithFlags(), readSubResponses);
		}
	}

	private void readContinuousDpsListOfSpecificVariation(
			List<PointSubMessage> readSubResponses,
			List<List<StaticDpHolder>> continuousDpsList,
			Variation specificVariationWithFlags) {

		for (List<StaticDpHolder> continuousDps : continuousDpsList) {

			List<DataPoint> dataPoints =
					continuousDps
							.stream()
							.map(StaticDpHolder::dataPoint)
							.collect(Collectors.toList());

			FlagVariationOptimizer.addOptimizedRangeResponses(
					dataPoints, specificVariationWithFlags, readSubResponses);
		}
	}

	public void readAllClass0(List<PointSubMessage> readSubResponses) {
		readContinuousDpsList(readSubResponses, continuousSameTypeClass0DpsList);
	}

	public boolean validIndex(int index) {
		return dataPointsByIndex.get(index) != null;
	}

	private boolean areOfDifferentDefaultVariation(DataPoint dp1, DataPoint dp2) {
		return getDefaultEventVariationOf(dp1) != getDefaultEventVariationOf(dp2);
	}

	/**
	 * Looks up the holder by the event's index, so every event passed in must belong to this
	 * group.
	 */
	private Variation getDefaultEventVariationOf(DataPoint dp) {
		return dataPointsByIndex.get(dp.address().index()).defaultEventVariation();
	}

	public void addEventResponses(
			List<PointSubMessage> readSubResponses, List<DataPoint> events, Variation variation) {

		// Without a requested variation, adjacent events sharing a default event variation share
		// one sub-message: defaults A,A,B,A give groups [A,A], [B], [A], since equal but
		// non-adjacent ones are not merged.
		if (variation == null) {

			List<List<DataPoint>> eventSubResponseGroups =
					CollectionsHelper.partitionByComparingAdjacentElements(
							events, this::areOfDifferentDefaultVariation);

			for (List<DataPoint> eventSubResponseGroup : eventSubResponseGroups) {
				readSubResponses.add(
						new PointIndexesSubMessage(
								getDefaultEventVariationOf(eventSubResponseGroup.get(0)),
								eventSubResponseGroup));
			}

		} else {
			readSubResponses.add(new PointIndexesSubMessage(variation, events));
		}
	}
}
