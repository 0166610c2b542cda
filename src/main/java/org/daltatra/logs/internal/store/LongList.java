/*
 * Collects longs in insertion order and hands them back as a trimmed array, or one at a time from
 * the end like a stack.
 */
package org.daltatra.logs.internal.store;

import java.util.Arrays;

/** A growable list of longs, kept in an array that doubles when full. */
final class LongList {
    private long[] values = new long[16];
    private int size;

    void add(long value) {
        if (size == values.length) {
            // Capacity starts at 16 and goes 16, 32, 64, so size * 2 is never zero.
            values = Arrays.copyOf(values, size * 2);
        }

        values[size++] = value;
    }

    boolean isEmpty() {
        return size == 0;
    }

    /** The last long, dropped from the list; the list must not be empty. */
    long removeLast() {
        return values[--size];
    }

    long[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
