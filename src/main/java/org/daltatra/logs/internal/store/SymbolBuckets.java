package org.daltatra.logs.internal.store;

/**
 * Decoding of a symbol index section's structures: its header fields and the bucket, overflow and
 * code records reached through its chunk directories, all read with volatile reads.
 */
final class SymbolBuckets {
    private SymbolBuckets() {}

    /** The bucket a hash claims under a level: the low bits, or one bit more for a bucket below the split. */
    static int address(int hash, int level, int split) {
        // Level 3, split 2: hash 13 keeps bucket 5, but hash 9 falls below the split at bucket 1
        // and takes four bits, giving 9.
        int bucket = hash & ((1 << level) - 1);
        // The shift binds looser than +, so this is 1 << (level + 1).
        return bucket < split ? hash & ((1 << level + 1) - 1) : bucket;
    }

    /** A bucket record's address, through the bucket chunk directory. */
    static long bucket(SegmentedFile index, long section, int bucket) {
        // The high bits pick one of the 4096-bucket chunks, and the low 12 bits pick the bucket
        // within it.
        return chunk(index, section + StoreLayout.SYMBOL_INDEX_BUCKET_CHUNKS, bucket >>> 12) + (bucket & 0xFFF) * (long) StoreLayout.SYMBOL_BUCKET_BYTES;
    }

    /** An overflow record's address, through the overflow chunk directory. */
    static long overflow(SegmentedFile index, long section, int overflow) {
        return chunk(index, section + StoreLayout.SYMBOL_INDEX_OVERFLOW_CHUNKS, overflow >>> 12) + (overflow & 0xFFF) * (long) StoreLayout.SYMBOL_BUCKET_BYTES;
    }

    /** A code's 12-byte record, through the code chunk directory. */
    static long record(SegmentedFile index, long section, int code) {
        // Chunks hold 65,536 codes of 12 bytes each.
        return chunk(index, section + StoreLayout.SYMBOL_INDEX_CODE_CHUNKS, code >>> 16) + (code & 0xFFFF) * (long) StoreLayout.SYMBOL_CODE_BYTES;
    }

    static int headerInt(SegmentedFile index, long section, int field) {
        return index.segmentFor(section).getIntVolatile(index.offsetInSegment(section) + field);
    }

    private static long chunk(SegmentedFile index, long directory, int chunk) {
        // Each directory slot is a long holding the chunk's address in the file.
        long slot = directory + 8L * chunk;
        return index.segmentFor(slot).getLongVolatile(index.offsetInSegment(slot));
    }
}
