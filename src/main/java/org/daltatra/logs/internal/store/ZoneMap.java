package org.daltatra.logs.internal.store;

/**
 * Per-zone summary a read can consult to skip zones that cannot hold a match.
 */
public interface ZoneMap {

    /** Whether the field may be null in the zone; conservative. */
    boolean mayHoldNull(int field);

    /** Raw bits of the field's smallest value in the zone. */
    long fieldMinBits(int field);

    /** Raw bits of the field's largest value in the zone. */
    long fieldMaxBits(int field);

    /** Whether the zone may hold any of the threads in {@code sortedMatch}; conservative. */
    boolean mayHoldThread(int[] sortedMatch);
}
