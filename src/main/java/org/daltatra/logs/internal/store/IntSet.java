/*
 * Keeps distinct ints in a power-of-two table searched by linear probing, with Integer.MIN_VALUE
 * as the empty marker and a flag standing in for that value itself. add and contains walk the same
 * probe path, and add doubles the table once size passes half the slot count.
 */
package org.daltatra.logs.internal.store;

import java.util.Arrays;

/** An open-addressing set of ints; Integer.MIN_VALUE marks an empty slot and is tracked apart when added. */
final class IntSet {
    private static final int EMPTY = Integer.MIN_VALUE;

    /**
     * The length must stay a power of two, because slots.length - 1 is used as the index mask.
     */
    private int[] slots = new int[16];
    private int size;
    private boolean holdsEmpty;

    IntSet() {
        Arrays.fill(slots, EMPTY);
    }

    /** Whether the key was new. */
    boolean add(int value) {
        if (value == EMPTY) {
            final boolean fresh = !holdsEmpty;

            holdsEmpty = true;
            // size counts MIN_VALUE too, so the load check in add and the array length in
            // toLongArray both include it.
            size += fresh ? 1 : 0;

            return fresh;
        }

        final int mask = slots.length - 1;
        int slot = hash(value) & mask;

        // This ends because the table is at most half full, so an empty slot is always reached.
        while (true) {
            if (slots[slot] == EMPTY) {
                break;
            }
            if (slots[slot] == value) {
                return false;
            }

            slot = (slot + 1) & mask;
        }

        slots[slot] = value;
        size++;

        // keep the load at or below one half
        if (2 * size > slots.length) {
            grow();
        }

        return true;
    }

    boolean contains(int value) {
        if (value == EMPTY) {
            return holdsEmpty;
        }

        final int mask = slots.length - 1;
        int slot = hash(value) & mask;

        while (true) {
            if (slots[slot] == EMPTY) {
                return false;
            }
            if (slots[slot] == value) {
                return true;
            }

            slot = (slot + 1) & mask;
        }
    }

    int size() {
        return size;
    }

    boolean isEmpty() {
        return size == 0;
    }

    void clear() {
        if (size > 0) {
            Arrays.fill(slots, EMPTY);
            size = 0;
            holdsEmpty = false;
        }
    }

    /** The keys: Integer.MIN_VALUE first if held, then the rest in the order they sit in the slots. */
    long[] toLongArray() {
        final long[] result = new long[size];
        int index = 0;

        if (holdsEmpty) {
            result[index++] = Integer.MIN_VALUE;
        }
        for (int slot : slots) {
            if (slot != EMPTY) {
                result[index++] = slot;
            }
        }

        return result;
    }

    private void grow() {
        final int[] old = slots;

        slots = new int[old.length * 2];
        Arrays.fill(slots, EMPTY);

        final int mask = slots.length - 1;

        // Keys in the old table are already distinct, so they are placed again without any
        // equality check.
        for (int value : old) {
            if (value == EMPTY) {
                continue;
            }

            int slot = hash(value) & mask;

            while (slots[slot] != EMPTY) {
                slot = (slot + 1) & mask;
            }

            slots[slot] = value;
        }
    }

    private static int hash(int value) {
        final int mixed = value * 0x9E3779B9;

        // Folding the high half into the low half lets the mask, which keeps only low bits, see
        // them.
        return mixed ^ (mixed >>> 16);
    }
}
