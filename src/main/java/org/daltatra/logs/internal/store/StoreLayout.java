package org.daltatra.logs.internal.store;

import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The layout of a log store's directory, and the rules between its files: where each file sits and
 * how rows and columns are laid out inside a block.
 */
public final class StoreLayout {
    private StoreLayout() {}

    /** Throws unless this JVM is little-endian, as a log store is. */
    public static void requireLittleEndian() {
        if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalStateException("a log store is little-endian; this JVM is " + ByteOrder.nativeOrder());
        }
    }

    public static Path header(Path store) {
        return store.resolve("header.dat");
    }

    public static Path index(Path store) {
        return store.resolve("index.dat");
    }

    public static Path indexDirectory(Path store) {
        return store.resolve("indexdir.dat");
    }

    public static Path directory(Path store) {
        return store.resolve("blocks.dat");
    }

    public static Path catalogue(Path store) {
        return store.resolve("templates.txt");
    }

    public static Path data(Path store) {
        return store.resolve("sealed.dat");
    }

    public static Path strings(Path store) {
        return store.resolve("strings.dat");
    }

    public static Path symbolIndex(Path store) {
        return store.resolve("symbolindex.dat");
    }

    public static Path symbols(Path store) {
        return store.resolve("symbols.dat");
    }

    public static Path fetched(Path store) {
        return store.resolve("fetched.txt");
    }

    public static Path open(Path store) {
        return store.resolve("open.dat");
    }

    /** A block directory slot's offset within blocks.dat. */
    public static long directoryEntry(long block) {
        // blocks.dat starts with a HEADER_BYTES header, then 64-byte slots; block 2 sits at 4096 +
        // 128 = 4224.
        return (long) HEADER_BYTES + block * DIRECTORY_SLOT_BYTES;
    }

    /** A name for the instant, in UTC, to the millisecond. */
    public static String timeName(long epochNanos) {
        // floorDiv rounds toward the earlier millisecond, so -1 ns names the millisecond before
        // the epoch, not the epoch itself.
        return BASIC_TIME.format(Instant.ofEpochMilli(Math.floorDiv(epochNanos, 1_000_000L)));
    }

    private static final DateTimeFormatter BASIC_TIME = DateTimeFormatter
            .ofPattern("uuuuMMdd'T'HHmmssSSS'Z'").withZone(ZoneOffset.UTC);

    /** A name as the instant it was made from, or -1 when it is no name of this layout's. */
    public static long timeOfName(String name) {
        try {
            // Names hold whole milliseconds, so this is always a multiple of 1_000_000 and can
            // never be mistaken for the -1 sentinel; sub-millisecond nanos from timeName do not
            // come back.
            return Instant.from(BASIC_TIME.parse(name)).toEpochMilli() * 1_000_000L;
        } catch (DateTimeException other) {
            return -1L;
        }
    }

    /** An offset within a slice, tagged with the slice's number in the high bits. */
    public static long sliceOffset(int slice, long offset) {
        // The offset must stay below SLICE_OFFSET_LIMIT, or it spills into the slice bits; slice
        // 3, offset 100 gives 3 * 2^40 + 100.
        return (long) slice << SLICE_OFFSET_BITS | offset;
    }

    public static int sliceOf(long offset) {
        // The unsigned shift keeps the top bit from sign-extending into the slice number.
        return (int) (offset >>> SLICE_OFFSET_BITS);
    }

    public static long inSlice(long offset) {
        return offset & (SLICE_OFFSET_LIMIT - 1);
    }

    /** An offset tagged with the codec of the block it holds, in the top byte. */
    public static long location(int codec, long offset) {
        // The offset must fit in 56 bits, or it corrupts the codec byte.
        return (long) codec << LOCATION_OFFSET_BITS | offset;
    }

    public static int codec(long location) {
        // The unsigned shift yields 0 to 255, never a negative codec.
        return (int) (location >>> LOCATION_OFFSET_BITS);
    }

    public static boolean packed(int codec) {
        return codec == CODEC_PACKED || codec == CODEC_GROUPED;
    }

    public static long offset(long location) {
        return location & ((1L << LOCATION_OFFSET_BITS) - 1);
    }

    /** The most rows a block of the given size can hold for the template, capped at MAX_BLOCK_ROWS. */
    public static int capacityRows(Template template, int blockBytes) {
        int fields = template.fieldCount();
        // Each row costs its system and field column bytes, plus one null bit per field when
        // nullable; with columnRowBytes 16 and two nullable fields, that is 8 * 36 + 2 = 290 bits.
        long rowBits = 8L * (SYSTEM_COLUMN_BYTES + template.columnRowBytes()) + (template.nullable() ? fields : 0);
        // worst-case alignment of each field column and of the block, plus the null bitmaps' rounding
        int padding = 7 * fields + BLOCK_ALIGNMENT - 1 + (template.nullable() ? 8 * fields + 7 : 0);
        // Works in bits, as a long, so the null bits count exactly. The cap keeps a row number
        // within the two bytes INDEX_ROW has in a 16-byte index entry.
        return (int) Math.min(MAX_BLOCK_ROWS, 8L * (blockBytes - padding) / rowBits);
    }

    /** The offset of the null bitmaps after the last column, or -1 when the template has none. */
    public static int nullBitmaps(Template template, int capacity) {
        // A nullable template with no fields has no bitmaps.
        if (template.nullable() && template.fieldCount() != 0) {
            int lastField = template.fieldCount() - 1;
            // Bitmaps start at the end of the last field column, rounded up to 8, so each long in
            // them is aligned.
            return align8(columnOffsets(template, capacity)[3 + lastField]
                    + template.fieldType(lastField).columnWidth() * capacity);
        }
        return -1;
    }

    /** One field's null bitmap: a bit per row, in whole longs. */
    public static int nullBitmapBytes(int capacity) {
        // Capacity 100 needs 2 longs, 16 bytes.
        return Long.BYTES * ((capacity + 63) / 64);
    }

    // columnar body layout, given a block's row capacity:
    //   sequence   capacity*long
    //   epoch      capacity*long
    //   thread     capacity*int
    //   fields     each aligned to 8, capacity*width
    public static int[] columnOffsets(Template template, int capacity) {
        // Index 0 is sequence, 1 epoch, 2 thread, and 3 + n is field n.
        int[] offsets = new int[3 + template.fieldCount()];
        int offset = 0;
        offsets[0] = offset;
        offset += Long.BYTES * capacity;
        offsets[1] = offset;
        offset += Long.BYTES * capacity;
        offsets[2] = offset;
        offset += Integer.BYTES * capacity;
        for (int field = 0; field < template.fieldCount(); field++) {
            // The int thread column can leave the offset 4 past a multiple of 8. With capacity 5,
            // the thread column ends at 100 and field 0 starts at 104.
            offset = align8(offset);
            offsets[3 + field] = offset;
            offset += template.fieldType(field).columnWidth() * capacity;
        }
        return offsets;
    }

    public static int columnWidth(Template template, int column) {
        return column == 2 ? Integer.BYTES : column < 2 ? Long.BYTES : template.fieldType(column - 3).columnWidth();
    }

    /** The bytes a block of the given capacity takes, rounded to the block alignment. */
    public static int blockBytes(Template template, int capacity) {
        int nulls = nullBitmaps(template, capacity);
        if (nulls >= 0) {
            // One bitmap per field follows the null bitmap offset.
            return alignBlock(nulls + template.fieldCount() * nullBitmapBytes(capacity));
        }
        int[] offsets = columnOffsets(template, capacity);
        int lastField = template.fieldCount() - 1;
        // With no fields, the block ends after the thread column.
        int end = lastField < 0 ? offsets[2] + Integer.BYTES * capacity
                : offsets[3 + lastField] + template.fieldType(lastField).columnWidth() * capacity;
        return alignBlock(end);
    }

    static int align8(int value) {
        // Rounds up to a multiple of 8: 13 becomes 16, and 16 stays 16.
        return (value + 7) & ~7;
    }

    static int alignBlock(int value) {
        // The mask is only right while BLOCK_ALIGNMENT is a power of two; 100 becomes 128.
        return (value + BLOCK_ALIGNMENT - 1) & ~(BLOCK_ALIGNMENT - 1);
    }

    public static final long MAGIC = 4849338066295205937L;

    public static final int VERSION = 11;

    public static final int HEADER_BYTES = 4096;

    // header field offsets (bytes)
    public static final int HEADER_MAGIC = 0; // long
    public static final int HEADER_VERSION = 8; // int
    public static final int HEADER_DIRECTORY_SLOT = 12;
    public static final int HEADER_STORE_ID = 16;
    public static final int HEADER_PUBLISHED_SEQUENCE = 64;
    public static final int HEADER_PUBLISHED_BLOCKS = 128;
    public static final int HEADER_DROPPED_LINES = 192;
    public static final int HEADER_THREADS = 256;
    public static final int HEADER_SLICES = 320;
    public static final int HEADER_CLOSED = 384;
    public static final int HEADER_COPY_FETCH = 448;
    public static final int HEADER_FIRST_SLICE = 512;
    public static final long HEADER_LOCK = 1L << 62;
    public static final int HEADER_ROOM = 576;
    /**
     * Distinct bits, so these can be combined in one value.
     */
    public static final long ROOM_IDS = 1L;
    public static final long ROOM_SLICES = 2L;
    public static final long ROOM_FULL = 4L;
    public static final int TEMPLATE_IDS = 32_768;
    public static final int HEADER_FULL_SYMBOL_FIELD = 4_096;

    // thread directory: after the header and four bytes per template id
    public static final int THREAD_TABLE = HEADER_BYTES + TEMPLATE_IDS * 4; // 135_168
    public static final int THREAD_ENTRY_BYTES = 32;
    public static final int THREAD_ID = 0;
    public static final int THREAD_FROM_SEQUENCE = 8;
    public static final int THREAD_NAME = 16;

    // searching indexes
    public static final int INDEX_BLOCK_LINES = 4_096;
    public static final int INDEX_BLOCK_SHIFT = 12; // log2 of INDEX_BLOCK_LINES
    /**
     * A 16-byte entry holds a long time at 0, an int block at 8, and two bytes each for template
     * at 12 and row at 14.
     */
    public static final int INDEX_ENTRY_BYTES = 16;
    public static final int INDEX_TIME = 0;
    public static final int INDEX_BLOCK = 8;
    public static final int INDEX_TEMPLATE = 12;
    public static final int INDEX_ROW = 14;

    // index.dat
    public static final int INDEX_SLOT_BYTES = 64 * 1024;
    public static final int INDEX_SEGMENT_BYTES = 64 * 1024 * 1024;

    // indexdir.dat: 32-byte entries
    public static final int INDEX_DIR_ENTRY_BYTES = 32;
    public static final int INDEX_DIR_LOCATION = 0;
    public static final int INDEX_DIR_FIRST_TIME = 8;
    public static final int INDEX_DIR_LAST_TIME = 16;
    public static final int INDEX_DIR_PACKED_BYTES = 24;
    /**
     * The last field, four bytes at 28, ends the 32-byte entry.
     */
    public static final int INDEX_DIR_LINES = 28;
    public static final int INDEX_DIR_SEGMENT_BYTES = 4 * 1024 * 1024;
    public static final int INDEX_WINDOW_BYTES = 1024 * 1024;

    // blocks.dat: 64 bytes per block
    public static final int DIRECTORY_SLOT_BYTES = 64;
    public static final int DIR_TEMPLATE = 0;
    public static final int DIR_CAPACITY = 4;
    public static final int DIR_LOCATION = 8; // long: a location, with the codec in the top byte
    public static final int DIR_ROW_COUNT = 16;
    public static final int DIR_FIRST_SEQUENCE = 24;
    public static final int DIR_MIN_TIME = 32;
    public static final int DIR_MAX_TIME = 40;
    public static final int BLOCK_THREADS = 8;
    public static final int MANY_THREADS = 9;
    public static final int DIRECTORY_SEGMENT_BYTES = 4 * 1024 * 1024;

    // a location's top byte: how the block is encoded
    public static final int CODEC_RAW = 0;
    public static final int CODEC_OPEN = 1;
    public static final int CODEC_PACKED = 2;
    public static final int CODEC_GROUPED = 3;
    /**
     * Leaves the top 8 bits of a location for the codec.
     */
    private static final int LOCATION_OFFSET_BITS = 56;

    public static final int OPEN_SEGMENT_BYTES = 64 * 1024 * 1024;
    public static final int DATA_WINDOW_BYTES = 64 * 1024 * 1024;
    public static final int BLOCK_PLACEMENT = 64;
    public static final int STRING_SEGMENT_BYTES = 16 * 1024 * 1024;
    public static final int MAX_SYMBOLS = (1 << 15) - 1;
    public static final int MAX_WIDE_SYMBOLS = 1 << 20;
    public static final int SYMBOL_SEGMENT_BYTES = 4 * 1024 * 1024;
    public static final int SYMBOL_HEADER_BYTES = 4 * 1024;

    // symbol index file and its section header field offsets
    public static final int SYMBOL_INDEX_SEGMENT_BYTES = 16 * 1024 * 1024;
    public static final int SYMBOL_INDEX_HEADER_BYTES = 1024 * 1024;
    public static final long SYMBOL_INDEX_MAGIC = 3616487572480344387L;
    public static final int SYMBOL_INDEX_DIRECTORY = 64;
    public static final int SYMBOL_INDEX_STRIDE = 8_192;
    public static final int SYMBOL_INDEX_VERSION = 0;
    public static final int SYMBOL_INDEX_LEVEL = 4; // int
    public static final int SYMBOL_INDEX_SPLIT = 8; // int
    public static final int SYMBOL_INDEX_PUBLISHED = 12;
    public static final int SYMBOL_INDEX_HEAP = 16;
    public static final int MAX_CODE_SPACES = 1 << 15;
    public static final int TEXT_WINDOW = 64 * 1024;
    // chunk directories within a section header: code chunks, then bucket chunks, then overflow chunks
    public static final int SYMBOL_INDEX_CODE_CHUNKS = 64;
    /**
     * Each directory is a run of 8-byte chunk addresses: 64 to 2112 holds 256 code chunks, and
     * 2112 to 4160 holds 256 bucket chunks.
     */
    public static final int SYMBOL_INDEX_BUCKET_CHUNKS = 2_112;
    public static final int SYMBOL_INDEX_OVERFLOW_CHUNKS = 4_160;
    /**
     * Must match the 16-bit shift in SymbolBuckets.record.
     */
    public static final int SYMBOL_CHUNK_CODES = 65_536;
    public static final int SYMBOL_CODE_BYTES = 3 * Integer.BYTES;
    public static final int SYMBOL_BUCKET_BYTES = 256;
    public static final int SYMBOL_BUCKET_SLOTS = 31;
    /**
     * Must match the 12-bit shift in SymbolBuckets.bucket and overflow.
     */
    public static final int SYMBOL_CHUNK_BUCKETS = 4_096;
    public static final int SYMBOL_FIRST_LEVEL = 4;

    public static final int BLOCK_ALIGNMENT = 64;
    public static final int FIRST_BLOCK_ROWS = 8;
    public static final int SMALLEST_OPEN_SLOT = 512;
    public static final int MAX_BLOCK_BYTES = 4 * 1024 * 1024;
    /**
     * The largest value two unsigned bytes hold.
     */
    public static final int MAX_BLOCK_ROWS = (1 << 16) - 1;

    // sequence, epoch and thread columns per row
    public static final int SYSTEM_COLUMN_BYTES = Long.BYTES + Long.BYTES + Integer.BYTES;

    public static final int SLICE_OFFSET_BITS = 40;
    /**
     * With the 40 offset bits, a tagged slice offset uses 56 bits.
     */
    public static final int MAX_SLICES = 1 << 16;
    public static final long SLICE_OFFSET_LIMIT = 1L << SLICE_OFFSET_BITS;
    /**
     * Stays below SLICE_OFFSET_LIMIT, so in-slice offsets fit their 40 bits.
     */
    public static final long SLICE_DATA_LIMIT = 1_099_494_850_560L;
    public static final int SLICE_BYTES = 4 * 1024;
    public static final int SLICE_MAGIC = 88;
    public static final long SLICE_MAGIC_VALUE = 4849338066529960753L;
    // slice header field offsets
    public static final int SLICE_NUMBER = 0;
    public static final int SLICE_FIRST_SEQUENCE = 8;
    public static final int SLICE_FIRST_BLOCK = 16;
    public static final int SLICE_FIRST_TIME = 24;
    public static final int SLICE_SEALED_LINES = 32;
    public static final int SLICE_SEALED_BLOCKS = 40;
    public static final int SLICE_LAST_TIME = 48;
    public static final int SLICE_DATA_BYTES = 56;
    public static final int SLICE_INDEX_BYTES = 64;
    public static final int SLICE_INDEX_DIRECTORY_BYTES = 72;
    public static final int SLICE_DIRECTORY_BYTES = 80;
    public static final String FETCH_PARTIAL = "fetch.partial";
}
