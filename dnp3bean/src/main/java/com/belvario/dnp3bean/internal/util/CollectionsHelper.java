/*
 * Generic collection utilities: sorted copies, inverting a map into value-to-keys sets, bounded
 * FIFO insertion that drops the oldest entries, de-duplication by a derived property, and
 * splitting a list into runs of adjacent elements. The sorting, inverting and de-duplication
 * methods build new lists, while partitionByComparingAdjacentElements returns subList views backed
 * by the input list. The circular-queue methods mutate the given queue without any locking.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class CollectionsHelper {

    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> collection) {
        // Sorting a copy leaves the caller's collection in its original order.
        List<T> list = new ArrayList<>(collection);
        Collections.sort(list);
        return list;
    }

    public static <T> List<T> asSortedList(Collection<T> collection, Comparator<? super T> comparator) {
        List<T> list = new ArrayList<>(collection);
        list.sort(comparator);
        return list;
    }

    public static <K, V> Map<V, Set<K>> invertMap(Map<K,V> map) {
        Map<V, Set<K>> invertedMap = new HashMap<>();
        for (Map.Entry<K,V> entry : map.entrySet()) {
            // Keys that share a value end up in one set, e.g. {a=1, b=1, c=2} becomes {1=[a, b],
            // 2=[c]}.
            invertedMap.computeIfAbsent(entry.getValue(), value -> new HashSet<>()).add(entry.getKey());
        }
        return invertedMap;
    }

    //regular, none-atomic queue
    public static <E> void addToCircularQueue(Queue<E> queue, int capacity, E elementToAdd) {
        // With capacity 0 nothing is kept, so the element is dropped.
        if (capacity == 0) {
            return;
        }
        // Only one head element is removed, so a queue already above capacity stays above it.
        if (queue.size() == capacity) {
            queue.remove();
        }
        queue.add(elementToAdd);
    }

    //regular, none-atomic queue
    public static <E> void addToCircularQueue(Queue<E> queue, int capacity, List<E> elementsToAdd) {
        int numElementsToAdd = elementsToAdd.size();
        // Only the last capacity elements could survive the evictions, so earlier ones are
        // skipped, e.g. capacity 3 with [1, 2, 3, 4, 5] adds just [3, 4, 5].
        List<E> elementsThatFit = numElementsToAdd <= capacity
                ? elementsToAdd
                : elementsToAdd.subList(numElementsToAdd - capacity, numElementsToAdd);
        for (E elementToAdd : elementsThatFit) {
            addToCircularQueue(queue, capacity, elementToAdd);
        }
    }

    public static <E> List<E> filterDuplicateProperties(List<? extends E> srcList, Function<? super E, ?> propertyExtractor) {
        List<E> targetList = new ArrayList<>();
        Set<Object> set = new HashSet<>();
        for (E element : srcList) {
            // Set.add returns false for a property already seen, so the first element carrying
            // each property wins and the input order is kept.
            if (set.add(propertyExtractor.apply(element))) {
                targetList.add(element);
            }
        }
        return targetList;
    }

    public static <E> List<List<E>> partitionByComparingAdjacentElements(List<E> list, BiPredicate<E,E> splitPredicate) {
        List<List<E>> result = new ArrayList<>();

        if (list.isEmpty()) {
            return result;
        }

        Iterator<E> it = list.iterator();
        // Safe because the empty list returned above.
        E currentElement = it.next();
        int currentGroupStartIndex = 0;
        int currentGroupEndIndex = 1; //exclusive

        while (it.hasNext()) {
            E newElement = it.next();
            // A true predicate starts a new group at newElement, e.g. [1, 2, 5, 6] split where the
            // gap exceeds 1 gives [[1, 2], [5, 6]].
            if (splitPredicate.test(currentElement, newElement)) {
                result.add(list.subList(currentGroupStartIndex, currentGroupEndIndex));
                currentGroupStartIndex = currentGroupEndIndex;
            }
            currentGroupEndIndex++;
            currentElement = newElement;
        }

        // The last group always holds at least one element and is only flushed after the loop.
        result.add(list.subList(currentGroupStartIndex, currentGroupEndIndex));

        return result;
    }

    @SafeVarargs
    public static <E> List<E> varargsToList(E first, E... rest) {
        List<E> list = new ArrayList<>(rest.length + 1);
        list.add(first);
        Collections.addAll(list, rest);
        return list;
    }
}
