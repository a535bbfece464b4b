/*
 * Static checks and defaults called from the group and data-point config constructors. Group-level
 * methods turn null into a default, while data-point methods keep null so the group value is used
 * later. A variation must be nonzero and a pair known to Variation.instance. Bad input throws
 * IllegalArgumentException.
 */
package com.belvario.dnp3bean.app.config;

import static com.belvario.dnp3bean.ObjectsHelper.requireNonNullElse;
import static com.belvario.dnp3bean.ObjectsHelper.requireSubsetOf;

import com.belvario.dnp3bean.Flag;
import com.belvario.dnp3bean.Variation;
import com.belvario.dnp3bean.internal.util.ImmutableEnumSets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CfgValidation {
  private CfgValidation() {}

  /**
   * Group init flags used when none are configured.
   */
  private static final Set<Flag> DEFAULT_INIT_FLAGS = ImmutableEnumSets.of(Flag.OFFLINE);

  /**
   * Used when capacity is null and the queue type is PER_GROUP or SHARED.
   */
  private static final int DEFAULT_GROUP_AND_SHARED_QUEUE_CAPACITY = 100;
  /**
   * Used when capacity is null and the queue type is PER_DATA_POINT.
   */
  private static final int DEFAULT_PER_DATA_POINT_QUEUE_CAPACITY = 1;

  public static Set<Flag> requireValidInitFlagsOrDefault(
      Set<Flag> initFlags, Set<Flag> allowedFlags) {
    if (initFlags == null) {
      return DEFAULT_INIT_FLAGS;
    }
    return requireValidInitFlags(initFlags, allowedFlags);
  }

  public static Set<Flag> requireValidInitFlagsOrNull(
      Set<Flag> initFlags, Set<Flag> allowedFlags) {
    if (initFlags == null) {
      return null;
    }
    return requireValidInitFlags(initFlags, allowedFlags);
  }

  private static Set<Flag> requireValidInitFlags(Set<Flag> initFlags, Set<Flag> allowedFlags) {
    return requireSubsetOf(initFlags, allowedFlags, "Illegal initFlag");
  }

  public static <E> List<E> getOrEmpty(List<E> list) {
    return (list != null) ? list : Collections.<E>emptyList();
  }

  public static int requireValidVar(int var, int group) {
    // Variation 0 means 'any', which cannot serve as a concrete default.
    if (var == 0) {
      throw new IllegalArgumentException(
          "Illegal default variation for group "
              + group
              + ": "
              + var
              + " Default variation may not be 0 ('any' variation).");
    }

    // An empty Optional means the group has no such variation.
    Variation.instance(group, var)
        .orElseThrow(
            () ->
                new IllegalArgumentException(
                    "Illegal default variation for group " + group + ": " + var));
    return var;
  }

  public static int requireValidVarWithDefault(Integer var, int groupNum, int defaultVar) {
    int variation = requireNonNullElse(var, defaultVar);
    requireValidVar(variation, groupNum);
    return variation;
  }

  /**
   * Does no validation of its own and depends on both values having passed requireValidVar;
   * otherwise get() throws on an empty Optional.
   */
  public static Variation getGrpVar(int grp, Integer var, int defaultVar) {
    int variation = requireNonNullElse(var, defaultVar);
    return Variation.instance(grp, variation).get();
  }

  public static Integer requireValidVarOrNull(Integer var, int group) {
    if (var == null) {
      return null;
    }
    return requireValidVar(var, group);
  }

  public static int requireValidCapacity(EventQueueType eventQueueType, Integer capacity) {
    if (capacity != null) {
      // Zero is accepted; only negative capacities are rejected.
      if (capacity < 0) {
        throw new IllegalArgumentException("Capacity must not be negative: " + capacity);
      }
      return capacity;
    }
    switch (eventQueueType) {
      case PER_DATA_POINT:
        return DEFAULT_PER_DATA_POINT_QUEUE_CAPACITY;
      case PER_GROUP:
      case SHARED:
        return DEFAULT_GROUP_AND_SHARED_QUEUE_CAPACITY;
      // Not reachable with the three current EventQueueType constants.
      default:
        throw new AssertionError();
    }
  }
}
