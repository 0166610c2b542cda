package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.agrona.DirectBuffer;
import org.agrona.UnsafeAccess;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Where a symbol-coded field's text is kept, and where a code is got for it.
 *
 * <p>Each symbol-coded field has a code space of its own. Two files back the table:
 *
 * <ul>
 *   <li><i>symbols</i> - every entry as its domain, its code, its length and its text, appended
 *   <li><i>index</i> - the lookup structures over the symbols, which can be rebuilt from them
 * </ul>
 *
 * <p>Lookups by the writing thread go through an on-heap open hash per code space; the index file
 * holds a linear-hashing table of the same codes for readers.
 */
public final class SymbolTable implements AutoCloseable {
    /** The answer when a field gets no code. */
    static final int FULL = -1;
    /** Marks the rest of a symbols segment as unused. */
    static final short NEXT_SEGMENT = -1;
    /** The bytes before a symbol's text in its entry: domain, code and length. */
    static final int ENTRY_HEADER_BYTES = 8;

    private SegmentedFile file;
    private SegmentedFile index;
    private SymbolDomains domains;
    private CodeSpace[] spaces = new CodeSpace[0];
    /**
     * Entries start at byte 4096 and the bytes before it hold no entry; every restore starts
     * reading there too.
     */
    private long position = StoreLayout.SYMBOL_HEADER_BYTES;
    /**
     * Index regions are allocated from 1 MiB on. Below that sits the root: a long at 0 and each
     * space's header pointer at 64 + 8 * domain, which reaches 262200 for domain 32767.
     */
    private long indexEnd = StoreLayout.SYMBOL_INDEX_HEADER_BYTES;
    private final int textWindow;
    /** The entries a split holds while it moves them. */
    private int[] moving = new int[62];

    /** Beside the segments: the symbols to {@code symbols}, their lookup structures to {@code index}. */
    public SymbolTable(Path symbols, Path index, TemplateCatalogue catalogue, int textWindow) {
        this.textWindow = textWindow;
        this.file = SegmentedFile.openForWriting(symbols, StoreLayout.SYMBOL_SEGMENT_BYTES);
        this.index = SegmentedFile.openForWriting(index, StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES);
        // The root's first long is written on every open, with a volatile store.
        this.index.segmentFor(0).putLongVolatile(0, StoreLayout.SYMBOL_INDEX_MAGIC);
        extend(catalogue);
    }

    /** Adds the code spaces the catalogue has beyond those already made. */
    void extend(TemplateCatalogue catalogue) {
        if (domains == null) {
            domains = new SymbolDomains(catalogue);
        } else {
            domains.extend(catalogue);
        }
        int known = spaces.length;
        if (domains.count() > known) {
            spaces = Arrays.copyOf(spaces, domains.count());
            for (int domain = known; domain < spaces.length; domain++) {
                // Only domains that fit an entry's short get a code space.
                spaces[domain] = domain < StoreLayout.MAX_CODE_SPACES
                        ? new CodeSpace(domain, domains.type(domain)) : null;
            }
        }
    }

    /** Whether the catalogue has any code space. */
    public static boolean needed(TemplateCatalogue catalogue) {
        return catalogue.codeSpaces() > 0;
    }

    /**
     * The code of a field's bytes: the one already given, else a new one, or -1 when the field's
     * space gives no code.
     */
    int code(int templateId, int field, DirectBuffer source, int at, int length) {
        CodeSpace space = spaces[domains.of(templateId, field)];
        if (space == null) {
            return FULL;
        }
        // The low bits pick the slot and the top 32 bits are kept as a fragment. The fold only
        // changes the low half, so the fragment is the raw high half of the FNV hash.
        long hash = hash(source, at, length);
        int fragment = (int) (hash >>> 32);
        long[] slots = space.slots;
        int slot = (int) hash & (slots.length - 1);
        while (true) {
            long stored = slots[slot];
            // An empty slot always exists, because remember grows the slots when count * 2 >
            // slots.length. The probe therefore ends.
            if (stored == 0) {
                break;
            }
            // Bytes are compared only when the hash's top half matches.
            if ((int) (stored >>> 32) == fragment) {
                // Slots hold code + 1, so that 0 can mean empty; code 0 is stored as 1.
                int code = (int) stored - 1;
                if (space.equalsBytes(code, source, at, length)) {
                    space.looked(false);
                    return code;
                }
            }
            slot = (slot + 1) & (slots.length - 1);
        }
        // Codes already given are still found after a space closes or fills. Only new bytes are
        // refused.
        if (space.closed || space.count == space.max) {
            return space.refuse();
        }
        int code = add(space, hash, source, at, length);
        space.looked(true);
        return code;
    }

    /** Appends the bytes as the space's next code, to the symbols file and both lookups. */
    private int add(CodeSpace space, long hash, DirectBuffer source, int at, int length) {
        space.ensureHeader();
        int entryBytes = ENTRY_HEADER_BYTES + length;
        // An entry never straddles a segment. For example, at offset 4194300 an 18-byte entry
        // would end past 4194304, so a marker is written at 4194300 and the entry starts at
        // 4194304.
        if (position % StoreLayout.SYMBOL_SEGMENT_BYTES + entryBytes > StoreLayout.SYMBOL_SEGMENT_BYTES) {
            // The entry goes to the next segment; the rest of this one is marked, when it has room.
            if (StoreLayout.SYMBOL_SEGMENT_BYTES - (position % StoreLayout.SYMBOL_SEGMENT_BYTES) >= 2) {
                file.segmentFor(position).putShort(file.offsetInSegment(position), NEXT_SEGMENT);
            }
            position = (position / StoreLayout.SYMBOL_SEGMENT_BYTES + 1) * StoreLayout.SYMBOL_SEGMENT_BYTES;
        }
        // The code must be known before the entry is written, since the entry carries it.
        int code = space.remember(hash, source, at, length);
        UnsafeBuffer buffer = file.segmentFor(position);
        int offset = file.offsetInSegment(position);
        buffer.putShort(offset, (short) space.domain);
        buffer.putInt(offset + 2, code);
        buffer.putShort(offset + 6, (short) length);
        buffer.putBytes(offset + 8, source, at, length);
        // The record is written before the code goes into a bucket, so a bucket never names a code
        // without a record.
        space.writeRecord(code, position, (int) hash);
        position += entryBytes;
        space.place(code, (int) hash);
        // Split once the average bucket is over three quarters of its 31 slots. With 16 buckets,
        // 16 * 31 * 3 / 4 = 372, so the 373rd code splits.
        if (space.count * 4L > space.buckets() * 31L * 3) {
            space.split();
        }
        return code;
    }

    /** Publishes each code space's count to the index, making the codes added since visible. */
    public void publish() {
        for (CodeSpace space : spaces) {
            if (space != null && space.header != 0) {
                // Header offset 12 is the count. The volatile store comes after the records and
                // buckets of those codes were written.
                space.putIntVolatile(StoreLayout.SYMBOL_INDEX_PUBLISHED, space.count);
            }
        }
    }

    /** How much of symbols and index together this has written. */
    long bytesUsed() {
        // This includes the 4096 unused bytes of symbols and the 1 MiB root of the index.
        return position + indexEnd;
    }

    /** The number of code spaces. */
    int spaces() {
        return spaces.length;
    }

    /** The number of codes the space has given. */
    int count(int space) {
        return spaces[space] != null ? spaces[space].count : 0;
    }

    /** Whether the space has fallen back to heap. */
    boolean onHeap(int space) {
        return spaces[space] != null && spaces[space].onHeap;
    }

    /** Where the symbol entries end. */
    long end() {
        return position;
    }

    /**
     * Extends the symbols and index to the entries {@code latest} counts. An existing index is
     * first rebuilt into scratch up to {@code before} and compared; one that does not match is
     * built afresh from the symbols.
     */
    public static void extend(Path symbols, Path index, TemplateCatalogue catalogue, Checkpoint before,
            Checkpoint latest) throws IOException {
        // Scratch and rebuilt files from an earlier run are deleted before use, and scratch files
        // again on the way out.
        Path scratchSymbols = symbols.resolveSibling(symbols.getFileName() + ".scratch");
        Path scratchIndex = index.resolveSibling(index.getFileName() + ".scratch");
        Files.deleteIfExists(scratchSymbols);
        Files.deleteIfExists(scratchIndex);
        boolean inScratch = Files.exists(index);
        // Entries up to the earlier checkpoint's end are the ones the existing index must already
        // reflect. There are none when there is no index or no earlier checkpoint.
        long held = before != null && inScratch
                ? Math.max(before.symbolsEnd, StoreLayout.SYMBOL_HEADER_BYTES) : StoreLayout.SYMBOL_HEADER_BYTES;
        boolean afresh = false;
        try (SegmentedFile copied = SegmentedFile.openForReading(symbols, StoreLayout.SYMBOL_SEGMENT_BYTES);
             SymbolTable table = inScratch
                     ? new SymbolTable(scratchSymbols, scratchIndex, catalogue, Integer.MAX_VALUE)
                     : new SymbolTable(symbols, index, catalogue, Integer.MAX_VALUE)) {
            if (inScratch) {
                // The existing index is trusted only if a rebuild of the held entries matches it.
                table.restoreAll(copied, StoreLayout.SYMBOL_HEADER_BYTES, held);
                if (before != null) {
                    table.settle(before);
                }
                // Only the first indexEnd bytes are compared; what lies beyond them is not
                // checked.
                afresh = !table.indexMatches(scratchIndex, index);
                if (!afresh) {
                    // The real files hold the same; the rest is written to them.
                    table.moveTo(symbols, index);
                }
            }
            if (!afresh) {
                // On a match, this continues from held on the real files. Otherwise it continues
                // from 4096, since held is then 4096.
                table.restoreAll(copied, held, latest.symbolsEnd);
                table.settle(latest);
            }
        } finally {
            Files.deleteIfExists(scratchSymbols);
            Files.deleteIfExists(scratchIndex);
        }
        // An index that its symbols do not make is rebuilt from them.
        if (afresh) {
            System.err.println("daltatra: " + index + " is not what its symbols make, as after a fetch"
                    + " that failed; built afresh, so a reader open across this fetch reads it once reopened");
            rebuild(symbols, index, catalogue, latest);
        }
    }

    /** Builds both files afresh beside the originals, then moves them over. */
    private static void rebuild(Path symbols, Path index, TemplateCatalogue catalogue, Checkpoint checkpoint)
            throws IOException {
        Path freshSymbols = symbols.resolveSibling(symbols.getFileName() + ".rebuilt");
        Path freshIndex = index.resolveSibling(index.getFileName() + ".rebuilt");
        Files.deleteIfExists(freshSymbols);
        Files.deleteIfExists(freshIndex);
        try (SegmentedFile copied = SegmentedFile.openForReading(symbols, StoreLayout.SYMBOL_SEGMENT_BYTES);
             SymbolTable table = new SymbolTable(freshSymbols, freshIndex, catalogue, Integer.MAX_VALUE)) {
            table.restoreAll(copied, StoreLayout.SYMBOL_HEADER_BYTES, checkpoint.symbolsEnd);
            table.settle(checkpoint);
        }
        Files.move(freshSymbols, symbols, StandardCopyOption.REPLACE_EXISTING);
        Files.move(freshIndex, index, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Re-adds every entry of {@code copied} from {@code from} to {@code to}, in order. */
    private void restoreAll(SegmentedFile copied, long from, long to) {
        long at = from;
        while (at < to) {
            // Bytes left in this segment: a tail under 2 bytes cannot hold the marker.
            int left = StoreLayout.SYMBOL_SEGMENT_BYTES - (int) (at % StoreLayout.SYMBOL_SEGMENT_BYTES);
            UnsafeBuffer buffer = copied.segmentFor(at);
            int offset = copied.offsetInSegment(at);
            if (left < 2 || buffer.getShort(offset) == NEXT_SEGMENT) {
                // The rest of this segment holds no entry.
                at += left;
                continue;
            }
            // The length is read unsigned, matching the short that add stores.
            int length = buffer.getShort(offset + 6) & 0xFFFF;
            restore(at, buffer.getShort(offset), buffer.getInt(offset + 2), buffer, offset + 8, length);
            at += ENTRY_HEADER_BYTES + length;
        }
    }

    /** Whether {@code other} holds the same first bytes, up to the index's end, as {@code built}. */
    private boolean indexMatches(Path built, Path other) throws IOException {
        ByteBuffer mine = ByteBuffer.allocate(1 << 20);
        ByteBuffer theirs = ByteBuffer.allocate(1 << 20);
        try (FileChannel ours = FileChannel.open(built, StandardOpenOption.READ);
             FileChannel held = FileChannel.open(other, StandardOpenOption.READ)) {
            if (held.size() < indexEnd) {
                return false;
            }
            for (long at = 0; at < indexEnd; at += mine.capacity()) {
                int length = (int) Math.min(mine.capacity(), indexEnd - at);
                mine.clear().limit(length);
                theirs.clear().limit(length);
                readFully(ours, mine, at);
                readFully(held, theirs, at);
                if (!mine.flip().equals(theirs.flip())) {
                    return false;
                }
            }
            return true;
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer into, long at) throws IOException {
        // A read may return fewer bytes than asked for, so this loops. It stops at end of file,
        // and a short buffer then fails the comparison.
        while (into.hasRemaining() && channel.read(into, at + into.position()) > 0) {
            // read on
        }
    }

    /** Reopens the table on the given files, which already hold what it has written. */
    private void moveTo(Path symbols, Path indexPath) {
        // Only the files change; position, indexEnd and every space's state carry on.
        file.close();
        index.close();
        file = SegmentedFile.openForWriting(symbols, StoreLayout.SYMBOL_SEGMENT_BYTES);
        index = SegmentedFile.openForWriting(indexPath, StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES);
    }

    /**
     * Re-adds one copied entry; it must come back under the same code and at the same position.
     */
    private void restore(long copiedAt, int domain, int code, DirectBuffer source, int at, int length) {
        CodeSpace space = domain < spaces.length ? spaces[domain] : null;
        if (space == null) {
            throw new IllegalStateException(
                    "a symbol of code space " + domain + ", which the catalogue does not have");
        }
        int added = add(space, hash(source, at, length), source, at, length);
        // Both the code and the position must match. The records written in the index hold
        // positions, so a shifted entry would point elsewhere in the copied symbols.
        if (added != code || position - ENTRY_HEADER_BYTES - length != copiedAt) {
            throw new IllegalStateException("symbol " + code + " of code space " + domain
                    + " at " + copiedAt + " came back as " + added + " at " + (position - ENTRY_HEADER_BYTES - length));
        }
    }

    /** Checks each space's count against the checkpoint, restores its heap flag, and publishes. */
    private void settle(Checkpoint checkpoint) {
        for (int domain = 0; domain < spaces.length; domain++) {
            // A space beyond the checkpoint's arrays must have no codes.
            int expected = domain < checkpoint.symbolCounts.length ? checkpoint.symbolCounts[domain] : 0;
            if (count(domain) != expected) {
                throw new IllegalStateException("code space " + domain + " has " + count(domain)
                        + " symbols before the checkpoint's length, which counted " + expected);
            }
            if (domain < checkpoint.symbolsOnHeap.length && checkpoint.symbolsOnHeap[domain]) {
                spaces[domain].onHeap = true;
                spaces[domain].ensureHeader();
                // Header offset 16 is the heap flag, as refuse sets it.
                spaces[domain].putIntVolatile(StoreLayout.SYMBOL_INDEX_HEAP, 1);
            }
        }
        publish();
    }

    /** FNV-1a over the bytes, its high half folded into the low. */
    static long hash(DirectBuffer source, int at, int length) {
        source.boundsCheck(at, length);
        byte[] array = source.byteArray();
        long address = source.addressOffset() + at;
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < length; i++) {
            hash ^= UnsafeAccess.UNSAFE.getByte(array, address + i) & 0xFFL;
            hash *= 0x100000001b3L;
        }
        // Folding mixes the high bits into the low ones, which pick both slot and bucket.
        return hash ^ (hash >>> 32);
    }

    /** Reserves bytes in the index file, 64-byte aligned and within one segment. */
    private long allocate(long bytes) {
        // Round up to 64; for example 1048577 becomes 1048640.
        long start = (indexEnd + 63) & ~63L;
        // A region never crosses a 16 MiB segment, so one buffer covers all of it. The largest
        // region asked for is 1 MiB.
        if (start % StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES + bytes > StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES) {
            start = (start / StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES + 1) * StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES;
        }
        indexEnd = start + bytes;
        index.segmentFor(indexEnd - 1); // maps the segment the region ends in
        return start;
    }

    @Override
    public void close() {
        file.close();
        index.close();
    }

    /** One field's codes: an on-heap lookup and its linear-hashing table in the index. */
    private final class CodeSpace {
        final int domain;
        final int max;
        /** Its header's position in the index; 0 until made. */
        long header;
        /** Open-addressed slots: the hash's top half and the code plus one. */
        long[] slots = new long[64];
        /** Each code's hash. */
        long[] hashes = new long[32];
        /** Each code's offset and length in the arena. */
        int[] offsets = new int[32];
        /**
         * Lengths are kept as shorts and read back unsigned.
         */
        short[] lengths = new short[32];
        /** Every symbol's bytes, for comparing. */
        byte[] arena = new byte[1024];
        final UnsafeBuffer arenaView = new UnsafeBuffer(arena);
        int arenaEnd;
        /** Linear hashing's level and split pointer, also kept in the header. */
        int level = StoreLayout.SYMBOL_FIRST_LEVEL;
        int split;
        int version;
        int overflowBuckets;
        int[] free = new int[16];
        int freeCount;
        final boolean text;
        /** How many codes this space has given. */
        int count;
        /** Whether this space gives no new codes. */
        boolean closed;
        boolean onHeap;
        /** A text field's lookups in the current window and how many of them added a code. */
        int windowLookups;
        int windowAdded;

        CodeSpace(int domain, FieldType type) {
            this.domain = domain;
            this.max = type.maxSymbols();
            this.text = type == FieldType.TEXT;
        }

        /** Makes the space's header in the index, with its first directory chunk, once. */
        void ensureHeader() {
            if (header != 0) {
                return;
            }
            // The 8192-byte header holds version at 0, level at 4, split at 8, count at 12 and the
            // heap flag at 16. Then come three chunk directories: records at 64, buckets at 2112
            // and overflow buckets at 4160.
            header = allocate(StoreLayout.SYMBOL_INDEX_STRIDE);
            putInt(StoreLayout.SYMBOL_INDEX_LEVEL, level);
            putInt(StoreLayout.SYMBOL_INDEX_SPLIT, split);
            ensureChunk(StoreLayout.SYMBOL_INDEX_BUCKET_CHUNKS, 0, bucketChunkBytes());
            // The header pointer goes into the root last, after level, split and the first bucket
            // chunk are in place.
            index.segmentFor(0).putLongVolatile(StoreLayout.SYMBOL_INDEX_DIRECTORY + 8 * domain, header);
        }

        private void putInt(int field, int value) {
            index.segmentFor(header).putInt(index.offsetInSegment(header) + field, value);
        }

        void putIntVolatile(int field, int value) {
            index.segmentFor(header).putIntVolatile(index.offsetInSegment(header) + field, value);
        }

        /** Counts a text field's lookup; a window in which more than half added a code closes the space. */
        void looked(boolean added) {
            if (!text) {
                return;
            }
            windowLookups++;
            if (added) {
                windowAdded++;
            }
            if (windowLookups == textWindow) {
                // A window ends after exactly textWindow lookups; its counts then start over.
                closed |= windowAdded * 2 > windowLookups;
                windowLookups = 0;
                windowAdded = 0;
            }
        }

        /** Gives no code; a text space then falls back to heap. */
        int refuse() {
            if (text && !onHeap) {
                onHeap = true;
                ensureHeader();
                putIntVolatile(StoreLayout.SYMBOL_INDEX_HEAP, 1);
            }
            return FULL;
        }

        /** Takes the bytes in as the next code: copied to the arena and put in the open hash. */
        int remember(long hash, DirectBuffer source, int at, int length) {
            // The per-code arrays double together when full.
            if (count == hashes.length) {
                hashes = Arrays.copyOf(hashes, count * 2);
                offsets = Arrays.copyOf(offsets, count * 2);
                lengths = Arrays.copyOf(lengths, count * 2);
            }
            if (arenaEnd + length > arena.length) {
                arena = Arrays.copyOf(arena, Math.max(arena.length * 2, arenaEnd + length));
                arenaView.wrap(arena);
            }
            int code = count++;
            source.getBytes(at, arena, arenaEnd, length);
            offsets[code] = arenaEnd;
            lengths[code] = (short) length;
            arenaEnd += length;
            hashes[code] = hash;
            // count is already raised, so the rehash loop also places the new code. For example,
            // the 33rd code grows 64 slots to 128.
            if (count * 2 > slots.length) {
                slots = new long[slots.length * 2];
                for (int existing = 0; existing < count; existing++) {
                    slot(existing);
                }
            } else {
                slot(code);
            }
            return code;
        }

        private void slot(int code) {
            int slot = (int) hashes[code] & (slots.length - 1);
            while (slots[slot] != 0) {
                slot = (slot + 1) & (slots.length - 1);
            }
            slots[slot] = (hashes[code] >>> 32) << 32 | (code + 1);
        }

        /** Whether the code's symbol is these bytes: length first, then eight bytes at a time. */
        boolean equalsBytes(int code, DirectBuffer source, int at, int length) {
            if ((lengths[code] & 0xFFFF) != length) {
                return false;
            }
            int start = offsets[code];
            // Both ranges are checked before the unchecked reads below.
            arenaView.boundsCheck(start, length);
            source.boundsCheck(at, length);
            byte[] array = source.byteArray();
            long address = source.addressOffset() + at;
            long stored = UnsafeAccess.ARRAY_BYTE_BASE_OFFSET + start;
            int i = 0;
            for (; i + 8 <= length; i += 8) {
                if (UnsafeAccess.UNSAFE.getLong(arena, stored + i)
                        != UnsafeAccess.UNSAFE.getLong(array, address + i)) {
                    return false;
                }
            }
            for (; i < length; i++) {
                if (arena[start + i] != UnsafeAccess.UNSAFE.getByte(array, address + i)) {
                    return false;
                }
            }
            return true;
        }

        int buckets() {
            return (1 << level) + split;
        }

        /** Writes the code's record, the symbol's address and hash, making its chunk first. */
        void writeRecord(int code, long entry, int hash) {
            // Records come in chunks of 65536 codes, 12 bytes each: 8 for the entry's position and
            // 4 for the hash, so 786432 bytes. The 256 pointers from 64 to 2112 allow 16777216
            // codes.
            ensureChunk(StoreLayout.SYMBOL_INDEX_CODE_CHUNKS, code >>> 16, StoreLayout.SYMBOL_CHUNK_CODES * StoreLayout.SYMBOL_CODE_BYTES);
            long record = SymbolBuckets.record(index, header, code);
            UnsafeBuffer buffer = index.segmentFor(record);
            int at = index.offsetInSegment(record);
            buffer.putLong(at, entry);
            buffer.putInt(at + 8, hash);
        }

        /** Appends the code under its hash's bucket, chaining an overflow bucket when that fills. */
        void place(int code, int hash) {
            long bucket = SymbolBuckets.bucket(index, header, SymbolBuckets.address(hash, level, split));
            while (true) {
                UnsafeBuffer buffer = index.segmentFor(bucket);
                int at = index.offsetInSegment(bucket);
                // A bucket holds its filled count at 0, its next overflow bucket plus one at 4 (0
                // for none), and up to 31 pairs of code and hash from 8.
                int filled = buffer.getInt(at);
                if (filled < StoreLayout.SYMBOL_BUCKET_SLOTS) {
                    buffer.putInt(at + 8 + 8 * filled, code);
                    buffer.putInt(at + 12 + 8 * filled, hash);
                    // The ordered store of the count follows the pair, so the count never covers
                    // an unwritten pair.
                    buffer.putIntOrdered(at, filled + 1);
                    return;
                }
                int next = buffer.getInt(at + 4);
                if (next == 0) {
                    int added = takeOverflow();
                    long overflow = SymbolBuckets.overflow(index, header, added);
                    UnsafeBuffer target = index.segmentFor(overflow);
                    int start = index.offsetInSegment(overflow);
                    // The new overflow bucket is filled before the ordered store links it.
                    target.putInt(start + 4, 0);
                    target.putInt(start + 8, code);
                    target.putInt(start + 12, hash);
                    target.putIntOrdered(start, 1);
                    buffer.putIntOrdered(at + 4, added + 1);
                    return;
                }
                bucket = SymbolBuckets.overflow(index, header, next - 1);
            }
        }

        /** Splits the bucket at the split pointer, moving its entries to where they now belong. */
        void split() {
            // The version is odd while the split is under way.
            putIntVolatile(StoreLayout.SYMBOL_INDEX_VERSION, ++version);
            // The new bucket's chunk, bucket >>> 12, is made before anything moves into it. A 1
            // MiB chunk holds 4096 buckets of 256 bytes, which is 8 + 31 * 8.
            int added = (1 << level) + split;
            ensureChunk(StoreLayout.SYMBOL_INDEX_BUCKET_CHUNKS, added >>> 12, bucketChunkBytes());
            int moved = takeChain(split);
            // The split pointer moves on before entries are placed again, so each entry goes
            // either back to its bucket or to the new one.
            split++;
            if (split == 1 << level) {
                level++;
                split = 0;
            }
            for (int entry = 0; entry < moved; entry += 2) {
                place(moving[entry], moving[entry + 1]);
            }
            // Level and split reach the header only after every entry is placed, and before the
            // version turns even.
            putInt(StoreLayout.SYMBOL_INDEX_LEVEL, level);
            putInt(StoreLayout.SYMBOL_INDEX_SPLIT, split);
            putIntVolatile(StoreLayout.SYMBOL_INDEX_VERSION, ++version);
        }

        /**
         * Empties a primary bucket's chain: its entries go into {@code moving}, its overflow
         * buckets to the free list. Returns how many ints were taken.
         */
        private int takeChain(int bucketIndex) {
            int taken = 0;
            // The primary bucket is only emptied; only its overflow buckets are freed.
            int overflow = -1;
            long bucket = SymbolBuckets.bucket(index, this.header, bucketIndex);
            while (true) {
                UnsafeBuffer buffer = index.segmentFor(bucket);
                int at = index.offsetInSegment(bucket);
                int filled = buffer.getInt(at);
                if (taken + 2 * filled > moving.length) {
                    // Grows to hold this whole bucket's pairs before taking them.
                    moving = Arrays.copyOf(moving, Math.max(moving.length * 2, taken + 2 * filled));
                }
                for (int slot = 0; slot < filled; slot++) {
                    moving[taken++] = buffer.getInt(at + 8 + 8 * slot);
                    moving[taken++] = buffer.getInt(at + 12 + 8 * slot);
                }
                int next = buffer.getInt(at + 4);
                // A bucket is emptied after its entries and its next link are read.
                buffer.putInt(at, 0);
                buffer.putInt(at + 4, 0);
                if (overflow >= 0) {
                    if (freeCount == free.length) {
                        free = Arrays.copyOf(free, freeCount * 2);
                    }
                    free[freeCount++] = overflow;
                }
                if (next == 0) {
                    return taken;
                }
                overflow = next - 1;
                bucket = SymbolBuckets.overflow(index, this.header, overflow);
            }
        }

        /** A freed overflow bucket, else a new one. */
        private int takeOverflow() {
            if (freeCount > 0) {
                return free[--freeCount];
            }
            int added = this.overflowBuckets++;
            // Overflow chunks hold 4096 buckets each, with up to 504 pointers between 4160 and
            // 8192.
            ensureChunk(StoreLayout.SYMBOL_INDEX_OVERFLOW_CHUNKS, added >>> 12, bucketChunkBytes());
            return added;
        }

        /** The bytes of a chunk of buckets. */
        private long bucketChunkBytes() {
            return StoreLayout.SYMBOL_CHUNK_BUCKETS * StoreLayout.SYMBOL_BUCKET_BYTES;
        }

        /** Allocates the chunk whose pointer sits at {@code directory + 8 * chunk} in the header, unless it is there. */
        private void ensureChunk(int directory, int chunk, long bytes) {
            UnsafeBuffer head = index.segmentFor(header);
            int slot = index.offsetInSegment(header) + directory + 8 * chunk;
            // This relies on freshly allocated index bytes reading as zero until a chunk pointer
            // is set.
            if (head.getLong(slot) == 0) {
                head.putLongVolatile(slot, allocate(bytes));
            }
        }
    }
}
