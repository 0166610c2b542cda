package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.agrona.BufferUtil;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * Mapping of one slice's data file: the bytes blocks' offsets index into.
 *
 * The file maps in windows, mapped on demand and unmapped once no open block uses one and
 * allocation has moved past it. End: the offset after the last allocated block, the file's
 * truncation point when closing, 0 while none is allocated.
 */
final class BlockFile implements AutoCloseable
{
    /** The distance between the starts of two consecutive mapping windows. */
    private static final long WINDOW = StoreLayout.DATA_WINDOW_BYTES;

    /** Slack mapped past each window, so a block starting near a window's end still lies in
     *  its mapping. */
    private static final int HEADROOM = StoreLayout.MAX_BLOCK_BYTES;

    /**
     * The channel comes from this file, so close closes the channel first and the file after it.
     */
    private final RandomAccessFile file;
    private final FileChannel channel;
    /** Mapped windows, by window index. */
    private final Map<Long, Window> windows = new HashMap<>();

    /** The next unallocated offset. */
    private long end;

    BlockFile(final Path path)
    {
        try
        {
            // Mode "rw" creates the file when it is missing and keeps any existing content. end
            // still starts at 0, so existing bytes are not counted as allocated, and close trims
            // them away.
            this.file = new RandomAccessFile(path.toFile(), "rw");
            this.channel = file.getChannel();
        }
        catch (final IOException unexpected)
        {
            throw new UncheckedIOException(unexpected);
        }
    }

    /** The next unallocated offset. */
    long end()
    {
        return end;
    }

    /**
     * Allocates a block's space and returns its offset: the next 64-byte boundary at or after
     * end.
     */
    long allocate(final int size)
    {
        // Rounds end up to a multiple of 64: end 100 gives offset 128, and end 128 stays 128. The
        // gap bytes belong to no block.
        final long offset = (end + 63) & ~63L;
        // Offsets address at most 1 TiB.
        if (offset + size > StoreLayout.SLICE_OFFSET_LIMIT)
        {
            // This throws before end moves, so a refused allocation leaves end unchanged.
            throw new IllegalStateException(
                "a block would pass the 1 TiB a slice's offsets address");
        }
        end = offset + size;
        return offset;
    }

    /**
     * The buffer of the window a block starts in, held open until closeBlock releases the
     * block; the block starts at startInWindow(offset) in it.
     */
    UnsafeBuffer openBlock(final long offset)
    {
        // Window index. With WINDOW 67,108,864, offset 70,000,000 falls in window 1, at 2,891,136
        // within it.
        final long parcel = offset / WINDOW;
        Window window = windows.get(parcel);
        if (window == null)
        {
            // Mapping READ_WRITE past the file's size grows the file to cover the window and its
            // headroom. close trims the file back to end.
            window = new Window(map(parcel * WINDOW));
            windows.put(parcel, window);
        }
        // Every openBlock needs a closeBlock at the same offset. Otherwise the window's count
        // never reaches 0 and it stays mapped until close.
        window.openBlocks++;
        return window.buffer;
    }

    /** A block's start within its window's buffer. */
    static int startInWindow(final long offset)
    {
        // The result is below WINDOW (2^26), so the cast to int loses no bits.
        return (int)(offset % WINDOW);
    }

    /** Releases a block; unmaps windows below the end's window that no open block uses. */
    void closeBlock(final long offset)
    {
        // PRE: openBlock(offset) came first. An unmapped window makes get return null and this
        // line throw.
        windows.get(offset / WINDOW).openBlocks--;
        // This is end's window index. That window and any above it stay mapped even when unused,
        // since allocation can still place blocks there.
        final long end = this.end / WINDOW;
        for (final Iterator<Map.Entry<Long, Window>> entries =
            windows.entrySet().iterator(); entries.hasNext(); )
        {
            final Map.Entry<Long, Window> entry = entries.next();
            if (entry.getValue().openBlocks != 0 || entry.getKey() >= end)
            {
                continue;
            }
            // This frees every idle window below end's window, not only this block's. No buffer
            // openBlock returned for a freed window may be used afterwards.
            BufferUtil.free(entry.getValue().mapping);
            entries.remove();
        }
    }

    /** Maps a window starting at offset, with its headroom. */
    private MappedByteBuffer map(final long offset)
    {
        try
        {
            // Consecutive mappings overlap by HEADROOM. A block starting at s in its window must
            // end by WINDOW + HEADROOM, so any block of at most 4 MiB fits.
            return channel.map(FileChannel.MapMode.READ_WRITE, offset, WINDOW + HEADROOM);
        }
        catch (final IOException unexpected)
        {
            throw new UncheckedIOException(unexpected);
        }
    }

    /** The number of mapped windows. */
    int mappedWindows()
    {
        return windows.size();
    }

    /** Bytes in use: the end offset. */
    long bytesUsed()
    {
        return end;
    }

    /** Unmaps every window, trims the file to the end offset and closes it. */
    @Override
    public void close()
    {
        close(true);
    }

    /**
     * Unmaps every window and closes the file, trimming it to end when asked; returns the
     * failure line when the trim failed, else null.
     */
    String close(final boolean trim)
    {
        // Windows are freed whatever their open counts, so every buffer openBlock returned is
        // unusable after close.
        for (final Window window : windows.values())
        {
            BufferUtil.free(window.mapping);
        }
        windows.clear();
        String notTrimmed = null;
        if (trim)
        {
            try
            {
                // Cuts off the growth that mapping added past the last block. With nothing
                // allocated, the file becomes empty.
                channel.truncate(end);
            }
            catch (final IOException unexpected)
            {
                // The failure is kept as a message rather than thrown, so the channel and file
                // below still get closed.
                notTrimmed = "could not trim the data file to " + end + " bytes: " + unexpected;
            }
        }
        try
        {
            channel.close();
            file.close();
        }
        catch (final IOException unexpected)
        {
            throw new UncheckedIOException(unexpected);
        }
        return notTrimmed;
    }

    /** A mapped window: the MappedByteBuffer owning the mapping, an UnsafeBuffer over it, and
     *  the count of blocks open in it. */
    private static final class Window
    {
        final MappedByteBuffer mapping;
        final UnsafeBuffer buffer;
        int openBlocks;

        Window(final MappedByteBuffer mapping)
        {
            this.mapping = mapping;
            this.buffer = new UnsafeBuffer(mapping);
        }
    }
}
