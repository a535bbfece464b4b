/*
 * Catalogues the static object groups, fixing for each whether it has point indexes, whether an
 * event class can be assigned, which data-point types it accepts and which flags are valid;
 * EVENT_GENERATING_GROUPS is derived from these constants, holding each one built with
 * canGenerateEvents true.
 */
package com.belvario.dnp3bean;

import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public enum StaticGroup {
	BINARY_INPUT(true, true, DpType.BINARY_TYPES, Flag.BINARY_INPUT_FLAGS),
	BINARY_OUTPUT(true, true, DpType.BINARY_TYPES, Flag.BINARY_OUTPUT_FLAGS),
	DOUBLE_BIT_INPUT(true, true, DpType.DOUBLE_BIT_TYPES, Flag.DOUBLE_BIT_FLAGS),
	ANALOG_INPUT(true, true, DpType.ANALOG_TYPES, Flag.ANALOG_FLAGS),
	/**
	 * Carries no flags and cannot generate events, so it stays out of EVENT_GENERATING_GROUPS.
	 */
	ANALOG_INPUT_DEADBAND(true, false, DpType.ANALOG_DEADBAND_TYPES, Collections.emptySet()),
	ANALOG_OUTPUT_STATUS(true, false, DpType.ANALOG_TYPES, Flag.ANALOG_FLAGS),
	ANALOG_OUTPUT(true, false, DpType.ANALOG_CONTROL_TYPES, Collections.emptySet()),
	/**
	 * The two time groups are the only ones without indexes, and both accept only absolute-time
	 * types.
	 */
	TIME_AND_DATE(false, false, DpType.ABSOLUTE_TIME_TYPES, Collections.emptySet()),
	TIME_AND_DATE_RECORDED(false, false, DpType.ABSOLUTE_TIME_TYPES, Collections.emptySet()),
	INTERNAL_INDICATION(true, false, DpType.BINARY_TYPES, Collections.emptySet());

	/**
	 * groups, for which an event class is assignable
	 */
	public static final Set<StaticGroup> EVENT_GENERATING_GROUPS = Arrays.stream(values())
		.filter(StaticGroup::canGenerateEvents)
		.collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableEnumSets::copyOf));

	/**
	 * Fixed per constant; the accessors below return these fields themselves, so every caller
	 * shares the same set instances.
	 */
	private final boolean hasIndexes;
	private final boolean canGenerateEvents;
	private final Set<DpType> validValueTypes;
	private final Set<Flag> validFlags;

	StaticGroup(
			boolean hasIndexes,
			boolean canGenerateEvents,
			Set<DpType> validValueTypes,
			Set<Flag> validFlags) {
		this.hasIndexes = hasIndexes;
		this.validValueTypes = validValueTypes;
		this.validFlags = validFlags;
		this.canGenerateEvents = canGenerateEvents;
	}

	boolean hasIndexes() {
		return hasIndexes;
	}

	boolean canGenerateEvents() {
		return canGenerateEvents;
	}

	Set<DpType> validTypes() {
		return validValueTypes;
	}

	Set<Flag> validFlags() {
		return validFlags;
	}
}
