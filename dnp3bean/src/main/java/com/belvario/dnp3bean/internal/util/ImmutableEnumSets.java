package com.belvario.dnp3bean.internal.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Unmodifiable enum sets backed by {@link EnumSet}. */
public final class ImmutableEnumSets {

  private ImmutableEnumSets() {}

  public static <E extends Enum<E>> Set<E> of() {
    return Collections.emptySet();
  }

  @SafeVarargs
  public static <E extends Enum<E>> Set<E> of(E... elements) {
    return copyOf(Arrays.asList(elements));
  }

  public static <E extends Enum<E>> Set<E> copyOf(Collection<E> elements) {
    // EnumSet.copyOf needs the element class, which an empty non-EnumSet collection cannot give.
    if (elements.isEmpty()) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSet(EnumSet.copyOf(elements));
  }
}
