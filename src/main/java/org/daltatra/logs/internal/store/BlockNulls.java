package org.daltatra.logs.internal.store;

import java.util.Arrays;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * A block's null streams: one per field, each aligned to 8 bytes, with the rows' null bits cut
 * in runs of 1024 rows — a long mask of the runs holding a null, then those runs whole:
 *
 * <pre>
 * table  : one int offset per field
 * stream : long runs mask, then 128 bytes of bits per run set in the mask
 * </pre>
 */
public final class BlockNulls
{
    /** A run's bytes: 1024 bits. */
    public static final int RUN_BITS_BYTES = 128;

    /**
     * 16 longs of 64 bits cover one run's 1024 rows, RUN_BITS_BYTES bytes.
     */
    private static final int RUN_WORDS = 16;

    private BlockNulls()
    {
    }

    /**
     * Writes the null streams of the fields' null bits into dest at pos: one offset per field,
     * then each stream aligned to 8 bytes, its runs mask and its non-zero runs whole.
     *
     * @return the position after the streams
     */
    public static int write(final long[][] fields, final int colLen, final int rows,
        final UnsafeBuffer dest, final int pos)
    {
        // Streams begin after the table of colLen ints, which stores positions in dest itself.
        int at = pos + 4 * colLen;
        for (int i = 0; i < colLen; i++)
        {
            at = StoreLayout.align8(at);
            dest.putInt(pos + 4 * i, at);
            final long[] words = fields[i];
            long runs = 0;
            // The mask is one long, so a block holds at most 64 runs, 65,536 rows.
            for (int j = 0; j < BlockCodec.runs(rows); j++)
            {
                // Only words covering rows are read, since the last run may be short.
                for (int w = j * RUN_WORDS; w < Math.min((j + 1) * RUN_WORDS, (rows + 63) / 64); w++)
                {
                    if (words[w] != 0)
                    {
                        runs |= 1L << j;
                        break;
                    }
                }
            }
            dest.putLong(at, runs);
            at += 8;
            for (long left = runs; left != 0; left &= left - 1)
            {
                final int j = Long.numberOfTrailingZeros(left);
                for (int w = 0; w < RUN_WORDS; w++)
                {
                    final int jw = j * RUN_WORDS + w;
                    // Words past the rows are written as zero, so every stored run is a full 128
                    // bytes.
                    dest.putLong(at + 8 * w, jw < (rows + 63) / 64 ? words[jw] : 0);
                }
                at += RUN_BITS_BYTES;
            }
        }
        return at;
    }

    /**
     * Validates colLen streams at their table offsets plus shift: in order after the table,
     * inside end, with runs only for the block's rows.
     */
    public static void check(
        final UnsafeBuffer buf, final int start, final int end,
        final int colLen, final int rows, final int shift)
    {
        // Long arithmetic keeps a large colLen from overflowing the table size.
        if (end - start < 4L * colLen)
        {
            throw StoreCheck.damaged(colLen + " null streams' table in " + (end - start) + " bytes");
        }
        // 1L << 64 is 1, so 64 runs need the all-ones mask.
        final long runUniverse = BlockCodec.runs(rows) == 64 ? -1L : (1L << BlockCodec.runs(rows)) - 1;
        int prev = start + 4 * colLen;
        for (int i = 0; i < colLen; i++)
        {
            final int at = buf.getInt(start + 4 * i) + shift;
            // A stream must start at or after the previous one's end and leave 8 bytes for its
            // mask.
            if (at < prev || at > end - 8)
            {
                throw StoreCheck.damaged(
                    "null stream " + i + " at " + at + ", outside the streams or out of order");
            }
            final long runs = buf.getLong(at);
            final long streamEnd = at + 8L + Long.bitCount(runs) * (long)RUN_BITS_BYTES;
            if ((runs & ~runUniverse) != 0 || streamEnd > end)
            {
                throw StoreCheck.damaged("null stream " + i + "'s runs " + Long.toHexString(runs)
                    + " for " + rows + " rows, to " + streamEnd + " of " + end);
            }
            // The next stream must begin at or after this one's last run, so streams never
            // overlap.
            prev = (int)streamEnd;
        }
    }

    /** Field column's stream offset, read from the table at nulls. */
    public static int stream(
        final UnsafeBuffer block, final int nulls,
        final int column)
    {
        return block.getInt(nulls + 4 * column);
    }

    /** Whether row is null in the stream: its run's mask bit, the run's place by rank among
     *  the stored runs, then the bit in its word. */
    public static boolean isNull(
        final UnsafeBuffer block, final int stream, final int row)
    {
        // PRE: row is below the block's rows. The mask shift uses only the low 6 bits of run.
        final int run = row / BlockCodec.RUN_ROWS;
        final long runs = block.getLong(stream);
        if ((runs >>> run & 1) == 0)
        {
            return false;
        }
        // Stored runs are packed in mask order, so a run's place is the count of set bits below
        // it. Example: runs 0b1011 and row 3000 give run 2, place 2, word 14, bit 56.
        final int place = Long.bitCount(runs & ((1L << run) - 1));
        final int inRun = row % BlockCodec.RUN_ROWS;
        return (block.getLong(stream + 8 + place * RUN_BITS_BYTES + 8 * (inRun >>> 6)) >>> (inRun & 63) & 1) != 0;
    }

    /** Expands the stream into words of rows' null bits, runs not stored left zero. */
    public static void bits(
        final UnsafeBuffer block, final int stream, final int rows,
        final long[] words)
    {
        final int wordCount = (rows + 63) / 64;
        Arrays.fill(words, 0, wordCount, 0L);
        final long runs = block.getLong(stream);
        int at = stream + 8;
        for (long left = runs; left != 0; left &= left - 1)
        {
            final int run = Long.numberOfTrailingZeros(left);
            // words needs only wordCount entries; a last run's words beyond them are skipped.
            for (int w = 0; w < RUN_WORDS && run * RUN_WORDS + w < wordCount; w++)
            {
                words[run * RUN_WORDS + w] = block.getLong(at + 8 * w);
            }
            at += RUN_BITS_BYTES;
        }
    }
}
