package org.daltatra.logs.internal.store;

/**
 * Computes, per field count, the byte offsets of an entry's parts inside a run of 64-byte slots,
 * where each slot begins with an 8-byte mark that no part overlaps. placed lays the parts out in a
 * fixed order through Places, of caches one layout per field count, and the accessors hand back
 * those offsets; bytes scales the slot count by StoreLayout.DIRECTORY_SLOT_BYTES.
 */
public final class EntryLayout {
    public static final int SLOT_MARK_BYTES = 8;
    public static final int STORED_ROWS = 20;

    private static final EntryLayout[] BY_FIELDS = new EntryLayout[Template.MAX_FIELDS + 1];

    private final int slots;
    private final int[] fieldMinMax;
    private final int[] columnEnds;
    private final int threadCount;
    private final int threads;
    private final int[] groupColumns;
    private final int groupNumbers;
    private final int groupNumbersEnd;
    private final int[] nullFields;
    private final int nulls;
    private final int nullsEnd;

    private EntryLayout(int slots, int[] fieldMinMax, int[] columnEnds, int threadCount, int threads,
            int[] groupColumns, int groupNumbers, int groupNumbersEnd,
            int[] nullFields, int nulls, int nullsEnd) {
        this.slots = slots;
        this.fieldMinMax = fieldMinMax;
        this.columnEnds = columnEnds;
        this.threadCount = threadCount;
        this.threads = threads;
        this.groupColumns = groupColumns;
        this.groupNumbers = groupNumbers;
        this.groupNumbersEnd = groupNumbersEnd;
        this.nullFields = nullFields;
        this.nulls = nulls;
        this.nullsEnd = nullsEnd;
    }

    /**
     * fields must lie between 0 and Template.MAX_FIELDS to index the cache. The cache is filled
     * without locking; placed computes the same offsets each time for a given count.
     */
    public static EntryLayout of(int fields) {
        EntryLayout layout = BY_FIELDS[fields];
        if (layout == null) {
            layout = placed(fields);
            BY_FIELDS[fields] = layout;
        }
        return layout;
    }

    public int slots() {
        return slots;
    }

    public int bytes() {
        return slots * StoreLayout.DIRECTORY_SLOT_BYTES;
    }

    public int storedRows() {
        return STORED_ROWS;
    }

    public int fieldMin(int field) {
        return fieldMinMax[field];
    }

    /**
     * Each field owns 16 bytes: fieldMin is the offset of the first 8 and fieldMax that of the
     * second 8.
     */
    public int fieldMax(int field) {
        return fieldMinMax[field] + SLOT_MARK_BYTES;
    }

    public int columnEnd(int column) {
        return columnEnds[column];
    }

    public int threadCount() {
        return threadCount;
    }

    public int threads() {
        return threads;
    }

    public int groupColumns(int word) {
        return groupColumns[word];
    }

    public int groupColumnWords() {
        return groupColumns.length;
    }

    public int groupNumbers() {
        return groupNumbers;
    }

    public int groupNumbersEnd() {
        return groupNumbersEnd;
    }

    public int nullFields(int word) {
        return nullFields[word];
    }

    public int nullFieldWords() {
        return nullFields.length;
    }

    public int nulls() {
        return nulls;
    }

    public int nullsEnd() {
        return nullsEnd;
    }

    /**
     * Offsets are handed out from byte 48 of the first slot in this order: two 8-byte values per
     * field, one int per column, thread count, a 32-byte threads area, group-column words, group
     * numbers and end, null-field words, nulls and end. For one field: field at 48, columns at 72,
     * 76, 80, 84, thread count 88, threads 92, group word 124, group numbers 136 after the second
     * slot's mark, then 140, null word 144, nulls 148 and 152, ending at 156, which rounds up to 3
     * slots.
     */
    private static EntryLayout placed(int fields) {
        Places places = new Places(48);
        int[] fieldMinMax = new int[fields];
        for (int field = 0; field < fields; field++) {
            fieldMinMax[field] = places.take(2 * SLOT_MARK_BYTES);
        }
        // There are three more columns than fields.
        int[] columnEnds = new int[3 + fields];
        for (int column = 0; column < columnEnds.length; column++) {
            columnEnds[column] = places.take(Integer.BYTES);
        }
        int threadCount = places.take(Integer.BYTES);
        int threads = places.take(32);
        // One int word per 32 columns, rounded up: 33 columns need two words.
        int[] groupColumns = new int[(columnEnds.length + 31) / 32];
        for (int word = 0; word < groupColumns.length; word++) {
            groupColumns[word] = places.take(Integer.BYTES);
        }
        int groupNumbers = places.take(Integer.BYTES);
        int groupNumbersEnd = places.take(Integer.BYTES);
        // Likewise one int word per 32 fields.
        int[] nullFields = new int[(fields + 31) / 32];
        for (int word = 0; word < nullFields.length; word++) {
            nullFields[word] = places.take(Integer.BYTES);
        }
        int nulls = places.take(Integer.BYTES);
        int nullsEnd = places.take(Integer.BYTES);
        // Rounds the end up to whole 64-byte slots.
        int slots = (places.end + 64 - 1) / 64;
        return new EntryLayout(slots, fieldMinMax, columnEnds, threadCount, threads,
                groupColumns, groupNumbers, groupNumbersEnd, nullFields, nulls, nullsEnd);
    }

    private static final class Places {
        int end;

        Places(int start) {
            end = start;
        }

        /**
         * A part that would cross a 64-byte boundary moves to the next slot, and any part starting
         * on a boundary shifts past the slot's mark. With end 60, take(8) jumps to 64, skips to
         * 72, returns 72 and leaves end at 80.
         */
        int take(int bytes) {
            if (end % 64 + bytes > 64) {
                end = (end / 64 + 1) * 64;
            }
            if (end % 64 == 0) {
                end += SLOT_MARK_BYTES;
            }
            int at = end;
            end += bytes;
            return at;
        }
    }
}
