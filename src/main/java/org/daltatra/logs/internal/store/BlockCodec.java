package org.daltatra.logs.internal.store;

import java.util.Arrays;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * Encodes and decodes a block's columns in runs of up to {@link #RUN_ROWS} rows. Each run is
 * written as raw values, a frame of reference, deltas, a dictionary or run lengths, with patched
 * exceptions; doubles are written as near-decimal integers under an exponent, with each row's
 * ulps off its decimal. Readers can decode a run, read one of its values, or match its rows
 * against a range or a set of codes.
 *
 * <p>A column's encoding is chosen over its first {@link #WARMUP_BLOCKS} blocks and rechecked every
 * {@link #RECHECK_BLOCKS}th block; a recheck moves to another encoding only when it saves more than
 * {@link #RESETTLE_SAVING} of the settled encoding's size.
 *
 * <p>The encoder keeps its working arrays between blocks.
 */
public final class BlockCodec
{
    /** Rows per run. */
    public static final int RUN_ROWS = 1024;

    /** The fixed header of one run. */
    public static final int RUN_HEADER_BYTES = 40;

    /**
     * The widest packed value: an eight-byte read at the byte holding a value's first bit holds
     * any value up to this width.
     */
    static final int MAX_PACKED_WIDTH = 56;

    /** Column kinds: the type each row's value is stored as. */
    public static final int SHORT = 0;
    public static final int INT = 1;
    public static final int LONG = 2;
    public static final int DOUBLE = 3;

    /** Run encodings, as a run header's mode. */
    public static final int FRAME = 0;
    public static final int DELTA = 1;
    public static final int RAW = 2;
    public static final int DICTIONARY = 3;
    /**
     * RUN_LENGTH must stay the highest mode: checkHeader and runEnd reject any mode above it, and
     * checkHeader tests the entries of every mode from DICTIONARY up.
     */
    public static final int RUN_LENGTH = 4;

    // Offsets of a run header's fields: the mode, width, exponent and ulp width bytes, the
    // exception and row count shorts, the base, then the step or the entry count and second
    // width, and the run's bounds.
    public static final int RUN_MODE = 0;
    /**
     * Header bytes: mode at 0, width 1, exponent 2, ulp width 3, the exception count at 4 and the
     * row count at 6 as shorts, then the base at 8.
     */
    static final int RUN_WIDTH = RUN_MODE + 1;
    static final int RUN_EXPONENT = RUN_WIDTH + 1;
    static final int RUN_ULP_WIDTH = RUN_EXPONENT + 1;
    public static final int RUN_EXCEPTIONS = RUN_ULP_WIDTH + 1;
    static final int RUN_COUNT = RUN_EXCEPTIONS + 2;
    static final int RUN_BASE = RUN_COUNT + 2;
    /** Delta runs: each value is the previous one plus RUN_STEP plus its packed offset. */
    static final int RUN_STEP = RUN_BASE + 8;
    /** Dictionary and run-length runs: the entries' count, and the second array's width. */
    static final int RUN_ENTRIES = RUN_STEP;
    /**
     * The entry count and second width overlay the step at 16, so they must be written after
     * writeHeader's zero step.
     */
    static final int RUN_SECOND_WIDTH = RUN_ENTRIES + 4;
    /** The run's least and greatest values, a double run's as the doubles' bits. */
    public static final int RUN_MIN = RUN_SECOND_WIDTH + 4;
    /**
     * RUN_MIN sits at 24 and RUN_MAX at 32, so the header ends at 40, RUN_HEADER_BYTES; moving a
     * field means changing that too.
     */
    public static final int RUN_MAX = RUN_MIN + 8;

    /**
     * The exponent byte: {@link #INTEGERS} for integer runs, else a magnitude, with a flag to scale
     * up by its power of ten or to multiply by its inverse rather than divide.
     */
    static final int INTEGERS = 0xFF;
    /**
     * A non-double run must carry INTEGERS, which runEnd checks along with the magnitude's limit
     * of MAX_EXPONENT; raw double runs carry INTEGERS too.
     */
    static final int MULTIPLY = 0x40;
    static final int SCALE_UP = 0x20;
    private static final int MAGNITUDE = 0x1F;
    private static final int MAX_EXPONENT = 18;
    /**
     * A distance counts only within MAX_ULPS either way, so a run's ulp offsets span at most 16
     * and pack in at most five bits.
     */
    static final int MAX_ULPS = 8;
    /**
     * About this many rows are sampled per exponent tried: the search steps count / SAMPLES rows
     * at a time.
     */
    private static final int SAMPLES = 32;
    private static final double MAX_SCALED = 4503599627370496.0;
    private static final double[] POWERS = new double[MAX_EXPONENT + 1];
    private static final double[] INVERSES = new double[MAX_EXPONENT + 1];
    /**
     * Marks a value with no near decimal, and in toNearDecimals the absence of a previous integer
     * to carry.
     */
    private static final long MISS = Long.MIN_VALUE;

    /** An exception: a row index of a short, the value's bits. */
    private static final int EXCEPTION_BITS = 80;

    /** The padding after a packed array: values are read with 64-bit loads that may reach past its last value. */
    private static final int SLACK_BITS = 64;

    /** Blocks encoded before a column decides what it is good at, and blocks between re-analyses. */
    public static final int WARMUP_BLOCKS = 8;
    public static final int RECHECK_BLOCKS = 100;

    /** A re-analysis moves to an encoding that is smaller than the settled one by more than this fraction. */
    static final double RESETTLE_SAVING = 0.02;

    /** Per-value handicaps, in bits, of the encodings that cost more to decode; each can be tuned. */
    static final double DICTIONARY_COST_BITS = costBits("dictionary", 5);
    /**
     * The handicaps are read once, when the class loads; a handicap of 5 bits over 1024 rows adds
     * 5120 bits to that candidate's size.
     */
    static final double PATCHED_COST_BITS = costBits("patched", 2);
    static final double RUN_LENGTH_COST_BITS = costBits("runLength", 0.5);

    /** Candidate encodings, as indexes into the sizes and totals. */
    static final int CHOOSE_FRAME = 0;
    /**
     * cheapest keeps the lowest index on a tie, so this order breaks ties: frame first, raw last.
     */
    static final int CHOOSE_DELTA = 1;
    static final int CHOOSE_PATCHED_FRAME = 2;
    static final int CHOOSE_PATCHED_DELTA = 3;
    static final int CHOOSE_DICTIONARY = 4;
    static final int CHOOSE_RUN_LENGTH = 5;
    static final int CHOOSE_RAW = 6;
    static final int CHOICES = 7;

    /** The dictionary's hash table, and the bits of a slot that hold its code. */
    private static final int TABLE = 2048;
    /**
     * A dictionary holds at most 1 << CODE_BITS entries, so the 2048-slot table is never more than
     * half full and a probe always reaches a slot of an older stamp.
     */
    private static final int CODE_BITS = 10;
    private static final int CODE_MASK = 1023;

    /** Whether encoding times its phases. */
    static final boolean TIMED = Tuning.flag("codec.timed", false);

    /** Nanoseconds spent by runs encoded with a settled choice, in four phases: load, survey, choose and write. */
    public static final int TIMED_SETTLED = 0;

    /** The same for runs encoded while analysing. */
    public static final int TIMED_ANALYSED = TIMED_SETTLED + 4;

    /** Values encoded with a settled choice. */
    public static final int TIMED_SETTLED_VALUES = TIMED_ANALYSED + 4;

    /** Values encoded while analysing. */
    public static final int TIMED_ANALYSED_VALUES = TIMED_SETTLED_VALUES + 1;

    /** Double runs that searched for an exponent. */
    public static final int TIMED_SEARCHES = TIMED_ANALYSED_VALUES + 1;

    /** Values written, by the encoding that wrote them: frame, delta, patched frame, patched delta, dictionary, run length and raw. */
    public static final int TIMED_WRITTEN = TIMED_SEARCHES + 1;

    /**
     * Eighteen slots: load, survey, choose and write for settled runs at 0 to 3 and for analysed
     * ones at 4 to 7, value counts at 8 and 9, searches at 10, and values written per choice at 11
     * to 17.
     */
    public static final int TIMINGS =
        TIMED_WRITTEN + 7;

    /** The encoding choices' names, in the {@code CHOOSE_*} order. */
    public static final String[] CHOICE_NAMES = {
        "frame", "delta", "patchedFrame", "patchedDelta", "dictionary", "runLength", "raw"};

    /**
     * Scratch for one run at a time, sized to RUN_ROWS: its integers, their ulps, and its
     * exceptions in ascending row order, the order the delta decoders rely on.
     */
    private final long[] values = new long[RUN_ROWS];
    private final long[] ulps = new long[RUN_ROWS];
    private final int[] exceptionRows = new int[RUN_ROWS];
    private final long[] exceptionValues = new long[RUN_ROWS];
    private int exceptions;
    private long ulpMin;
    private long ulpMax;

    /**
     * One counter per value width, 0 to 64.
     */
    private final int[] frameHistogram = new int[65];
    private final int[] deltaHistogram = new int[65];

    /**
     * Slots hold stamp << CODE_BITS | code; raising the stamp makes every older slot empty without
     * clearing the table.
     */
    private final long[] keys = new long[TABLE];
    private final int[] slots = new int[TABLE];
    private int stamp;
    private final long[] entries = new long[RUN_ROWS];
    /**
     * Filled by dictionaryBits with entries and per-row codes, or by writeRunLength with run
     * values and lengths less one; the later call overwrites the earlier.
     */
    private final long[] codesOrLengths = new long[RUN_ROWS];

    /**
     * sizes holds one run's candidate bits; recheckTotals sums them over the single block a
     * recheck looks at.
     */
    private final long[] sizes = new long[CHOICES];
    private final long[] recheckTotals = new long[CHOICES];
    /**
     * Indexed by template id, then by column; grown on demand in choice.
     */
    private ColumnChoice[][] choices = new ColumnChoice[0][];
    private final long[] timings = new long[TIMINGS];

    /**
     * The current run's integer bounds, set by readIntegers, exactDecimals or toNearDecimals;
     * frame, dictionary and run-length runs take min as their base.
     */
    private long min;
    private long max;
    private long minDelta;
    private long maxDelta;
    /**
     * False unless survey was asked for deltas and the run has two rows or more; deltaBits is
     * unusable while it is false.
     */
    private boolean deltasKnown;
    private int changes;
    private int longest;
    private boolean repeatsKnown;
    private int distinct;
    /**
     * Set while sizing the patched candidates and read by writeFrame and writeDelta, so sizing
     * must run first on the same run.
     */
    private int patchedFrameWidth;
    private int patchedDeltaWidth;

    /** An upper bound on the bytes of one run: its header, three packed arrays, the ulps' base and every row an exception. */
    static final int MOST_RUN_BYTES;

    static
    {
        for (int i = 0; i <= MAX_EXPONENT; i++)
        {
            // parseDouble gives the double nearest each power and each inverse with one rounding,
            // which repeated multiplication or division need not.
            POWERS[i] = Double.parseDouble("1e" + i);
            INVERSES[i] = Double.parseDouble("1e-" + i);
        }
        // At 64-bit widths packedBytes gives 8200 bytes per array, so the bound is 40 + 3 × 8200 +
        // 8 + 1024 × 10 = 34888 bytes.
        MOST_RUN_BYTES = RUN_HEADER_BYTES + 3 * packedBytes(RUN_ROWS, Long.SIZE) + 8 + RUN_ROWS * 10;
    }

    /** A column's analysis state and its settled encoding, if any. */
    private static final class ColumnChoice
    {
        /**
         * blocks counts every block encoded; settled is a CHOOSE_* index, -1 while warming up;
         * sinceSettle counts settled blocks since the last analysis.
         */
        int blocks;
        int settled = -1;
        int sinceSettle;
        /**
         * exponent is the double exponent settled runs try first, -1 to search; lastExponent is
         * the one the latest double run used.
         */
        int exponent = -1;
        int lastExponent = -1;
        /**
         * Each candidate's bits, summed over the warm-up blocks.
         */
        final long[] totals = new long[CHOICES];
    }

    /** The coding timings accumulated since the last reset, in the named slots. */
    public long[] timings()
    {
        // A copy, so callers cannot change the counters.
        return timings.clone();
    }

    /** Zeroes the timings. */
    public void resetTimings()
    {
        Arrays.fill(timings, 0L);
    }

    private void time(final boolean analysed, final long t0, final long t1, final long t2,
        final long t3, final long t4, final int count, final int encoding)
    {
        // The four phase slots from n take the gaps between the five stamps: load, survey, choose
        // and write.
        final int n = analysed ? TIMED_ANALYSED : TIMED_SETTLED;
        timings[n] += t1 - t0;
        timings[n + 1] += t2 - t1;
        timings[n + 2] += t3 - t2;
        timings[n + 3] += t4 - t3;
        timings[analysed ? TIMED_ANALYSED_VALUES : TIMED_SETTLED_VALUES] += count;
        timings[TIMED_WRITTEN + encoding] += count;
    }

    /** A column's kind: whether its rows are stored as shorts, ints, longs or doubles. */
    public static int kind(final Template template, final int column)
    {
        // Columns 0 and 1 are longs and column 2 an int; field i is column i + 3.
        if (column < 2)
        {
            return LONG;
        }
        if (column == 2)
        {
            return INT;
        }

        switch (template.fieldType(column - 3))
        {
            case LONG:
            case STRING:
            case TEXT:
                return LONG;
            case INT:
            case WIDE_SYMBOL:
                return INT;
            case SYMBOL:
                return SHORT;
            case DOUBLE:
                return DOUBLE;
            default:
                throw new IllegalStateException("a field type with no column kind: " + template.fieldType(column - 3));
        }
    }

    /** The bytes of one stored value of a kind. */
    public static int size(final int kind)
    {
        switch (kind)
        {
            case SHORT:
                return 2;
            case INT:
                return 4;
            default:
                return 8;
        }
    }

    /** The number of runs holding {@code rows} rows. */
    public static int runs(final int rows)
    {
        // Rounds up: 0 rows make 0 runs, 1024 make 1, 1025 make 2.
        return (rows + RUN_ROWS - 1) / RUN_ROWS;
    }

    /**
     * Encodes a block's columns into their packed images, one after another: for each column, one
     * offset per run, then the runs themselves.
     *
     * @param ends   receives each column's end, in order
     * @return the end of the whole encoding
     */
    public int encode(
        final Template template,
        final UnsafeBuffer raw,
        final int[] columnStarts,
        final int rows,
        final UnsafeBuffer packed,
        final int[] ends)
    {
        // Columns follow one another from offset 0 of packed; each column's end is the next one's
        // start.
        int at = 0;
        for (int column = 0; column < columnStarts.length; column++)
        {
            at = encodeColumn(kind(template, column), choice(template, column),
                raw, columnStarts[column], rows, packed, at);
            ends[column] = at;
        }
        return at;
    }

    /** Encodes one column; see {@link #encode}. */
    public int encodeColumn(
        final Template template,
        final int column,
        final UnsafeBuffer raw,
        final int start,
        final int rows,
        final UnsafeBuffer packed,
        final int at)
    {
        return encodeColumn(kind(template, column), choice(template, column), raw, start, rows, packed, at);
    }

    /** Encodes the column of group numbers, as ints, with an encoding choice of its own. */
    public int encodeGroupNumbers(
        final Template template,
        final UnsafeBuffer raw,
        final int start,
        final int rows,
        final UnsafeBuffer packed,
        final int at)
    {
        // Group numbers take the slot after the last field column, 3 + fieldCount, so their
        // analysis is kept apart from every field's.
        return encodeColumn(
            INT, choice(template, 3 + template.fieldCount()), raw, start, rows, packed, at);
    }

    private ColumnChoice choice(final Template template, final int column)
    {
        final int id = template.id();
        if (id >= choices.length)
        {
            // Doubling keeps growth amortised when template ids arrive one at a time.
            choices = Arrays.copyOf(choices, Math.max(id + 1, 2 * choices.length));
        }

        ColumnChoice[] list = choices[id];
        if (list == null || column >= list.length)
        {
            // A new list has room for every field column; a column past them, such as the group
            // numbers', extends it by copying.
            list = list == null ?
                new ColumnChoice[Math.max(3 + template.fieldCount(), column + 1)] :
                Arrays.copyOf(list, column + 1);
            choices[id] = list;
        }

        if (list[column] == null)
        {
            list[column] = new ColumnChoice();
        }

        return list[column];
    }

    private int encodeColumn(
        final int kind,
        final ColumnChoice choice,
        final UnsafeBuffer raw,
        final int start,
        final int rows,
        final UnsafeBuffer packed,
        final int at)
    {
        // A column warms up until it settles, then is re-analysed once RECHECK_BLOCKS settled
        // blocks have passed.
        final boolean warming = choice.settled < 0;
        final boolean analysing = warming || choice.sinceSettle >= RECHECK_BLOCKS;
        if (analysing && !warming)
        {
            // A recheck judges one block: its totals start from zero, while warm-up totals gather
            // in the column's own array over all warm-up blocks.
            Arrays.fill(recheckTotals, 0L);
        }

        final long[] totals = warming ? choice.totals : recheckTotals;
        final int runs = runs(rows);
        // The runs start after an offset table of four bytes per run.
        int position = at + 4 * runs;
        for (int run = 0; run < runs; run++)
        {
            // Each offset is relative to the column's start at; runStart adds it back.
            packed.putInt(at + 4 * run, position - at);
            final int firstRow = run * RUN_ROWS;
            // Totals go in only while analysing; null makes the run use the settled choice and
            // exponent.
            position = encodeRun(kind, choice, analysing ? totals : null, raw, start, firstRow,
                Math.min(RUN_ROWS, rows - firstRow), packed, position);
        }

        // Counted after encoding: the WARMUP_BLOCKS-th block settles the choice, and the block
        // after RECHECK_BLOCKS settled ones is re-analysed.
        choice.blocks++;
        if (warming)
        {
            if (choice.blocks >= WARMUP_BLOCKS)
            {
                choice.settled = cheapest(choice.totals);
                choice.exponent = choice.lastExponent;
                choice.sinceSettle = 0;
            }
        }
        else if (analysing)
        {
            final int now = cheapest(recheckTotals);
            // Moves only on a saving over 2%: with the settled choice at 10000 bits, 9790 moves
            // and 9850 does not.
            if (recheckTotals[now] < (1 - RESETTLE_SAVING) * recheckTotals[choice.settled])
            {
                choice.settled = now;
            }
            // The exponent is refreshed even when the encoding stays.
            choice.exponent = choice.lastExponent;
            choice.sinceSettle = 0;
        }
        else
        {
            choice.sinceSettle++;
        }

        return position;
    }

    private static int cheapest(final long[] costs)
    {
        // Ties keep the lower index.
        int best = 0;
        for (int i = 1; i < costs.length; i++)
        {
            if (costs[i] < costs[best])
            {
                best = i;
            }
        }
        return best;
    }

    /** Encodes one of a column's runs: the rows {@code [first, first + count)} local to the column. */
    private int encodeRun(
        final int kind,
        final ColumnChoice choice,
        final long[] totals,
        final UnsafeBuffer raw,
        final int column,
        final int first,
        final int count,
        final UnsafeBuffer packed,
        final int at)
    {
        final int size = size(kind);
        // column is the column's start in raw, and its rows sit size bytes apart.
        final int from = column + first * size;
        final long t0 = TIMED ? System.nanoTime() : 0;

        int exponent = INTEGERS;
        // Exceptions are per run; every path below starts from none.
        exceptions = 0;
        int ulpWidth = 0;
        long minBits;
        long maxBits;

        if (kind == DOUBLE)
        {
            // Settled runs reuse the column's exponent; analysed runs pass -1 and search afresh.
            exponent = totals == null ? choice.exponent : -1;
            // A plain dividing exponent under which every value is exactly integer / power needs
            // no ulps, exceptions or bounds scan; the integers' bounds, divided back, are the
            // values' own bounds.
            if (exponent >= 0 && (exponent & (SCALE_UP | MULTIPLY)) == 0 &&
                exactDecimals(raw, from, count, scale(exponent), POWERS[exponent]))
            {
                return encodeIntegers(kind, choice, null, raw, column, first, count, packed, at, t0, exponent,
                    Double.doubleToRawLongBits(toDouble(min, exponent)),
                    Double.doubleToRawLongBits(toDouble(max, exponent)), 0);
            }

            // These comparisons never pick NaN, so a NaN row is never a bound; with every row NaN
            // the bounds stay infinite.
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < count; i++)
            {
                final double value = raw.getDouble(from + i * 8);
                if (value < minimum)
                {
                    minimum = value;
                }
                if (value > maximum)
                {
                    maximum = value;
                }
            }

            minBits = Double.doubleToRawLongBits(minimum);
            maxBits = Double.doubleToRawLongBits(maximum);
            // Try the remembered exponent, then one fitting most samples, then one fitting all;
            // failing all three, the run is written raw.
            if (exponent < 0 || !toNearDecimals(raw, from, count, exponent))
            {
                if (TIMED)
                {
                    timings[TIMED_SEARCHES]++;
                }
                exponent = searchExponent(raw, from, count, false);
                if (exponent < 0 || !toNearDecimals(raw, from, count, exponent))
                {
                    exponent = searchExponent(raw, from, count, true);
                }
                if (exponent < 0 || !toNearDecimals(raw, from, count, exponent))
                {
                    if (totals != null)
                    {
                        // A raw run charges every candidate the same, so it favours none.
                        for (int i = 0; i < CHOICES; i++)
                        {
                            totals[i] += (long)count * Double.SIZE;
                        }
                    }
                    final int end = writeRaw(raw, from, count, size, minBits, maxBits, packed, at);
                    if (TIMED)
                    {
                        final long now = System.nanoTime();
                        // All of a raw run's time is charged to the load phase.
                        time(totals != null, t0, now, now, now, now, count, CHOOSE_RAW);
                    }
                    return end;
                }
            }

            // Ulp offsets are stored above ulpMin, so equal but nonzero ulps still need width 1 to
            // get their base written: width 0 means no ulp section at all.
            ulpWidth = width(ulpMax - ulpMin);
            if (ulpWidth == 0 && ulpMin != 0)
            {
                ulpWidth = 1;
            }
        }
        else
        {
            // Integer kinds need no exponent; their header bounds come from this.min and this.max.
            readIntegers(kind, raw, from, count);
            minBits = maxBits = 0;
        }

        return encodeIntegers(kind, choice, totals, raw, column, first, count, packed, at, t0, exponent, minBits, maxBits, ulpWidth);
    }

    private int encodeIntegers(
        final int kind,
        final ColumnChoice choice,
        final long[] totals,
        final UnsafeBuffer raw,
        final int column,
        final int first,
        final int count,
        final UnsafeBuffer packed,
        final int at,
        final long t0,
        final int exponent,
        final long min,
        final long max,
        final int ulpWidth)
    {
        final int size = size(kind);
        final int from = column + first * size;
        int encoding;
        int end;

        if (kind == DOUBLE)
        {
            // Remembered so the next settle or recheck can adopt it.
            choice.lastExponent = exponent;
        }

        // Double runs are bounded by the doubles' bits, integer runs by the integers.
        final long minimum = kind == DOUBLE ? min : this.min;
        final long maximum = kind == DOUBLE ? max : this.max;

        final long t1 = TIMED ? System.nanoTime() : 0;
        final int settled = choice.settled;
        // Deltas are surveyed only when they can be chosen: while analysing, or when settled on a
        // delta encoding; repeats likewise for run length. Skipped surveys leave deltaBits and
        // runLengthBits unusable.
        survey(
                count,
                totals != null || settled == CHOOSE_DELTA || settled == CHOOSE_PATCHED_DELTA,
                totals != null || settled == CHOOSE_RUN_LENGTH);
        final long t2 = TIMED ? System.nanoTime() : 0;

        // A cost every candidate but raw pays: 80 bits per exception, and the ulps with their
        // 64-bit base and slack. Two exceptions and 3-bit ulps over 1024 rows: 160 + 64 + 3072 +
        // 64 = 3360 bits.
        final long shared = exceptions * (long)EXCEPTION_BITS +
            (ulpWidth > 0 ? (long)SLACK_BITS + count * (long)ulpWidth + SLACK_BITS : 0);

        // A double run's exceptions are read back as a double's bits, while the patched writers
        // record integers, so doubles are offered no patched candidate.
        final boolean selective = kind != DOUBLE;
        if (totals != null)
        {
            sizeAll(count, size, shared, selective);
            encoding = cheapest(sizes);
            // An unusable candidate is charged what would be written in its place, the least of
            // raw, frame and delta, which also keeps the sums from overflowing.
            final long raws = Math.min(sizes[CHOOSE_RAW], Math.min(sizes[CHOOSE_FRAME], sizes[CHOOSE_DELTA]));
            for (int i = 0; i < CHOICES; i++)
            {
                totals[i] += sizes[i] == Long.MAX_VALUE ? raws : sizes[i];
            }
        }
        else
        {
            // Settled runs size only the settled choice against frame and delta.
            encoding = settledOrPlain(settled, count, size, shared, selective);
        }

        final long t3 = TIMED ? System.nanoTime() : 0;
        switch (encoding)
        {
            case CHOOSE_FRAME:
                // The full range's width, so writeFrame records no exceptions.
                end = writeFrame(count, width(this.max - this.min), packed, at);
                break;

            case CHOOSE_DELTA:
                end = writeDelta(count, width(maxDelta - minDelta), packed, at);
                break;

            case CHOOSE_PATCHED_FRAME:
                end = writeFrame(count, patchedFrameWidth, packed, at);
                break;

            case CHOOSE_PATCHED_DELTA:
                end = writeDelta(count, patchedDeltaWidth, packed, at);
                break;

            case CHOOSE_DICTIONARY:
                end = writeDictionary(count, packed, at);
                break;

            case CHOOSE_RUN_LENGTH:
                end = writeRunLength(count, packed, at);
                break;

            // CHOOSE_RAW lands here; a negative end sends the run to writeRaw.
            default:
                end = -1;
                break;
        }

        if (end < 0)
        {
            end = writeRaw(raw, from, count, size, minimum, maximum, packed, at);
            if (TIMED)
            {
                time(totals != null, t0, t1, t2, t3, System.nanoTime(), count, CHOOSE_RAW);
            }
            return end;
        }

        // The writers set mode, width, base and step; these fields are filled in after them.
        packed.putByte(at + RUN_EXPONENT, (byte)exponent);
        packed.putByte(at + RUN_ULP_WIDTH, (byte)ulpWidth);
        packed.putShort(at + RUN_COUNT, (short)count);
        packed.putLong(at + RUN_MIN, minimum);
        packed.putLong(at + RUN_MAX, maximum);

        int position = end;
        if (ulpWidth > 0)
        {
            // After the main and second arrays come the ulps' base, the packed ulps above it, then
            // the exceptions; ulpsStart and exceptionsStart read this layout.
            packed.putLong(position, ulpMin);
            position = writeBits(packed, position + 8, count, ulpWidth, ulps, ulpMin);
        }

        // Written after the writers, which may have added patched exceptions to the count.
        packed.putShort(at + RUN_EXCEPTIONS, (short)exceptions);
        for (int i = 0; i < exceptions; i++)
        {
            // Each exception is ten bytes: the row as a short, then the value.
            packed.putShort(position, (short)exceptionRows[i]);
            packed.putLong(position + 2, exceptionValues[i]);
            position += 10;
        }

        if (TIMED)
        {
            time(totals != null, t0, t1, t2, t3, System.nanoTime(), count, encoding);
        }
        return position;
    }

    /** One pass each, as asked: the deltas' range, and the repeat structure run lengths are sized from. */
    private void survey(
        final int count,
        final boolean deltas,
        final boolean repeats)
    {
        // A single row has no deltas.
        deltasKnown = deltas && count > 1;
        if (deltasKnown)
        {
            minDelta = Long.MAX_VALUE;
            maxDelta = Long.MIN_VALUE;
            for (int i = 1; i < count; i++)
            {
                // Long deltas may wrap; a spread that wraps shows as maxDelta - minDelta < 0,
                // which the sizers refuse.
                final long delta = values[i] - values[i - 1];
                minDelta = Math.min(minDelta, delta);
                maxDelta = Math.max(maxDelta, delta);
            }
        }

        repeatsKnown = repeats;
        if (repeats)
        {
            // Counts runs of equal neighbours, not distinct values: 5, 5, 7, 5 gives three changes
            // and a longest run of two. The field distinct belongs to the dictionary.
            int distinct = 1;
            int run = 1;
            int longest = 1;
            for (int i = 1; i < count; i++)
            {
                final boolean repeated = values[i] == values[i - 1];
                distinct += repeated ? 0 : 1;
                run = repeated ? run + 1 : 1;
                longest = Math.max(longest, run);
            }
            changes = distinct;
            this.longest = longest;
        }
    }

    /** A handicap in bits, per value, from {@code codec.<format>CostBits}, or its default. */
    private static double costBits(final String format, final double defaultBits)
    {
        final String value = Tuning.value("codec." + format + "CostBits");
        return value == null ? defaultBits : Double.parseDouble(value);
    }

    private static long withCost(final long bits, final double costBits, final int count)
    {
        // An unusable size stays Long.MAX_VALUE rather than overflowing.
        return bits == Long.MAX_VALUE ? bits : bits + (long)(costBits * count);
    }

    private void sizeAll(final int count, final int size, final long shared, final boolean selective)
    {
        // Raw runs carry no ulps or exceptions, so shared is not added. Shorts: 1024 × 16 = 16384
        // bits.
        sizes[CHOOSE_RAW] = count * (long)Byte.SIZE * size;
        sizes[CHOOSE_FRAME] = frameBits(count, shared);
        sizes[CHOOSE_DELTA] = deltaBits(count, shared);

        // Patched encodings are offered to integer kinds only.
        sizes[CHOOSE_PATCHED_FRAME] = selective ? withCost(patchedFrameBits(count, shared), PATCHED_COST_BITS, count) : Long.MAX_VALUE;
        sizes[CHOOSE_PATCHED_DELTA] = selective ? withCost(patchedDeltaBits(count, shared), PATCHED_COST_BITS, count) : Long.MAX_VALUE;
        // Sizing the dictionary also builds it, in entries and codesOrLengths, ready for
        // writeDictionary.
        sizes[CHOOSE_DICTIONARY] = withCost(dictionaryBits(count, shared), DICTIONARY_COST_BITS, count);
        sizes[CHOOSE_RUN_LENGTH] = withCost(runLengthBits(shared), RUN_LENGTH_COST_BITS, count);
    }

    /** Sizes only the settled encoding and the two frames: enough to keep, or to move on. */
    private int settledOrPlain(final int settled, final int count, final int size, final long shared, final boolean selective)
    {
        // Frame and delta are always sized, so a settled choice that turns unusable, or loses to
        // them, falls back to the better of the two.
        final long frame = frameBits(count, shared);
        final long delta = deltaBits(count, shared);
        final int plain = delta < frame ? CHOOSE_DELTA : CHOOSE_FRAME;
        final long bestFrame = Math.min(frame, delta);
        final long settledBits;

        // A settled frame or delta takes the default, so the better of frame and delta is written
        // each run.
        switch (settled)
        {
            case CHOOSE_PATCHED_FRAME:
                settledBits = selective ? withCost(patchedFrameBits(count, shared), PATCHED_COST_BITS, count) : Long.MAX_VALUE;
                break;

            case CHOOSE_PATCHED_DELTA:
                settledBits = selective ? withCost(patchedDeltaBits(count, shared), PATCHED_COST_BITS, count) : Long.MAX_VALUE;
                break;

            case CHOOSE_DICTIONARY:
                settledBits = withCost(dictionaryBits(count, shared), DICTIONARY_COST_BITS, count);
                break;

            case CHOOSE_RUN_LENGTH:
                settledBits = withCost(runLengthBits(shared), RUN_LENGTH_COST_BITS, count);
                break;

            case CHOOSE_RAW:
                settledBits = count * (long)Byte.SIZE * size;
                break;

            default:
                settledBits = Long.MAX_VALUE;
                break;
        }

        // With nothing else usable, the run goes raw.
        if (bestFrame == Long.MAX_VALUE && settledBits == Long.MAX_VALUE)
        {
            return CHOOSE_RAW;
        }
        return settledBits < bestFrame ? settled : plain;
    }

    private long frameBits(final int count, final long shared)
    {
        final int width = width(max - min);
        // Past MAX_PACKED_WIDTH a value no longer fits one eight-byte read; a range that overflows
        // gives width 64 and lands here too. A range of 1000 over 1024 rows costs 10240 + 64 bits
        // plus shared.
        return width > MAX_PACKED_WIDTH ? Long.MAX_VALUE : count * (long)width + slack(width) + shared;
    }

    private long deltaBits(final int count, final long shared)
    {
        if (!deltasKnown)
        {
            return Long.MAX_VALUE;
        }
        final int width = width(maxDelta - minDelta);
        // A negative spread means the deltas' range overflowed.
        if (count < 2 || width > MAX_PACKED_WIDTH || maxDelta - minDelta < 0)
        {
            return Long.MAX_VALUE;
        }
        // The first value sits in the header's base, leaving count - 1 offsets.
        return (count - 1) * (long)width + slack(width) + shared;
    }

    /** Picks the fill width by total cost: packed values, slack, and {@value EXCEPTION_BITS} bits per value it leaves wide. */
    private long patchedFrameBits(final int count, final long shared)
    {
        // A range that overflows.
        if (max - min < 0)
        {
            return Long.MAX_VALUE;
        }

        Arrays.fill(frameHistogram, 0);
        for (int i = 0; i < count; i++)
        {
            // Counts values by the width of their offset from min.
            frameHistogram[width(values[i] - min)]++;
        }

        final int range = width(max - min);
        long best = Long.MAX_VALUE;
        // wide counts the values needing more than fill bits, which become exceptions.
        int wide = count;
        for (int fill = 0; fill <= Math.min(range, MAX_PACKED_WIDTH); fill++)
        {
            wide -= frameHistogram[fill];
            // 1000 offsets within 4 bits and 24 within 20: fill 4 costs 4096 + 64 + 24 × 80 = 6080
            // bits, against 20544 at fill 20.
            final long bits = count * (long)fill + slack(fill) + wide * (long)EXCEPTION_BITS;
            // Exceptions already recorded plus the new ones must fit the RUN_ROWS scratch arrays.
            if (bits < best && exceptions + wide <= RUN_ROWS)
            {
                best = bits;
                patchedFrameWidth = fill;
            }
        }
        return best == Long.MAX_VALUE ? best : best + shared;
    }

    private long patchedDeltaBits(final int count, final long shared)
    {
        if (!deltasKnown || maxDelta - minDelta < 0)
        {
            return Long.MAX_VALUE;
        }

        Arrays.fill(deltaHistogram, 0);
        for (int i = 1; i < count; i++)
        {
            // Offsets are taken over minDelta, as writeDelta stores them.
            deltaHistogram[width(values[i] - values[i - 1] - minDelta)]++;
        }

        final int range = width(maxDelta - minDelta);
        long best = Long.MAX_VALUE;
        int wide = count - 1;
        for (int fill = 0; fill <= Math.min(range, MAX_PACKED_WIDTH); fill++)
        {
            wide -= deltaHistogram[fill];
            final long bits = (count - 1) * (long)fill + slack(fill) + wide * (long)EXCEPTION_BITS;
            if (bits < best)
            {
                best = bits;
                patchedDeltaWidth = fill;
            }
        }
        return best == Long.MAX_VALUE ? best : best + shared;
    }

    /** Builds the run's dictionary and sizes it, or gives up once it holds more entries than pay for themselves. */
    private long dictionaryBits(final int count, final long shared)
    {
        // A constant run has entry width 0 and never gets a dictionary: the loop below leaves
        // attempt at 0.
        final int entryWidth = width(max - min);
        if (entryWidth > MAX_PACKED_WIDTH || max - min < 0)
        {
            return Long.MAX_VALUE;
        }

        // The most entries worth collecting: as many as codes narrower than the entries can
        // address, and no more than the bits those codes save over a frame can pay for.
        int attempt = 0;
        // For 1024 rows of 16-bit entries: 9-bit codes allow (1024 × 7 - 1) / 16 = 447 entries,
        // 10-bit codes 383, 8-bit codes 256, so attempt is 447.
        for (int indexWidth = 0; indexWidth < entryWidth && indexWidth <= CODE_BITS; indexWidth++)
        {
            final long fit = ((long)count * (entryWidth - indexWidth) - 1) / Math.max(1, entryWidth);
            attempt = (int)Math.max(attempt, Math.min(1L << indexWidth, fit));
        }

        // Slots carry the stamp above their code bits; clear the table before the stamp overflows.
        if (++stamp == 1 << (Integer.SIZE - 1 - CODE_BITS))
        {
            Arrays.fill(slots, 0);
            stamp = 1;
        }
        // marker holds the stamp in the bits above the code.
        final int marker = stamp << CODE_BITS;

        distinct = 0;
        for (int i = 0; i < count; i++)
        {
            final long value = values[i];
            int slot = slot(value);
            int code = slots[slot];
            // Linear probing, wrapping at the table's end.
            while ((code & ~CODE_MASK) == marker && keys[slot] != value)
            {
                slot = (slot + 1) & (TABLE - 1);
                code = slots[slot];
            }

            if ((code & ~CODE_MASK) != marker)
            {
                // One entry more than attempt would not pay for itself.
                if (distinct == attempt)
                {
                    return Long.MAX_VALUE;
                }
                code = marker | distinct;
                slots[slot] = code;
                keys[slot] = value;
                entries[distinct] = value;
                distinct++;
            }
            // Each row's code is its entry's index, in first-seen order.
            codesOrLengths[i] = code & CODE_MASK;
        }

        // One entry gives width 0: no codes are stored.
        final int indexWidth = width(distinct - 1);
        return distinct * (long)entryWidth + slack(entryWidth) +
            count * (long)indexWidth + slack(indexWidth) + shared;
    }

    private long runLengthBits(final long shared)
    {
        final int valueWidth = width(max - min);
        if (!repeatsKnown || valueWidth > MAX_PACKED_WIDTH || max - min < 0)
        {
            return Long.MAX_VALUE;
        }

        // Lengths are stored less one, so a run of 1024 needs 10 bits, the CODE_BITS limit
        // entriesFit checks.
        final int lengthWidth = width(longest - 1);
        // Four runs of 256 rows with 8-bit values: 4 × (8 + 8) + 64 + 64 = 192 bits.
        return changes * (long)(valueWidth + lengthWidth) + slack(valueWidth) + slack(lengthWidth) + shared;
    }

    private static int slack(final int width)
    {
        // A zero-width array stores nothing and needs no slack.
        return width == 0 ? 0 : SLACK_BITS;
    }

    private static int slot(final long key)
    {
        // Keeps the product's top CODE_BITS + 1 bits, one per slot of the 2048.
        return (int)(key * 0x9E3779B97F4A7C15L >>> (Long.SIZE - CODE_BITS - 1)) & (TABLE - 1);
    }

    private int writeFrame(final int count, final int width, final UnsafeBuffer packed, final int at)
    {
        // A Java shift by 64 is a shift by 0, hence the separate case.
        final long limit = width == 64 ? -1L : (1L << width) - 1;
        // Only a patched width, narrower than the range, can leave values out.
        if (width < width(max - min))
        {
            for (int i = 0; i < count; i++)
            {
                if (values[i] - min > limit)
                {
                    exceptionRows[exceptions] = i;
                    exceptionValues[exceptions] = values[i];
                    exceptions++;
                    // The row keeps offset 0 in the packed array; decoders replace it from the
                    // exception.
                    values[i] = min;
                }
            }
        }

        writeHeader(packed, at, FRAME, width, min, 0);
        return writeBits(packed, at + RUN_HEADER_BYTES, count, width, values, min);
    }

    private int writeDelta(final int count, final int width, final UnsafeBuffer packed, final int at)
    {
        final long limit = width == 64 ? -1L : (1L << width) - 1;
        // The first value is the base and minDelta the step, so every offset is non-negative.
        writeHeader(packed, at, DELTA, width, values[0], minDelta);
        final int start = at + RUN_HEADER_BYTES;
        // A constant step without exceptions stores no offsets: row i is base + i × step.
        if (width == 0 && exceptions == 0 && maxDelta == minDelta)
        {
            return start;
        }

        long buffer = 0;
        int filled = 0;
        int position = start;
        for (int i = 1; i < count; i++)
        {
            long offset = values[i] - values[i - 1] - minDelta;
            // The value itself is kept, so decoders restart from it; its slot stays, holding 0.
            if (Long.compareUnsigned(offset, limit) > 0)
            {
                exceptionRows[exceptions] = i;
                exceptionValues[exceptions] = values[i];
                exceptions++;
                offset = 0;
            }

            if (width != 0)
            {
                // offset must fit in width bits, or it would spill into the next value.
                buffer |= offset << filled;
                filled += width;

                while (filled >= Long.SIZE)
                {
                    packed.putLong(position, buffer);
                    position += 8;
                    filled -= Long.SIZE;
                    // A value straddling two words leaves its high bits for the next: at width 10
                    // with 60 bits filled, the word takes 4 and the next starts with offset >>> 4.
                    buffer = filled == 0 ? 0 : offset >>> (width - filled);
                }
            }
        }

        // At width 0 only the exceptions were wanted.
        if (width == 0)
        {
            return start;
        }

        if (filled > 0)
        {
            packed.putLong(position, buffer);
            position += 8;
        }

        // Zeroes up to the packed end, past the last whole word written, so reads into the slack
        // see zeros: 1023 offsets of 10 bits end at 1287 bytes, and 160 words fill 1280, leaving
        // 7.
        final int end = start + packedBytes(count - 1, width);
        packed.setMemory(position, end - position, (byte)0);
        return end;
    }

    private int writeDictionary(final int count, final UnsafeBuffer packed, final int at)
    {
        final int entryWidth = width(max - min);
        final int indexWidth = width(distinct - 1);

        // The header's width is the codes'; the entries' width goes in the second-width byte.
        writeHeader(packed, at, DICTIONARY, indexWidth, min, 0);
        packed.putInt(at + RUN_ENTRIES, distinct);
        packed.putByte(at + RUN_SECOND_WIDTH, (byte)entryWidth);

        // Codes first, then the entries stored above min.
        final int afterCodes = writeBits(packed, at + RUN_HEADER_BYTES, count, indexWidth, codesOrLengths, 0);
        return writeBits(packed, afterCodes, distinct, entryWidth, entries, min);
    }

    private int writeRunLength(final int count, final UnsafeBuffer packed, final int at)
    {
        int runs = 0;
        int length = 1;
        // Running on to count closes the last run.
        for (int i = 1; i <= count; i++)
        {
            if (i == count || values[i] != values[i - 1])
            {
                entries[runs] = values[i - 1];
                // Lengths less one, as runLengthBits sized them.
                codesOrLengths[runs] = length - 1;
                runs++;
                length = 1;
            }
            else
            {
                length++;
            }
        }

        final int valueWidth = width(max - min);
        final int lengthWidth = width(longest - 1);

        // Run values first, above min, then their lengths.
        writeHeader(packed, at, RUN_LENGTH, valueWidth, min, 0);
        packed.putInt(at + RUN_ENTRIES, runs);
        packed.putByte(at + RUN_SECOND_WIDTH, (byte)lengthWidth);

        final int afterValues = writeBits(packed, at + RUN_HEADER_BYTES, runs, valueWidth, entries, min);
        return writeBits(packed, afterValues, runs, lengthWidth, codesOrLengths, 0);
    }

    /**
     * Writes the step, so fields overlaying it must be written afterwards.
     */
    private static void writeHeader(
        final UnsafeBuffer packed, final int at, final int mode, final int width, final long base, final long step)
    {
        packed.putByte(at + RUN_MODE, (byte)mode);
        packed.putByte(at + RUN_WIDTH, (byte)width);
        packed.putLong(at + RUN_BASE, base);
        packed.putLong(at + RUN_STEP, step);
    }

    private static int writeBits(
        final UnsafeBuffer packed, final int at, final int count, final int width, final long[] source, final long base)
    {
        if (width == 0)
        {
            return at;
        }

        long buffer = 0;
        int filled = 0;
        int position = at;
        for (int i = 0; i < count; i++)
        {
            // Offsets above base must fit width bits; callers pass the run's min with the width of
            // its range.
            final long offset = source[i] - base;
            buffer |= offset << filled;
            filled += width;

            while (filled >= Long.SIZE)
            {
                packed.putLong(position, buffer);
                position += 8;
                filled -= Long.SIZE;
                buffer = filled == 0 ? 0 : offset >>> (width - filled);
            }
        }

        if (filled > 0)
        {
            packed.putLong(position, buffer);
            position += 8;
        }

        // Zeroes up to the end of the slack, as in writeDelta.
        final int end = at + packedBytes(count, width);
        packed.setMemory(position, end - position, (byte)0);
        return end;
    }

    private static int writeRaw(
        final UnsafeBuffer raw,
        final int from,
        final int count,
        final int size,
        final long min,
        final long max,
        final UnsafeBuffer packed,
        final int at)
    {
        packed.putByte(at + RUN_MODE, (byte)RAW);
        // The width is the value's bits, 16, 32 or 64, which runEnd requires of a raw run of that
        // kind.
        packed.putByte(at + RUN_WIDTH, (byte)(size * Byte.SIZE));
        // Raw runs carry INTEGERS even for doubles; their values are copied back byte for byte.
        packed.putByte(at + RUN_EXPONENT, (byte)INTEGERS);
        packed.putByte(at + RUN_ULP_WIDTH, (byte)0);
        packed.putShort(at + RUN_EXCEPTIONS, (short)0);
        packed.putShort(at + RUN_COUNT, (short)count);
        packed.putLong(at + RUN_BASE, 0);
        packed.putLong(at + RUN_STEP, 0);
        packed.putLong(at + RUN_MIN, min);
        packed.putLong(at + RUN_MAX, max);
        packed.putBytes(at + RUN_HEADER_BYTES, raw, from, count * size);
        return at + RUN_HEADER_BYTES + count * size;
    }

    /**
     * Finds an exponent under which a run's sampled values are near decimals, or -1: scaled-up
     * exponents first, then the smallest magnitude that fits most samples, or all of them when
     * {@code strict}, taking its multiplying form when that is exact and dividing is not.
     */
    private static int searchExponent(
        final UnsafeBuffer raw, final int from, final int count, final boolean strict)
    {
        // 1024 rows are sampled every 32nd row, 32 samples; under 64 rows every row is sampled.
        final int step = Math.max(1, count / SAMPLES);

        // Scaled-up exponents first, for values that are all multiples of a power of ten.
        for (int exponent = MAX_EXPONENT; exponent >= 1; exponent--)
        {
            // Largest power first, so a run of multiples of 1000 takes 3 before 2 or 1.
            if (closeSamples(raw, from, count, step, SCALE_UP | exponent, Fit.ALL))
            {
                return SCALE_UP | exponent;
            }
        }

        // Dividing exponents, smallest first.
        for (int exponent = 0; exponent <= MAX_EXPONENT; exponent++)
        {
            if (!closeSamples(raw, from, count, step, exponent, strict ? Fit.ALL : Fit.MOST))
            {
                continue;
            }

            // The multiplying form is taken only when it is exact on every sample and division is
            // not.
            if (!closeSamples(raw, from, count, step, exponent, Fit.EXACT) &&
                closeSamples(raw, from, count, step, exponent | MULTIPLY, Fit.EXACT))
            {
                return exponent | MULTIPLY;
            }

            return exponent;
        }

        return -1;
    }

    private enum Fit { MOST, ALL, EXACT }

    private static boolean closeSamples(
        final UnsafeBuffer raw, final int from, final int count, final int step, final int exponent, final Fit fit)
    {
        int samples = 0;
        int close = 0;
        for (int i = 0; i < count; i += step)
        {
            samples++;
            final long ulps = ulpsFrom(raw.getDouble(from + i * 8), exponent);
            if (fit == Fit.EXACT ? ulps == 0 : ulps != MISS)
            {
                close++;
            }
        }
        // MOST needs seven eighths: 28 of 32 samples.
        return fit == Fit.MOST ? close * 8 >= samples * 7 : close == samples;
    }

    /**
     * Converts a run to integers under an exponent, each with its ulps off its decimal; values
     * that are not near a decimal become exceptions. False when an eighth of the run would, or
     * all of it.
     */
    private boolean toNearDecimals(final UnsafeBuffer raw, final int from, final int count, final int exponent)
    {
        // Exceptions restart for this exponent.
        exceptions = 0;
        final double scale = scale(exponent);

        // A plain dividing exponent that is exact everywhere needs no ulps or exceptions.
        if ((exponent & (SCALE_UP | MULTIPLY)) == 0 && exactDecimals(raw, from, count, scale, POWERS[exponent]))
        {
            return true;
        }

        ulpMin = Long.MAX_VALUE;
        ulpMax = Long.MIN_VALUE;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        long carry = MISS;
        for (int i = 0; i < count; i++)
        {
            final double value = raw.getDouble(from + i * 8);
            final double scaled = value * scale;
            long integer = 0;
            long distance = MISS;
            // NaN and infinities fail this test and become exceptions.
            if (Math.abs(scaled) <= MAX_SCALED)
            {
                integer = (long)Math.rint(scaled);
                distance = distance(integer, value, exponent);
            }

            if (distance == MISS)
            {
                // A run of 1024 rows keeps up to 128 exceptions; the 129th miss gives up.
                if (exceptions * 8 >= count)
                {
                    return false;
                }
                exceptionRows[exceptions] = i;
                exceptionValues[exceptions] = Double.doubleToRawLongBits(value);
                exceptions++;
                // An exception row holds the previous integer, so frame and delta ranges stay as
                // narrow as the rows around it.
                values[i] = carry;
                ulps[i] = 0;
                continue;
            }

            if (carry == MISS)
            {
                // Rows before the first hit are given its integer, for the same reason.
                for (int j = 0; j < i; j++)
                {
                    values[j] = integer;
                }
            }

            values[i] = integer;
            ulps[i] = distance;
            carry = integer;
            ulpMin = Math.min(ulpMin, distance);
            ulpMax = Math.max(ulpMax, distance);
            min = Math.min(min, integer);
            max = Math.max(max, integer);
        }

        // No row came near a decimal.
        if (carry == MISS)
        {
            return false;
        }

        for (int i = 0; i < exceptions; i++)
        {
            // Exception rows get ulpMin, so their stored ulp offset is 0.
            ulps[exceptionRows[i]] = ulpMin;
        }
        return true;
    }

    private boolean exactDecimals(
        final UnsafeBuffer raw, final int from, final int count, final double scale, final double power)
    {
        long runMin = Long.MAX_VALUE;
        long runMax = Long.MIN_VALUE;
        for (int i = 0; i < count; i++)
        {
            final double value = raw.getDouble(from + i * 8);
            final double scaled = value * scale;
            final long integer = (long)Math.rint(scaled);
            // The negated test also catches NaN; integer / power is the division divided makes, so
            // a match here decodes to the same bits.
            if (!(Math.abs(scaled) <= MAX_SCALED) ||
                Double.doubleToRawLongBits(integer / power) != Double.doubleToRawLongBits(value))
            {
                return false;
            }
            // values is written as it goes, even when a later row fails.
            values[i] = integer;
            runMin = Math.min(runMin, integer);
            runMax = Math.max(runMax, integer);
        }

        ulpMin = ulpMax = 0;
        min = runMin;
        max = runMax;
        return true;
    }

    private static long ulpsFrom(final double value, final int exponent)
    {
        final double scaled = value * scale(exponent);
        if (!(Math.abs(scaled) <= MAX_SCALED))
        {
            return MISS;
        }
        return distance((long)Math.rint(scaled), value, exponent);
    }

    private static long distance(final long integer, final double value, final int exponent)
    {
        if ((exponent & (SCALE_UP | MULTIPLY)) == 0 && exact(integer, value, exponent))
        {
            return 0;
        }
        // Distance in raw bit patterns, which decoders add back to the decimal's bits.
        final long ulps = Double.doubleToRawLongBits(value) - Double.doubleToRawLongBits(toDouble(integer, exponent));
        return Math.abs(ulps) <= MAX_ULPS ? ulps : MISS;
    }

    private static double scale(final int exponent)
    {
        final int magnitude = exponent & MAGNITUDE;
        // A scaled-up exponent multiplies by the inverse to find the integer, and by the power to
        // decode it.
        return (exponent & SCALE_UP) != 0 ? INVERSES[magnitude] : POWERS[magnitude];
    }

    /**
     * Whether an integer stands exactly for a value under an exponent; for a dividing exponent, a
     * fused multiply-add settles most values without the division.
     */
    static boolean exact(final long integer, final double value, final int exponent)
    {
        if ((exponent & (SCALE_UP | MULTIPLY)) != 0)
        {
            return Double.doubleToRawLongBits(toDouble(integer, exponent)) == Double.doubleToRawLongBits(value);
        }

        final long bits = Double.doubleToRawLongBits(value);
        // The biased binary exponent field.
        final long biased = (bits >>> 52) & 0x7FFL;
        final double power = POWERS[exponent];

        // Powers of two and very small magnitudes skip the estimate and go to the division.
        if (LaterJava.FMA && biased > 53 && (bits & 0xFFFFFFFFFFFFFL) != 0)
        {
            // Half an ulp of value, scaled by the power: the double with biased exponent biased -
            // 53 is 2 to the value's own exponent less 53.
            final double bound = Double.longBitsToDouble(biased - 53 << 52) * power;
            final double distance = Math.abs(LaterJava.fma(value, power, -integer));
            // fma rounds once, so the product's distance from the integer carries no separate
            // rounding of the product.
            if (distance < bound * 0.99)
            {
                // Clearly inside half an ulp, integer / power rounds back to value; clearly
                // outside, it cannot; the 1% margins leave near-ties to the exact test.
                return true;
            }
            if (distance > bound * 1.01)
            {
                return false;
            }
        }

        // The decoder's own division, compared bit for bit.
        return Double.doubleToRawLongBits(integer / power) == bits;
    }

    /** The double an integer stands for under an exponent. */
    static double toDouble(final long integer, final int exponent)
    {
        final int magnitude = exponent & MAGNITUDE;
        if ((exponent & SCALE_UP) != 0)
        {
            return integer * POWERS[magnitude];
        }

        // These three forms are the ones every decoder uses, so the encoder's checks and the
        // decodes agree to the bit.
        return (exponent & MULTIPLY) != 0 ? integer * INVERSES[magnitude] : divided(integer, magnitude);
    }

    /** Divides by a power of ten. */
    static double divided(final double integer, final int magnitude)
    {
        // Every dividing decode goes through here, matching the encoder's integer / power.
        return integer / POWERS[magnitude];
    }

    private void readIntegers(final int kind, final UnsafeBuffer raw, final int from, final int count)
    {
        long minimum = Long.MAX_VALUE;
        long maximum = Long.MIN_VALUE;
        switch (kind)
        {
            case SHORT:
                for (int i = 0; i < count; i++)
                {
                    // Shorts and ints are sign-extended, so their integers may be negative;
                    // offsets are taken above min.
                    final long value = raw.getShort(from + i * 2);
                    values[i] = value;
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                break;

            case INT:
                for (int i = 0; i < count; i++)
                {
                    final long value = raw.getInt(from + i * 4);
                    values[i] = value;
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                break;

            default:
                for (int i = 0; i < count; i++)
                {
                    final long value = raw.getLong(from + i * 8);
                    values[i] = value;
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                break;
        }
        min = minimum;
        max = maximum;
    }

    /** The bits a non-negative range needs, zero for an empty or width-less one. */
    static int width(final long range)
    {
        // width(0) is 0 and width(1000) is 10; a negative range gives 64, which the sizers treat
        // as too wide.
        return Long.SIZE - Long.numberOfLeadingZeros(range);
    }

    /** The bytes a width-bit run of {@code count} values takes, including padding for unchecked reads. */
    static int packedBytes(final int count, final int width)
    {
        // Bytes rounded up, plus 8 so an eight-byte read at the last value's byte stays inside:
        // 1024 values of 10 bits take 1280 + 8 = 1288.
        return width == 0 ? 0 : (int)(width * (long)count + 7 >>> 3) + 8;
    }

    /** Reads the bits under {@code mask} at a bit index past {@code start}. */
    private static long bitsAt(final UnsafeBuffer packed, final int start, final long bitIndex, final long mask)
    {
        // Shifting by at most 7 leaves 57 good bits, enough for MAX_PACKED_WIDTH.
        return packed.getLong(start + (int)(bitIndex >>> 3)) >>> (int)(bitIndex & 7) & mask;
    }

    private static long mask(final int width)
    {
        return width == 0 ? 0 : (1L << width) - 1;
    }

    /**
     * The offset where a run's main array ends — and the second array begins.
     *
     * @param packed the column's image: one offset per run, then the runs
     * @param at     the run's start in the column's image
     */
    private static int mainEnd(final UnsafeBuffer packed, final int at)
    {
        final int mode = packed.getByte(at + RUN_MODE);
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final int rows = packed.getShort(at + RUN_COUNT) & 0xFFFF;
        // Delta runs store count - 1 offsets, run-length runs one value per run, the others one
        // per row.
        final int stored = mode == RUN_LENGTH ? packed.getInt(at + RUN_ENTRIES) :
            mode == DELTA ? rows - 1 : rows;
        return at + RUN_HEADER_BYTES + packedBytes(stored, width);
    }

    /**
     * Where a run's second array begins: a dictionary's entries or a run-length run's lengths.
     *
     * @param packed the column's image: one offset per run, then the runs
     * @param at     the run's start in the column's image
     */
    private static int secondStart(final UnsafeBuffer packed, final int at)
    {
        return mainEnd(packed, at);
    }

    /**
     * Where a run's ulps array begins — its base just before it.
     *
     * @param packed the column's image: one offset per run, then the runs
     * @param at     the run's start in the column's image
     */
    private static int ulpsStart(final UnsafeBuffer packed, final int at)
    {
        final int mode = packed.getByte(at + RUN_MODE);
        int end = mainEnd(packed, at);
        if (mode == DICTIONARY || mode == RUN_LENGTH)
        {
            end += packedBytes(packed.getInt(at + RUN_ENTRIES), packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF);
        }
        // Skips the 8-byte ulps' base.
        return end + 8;
    }

    /**
     * Where a run's exceptions begin — their count in the header, each a row and a value's bits.
     *
     * @param packed the column's image: one offset per run, then the runs
     * @param at     the run's start in the column's image
     */
    private static int exceptionsStart(final UnsafeBuffer packed, final int at)
    {
        final int ulpWidth = packed.getByte(at + RUN_ULP_WIDTH) & 0xFF;
        final int ulpsStart = ulpsStart(packed, at);
        if (ulpWidth == 0)
        {
            // Without ulps there is no base either, so exceptions start where the arrays end.
            return ulpsStart - 8;
        }

        return ulpsStart + packedBytes(packed.getShort(at + RUN_COUNT) & 0xFFFF, ulpWidth);
    }

    /**
     * Decompresses a column's packed image into its stored values, ulps and exceptions applied,
     * skipping the runs not in {@code rowGroups} when it is given. {@code entries} is scratch of
     * {@link #RUN_ROWS} longs.
     */
    public static void decodeColumn(
        final int kind,
        final UnsafeBuffer packed,
        final int start,
        final int rows,
        final UnsafeBuffer values,
        final int position,
        final long[] entries,
        final boolean[] rowGroups)
    {
        final int runs = runs(rows);
        final int size = size(kind);

        for (int run = 0; run < runs; run++)
        {
            // rowGroups is indexed by run; a skipped run leaves its rows untouched.
            if (rowGroups != null && !rowGroups[run])
            {
                continue;
            }

            final int at = start + packed.getInt(start + run * 4);
            checkHeader(kind, packed, at);
            final int firstRow = run * RUN_ROWS;
            final int count = Math.min(RUN_ROWS, rows - firstRow);
            // Placed by first row, so skipped runs leave gaps.
            final int target = position + firstRow * size;

            if (packed.getByte(at + RUN_MODE) == RAW)
            {
                // Raw bytes are already in the column's stored form.
                values.putBytes(target, packed, at + RUN_HEADER_BYTES, count * size);
                continue;
            }

            if (unpackInto(kind, packed, at, count, values, target, entries))
            {
                // unpackInto takes integer runs only without exceptions; a double run's
                // exceptions are written over its values here.
                if (kind == DOUBLE)
                {
                    // The exceptions replace the near-decimal rows decoded in their place.
                    patchExceptions(packed, at, count, values, target);
                }
                continue;
            }
            // General path: decoded to longs in entries, then narrowed to the kind's size; doubles
            // arrive as their bits.
            decodeChecked(kind, packed, at, entries);

            switch (kind)
            {
                case SHORT:
                    for (int i = 0; i < count; i++)
                    {
                        values.putShort(target + i * 2, (short)entries[i]);
                    }
                    break;

                case INT:
                    for (int i = 0; i < count; i++)
                    {
                        values.putInt(target + i * 4, (int)entries[i]);
                    }
                    break;

                default:
                    for (int i = 0; i < count; i++)
                    {
                        values.putLong(target + i * 8, entries[i]);
                    }
                    break;
            }
        }
    }

    /**
     * Decodes a run straight into the column's values when it can: packed frames, long delta runs,
     * dictionaries and run lengths, with no ulps and, for integers, no exceptions. Returns false
     * when the run needs the general decoder.
     */
    private static boolean unpackInto(
        final int kind, final UnsafeBuffer packed, final int at, final int count,
        final UnsafeBuffer values, final int target, final long[] entries)
    {
        final int mode = packed.getByte(at + RUN_MODE);
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;

        // Ulps need the general decoder, and integer exceptions there reset delta walks and
        // replace frame rows.
        if ((packed.getByte(at + RUN_ULP_WIDTH) & 0xFF) != 0 ||
            (kind != DOUBLE && packed.getShort(at + RUN_EXCEPTIONS) != 0))
        {
            return false;
        }

        if (mode == DICTIONARY || mode == RUN_LENGTH)
        {
            unpackEntriesInto(kind, mode, packed, at, count, values, target, entries);
            return true;
        }

        // Width-0 frames and deltas, and raw runs, take the general path.
        if (width == 0 || (mode != FRAME && mode != DELTA))
        {
            return false;
        }

        final long base = packed.getLong(at + RUN_BASE);
        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);
        long bitIndex = 0;

        if (mode == DELTA)
        {
            // Other kinds' delta runs take the general path.
            if (kind != LONG)
            {
                return false;
            }

            final long step = packed.getLong(at + RUN_STEP);
            long value = base;
            values.putLong(target, value);
            for (int i = 1; i < count; i++)
            {
                value += step + bitsAt(packed, start, bitIndex, mask);
                values.putLong(target + i * 8, value);
                bitIndex += width;
            }
            return true;
        }

        switch (kind)
        {
            case SHORT:
                for (int i = 0; i < count; i++)
                {
                    values.putShort(target + i * 2, (short)(base + bitsAt(packed, start, bitIndex, mask)));
                    bitIndex += width;
                }
                break;

            case INT:
                for (int i = 0; i < count; i++)
                {
                    values.putInt(target + i * 4, (int)(base + bitsAt(packed, start, bitIndex, mask)));
                    bitIndex += width;
                }
                break;

            case LONG:
                for (int i = 0; i < count; i++)
                {
                    values.putLong(target + i * 8, base + bitsAt(packed, start, bitIndex, mask));
                    bitIndex += width;
                }
                break;

            default:
            {
                // Doubles: each integer scaled by the run's exponent; the caller patches exceptions.
                final int exponent = packed.getByte(at + RUN_EXPONENT) & 0xFF;
                final int magnitude = exponent & MAGNITUDE;

                if ((exponent & SCALE_UP) != 0)
                {
                    final double power = POWERS[magnitude];
                    for (int i = 0; i < count; i++)
                    {
                        values.putDouble(target + i * 8, (base + bitsAt(packed, start, bitIndex, mask)) * power);
                        bitIndex += width;
                    }
                }
                else if ((exponent & MULTIPLY) != 0)
                {
                    final double inverse = INVERSES[magnitude];
                    for (int i = 0; i < count; i++)
                    {
                        values.putDouble(target + i * 8, (base + bitsAt(packed, start, bitIndex, mask)) * inverse);
                        bitIndex += width;
                    }
                }
                else
                {
                    for (int i = 0; i < count; i++)
                    {
                        values.putDouble(target + i * 8, divided(base + bitsAt(packed, start, bitIndex, mask), magnitude));
                        bitIndex += width;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Writes a dictionary or run-length run straight into the column's values: run lengths fill
     * their rows, and a dictionary's entries are decoded once into {@code scratch} and looked up
     * row by row.
     */
    private static void unpackEntriesInto(
        final int kind, final int mode, final UnsafeBuffer packed, final int at, final int count,
        final UnsafeBuffer values, final int target, final long[] scratch)
    {
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long base = packed.getLong(at + RUN_BASE);
        final int exponent = packed.getByte(at + RUN_EXPONENT) & 0xFF;
        final boolean decimals = kind == DOUBLE;
        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);

        final int entriesStart = secondStart(packed, at);
        final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
        final long secondMask = mask(second);

        final int size = size(kind);
        final int entries = packed.getInt(at + RUN_ENTRIES);

        if (mode == RUN_LENGTH)
        {
            int row = 0;
            for (int run = 0; run < entries; run++)
            {
                // Run values are stored above base, lengths less one.
                final long integer = base + (width == 0 ? 0 : bitsAt(packed, start, (long)run * width, mask));
                final long value = decimals ? Double.doubleToRawLongBits(toDouble(integer, exponent)) : integer;
                final int length = 1 + (int)(second == 0 ? 0 : bitsAt(packed, entriesStart, (long)run * second, secondMask));
                fillColumn(values, target, size, row, row + length, value);
                row += length;
            }
            return;
        }

        for (int i = 0; i < entries; i++)
        {
            final long integer = base + (second == 0 ? 0 : bitsAt(packed, entriesStart, (long)i * second, secondMask));
            scratch[i] = decimals ? Double.doubleToRawLongBits(toDouble(integer, exponent)) : integer;
        }

        if (width == 0)
        {
            // Width 0 means a single entry, in every row.
            fillColumn(values, target, size, 0, count, scratch[0]);
            return;
        }

        long bitIndex = 0;
        switch (size)
        {
            case 2:
                for (int row = 0; row < count; row++)
                {
                    values.putShort(target + row * 2, (short)scratch[(int)bitsAt(packed, start, bitIndex, mask)]);
                    bitIndex += width;
                }
                break;

            case 4:
                for (int row = 0; row < count; row++)
                {
                    values.putInt(target + row * 4, (int)scratch[(int)bitsAt(packed, start, bitIndex, mask)]);
                    bitIndex += width;
                }
                break;

            default:
                for (int row = 0; row < count; row++)
                {
                    values.putLong(target + row * 8, scratch[(int)bitsAt(packed, start, bitIndex, mask)]);
                    bitIndex += width;
                }
                break;
        }
    }

    private static void fillColumn(
        final UnsafeBuffer values, final int target, final int size, final int from, final int to,
        final long value)
    {
        switch (size)
        {
            case 2:
                for (int i = from; i < to; i++)
                {
                    values.putShort(target + i * 2, (short)value);
                }
                break;

            case 4:
                for (int i = from; i < to; i++)
                {
                    values.putInt(target + i * 4, (int)value);
                }
                break;

            default:
                for (int i = from; i < to; i++)
                {
                    values.putLong(target + i * 8, value);
                }
                break;
        }
    }

    /** Writes a double run's exceptions over the values decoded for its rows. */
    private static void patchExceptions(
        final UnsafeBuffer packed, final int at, final int count, final UnsafeBuffer values, final int target)
    {
        final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
        int exceptionsRun = exceptionsStart(packed, at);
        for (int i = 0; i < exceptions; i++)
        {
            final int index = packed.getShort(exceptionsRun) & 0xFFFF;
            // Indexes at or past count write nothing.
            if (index < count)
            {
                values.putLong(target + index * 8, packed.getLong(exceptionsRun + 2));
            }
            exceptionsRun += 10;
        }
    }

    /** Decompresses one run's packed image into row values. */
    public static int unpack(final int kind, final UnsafeBuffer packed, final int at, final long[] values)
    {
        checkHeader(kind, packed, at);

        final int mode = packed.getByte(at + RUN_MODE);
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final int rows = packed.getShort(at + RUN_COUNT) & 0xFFFF;
        final long base = packed.getLong(at + RUN_BASE);
        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);

        switch (mode)
        {
            case FRAME:
                if (width == 0)
                {
                    // Width 0: every row is base, before exceptions.
                    Arrays.fill(values, 0, rows, base);
                }
                else
                {
                    long bitIndex = 0;
                    for (int i = 0; i < rows; i++)
                    {
                        values[i] = base + bitsAt(packed, start, bitIndex, mask);
                        bitIndex += width;
                    }
                }

                // A double run's exceptions are raw bits, applied after scaling by decodeChecked.
                if (kind != DOUBLE)
                {
                    final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
                    int exceptionsStart = exceptionsStart(packed, at);
                    for (int i = 0; i < exceptions; i++)
                    {
                        // Frame exceptions replace their rows outright.
                        values[packed.getShort(exceptionsStart) & 0xFFFF] = packed.getLong(exceptionsStart + 2);
                        exceptionsStart += 10;
                    }
                }
                break;

            case DELTA:
            {
                final long step = packed.getLong(at + RUN_STEP);
                // A double run's exceptions are left for decodeChecked, which applies them after
                // scaling; their rows carry the previous integer, so the walk passes through them
                // as ordinary deltas.
                final int exceptions = kind == DOUBLE ? 0 : packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
                int exceptionsStart = exceptions == 0 ? 0 : exceptionsStart(packed, at);
                int nextException = exceptions == 0 ? Integer.MAX_VALUE :
                    packed.getShort(exceptionsStart) & 0xFFFF;
                int left = exceptions;

                long value = base;
                values[0] = value;
                long bitIndex = 0;
                for (int i = 1; i < rows; i++)
                {
                    // Exceptions come in ascending row order; one resets the running value, and
                    // later deltas continue from it.
                    if (i == nextException)
                    {
                        value = packed.getLong(exceptionsStart + 2);
                        exceptionsStart += 10;
                        nextException = --left == 0 ? Integer.MAX_VALUE : packed.getShort(exceptionsStart) & 0xFFFF;
                    }
                    else
                    {
                        value += step + (width == 0 ? 0 : bitsAt(packed, start, bitIndex, mask));
                    }
                    values[i] = value;
                    // An exception's slot is still in the packed array, so the index moves on.
                    bitIndex += width;
                }
                break;
            }

            case DICTIONARY:
            {
                final int entriesStart = secondStart(packed, at);
                final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
                final long secondMask = mask(second);

                long bitIndex = 0;
                for (int i = 0; i < rows; i++)
                {
                    final long code = width == 0 ? 0 : bitsAt(packed, start, bitIndex, mask);
                    // code × second is the entry's bit index.
                    values[i] = base + (second == 0 ? 0 : bitsAt(packed, entriesStart, code * second, secondMask));
                    bitIndex += width;
                }
                break;
            }

            case RUN_LENGTH:
            {
                final int entries = packed.getInt(at + RUN_ENTRIES);
                final int lengthsStart = secondStart(packed, at);
                final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
                final long secondMask = mask(second);

                int row = 0;
                for (int run = 0; run < entries; run++)
                {
                    // Run values above base, lengths less one.
                    final long value = base + (width == 0 ? 0 : bitsAt(packed, start, (long)run * width, mask));
                    final int length = 1 + (int)(second == 0 ? 0 :
                        bitsAt(packed, lengthsStart, (long)run * second, secondMask));
                    Arrays.fill(values, row, row + length, value);
                    row += length;
                }
                break;
            }

            default:
                // Raw: the stored values, sign-extended for shorts and ints.
                for (int i = 0; i < rows; i++)
                {
                    switch (kind)
                    {
                        case SHORT:
                            values[i] = packed.getShort(start + i * 2);
                            break;
                        case INT:
                            values[i] = packed.getInt(start + i * 4);
                            break;
                        default:
                            values[i] = packed.getLong(start + i * 8);
                            break;
                    }
                }
                break;
        }
        return rows;
    }

    /**
     * One row of a packed run, read without unpacking the whole run.
     *
     * @param kind   the column's kind
     * @param packed the column's image: one offset per run, then the runs
     * @param at     the run's start in the column's image
     * @param row    the row, relative to the run
     * @return the value, as its column stores it, a double as its bits
     */
    public static long valueAt(final int kind, final UnsafeBuffer packed, final int at, final int row)
    {
        final int mode = packed.getByte(at + RUN_MODE);
        final int start = at + RUN_HEADER_BYTES;
        if (mode == RAW)
        {
            switch (kind)
            {
                case SHORT:
                    return packed.getShort(start + row * 2);
                case INT:
                    return packed.getInt(start + row * 4);
                default:
                    return packed.getLong(start + row * 8);
            }
        }

        final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
        // Frame and double exceptions are returned directly, a double's as its final bits; integer
        // delta exceptions are met during the walk.
        if (exceptions > 0 && (kind == DOUBLE || mode == FRAME))
        {
            int exceptionsRun = exceptionsStart(packed, at);
            for (int i = 0; i < exceptions; i++)
            {
                if ((packed.getShort(exceptionsRun) & 0xFFFF) == row)
                {
                    return packed.getLong(exceptionsRun + 2);
                }
                exceptionsRun += 10;
            }
        }

        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long mask = mask(width);
        final long base = packed.getLong(at + RUN_BASE);
        final long value;

        switch (mode)
        {
            case DICTIONARY:
            {
                final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
                final long code = width == 0 ? 0 : bitsAt(packed, start, (long)row * width, mask);
                value = base + (second == 0 ? 0 :
                    bitsAt(packed, secondStart(packed, at), code * second, mask(second)));
                break;
            }

            case RUN_LENGTH:
            {
                final int runs = packed.getInt(at + RUN_ENTRIES);
                final int lengths = secondStart(packed, at);
                final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
                long current = base;
                int runEnd = 0;
                for (int i = 0; i < runs; i++)
                {
                    runEnd += 1 + (int)(second == 0 ? 0 : bitsAt(packed, lengths, (long)i * second, mask(second)));
                    if (row < runEnd)
                    {
                        current += width == 0 ? 0 : bitsAt(packed, start, (long)i * width, mask);
                        break;
                    }
                }
                value = current;
                break;
            }

            default:
            {
                final long step = packed.getLong(at + RUN_STEP);
                // A double run's exception rows carry the previous integer, so the walk treats
                // them as ordinary deltas.
                final int patched = kind == DOUBLE ? 0 : exceptions;
                int exceptionsRun = patched == 0 ? 0 : exceptionsStart(packed, at);

                long current = base;
                int left = patched;
                int nextException = left == 0 ? Integer.MAX_VALUE : packed.getShort(exceptionsRun) & 0xFFFF;
                long bitIndex = 0;
                // Delta runs are walked from row 1, so the cost grows with row.
                for (int i = 1; i <= row; i++)
                {
                    if (i == nextException)
                    {
                        current = packed.getLong(exceptionsRun + 2);
                        exceptionsRun += 10;
                        nextException = --left == 0 ? Integer.MAX_VALUE : packed.getShort(exceptionsRun) & 0xFFFF;
                    }
                    else
                    {
                        current += step + (width == 0 ? 0 : bitsAt(packed, start, bitIndex, mask));
                    }
                    bitIndex += width;
                }
                value = current;
                break;
            }

            // Placed after default, still matched by its label.
            case FRAME:
                value = base + (width == 0 ? 0 : bitsAt(packed, start, (long)row * width, mask));
                break;
        }

        // Doubles turn the integer back into bits, plus the row's ulps.
        return kind != DOUBLE ? value : doubleBits(packed, at, value, row);
    }

    private static long doubleBits(final UnsafeBuffer packed, final int at, final long value, final int row)
    {
        final int exponent = packed.getByte(at + RUN_EXPONENT) & 0xFF;
        final long base = Double.doubleToRawLongBits(toDouble(value, exponent));
        final int ulpWidth = packed.getByte(at + RUN_ULP_WIDTH) & 0xFF;
        if (ulpWidth == 0)
        {
            return base;
        }

        // The ulps' base sits just before the packed ulps.
        final int ulpsStart = ulpsStart(packed, at);
        // The row's ulps are its packed offset plus the base, added to the decimal's bits.
        return base + packed.getLong(ulpsStart - 8) + bitsAt(packed, ulpsStart, (long)row * ulpWidth, mask(ulpWidth));
    }

    /**
     * Decompresses one run into run-length tuples from a given index: values into {@code values},
     * their run lengths into {@code lengths}, returning the number of runs. An integer run-length
     * run without exceptions returns its own runs; anything else is decoded, each value a run of
     * one. The scratch longs are for the decoder; keep them separate from the values.
     */
    public static int valueRuns(
        final int kind, final UnsafeBuffer packed, final int at,
        final long[] values, final int[] lengths, final int row, final long[] scratch)
    {
        checkHeader(kind, packed, at);

        // Only integer run-length runs without exceptions return their own runs.
        if (packed.getByte(at + RUN_MODE) != RUN_LENGTH || kind == DOUBLE ||
            packed.getShort(at + RUN_EXCEPTIONS) != 0)
        {
            final int rows = decodeChecked(kind, packed, at, scratch);
            // values and lengths need room from row on for the run's rows.
            System.arraycopy(scratch, 0, values, row, rows);
            Arrays.fill(lengths, row, row + rows, 1);
            return rows;
        }

        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long base = packed.getLong(at + RUN_BASE);
        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);

        final int runs = packed.getInt(at + RUN_ENTRIES);
        final int lengthsStart = secondStart(packed, at);
        final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
        final long secondMask = mask(second);

        for (int i = 0; i < runs; i++)
        {
            values[row + i] = base + (width == 0 ? 0 : bitsAt(packed, start, (long)i * width, mask));
            lengths[row + i] = 1 + (int)(second == 0 ? 0 : bitsAt(packed, lengthsStart, (long)i * second, secondMask));
        }
        return runs;
    }

    /**
     * Decodes one run into {@code values}, integers as longs and doubles as their raw bits;
     * returns the run's rows.
     */
    public static int decodeRun(
        final int kind, final UnsafeBuffer packed, final int at, final long[] values)
    {
        return decodeRun(kind, packed, at, values, null);
    }

    /**
     * As {@link #decodeRun(int, UnsafeBuffer, int, long[])}, staging a dictionary's entries in
     * {@code entries}; without them a dictionary run is decoded row by row.
     */
    public static int decodeRun(
        final int kind, final UnsafeBuffer packed, final int at, final long[] values, final long[] entries)
    {
        checkHeader(kind, packed, at);
        return decodeChecked(kind, packed, at, values, entries);
    }

    /** Decodes a run whose header has been checked. */
    private static int decodeChecked(final int kind, final UnsafeBuffer packed, final int at, final long[] values)
    {
        return decodeChecked(kind, packed, at, values, null);
    }

    private static int decodeChecked(
        final int kind, final UnsafeBuffer packed, final int at, final long[] values, final long[] entries)
    {
        final int mode = packed.getByte(at + RUN_MODE);
        final int ulpWidth = packed.getByte(at + RUN_ULP_WIDTH) & 0xFF;

        final int rows;
        // Run-length runs without ulps always decode from their entries; dictionaries only when
        // entries is given, else row by row in unpack.
        if (ulpWidth == 0 && (mode == RUN_LENGTH ||
            (entries != null && mode == DICTIONARY)))
        {
            rows = decodeEntries(kind, mode, packed, at, values, entries);
            // Integer runs are done; double runs go on to their exceptions.
            if (kind != DOUBLE)
            {
                return rows;
            }
        }
        else if (kind == DOUBLE && mode == FRAME)
        {
            // Frame doubles are scaled as they are unpacked.
            rows = frameDoubles(packed, at, values);
        }
        else
        {
            // Integer runs come back with their exceptions applied; raw runs need nothing more.
            rows = unpack(kind, packed, at, values);
            if (kind != DOUBLE || mode == RAW)
            {
                return rows;
            }

            // Integers become doubles' bits before ulps are added, as the encoder measured them.
            toDoubles(values, rows, packed.getByte(at + RUN_EXPONENT) & 0xFF);
        }

        if (ulpWidth > 0)
        {
            final int ulpsStart = ulpsStart(packed, at);
            final long ulpBase = packed.getLong(ulpsStart - 8);
            final long ulpMask = mask(ulpWidth);
            long bitIndex = 0;
            for (int i = 0; i < rows; i++)
            {
                values[i] += ulpBase + bitsAt(packed, ulpsStart, bitIndex, ulpMask);
                bitIndex += ulpWidth;
            }
        }

        // Reached by non-raw double runs only; exceptions come last so their bits replace any
        // scaled and ulp-adjusted value.
        final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
        int exceptionsStart = exceptionsStart(packed, at);
        for (int i = 0; i < exceptions; i++)
        {
            values[packed.getShort(exceptionsStart) & 0xFFFF] = packed.getLong(exceptionsStart + 2);
            exceptionsStart += 10;
        }
        return rows;
    }

    /** Decodes a frame run of doubles straight to raw bits; the caller applies ulps and exceptions. */
    private static int frameDoubles(final UnsafeBuffer packed, final int at, final long[] values)
    {
        final int rows = packed.getShort(at + RUN_COUNT) & 0xFFFF;
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long base = packed.getLong(at + RUN_BASE);
        final int exponent = packed.getByte(at + RUN_EXPONENT) & 0xFF;
        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);
        final int magnitude = exponent & MAGNITUDE;
        long bitIndex = 0;

        // Width 0: one value for every row.
        if (width == 0)
        {
            Arrays.fill(values, 0, rows, Double.doubleToRawLongBits(toDouble(base, exponent)));
        }
        else if ((exponent & SCALE_UP) != 0)
        {
            final double power = POWERS[magnitude];
            for (int i = 0; i < rows; i++)
            {
                values[i] = Double.doubleToRawLongBits((base + bitsAt(packed, start, bitIndex, mask)) * power);
                bitIndex += width;
            }
        }
        else if ((exponent & MULTIPLY) != 0)
        {
            final double inverse = INVERSES[magnitude];
            for (int i = 0; i < rows; i++)
            {
                values[i] = Double.doubleToRawLongBits((base + bitsAt(packed, start, bitIndex, mask)) * inverse);
                bitIndex += width;
            }
        }
        else
        {
            for (int i = 0; i < rows; i++)
            {
                values[i] = Double.doubleToRawLongBits(
                    divided(base + bitsAt(packed, start, bitIndex, mask), magnitude));
                bitIndex += width;
            }
        }

        return rows;
    }

    private static void toDoubles(final long[] values, final int rows, final int exponent)
    {
        final int magnitude = exponent & MAGNITUDE;
        if ((exponent & SCALE_UP) != 0)
        {
            final double power = POWERS[magnitude];
            for (int i = 0; i < rows; i++)
            {
                values[i] = Double.doubleToRawLongBits(values[i] * power);
            }
        }
        else if ((exponent & MULTIPLY) != 0)
        {
            final double inverse = INVERSES[magnitude];
            for (int i = 0; i < rows; i++)
            {
                values[i] = Double.doubleToRawLongBits(values[i] * inverse);
            }
        }
        else
        {
            for (int i = 0; i < rows; i++)
            {
                values[i] = Double.doubleToRawLongBits(divided(values[i], magnitude));
            }
        }
    }

    /**
     * Decodes a dictionary or run-length run: run lengths fill their rows, and a dictionary's
     * entries are decoded once into {@code entries} and looked up row by row.
     */
    private static int decodeEntries(
        final int kind, final int mode, final UnsafeBuffer packed, final int at, final long[] values, final long[] entries)
    {
        final int rows = packed.getShort(at + RUN_COUNT) & 0xFFFF;
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long base = packed.getLong(at + RUN_BASE);
        final int exponent = packed.getByte(at + RUN_EXPONENT) & 0xFF;
        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);

        final int entriesStart = secondStart(packed, at);
        final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
        final long secondMask = mask(second);

        final int size = packed.getInt(at + RUN_ENTRIES);
        if (mode == RUN_LENGTH)
        {
            int row = 0;
            for (int run = 0; run < size; run++)
            {
                final long integer = base +
                    (width == 0 ? 0 : bitsAt(packed, start, (long)run * width, mask));
                final long value = kind == DOUBLE ? Double.doubleToRawLongBits(toDouble(integer, exponent)) : integer;
                final int end = row + 1 +
                    (int)(second == 0 ? 0 : bitsAt(packed, entriesStart, (long)run * second, secondMask));
                // Four rows are written up front while the array has room; later runs overwrite
                // any past this run's end.
                int i = row;
                if (i + 4 <= values.length)
                {
                    values[i] = value;
                    values[i + 1] = value;
                    values[i + 2] = value;
                    values[i + 3] = value;
                    i += 4;
                }
                while (i < end)
                {
                    values[i++] = value;
                }
                row = end;
            }
            return rows;
        }

        // entries needs room for the header's entry count, at most the run's rows.
        for (int i = 0; i < size; i++)
        {
            final long value = base +
                (second == 0 ? 0 : bitsAt(packed, entriesStart, (long)i * second, secondMask));
            entries[i] = kind == DOUBLE ? Double.doubleToRawLongBits(toDouble(value, exponent)) : value;
        }

        long bitIndex = 0;
        for (int row = 0; row < rows; row++)
        {
            // Width 0 means one entry, code 0.
            final int code = width == 0 ? 0 : (int)bitsAt(packed, start, bitIndex, mask);
            values[row] = entries[code];
            bitIndex += width;
        }
        return rows;
    }

    /**
     * Sets the bits of a run's rows whose values lie within {@code [low, high]}: the run's bounds
     * settle whole runs, and a packed run is matched without decoding it where it can be.
     */
    public static void matchIntegers(
        final int kind, final UnsafeBuffer packed, final int at, final int rows,
        final long low, final long high, final long[] output, final int first, final long[] buffer)
    {
        checkHeader(kind, packed, at);

        // These writers put row 0 at bit 0 of word first >>> 6 and write whole words, so first is
        // taken to be a multiple of 64.
        final long min = packed.getLong(at + RUN_MIN);
        final long max = packed.getLong(at + RUN_MAX);
        // Wholly outside the range, no row; wholly inside, every row.
        if (max < low || min > high)
        {
            fill(output, first, rows, false);
        }
        else if (min >= low && max <= high)
        {
            fill(output, first, rows, true);
        }
        else if (max - min < 0)
        {
            // A range that overflows: decode and compare.
            decodeChecked(kind, packed, at, buffer);
            compare(buffer, rows, low, high, output, first);
        }
        else
        {
            // Bounds clamped to the run's.
            matchValues(kind, packed, at, rows, Math.max(low, min), Math.min(high, max), output, first, buffer);
        }
    }

    /** As {@link #matchIntegers}, for a run of a double column. */
    public static void matchDoubles(
        final UnsafeBuffer packed, final int at, final int rows,
        final double low, final double high, final long[] output, final int first, final long[] buffer)
    {
        checkHeader(DOUBLE, packed, at);

        // A double run's bounds are the doubles' bits; the bounds scan skips NaN rows.
        final double min = Double.longBitsToDouble(packed.getLong(at + RUN_MIN));
        final double max = Double.longBitsToDouble(packed.getLong(at + RUN_MAX));
        // An exception may be NaN, which the bounds skip and no range matches, so a run with
        // exceptions is never filled whole.
        final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;

        // A NaN bound matches no row.
        if (max < low || min > high || !(low <= high))
        {
            fill(output, first, rows, false);
        }
        else if (packed.getByte(at + RUN_MODE) == RAW || (packed.getByte(at + RUN_ULP_WIDTH) & 0xFF) != 0)
        {
            // Raw runs and runs with ulps are decoded and compared value by value.
            decodeChecked(DOUBLE, packed, at, buffer);
            long bits = 0;
            int index = first >>> 6;
            for (int row = 0; row < rows; row++)
            {
                final double value = Double.longBitsToDouble(buffer[row]);
                // NaN rows fail both tests.
                bits |= (value >= low & value <= high ? 1L : 0L) << row;
                if ((row & 63) == 63)
                {
                    output[index++] = bits;
                    bits = 0;
                }
            }
            if ((rows & 63) != 0)
            {
                output[index] = bits;
            }
        }
        else if (min >= low && max <= high && exceptions == 0)
        {
            // Every row lies inside.
            fill(output, first, rows, true);
        }
        else
        {
            final int exponent = packed.getByte(at + RUN_EXPONENT) & 0xFF;

            // The integers' bounds under the run's exponent, clamped to what a double holds exactly.
            final long limit = 1L << 53;
            // lowerBound and upperBound turn the doubles' range into the run's integers under its
            // exponent.
            final long floor = Math.max(-limit, lowerBound(low, exponent));
            final long ceiling = Math.min(limit, upperBound(high, exponent));

            // No integer stands for a value in the range.
            if (floor > ceiling)
            {
                fill(output, first, rows, false);
            }
            else
            {
                matchValues(DOUBLE, packed, at, rows, floor, ceiling, output, first, buffer);
            }

            // Exceptions hold the values' own bits and are tested directly.
            int exceptionsStart = exceptionsStart(packed, at);
            for (int i = 0; i < exceptions; i++)
            {
                // Double exceptions are tested by value and replace whatever bit their carried
                // integer produced.
                final int row = first + (packed.getShort(exceptionsStart) & 0xFFFF);
                final double value = Double.longBitsToDouble(packed.getLong(exceptionsStart + 2));

                if (value >= low && value <= high)
                {
                    output[row >>> 6] |= 1L << row;
                }
                else
                {
                    output[row >>> 6] &= ~(1L << row);
                }
                exceptionsStart += 10;
            }
        }
    }

    /**
     * Sets the bits of a run's rows whose values are codes in the bit set {@code codes}, within
     * the range of {@code prefixes}, the wanted codes in ascending order.
     */
    public static void matchCodes(
        final int kind, final UnsafeBuffer packed, final int at, final int rows,
        final long[] codes, final int[] prefixes, final long[] output, final int first, final long[] buffer)
    {
        checkHeader(kind, packed, at);

        // A single non-negative prefix is an equality test.
        if (prefixes.length == 1 && prefixes[0] >= 0)
        {
            matchIntegers(kind, packed, at, rows, prefixes[0], prefixes[0], output, first, buffer);
            return;
        }

        final long min = packed.getLong(at + RUN_MIN);
        final long max = packed.getLong(at + RUN_MAX);
        // prefixes ascend, so its ends bound every wanted code.
        final long low = prefixes[0];
        final long high = prefixes[prefixes.length - 1];

        // No prefix within the run's bounds, no row.
        if (!anyWithin(prefixes, min, max))
        {
            fill(output, first, rows, false);
        }
        else if (min == max)
        {
            // A one-value run whose value is among the prefixes: every row matches.
            fill(output, first, rows, true);
        }
        else
        {
            final int mode = packed.getByte(at + RUN_MODE);
            // The entry-testing paths index codes by value, which needs a non-negative low.
            if (low >= 0 && mode == DICTIONARY && (packed.getByte(at + RUN_WIDTH) & 0xFF) > 0)
            {
                matchDictionary(packed, at, rows, low, high, codes, output, first, buffer);
            }
            else if (low >= 0 && mode == RUN_LENGTH)
            {
                matchRunLength(packed, at, rows, low, high, codes, output, first);
            }
            else
            {
                final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
                // Integer frames are matched straight from their offsets; anything else is decoded
                // into buffer first.
                final boolean frames = low >= 0 && mode == FRAME && width > 0 && kind != DOUBLE;

                if (!frames)
                {
                    decodeChecked(kind, packed, at, buffer);
                }

                final long base = packed.getLong(at + RUN_BASE);
                final int start = at + RUN_HEADER_BYTES;
                final long mask = mask(width);
                final int lastWord = codes.length - 1;

                long bitIndex = 0;
                long bits = 0;
                int index = first >>> 6;
                for (int row = 0; row < rows; row++)
                {
                    final long code = frames ? base + bitsAt(packed, start, bitIndex, mask) : buffer[row];
                    bitIndex += width;

                    // One sign test checks both bounds; the word index is clamped into the code set.
                    final long inside = ~(code - low | high - code) >>> 63;
                    // word >>> code shifts by code modulo 64, picking bit code & 63 of its word.
                    final long word = codes[(int)Math.min(Math.max(code, 0) >>> 6, lastWord)];
                    bits |= (word >>> (int)code & inside) << row;
                    if ((row & 63) == 63)
                    {
                        output[index++] = bits;
                        bits = 0;
                    }
                }
                if ((rows & 63) != 0)
                {
                    output[index] = bits;
                }

                // Exception rows held min in the packed array; they are tested by their own values
                // here.
                if (frames)
                {
                    final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
                    int exceptionsStart = exceptionsStart(packed, at);
                    for (int i = 0; i < exceptions; i++)
                    {
                        final int row = first + (packed.getShort(exceptionsStart) & 0xFFFF);
                        if (wanted(packed.getLong(exceptionsStart + 2), low, high, codes))
                        {
                            output[row >>> 6] |= 1L << row;
                        }
                        else
                        {
                            output[row >>> 6] &= ~(1L << row);
                        }
                        exceptionsStart += 10;
                    }
                }
            }
        }
    }

    /** Whether any of a sorted set's ids lies within a range. */
    public static boolean anyWithin(final int[] sorted, final long min, final long max)
    {
        int low = 0;
        int high = sorted.length;
        while (low < high)
        {
            final int middle = (low + high) >>> 1;
            if (sorted[middle] < min)
            {
                low = middle + 1;
            }
            else
            {
                high = middle;
            }
        }
        // For [3, 9, 20] between 10 and 15 the search stops at 20, past 15: false.
        return low < sorted.length && sorted[low] <= max;
    }

    /**
     * Matches a dictionary run: each entry is tested once, into a bit set in {@code buffer}, and
     * the rows look their codes up in it. When no entry or every entry matches, the rows are not read.
     */
    private static void matchDictionary(
        final UnsafeBuffer packed, final int at, final int rows,
        final long low, final long high, final long[] codes, final long[] output, final int first,
        final long[] buffer)
    {
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long offset = packed.getLong(at + RUN_BASE);
        final int entries = packed.getInt(at + RUN_ENTRIES);
        final int entriesStart = secondStart(packed, at);
        final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
        final long secondMask = mask(second);

        // One bit per entry, at most 16 words for 1024 entries.
        final int words = entries + 63 >>> 6;
        Arrays.fill(buffer, 0, words, 0);
        int wanted = 0;
        for (int entry = 0; entry < entries; entry++)
        {
            final long value = offset + (second == 0 ? 0 : bitsAt(packed, entriesStart, (long)entry * second, secondMask));
            if (wanted(value, low, high, codes))
            {
                buffer[entry >>> 6] |= 1L << entry;
                wanted++;
            }
        }

        // All or none: the rows need not be read.
        if (wanted == 0 || wanted == entries)
        {
            fill(output, first, rows, wanted != 0);
            return;
        }

        final long codeMask = mask(width);
        final int start = at + RUN_HEADER_BYTES;
        long bitIndex = 0;
        long bits = 0;
        int index = first >>> 6;
        for (int row = 0; row < rows; row++)
        {
            final int code = (int)bitsAt(packed, start, bitIndex, codeMask);
            bitIndex += width;
            // Each row's code picks its entry's bit.
            bits |= ((buffer[code >>> 6] >>> code) & 1L) << row;
            if ((row & 63) == 63)
            {
                output[index++] = bits;
                bits = 0;
            }
        }
        if ((rows & 63) != 0)
        {
            output[index] = bits;
        }
    }

    /** Matches a run-length run's rows, one test per run. */
    private static void matchRunLength(
        final UnsafeBuffer packed, final int at, final int rows,
        final long low, final long high, final long[] codes, final long[] output, final int first)
    {
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long base = packed.getLong(at + RUN_BASE);
        final int runs = packed.getInt(at + RUN_ENTRIES);

        final int start = at + RUN_HEADER_BYTES;
        final long mask = mask(width);
        final int lengthsStart = secondStart(packed, at);
        final int second = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
        final long secondMask = mask(second);

        // Painted by ranges, not set one bit at a time: clear everything, then raise a range per
        // wanted run.
        fill(output, first, rows, false);
        // Rows count from first, the run's place in output.
        int row = first;
        for (int run = 0; run < runs; run++)
        {
            final long value = base + (width == 0 ? 0 : bitsAt(packed, start, (long)run * width, mask));
            final int length = 1 + (int)(second == 0 ? 0 :
                bitsAt(packed, lengthsStart, (long)run * second, secondMask));
            if (wanted(value, low, high, codes))
            {
                setRange(output, row, row + length);
            }
            row += length;
        }
    }

    /** Whether a value is inside the integer bounds and in the code set. */
    private static boolean wanted(final long value, final long low, final long high, final long[] codes)
    {
        // With codes, value must be non-negative to index them; callers pass codes only with low ≥
        // 0.
        return value >= low && value <= high && (codes == null ||
            (codes[(int)(value >>> 6)] >>> (int)value & 1L) != 0);
    }

    /** Raises a range of bits: {@code [from, to)} of the mask, row r at bit r. */
    private static void setRange(final long[] output, final int from, final int to)
    {
        // -1L >>> -to keeps to & 63 low bits, or all 64 when to is a multiple of 64: to = 70 keeps
        // bits 0 to 5 of word 1, rows 64 to 69.
        final int last = to - 1 >>> 6;
        int word = from >>> 6;
        if (word == last)
        {
            output[word] |= (-1L << from) & (-1L >>> -to);
            return;
        }

        output[word] |= -1L << from;
        for (word++; word < last; word++)
        {
            output[word] = -1L;
        }
        output[last] |= -1L >>> -to;
    }

    private static void matchValues(
        final int kind, final UnsafeBuffer packed, final int at, final int rows,
        final long low, final long high, final long[] output, final int first, final long[] buffer)
    {
        final int mode = packed.getByte(at + RUN_MODE);
        final int width = packed.getByte(at + RUN_WIDTH) & 0xFF;
        final long base = packed.getLong(at + RUN_BASE);

        // Dictionary and run-length runs test their entries.
        if (mode == DICTIONARY && width > 0)
        {
            matchDictionary(packed, at, rows, low, high, null, output, first, buffer);
            return;
        }
        if (mode == RUN_LENGTH)
        {
            matchRunLength(packed, at, rows, low, high, null, output, first);
            return;
        }

        // Runs other than packed frames are unpacked and compared.
        if (mode != FRAME || width == 0)
        {
            unpack(kind, packed, at, buffer);
            compare(buffer, rows, low, high, output, first);
            return;
        }

        // A packed frame is matched on its offsets; integer exceptions are tested by value here,
        // a double run's by the caller.
        matchPacked(packed, at + RUN_HEADER_BYTES, width, base, rows, low, high, output, first);

        if (kind != DOUBLE)
        {
            final int exceptions = packed.getShort(at + RUN_EXCEPTIONS) & 0xFFFF;
            int exceptionsStart = exceptionsStart(packed, at);
            for (int i = 0; i < exceptions; i++)
            {
                final int row = first + (packed.getShort(exceptionsStart) & 0xFFFF);
                final long value = packed.getLong(exceptionsStart + 2);
                if (value >= low && value <= high)
                {
                    output[row >>> 6] |= 1L << row;
                }
                else
                {
                    output[row >>> 6] &= ~(1L << row);
                }
                exceptionsStart += 10;
            }
        }
    }

    /**
     * Tests a frame's packed offsets against the bounds less the base, {@code lo = min - base} and
     * {@code hi = max - base}, with one sign test per row.
     */
    private static void matchPacked(
        final UnsafeBuffer packed, final int start, final int width, final long base,
        final int rows, final long min, final long max, final long[] output, final int first)
    {
        // Integer bounds were clamped to the run's range with base its min, so lo ≥ 0 and hi ≤ max
        // - min: base 100 with bounds 105 and 110 gives lo 5 and hi 10, and offset 7 matches.
        final long lo = min - base;
        final long hi = max - base;
        final long mask = mask(width);
        long bitIndex = 0;
        long bits = 0;
        int index = first >>> 6;
        for (int row = 0; row < rows; row++)
        {
            final long offset = bitsAt(packed, start, bitIndex, mask);
            bitIndex += width;
            // Both differences are non-negative only inside the range; their OR's sign bit,
            // inverted, is the row's bit.
            bits |= ((~(offset - lo | hi - offset)) >>> 63) << row;
            if ((row & 63) == 63)
            {
                output[index++] = bits;
                bits = 0;
            }
        }
        if ((rows & 63) != 0)
        {
            output[index] = bits;
        }
    }

    private static void compare(
        final long[] values, final int rows, final long low, final long high, final long[] output, final int first)
    {
        // Row r goes to bit r of the words from first >>> 6; a partial last word is written whole.
        long bits = 0;
        int index = first >>> 6;
        for (int row = 0; row < rows; row++)
        {
            final long value = values[row];
            bits |= (value >= low & value <= high ? 1L : 0L) << row;
            if ((row & 63) == 63)
            {
                output[index++] = bits;
                bits = 0;
            }
        }
        if ((rows & 63) != 0)
        {
            output[index] = bits;
        }
    }

    /**
     * The smallest integer that stands for a value at or above {@code low} under an exponent;
     * bounds beyond the scaled range clamp.
     */
    static long lowerBound(final double low, final int exponent)
    {
        // Below every double, every integer.
        if (low == Double.NEGATIVE_INFINITY)
        {
            return Long.MIN_VALUE;
        }
        final double scaled = low * scale(exponent);
        if (scaled > MAX_SCALED + 2)
        {
            // Above every integer a run stores, so nothing matches.
            return (long)(MAX_SCALED + 2);
        }
        if (scaled < -(MAX_SCALED + 2))
        {
            return Long.MIN_VALUE;
        }

        // Rounding in the scaling can leave the ceiling one off either way; the two walks settle
        // on the first integer whose decoded value is at or above low.
        long result = (long)Math.ceil(scaled);
        while (toDouble(result - 1, exponent) >= low)
        {
            result--;
        }
        while (toDouble(result, exponent) < low)
        {
            result++;
        }
        return result;
    }

    /** The largest integer that stands for a value at or below {@code high}, mirrored. */
    static long upperBound(final double high, final int exponent)
    {
        if (high == Double.POSITIVE_INFINITY)
        {
            return Long.MAX_VALUE;
        }
        final double scaled = high * scale(exponent);
        if (scaled > MAX_SCALED + 2)
        {
            return Long.MAX_VALUE;
        }
        if (scaled < -(MAX_SCALED + 2))
        {
            return (long)-(MAX_SCALED + 2);
        }

        // Mirrors lowerBound: the last integer decoding at or below high.
        long result = (long)Math.floor(scaled);
        while (toDouble(result + 1, exponent) <= high)
        {
            result++;
        }
        while (toDouble(result, exponent) > high)
        {
            result--;
        }
        return result;
    }

    private static void fill(final long[] output, final int first, final int rows, final boolean value)
    {
        // Whole words, then the partial last word masked to the run's rows: 100 rows fill one word
        // and 36 bits of the next.
        final int start = first >>> 6;
        final int words = rows >>> 6;
        Arrays.fill(output, start, start + words, value ? -1 : 0);
        if ((rows & 63) != 0)
        {
            // The partial word is overwritten whole, clearing bits past the run's rows.
            output[start + words] = value ? (1L << rows) - 1 : 0;
        }
    }

    /**
     * A run's offset in a column's image.
     *
     * @param packed the column's image: one offset per run, then the runs
     */
    public static int runStart(final UnsafeBuffer packed, final int start, final int run)
    {
        return start + packed.getInt(start + run * 4);
    }

    /**
     * A run's rows.
     *
     * @param packed the column's image: one offset per run, then the runs
     * @param at     the run's start in the column's image
     */
    public static int runRows(final UnsafeBuffer packed, final int at)
    {
        return packed.getShort(at + RUN_COUNT) & 0xFFFF;
    }

    /** Checks a column's run offsets: in order, each run at least a header long and inside the column. */
    public static void checkRuns(final UnsafeBuffer packed, final int start, final int end, final int rows)
    {
        final int runs = runs(rows);
        // The offset table alone needs four bytes a run.
        if (end - start < 4 * runs)
        {
            throw StoreCheck.damaged("a packed column of " + rows + " rows in " + (end - start) + " bytes");
        }

        // Runs start after the table, in non-decreasing order, and the last one ends at end.
        int previousStart = start + 4 * runs;
        for (int run = 0; run < runs; run++)
        {
            final int runStart = start + packed.getInt(start + run * 4);
            final int runEnd = run == runs - 1 ? end : start + packed.getInt(start + (run + 1) * 4);
            if (runStart < previousStart || runEnd - runStart < RUN_HEADER_BYTES || runEnd > end)
            {
                throw StoreCheck.damaged("run " + run + " of a packed column at " + (runStart - start) +
                    " to " + (runEnd - start) + ", outside its column or out of order");
            }
            previousStart = runStart;
        }
    }

    /**
     * Checks a column's packed image fully — its run offsets, and every run against its header.
     */
    public static void checkColumn(final int kind, final UnsafeBuffer packed, final int start, final int end, final int rows)
    {
        checkRuns(packed, start, end, rows);
        final int runs = runs(rows);
        for (int run = 0; run < runs; run++)
        {
            final int runStart = start + packed.getInt(start + run * 4);
            final int runEnd = run == runs - 1 ? end : start + packed.getInt(start + (run + 1) * 4);
            checkRun(kind, packed, runStart, runEnd, Math.min(RUN_ROWS, rows - run * RUN_ROWS));
        }
    }

    /** Rejects a run whose header holds values out of range, before anything decodes against it. */
    static void checkHeader(final int kind, final UnsafeBuffer packed, final int at)
    {
        // One long read covers mode, width, exponent, ulp width, exception count and row count, at
        // bits 0, 8, 16, 24, 32 and 48.
        final long first = packed.getLong(at + RUN_MODE);
        final int mode = (int)(first & 0xFF);
        final int width = (int)(first >>> 8) & 0xFF;
        final int rows = (int)(first >>> 48);

        // At least one row, so decoders may write row 0 unchecked; no more exceptions than rows;
        // entry runs need entries that fit.
        if ((first & 0xFF) > RUN_LENGTH || ((first >>> 8) & 0xFF) > Long.SIZE || ((first >>> 24) & 0xFF) > Long.SIZE ||
            rows == 0 || rows > RUN_ROWS || (int)(first >>> 32 & 0xFFFF) > rows ||
            ((first & 0xFF) >= DICTIONARY && !entriesFit(packed, at, mode, width, rows)))
        {
            throw damagedHeader(packed, at);
        }
    }

    private static boolean entriesFit(
        final UnsafeBuffer packed, final int at, final int mode, final int width, final int rows)
    {
        // Dictionary codes, and run lengths less one, fit CODE_BITS, as the encoder keeps them.
        final int entries = packed.getInt(at + RUN_ENTRIES);
        final int lengthWidth = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
        // Dictionary codes and run lengths are at most CODE_BITS wide.
        return entries >= 1 && entries <= rows &&
            (mode == DICTIONARY ? width <= CODE_BITS && lengthWidth <= Long.SIZE : lengthWidth <= CODE_BITS);
    }

    private static IllegalStateException damagedHeader(final UnsafeBuffer packed, final int at)
    {
        return StoreCheck.damaged("a run's header: " + Long.toHexString(packed.getLong(at + RUN_MODE)));
    }

    /**
     * Checks one run's image against its header: modes, widths and exponents in range, and the
     * arrays, ulps and exceptions that follow fitting before {@code end}.
     *
     * @param kind  the column's kind
     * @param rows  the run's rows, or a negative number to take them from the header
     */
    public static void checkRun(final int kind, final UnsafeBuffer packed, final int at, final int end, final int rows)
    {
        // A run shorter than its header is not read.
        final long total = end - at < RUN_HEADER_BYTES ? -1 : runEnd(kind, packed, at, rows);

        // A negative total marks a bad field.
        if (total < 0 || total > end)
        {
            throw StoreCheck.damaged("a run of " + rows + " rows in " + (end - at) +
                " bytes, its header " + (end - at >= 8 ? Long.toHexString(packed.getLong(at + RUN_MODE)) : "cut short"));
        }
    }

    /** Where a run ends, read from its header — or -1 at a bad field. */
    private static long runEnd(final int kind, final UnsafeBuffer packed, final int at, final int rows)
    {
        final long first = packed.getLong(at + RUN_MODE);
        final int mode = (int)first & 0xFF;
        final int width = (int)(first >>> 8) & 0xFF;
        final int exponent = (int)(first >>> 16) & 0xFF;
        final int ulpWidth = (int)(first >>> 24) & 0xFF;
        final int exceptions = (int)(first >>> 32) & 0xFFFF;
        final int headerRows = (int)(first >>> 48) & 0xFFFF;

        // rows, when given, must equal the header's count; otherwise the header's count must lie
        // in 1 to RUN_ROWS. A raw run's width must match its kind.
        if (mode > RUN_LENGTH || width > Long.SIZE || ulpWidth > Long.SIZE ||
            exceptions > headerRows || (rows >= 0 ? headerRows != rows : headerRows < 1 || headerRows > RUN_ROWS) ||
            (exponent != INTEGERS && (kind != DOUBLE || (exponent & MAGNITUDE) > MAX_EXPONENT)) ||
            (mode == RAW && width != Byte.SIZE * size(kind)))
        {
            return -1;
        }

        if (mode == RAW)
        {
            // Long arithmetic, so large counts cannot wrap back inside end.
            return at + (long)RUN_HEADER_BYTES + (long)headerRows * size(kind);
        }

        // Stored values counted as in mainEnd.
        int stored = mode == DELTA ? headerRows - 1 : headerRows;
        long secondBytes = 0;
        if (mode == DICTIONARY || mode == RUN_LENGTH)
        {
            final int entries = packed.getInt(at + RUN_ENTRIES);
            final int entryWidth = packed.getByte(at + RUN_SECOND_WIDTH) & 0xFF;
            if (entries < 1 || entries > headerRows ||
                (mode == DICTIONARY ? width > CODE_BITS || entryWidth > Long.SIZE : entryWidth > CODE_BITS))
            {
                return -1;
            }
            stored = mode == RUN_LENGTH ? entries : stored;
            secondBytes = packedBytes(entries, entryWidth);
        }

        // A frame run of 1024 rows at width 10 with three exceptions and no ulps ends 40 + 1288 +
        // 30 = 1358 bytes past at.
        return at + (long)RUN_HEADER_BYTES + packedBytes(stored, width) + secondBytes +
            (ulpWidth == 0 ? 0 : 8 + packedBytes(headerRows, ulpWidth)) + 10L * exceptions;
    }
}
