package org.daltatra.logs.internal.store;

import java.nio.ByteBuffer;
import java.util.function.LongFunction;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * A page's reads, taken together instead of one wait apiece.
 *
 * <p>The rows' regions are collected, sorted by position, merged where they lie close together,
 * and all read at once into one direct buffer; each row's bytes are then found in it by
 * {@link #offset(int)} and {@link #length(int)}.
 */
final class RowBatch
{
    /** The gap two requests may lie apart and still be one read, read over rather than skipped */
    private static final int MERGE_GAP = 64 * 1024;

    /**
     * Indexed by request and grown together, so the three arrays always share one length.
     */
    private long[] position = new long[1024];
    private int[] length = new int[1024];
    private int[] offset = new int[1024];
    private int size;

    /** The direct buffer the reads land in */
    private ByteBuffer scratch = ByteBuffer.allocateDirect(1024 * 1024);
    private UnsafeBuffer bytes = new UnsafeBuffer(scratch);
    private int reads;

    /** Forgets the pile; the buffer is kept and only grown when a page outgrows it. */
    void clear()
    {
        size = 0;
    }

    /** How many rows are piled. */
    int size()
    {
        return size;
    }

    /** How many reads the last reading of the pile took. */
    int reads()
    {
        return reads;
    }

    /** Piles a row's region to be read. */
    void add(final long at, final int bytes)
    {
        // a negative position or length, or a row over 4MB, means damaged data
        if (at < 0 || bytes < 0 || bytes > StoreLayout.MAX_BLOCK_BYTES)
        {
            throw StoreCheck.damaged("a read of " + bytes + " bytes at " + at);
        }
        if (size == position.length)
        {
            // Doubling from 1024 keeps growth amortized; offset grows too, though only readAll
            // fills it.
            position = java.util.Arrays.copyOf(position, size * 2);
            length = java.util.Arrays.copyOf(length, size * 2);
            offset = java.util.Arrays.copyOf(offset, size * 2);
        }
        position[size] = at;
        length[size] = bytes;
        size++;
    }

    /**
     * The indexes of the pile sorted by {@code position}.
     */
    int[] order()
    {
        final int[] order = new int[size];
        if (size == 0)
        {
            return order;
        }

        long lowest = Long.MAX_VALUE;
        long highest = Long.MIN_VALUE;
        for (int i = 0; i < size; i++)
        {
            lowest = Math.min(lowest, position[i]);
            highest = Math.max(highest, position[i]);
        }

        // where the spread of positions leaves room for the index in the low bits, each position
        // and its index are packed into one long and those are sorted; otherwise boxed indexes are
        // sorted by their positions
        if (highest - lowest < 1L << (63 - (32 - Integer.numberOfLeadingZeros(size))))
        {
            // bits is the width of size: 1000 rows give 10 bits, enough for every index to 999.
            // The spread must then stay under 2^53, so keys stay positive and sort correctly as
            // signed longs.
            final int bits = 32 - Integer.numberOfLeadingZeros(size);
            final long[] keys = new long[size];
            for (int row = 0; row < size; row++)
            {
                // Subtracting lowest keeps the shifted value small. Equal positions sort by index
                // in the low bits.
                keys[row] = (position[row] - lowest) << bits | row;
            }
            java.util.Arrays.sort(keys);
            final long index = (1L << bits) - 1;
            for (int row = 0; row < size; row++)
            {
                order[row] = (int)(keys[row] & index);
            }
        }
        else
        {
            final Integer[] boxed = new Integer[size];
            for (int row = 0; row < size; row++)
            {
                boxed[row] = row;
            }
            // Arrays.sort on objects is stable, so equal positions keep index order here too.
            java.util.Arrays.sort(boxed, (left, right) -> Long.compare(position[left], position[right]));
            for (int row = 0; row < size; row++)
            {
                order[row] = boxed[row];
            }
        }
        return order;
    }

    /**
     * Reads the pile out of one file, the positions being offsets in it.
     */
    void readAll(final java.nio.channels.AsynchronousFileChannel data)
    {
        readAll(data, null);
    }

    /**
     * Reads the pile out of the slices holding it, leasing each read's data file by its position
     * and releasing it once the reads are done.
     */
    void readAll(final LongFunction<StoreReader.DataFile> reading)
    {
        readAll(null, reading);
    }

    private void readAll(final java.nio.channels.AsynchronousFileChannel data,
        final LongFunction<StoreReader.DataFile> reading)
    {
        final int[] order = order();

        // the reads in file order, each request merged into the last read where it begins no more
        // than MERGE_GAP past where that one ends
        final long[] spanStart = new long[size];
        final long[] spanEnd = new long[size];
        final int[] spanBuffer = new int[size];
        int spans = 0;
        long total = 0;
        for (final int request : order)
        {
            final long end = position[request] + length[request];
            // A request that overlaps or touches the last read gives a difference of zero or less
            // and always merges.
            if (spans > 0 && position[request] - spanEnd[spans - 1] <= MERGE_GAP)
            {
                // the read grows to cover this request, the gap before it included
                if (end > spanEnd[spans - 1])
                {
                    // Only the part past the read's current end is added, so a request inside it
                    // adds nothing. Example: 1000+100 then 1200+50 make one read over 1000..1250,
                    // total 250, with the second row at offset 200.
                    total += (int)(end - spanEnd[spans - 1]);
                    spanEnd[spans - 1] = end;
                }
            }
            else
            {
                spanStart[spans] = position[request];
                spanEnd[spans] = end;
                // Where this read lands in the buffer: the running total of bytes before it.
                spanBuffer[spans] = (int)Math.min(total, Integer.MAX_VALUE);
                total += length[request];
                spans++;
            }
            offset[request] = spanBuffer[spans - 1] + (int)(position[request] - spanStart[spans - 1]);
        }
        // The page's total is checked before the buffer grows.
        if (total > 1L << 30)
        {
            throw new IllegalStateException("a page's reads take " + total + " bytes");
        }

        if (scratch.capacity() < total)
        {
            // doubling past the total
            scratch = ByteBuffer.allocateDirect(Integer.highestOneBit((int)total) * 2);
            // bytes is replaced along with scratch, so a caller must fetch bytes() after readAll.
            bytes = new UnsafeBuffer(scratch);
        }

        final ByteBuffer[] targets = new ByteBuffer[spans];
        final java.nio.channels.AsynchronousFileChannel[] channels =
            new java.nio.channels.AsynchronousFileChannel[spans];
        // reading one file leases nothing
        final StoreReader.DataFile[] leased = reading != null ? new StoreReader.DataFile[spans] : null;
        final long[] inFile = new long[spans];
        @SuppressWarnings("unchecked") final java.util.concurrent.Future<Integer>[] pending =
            new java.util.concurrent.Future[spans];

        try
        {
            // every read is submitted before any is waited on
            for (int span = 0; span < spans; span++)
            {
                // Each read gets its own duplicate over the same memory, with its own position and
                // limit, so concurrent reads land only in their own range.
                targets[span] = scratch.duplicate();
                targets[span].limit(spanBuffer[span] + (int)(spanEnd[span] - spanStart[span]));
                targets[span].position(spanBuffer[span]);
                if (reading != null)
                {
                    // Each read's slice is found from its first byte, and inSlice gives the offset
                    // within that slice's file.
                    leased[span] = reading.apply(spanStart[span]);
                    channels[span] = leased[span].batchData();
                    inFile[span] = StoreLayout.inSlice(spanStart[span]);
                }
                else
                {
                    channels[span] = data;
                    inFile[span] = spanStart[span];
                }
                pending[span] = channels[span].read(targets[span], inFile[span]);
            }

            // a short read is retried for the rest of its span
            for (int span = 0; span < spans; span++)
            {
                pending[span].get();
                while (targets[span].hasRemaining())
                {
                    // A partial read has advanced the target's position, and the file offset moves
                    // by the same amount.
                    final long at = inFile[span] + (targets[span].position() - spanBuffer[span]);
                    pending[span] = channels[span].read(targets[span], at);
                    if (pending[span].get() < 0)
                    {
                        // the file ends before the span does
                        throw new IllegalStateException("short read at " + at);
                    }
                }
            }
        }
        catch (final InterruptedException ex)
        {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("read interrupted", ex);
        }
        catch (final java.util.concurrent.ExecutionException ex)
        {
            throw new IllegalStateException("read failed", ex.getCause());
        }
        finally
        {
            // no read may still be landing in the buffer once this returns or throws
            StoreReader.awaitAll(pending, spans);

            // the leased files are released once their reads are done
            for (int span = 0; leased != null && span < spans && leased[span] != null; span++)
            {
                // Leases are taken in span order, so the first null marks where taking stopped and
                // no later span was leased.
                leased[span].release();
            }
        }
        // Only set when every read completed.
        reads = spans;
    }

    /** Where row {@code request}'s bytes begin inside the buffer. */
    int offset(final int request)
    {
        return offset[request];
    }

    /** Row {@code request}'s length. */
    int length(final int request)
    {
        return length[request];
    }

    /** The buffer the rows were read into, replaced when it grows. */
    UnsafeBuffer bytes()
    {
        return bytes;
    }
}
