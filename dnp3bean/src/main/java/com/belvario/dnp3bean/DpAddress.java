/*
 * An immutable key naming one data point, compared by group and index so it can serve in hash maps
 * and sets. of is the only way to create one, and it checks the index against the group.
 */
package com.belvario.dnp3bean;

import java.util.Objects;

/**
 * The address of a data point: its static group and index. The index is 0 to 65535, or -1 in a
 * group without indexes.
 */
public final class DpAddress {
  private final StaticGroup group;
  private final int index;

  private DpAddress(StaticGroup group, int index) {
    this.group = group;
    this.index = index;
  }

  public static DpAddress of(StaticGroup group, int index) {
    ObjectsHelper.requireNonNullWithName(group, "group");
    // Indexed groups take 0 to 65535; any other group takes only -1, so an index of 0 there
    // throws.
    if (group.hasIndexes()) {
      ObjectsHelper.checkClosedRange(index, 0, 65535, "index");
    } else if (index != -1) {
      throw new IllegalArgumentException(
          "index must be -1 for group " + group + " without indexes: " + index);
    }
    return new DpAddress(group, index);
  }

  public StaticGroup group() {
    return group;
  }

  public int index() {
    return index;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DpAddress)) {
      return false;
    }
    DpAddress other = (DpAddress) o;
    return group == other.group && index == other.index;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Objects.hash(group, index);
  }

  @Override
  public String toString() {
    // An index of -1 prints just the group; otherwise it prints, for example, ANALOG_OUTPUT[12].
    return index < 0 ? group.toString() : group + "[" + index + "]";
  }
}
