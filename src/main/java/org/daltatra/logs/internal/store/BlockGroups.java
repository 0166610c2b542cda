package org.daltatra.logs.internal.store;

import java.util.Arrays;
import java.util.BitSet;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * A block's rows grouped by key: a group per distinct key, each group's rows contiguous and
 * in their original order. Keys below KEY_SPACE each get a group; all others share one
 * overflow group. NOT thread safe.
 */
public final class BlockGroups
{
    /** Keys below this get their own group; the rest fall into the overflow group. */
    public static final int KEY_SPACE = 1 << 20;

    /**
     * A round holds fewer than this many groups and runs, since the touched and run arrays hold
     * TOUCHING_GAP - 1 entries. places() also keeps a group's row count in 16 bits.
     */
    private static final int TOUCHING_GAP = 1 << 16;

    /** Per-group counts, then fill pointers; every round resets the groups it touched to 0. */
    private final int[] counts = new int[KEY_SPACE + 1];
    /** The groups a round touched, in first-seen order. */
    private final int[] touched = new int[TOUCHING_GAP - 1];
    /** Each touched group's first row in the last places() round. */
    private final int[] firstRows = new int[TOUCHING_GAP - 1];
    /** Each touched group's first place in the last places() round. */
    private final int[] groupStarts = new int[TOUCHING_GAP - 1];
    /** The last places() round: groups touched, rows, whether the overflow group was used. */
    private int groupsPlaced;
    private int rowsPlaced;
    private boolean othersPlaced;

    /** Runs of equal keys read from the key column: each run's key and length. */
    private final long[] runKeys = new long[TOUCHING_GAP - 1];
    private final int[] runLengths = new int[TOUCHING_GAP - 1];
    private final long[] run = new long[1024];

    /** The key columns of keys(), with each one's minimum, range and stride. */
    private final int[] keyColumns;
    private final long[] keyMins;
    private final long[] keyRanges;
    private final long[] keyStrides;

    /** The key column the run-based methods read: its buffer and start. */
    private UnsafeBuffer keyPacked;
    private int keyStart;
    /** That column's field kind. */
    private int keyKind;

    /** segmentsByPlace's scratch, allocated on its first use. */
    private Stretches stretches;

    /** segmentsByPlace's per-group and per-emit scratch. */
    private static final class Stretches
    {
        final int[] totals = new int[TOUCHING_GAP - 1];
        final int[] inSegment = new int[TOUCHING_GAP - 1];
        final int[] segmentGroups = new int[TOUCHING_GAP - 1];
        final int[] emitGroup = new int[TOUCHING_GAP - 1];
        final int[] emitCount = new int[TOUCHING_GAP - 1];
        final int[] emitSegment = new int[TOUCHING_GAP - 1];
    }

    /** A key's group: the key itself below KEY_SPACE, else the overflow group KEY_SPACE. */
    private static int group(final long key)
    {
        // Negative keys and keys from KEY_SPACE up all map to the overflow group KEY_SPACE, the
        // last slot of counts.
        return key >= 0 && key < KEY_SPACE ? (int)key : KEY_SPACE;
    }

    public BlockGroups()
    {
        // keys() can combine at most 515 columns; more columns overflow these arrays.
        this.keyColumns = new int[3 + Template.MAX_FIELDS];
        this.keyMins = new long[3 + Template.MAX_FIELDS];
        this.keyRanges = new long[3 + Template.MAX_FIELDS];
        this.keyStrides = new long[3 + Template.MAX_FIELDS];
    }

    /**
     * Groups rows by keys: places[i] is row i's place in grouped order, and groupNumbers gets
     * each row's group number, groups numbered in first-seen order. Rows keep their order
     * within a group.
     */
    public void places(final long[] keys, final int rows, final int[] places,
        final UnsafeBuffer groupNumbers)
    {
        // counts packs a group's number in the high bits and its row count in the low 16.
        int touchingGroups = 0;
        boolean anyOther = false;
        for (int i = 0; i < rows; i++)
        {
            final int key = group(keys[i]);
            int entry = counts[key];
            // A zero entry means the group is unseen this round. The first row sets number << 16,
            // and the +1 below makes it non-zero even for number 0. A group with 65,536 rows or
            // more would carry its count into the number.
            if (entry == 0)
            {
                touched[touchingGroups] = key;
                firstRows[touchingGroups] = i;
                entry = touchingGroups++ << 16;
                anyOther |= key == KEY_SPACE;
            }
            counts[key] = entry + 1;
            // groupNumbers takes one int per row, so it needs 4 * rows bytes.
            groupNumbers.putInt(4 * i, entry >>> 16);
        }
        // Turns counts into start places, groups in first-seen order. Keys 7, 3, 7 put group 7's
        // two rows from place 0 and group 3 at place 2: places 0, 2, 1 and group numbers 0, 1, 0.
        int place = 0;
        for (int group = 0; group < touchingGroups; group++)
        {
            final int key = touched[group];
            final int size = counts[key] & 0xFFFF;
            counts[key] = place;
            groupStarts[group] = place;
            place += size;
        }
        // A row's place is its group's fill pointer.
        for (int i = 0; i < rows; i++)
        {
            places[i] = counts[group(keys[i])]++;
        }
        for (int group = 0; group < touchingGroups; group++)
        {
            // Every method resets the entries it touched, keeping counts all zero between calls.
            // Each method takes a zero entry as an untouched group.
            counts[touched[group]] = 0;
        }
        groupsPlaced = touchingGroups;
        rowsPlaced = rows;
        othersPlaced = anyOther;
    }

    /**
     * Writes a key column in the grouping the last places() round built: each group's places
     * filled with the value of the group's first row.
     *
     * @return false, nothing written, when the round used the overflow group
     */
    public boolean groupKey(final UnsafeBuffer column, final int offset, final int colSize,
        final UnsafeBuffer dest, final int at)
    {
        // Overflow rows hold differing keys, so no single value can fill their group.
        if (othersPlaced)
        {
            return false;
        }
        for (int group = 0; group < groupsPlaced; group++)
        {
            final long key = value(column, offset, colSize, firstRows[group]);
            // The last group runs to the round's row count.
            final int end = group + 1 < groupsPlaced ? groupStarts[group + 1] : rowsPlaced;
            for (int row = groupStarts[group]; row < end; row++)
            {
                // dest needs rowsPlaced values of colSize bytes from at. Sizes other than 8 and 4
                // are written as 2 bytes.
                final int destAt = at + row * colSize;
                if (colSize == 8)
                {
                    dest.putLong(destAt, key);
                }
                else if (colSize == 4)
                {
                    dest.putInt(destAt, (int)key);
                }
                else
                {
                    dest.putShort(destAt, (short)key);
                }
            }
        }
        return true;
    }

    /**
     * Fills out, in grouped order of the key column, with the value of each row's segment:
     * segments start at segmentStarts and carry segmentValues.
     */
    public void segmentsByPlace(final int rows, final int segments, final int[] segmentStarts,
        final long[] segmentValues, final long[] out)
    {
        if (stretches == null)
        {
            stretches = new Stretches();
        }
        final Stretches s = stretches;
        // Splits the key runs at segment ends, recording per segment the row count of each
        // group it holds; the emits are then replayed into each group's places.
        final int runs = keyRuns(rows);
        // In this method counts holds a group's index in touched plus 1, so 0 still means
        // untouched.
        int touchingGroups = 0, emitting = 0, segment = 0, at = 0;
        // PRE: segments is at least 1 and segmentStarts ascends from 0. Segment k ends at
        // segmentStarts[k + 1], the last one at rows.
        int runEnd = segments > 1 ? segmentStarts[1] : rows, runHead = 0;
        for (int i = 0; i < runs; i++)
        {
            final int group = group(runKeys[i]);
            int place = counts[group] - 1;
            if (place < 0)
            {
                place = touchingGroups;
                counts[group] = ++touchingGroups;
                touched[place] = group;
                s.totals[place] = 0;
            }
            for (int left = runLengths[i]; left > 0; )
            {
                // A run crossing a segment end is split, and its rest goes to the next segment.
                final int part = Math.min(left, runEnd - at);
                s.totals[place] += part;
                // This is the group's first piece in this segment, so the group is listed once for
                // the segment's emits.
                if (s.inSegment[place] == 0)
                {
                    s.segmentGroups[runHead++] = place;
                }
                s.inSegment[place] += part;
                at += part;
                left -= part;
                if (at == runEnd)
                {
                    // Entries are zeroed as they are emitted. Because the runs add up to rows, the
                    // last segment always flushes, leaving inSegment all zero for the next call.
                    for (int j = 0; j < runHead; j++)
                    {
                        final int touchedGroup = s.segmentGroups[j];
                        s.emitGroup[emitting] = touchedGroup;
                        s.emitCount[emitting] = s.inSegment[touchedGroup];
                        s.emitSegment[emitting++] = segment;
                        s.inSegment[touchedGroup] = 0;
                    }
                    runHead = 0;
                    segment++;
                    runEnd = segment + 1 < segments ? segmentStarts[segment + 1] : rows;
                }
            }
        }
        // The fill pointers; elements for the same (segment, group) are contiguous, so one
        // fill per emit.
        int total = 0;
        // totals become start places in first-seen order, the same order places() and
        // groupStarts() use.
        for (int group = 0; group < touchingGroups; group++)
        {
            final int size = s.totals[group];
            s.totals[group] = total;
            total += size;
            counts[touched[group]] = 0;
        }
        // Example: key column A A B A, segments from rows 0 and 2 with values 10 and 20. The emits
        // are A×2, then B×1 and A×1. A starts at place 0 and B at 3, so out is 10, 10, 20, 20.
        for (int j = 0; j < emitting; j++)
        {
            final int group = s.emitGroup[j];
            final int start = s.totals[group];
            Arrays.fill(out, start, start + s.emitCount[j], segmentValues[s.emitSegment[j]]);
            s.totals[group] += s.emitCount[j];
        }
    }

    /** Sets the key column to the block's group numbers. */
    public BlockGroups numbersOf(final StoreReader.BlockInfo block, final UnsafeBuffer packed,
        final int at)
    {
        return keyColumn(packed, block.groupNumbers() - at, 1);
    }

    /** Sets the key column the run-based methods read. */
    public BlockGroups keyColumn(final UnsafeBuffer packed, final int at, final int kind)
    {
        this.keyPacked = packed;
        this.keyStart = at;
        this.keyKind = kind;
        return this;
    }

    /** Reads the key column's runs of equal values into runKeys and runLengths; returns how
     *  many there are. */
    private int keyRuns(final int rows)
    {
        int at = 0;
        for (int r = 0; r < BlockCodec.runs(rows); r++)
        {
            // Each call appends its runs from index at. Their total must stay below 65,535, the
            // capacity of runKeys and runLengths.
            at += BlockCodec.valueRuns(
                this.keyKind, this.keyPacked, BlockCodec.runStart(this.keyPacked, this.keyStart, r),
                this.runKeys, this.runLengths, at, this.run);
        }
        return at;
    }

    /** touched's groups in first-seen order, counts[g] their fill pointers. */
    private int groupStarts(final int runs)
    {
        int touchingGroups = 0;
        for (int i = 0; i < runs; i++)
        {
            final int group = group(runKeys[i]);
            // Here counts holds plain row totals, and a group is new while its total is zero.
            if (counts[group] == 0)
            {
                touched[touchingGroups++] = group;
            }
            counts[group] += runLengths[i];
        }
        int place = 0;
        // Prefix sums in first-seen order. Callers must zero the touched groups' counts
        // afterwards.
        for (int j = 0; j < touchingGroups; j++)
        {
            final int size = counts[touched[j]];
            counts[touched[j]] = place;
            place += size;
        }
        return touchingGroups;
    }

    /**
     * Moves row bits between row order and the key column's grouped order: into grouped order
     * when forward, back to row order otherwise. One bit copy per run.
     */
    public void moveMask(final int rows, final long[] from, final long[] to, final boolean forward)
    {
        final int runs = keyRuns(rows);
        final int touchingGroups = groupStarts(runs);
        // copyBits only ORs bits in, so the words of to that cover rows are cleared first.
        Arrays.fill(to, 0, (rows + 63) >>> 6, 0L);
        int at = 0;
        for (int i = 0; i < runs; i++)
        {
            final int group = group(runKeys[i]);
            // Forward, row at's bits go to the group's next place. Backward reads the same pairing
            // in reverse, so the two directions undo each other.
            final int target = counts[group];
            final int length = runLengths[i];
            if (forward)
            {
                copyBits(from, at, to, target, length);
            }
            else
            {
                copyBits(from, target, to, at, length);
            }
            counts[group] = target + length;
            at += length;
        }
        for (int j = 0; j < touchingGroups; j++)
        {
            counts[touched[j]] = 0;
        }
    }

    /** length bits out of src at from, ORed into dst at to.
     *  PRE: dst is sized for (to + length) bits. */
    private static void copyBits(final long[] src, final int from, final long[] dst, final int to,
        final int length)
    {
        for (int read = from, write = to, left = length; left > 0; )
        {
            final int part = Math.min(64, left);
            // Java shifts a long by the low 6 bits of the count only, so >>> read shifts by read %
            // 64.
            long bits = src[read >>> 6] >>> read;
            // The read % 64 != 0 guard is needed because a shift of 64 - 0 shifts by 0, which
            // would OR in the whole next word.
            if (read % 64 != 0 && (read % 64) + part > 64)
            {
                bits |= src[(read >>> 6) + 1] << (64 - read % 64);
            }
            if (part < 64)
            {
                // 1L << 64 is 1, so a full 64-bit part is left unmasked.
                bits &= (1L << part) - 1L;
            }
            // ORing zero bits changes nothing, so they are skipped.
            if (bits != 0)
            {
                dst[write >>> 6] |= bits << write;
                // Example: write 60 and part 10 put bits 0–3 at 60–63 of one word. Bits 4–9 go to
                // 0–5 of the next word via bits >>> 4.
                if (write % 64 != 0 && (write % 64) + part > 64)
                {
                    dst[(write >>> 6) + 1] |= bits >>> (64 - write % 64);
                }
            }
            read += part;
            write += part;
            left -= part;
        }
    }

    /** Fills out[i] with row i's place in the key column's grouped order. */
    public void places(final int rows, final int[] out)
    {
        final int runs = keyRuns(rows);
        final int touchingGroups = groupStarts(runs);
        int at = 0;
        for (int i = 0; i < runs; i++)
        {
            final int group = group(runKeys[i]);
            int place = counts[group];
            for (int head = at, end = at + runLengths[i]; head < end; head++)
            {
                // A run's rows take consecutive places in their group, keeping row order.
                out[head] = place++;
            }
            counts[group] = place;
            at += runLengths[i];
        }
        for (int j = 0; j < touchingGroups; j++)
        {
            counts[touched[j]] = 0;
        }
    }

    /**
     * Fills keys with each row's combined key over the given columns: the sum of each value's
     * distance from its column's minimum times the column's stride. A single column's values
     * are the keys as they are. False when the combined keys outgrow the key space.
     */
    public boolean keys(final UnsafeBuffer packed, final int[] starts, final Template template,
        final BitSet columns, final int rows, final long[] keys)
    {
        // A single column's values are not range-checked. Negative ones and those from KEY_SPACE
        // up all share the overflow group.
        if (columns.cardinality() == 1)
        {
            final int column = columns.nextSetBit(0);
            final int colSize = BlockCodec.size(BlockCodec.kind(template, column));
            for (int i = 0; i < rows; i++)
            {
                keys[i] = value(packed, starts[column], colSize, i);
            }
            return true;
        }
        int size = 0;
        for (int column = columns.nextSetBit(0); column >= 0; column = columns.nextSetBit(column + 1))
        {
            keyColumns[size++] = column;
            final int colSize = BlockCodec.size(BlockCodec.kind(template, column));
            // With no rows, max - min + 1 wraps to 2, and no key is written.
            long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
            for (int i = 0; i < rows; i++)
            {
                final long value = value(packed, starts[column], colSize, i);
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            keyMins[size - 1] = min;
            // A span wider than a long wraps to 0 or below, which number() refuses.
            keyRanges[size - 1] = max - min + 1;
        }
        // With no columns, size is 0 and every row gets key 0.
        if (!number(size))
        {
            return false;
        }
        // One column at a time.
        Arrays.fill(keys, 0, rows, 0L);
        for (int j = 0; j < size; j++)
        {
            final int column = keyColumns[j];
            final int colSize = BlockCodec.size(BlockCodec.kind(template, column));
            for (int i = 0; i < rows; i++)
            {
                // Example: ranges 3 and 5 give strides 5 and 1. Values 2 and 4 above their
                // minimums make key 14, and every key stays below 15.
                keys[i] += (value(packed, starts[column], colSize, i) - keyMins[j]) * keyStrides[j];
            }
        }
        return true;
    }

    /** The last column varies fastest; sets size columns' strides from their ranges. False
     *  when the combined keys outgrow the key space. */
    private boolean number(final int size)
    {
        long stride = 1;
        for (int i = size - 1; i >= 0; i--)
        {
            keyStrides[i] = stride;
            // Tests stride × range ≤ KEY_SPACE by division so the product cannot overflow. Passing
            // means every combined key is below KEY_SPACE and none reaches the overflow group.
            if (keyRanges[i] <= 0 || stride > KEY_SPACE / keyRanges[i])
            {
                return false;
            }
            stride *= keyRanges[i];
        }
        return true;
    }

    /** Row i's value in a column of 8-, 4- or 2-byte values starting at starts. */
    private static long value(final UnsafeBuffer packed, final int starts, final int colSize,
        final int i)
    {
        final int at = starts + i * colSize;
        // Sizes other than 8 and 4 are read as 2 bytes. 4- and 2-byte values are sign-extended.
        return colSize == 8 ? packed.getLong(at)
            : colSize == 4 ? packed.getInt(at) : packed.getShort(at);
    }

    /** Copies a column from row order into grouped order: row i goes to places[i]. */
    public static void group(final UnsafeBuffer fromBuf, final int from, final int colSize,
        final int rows, final int[] places, final UnsafeBuffer toBuf, final int to)
    {
        // Given the same places, group and ungroup undo each other.
        for (int row = 0; row < rows; row++)
        {
            final int src = from + row * colSize;
            final int dst = to + places[row] * colSize;
            if (colSize == 8)
            {
                toBuf.putLong(dst, fromBuf.getLong(src));
            }
            else if (colSize == 4)
            {
                toBuf.putInt(dst, fromBuf.getInt(src));
            }
            else
            {
                toBuf.putShort(dst, fromBuf.getShort(src));
            }
        }
    }

    /** Copies a column from grouped order back into row order: row i comes from places[i]. */
    public static void ungroup(final UnsafeBuffer fromBuf, final int from, final int colSize,
        final int rows, final int[] places, final UnsafeBuffer toBuf, final int to)
    {
        for (int row = 0; row < rows; row++)
        {
            final int src = from + places[row] * colSize;
            final int dst = to + row * colSize;
            if (colSize == 8)
            {
                toBuf.putLong(dst, fromBuf.getLong(src));
            }
            else if (colSize == 4)
            {
                toBuf.putInt(dst, fromBuf.getInt(src));
            }
            else
            {
                toBuf.putShort(dst, fromBuf.getShort(src));
            }
        }
    }
}
