package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.agrona.BufferUtil;
import org.agrona.concurrent.UnsafeBuffer;

/**
 * A memory-mapped file presented as a sequence of fixed-length segments, each read through an
 * {@link UnsafeBuffer} over its mapping.
 *
 * <p>A writer maps every segment up to the one it writes; one opened for appending unmaps the
 * segments behind, keeping only its {@linkplain #CACHED_SEGMENTS newest} mapped. A reader maps
 * only the segments it is asked for.
 */
public final class SegmentedFile implements AutoCloseable
{
    /**
     * How many of its newest segments a writer opened for appending keeps mapped.
     */
    private static final int CACHED_SEGMENTS = 2;

    private final Path path;
    private final int segmentBytes;
    private final boolean writable;
    private final boolean appending;

    /** The mapping behind each segment, null where it was freed or not yet mapped. */
    private final List<MappedByteBuffer> mapped = new ArrayList<>();

    /** A buffer over each mapping, null where the mapping is. */
    private final List<UnsafeBuffer> segments = new ArrayList<>();

    /**
     * A copy of {@link #segments} that {@link #segmentFor} reads without taking the lock.
     */
    private volatile UnsafeBuffer[] published = new UnsafeBuffer[0];

    /**
     * Guarded by this, like mapped and segments; published is the only field read without the
     * lock.
     */
    private boolean closed;
    /**
     * file is null for a reader. channel is null for a reader opened without one, which opens a
     * channel of its own for each mapping.
     */
    private final RandomAccessFile file;
    private final FileChannel channel;

    /** Opens the file at {@code path} for writing. The file is created if it does not exist. */
    public static SegmentedFile openForWriting(final Path path, final int segmentBytes)
    {
        return open(path, segmentBytes, true, false, null);
    }

    /** Opens the file at {@code path} for writing, unmapping the segments behind as it goes. */
    public static SegmentedFile openForAppending(final Path path, final int segmentBytes)
    {
        return open(path, segmentBytes, true, true, null);
    }

    /** Opens the file at {@code path} read-only. */
    public static SegmentedFile openForReading(final Path path, final int segmentBytes)
    {
        return open(path, segmentBytes, false, false, null);
    }

    /**
     * Opens the file at {@code path} read-only, mapping it through {@code channel}, which the
     * caller keeps open and closes.
     */
    public static SegmentedFile openForReading(final Path path, final int segmentBytes,
        final FileChannel channel)
    {
        return open(path, segmentBytes, false, false, channel);
    }

    private static SegmentedFile open(final Path path, final int segmentBytes,
        final boolean writable, final boolean appending, final FileChannel channel)
    {
        try
        {
            return new SegmentedFile(path, segmentBytes, writable, appending, channel);
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    private SegmentedFile(final Path path, final int segmentBytes, final boolean writable,
        final boolean appending, final FileChannel channel) throws IOException
    {
        this.path = path;
        this.segmentBytes = segmentBytes;
        this.writable = writable;
        this.appending = appending;
        if (writable)
        {
            // Mode rw creates the file when it is missing.
            this.file = new RandomAccessFile(path.toFile(), "rw");
            this.channel = file.getChannel();
        }
        else
        {
            // without a held channel the file must already be there
            if (channel == null && !Files.exists(path))
            {
                throw new NoSuchFileException(path.toString());
            }
            this.file = null;
            this.channel = channel;
        }
    }

    /** The length, in bytes, of each segment. */
    public int segmentBytes()
    {
        return segmentBytes;
    }

    /**
     * Writes the file's first eight bytes back through the channel, as they are in the mapping,
     * so the file counts as written.
     */
    void touch()
    {
        // Native order on both sides, as UnsafeBuffer reads it, so the same eight bytes are
        // written back unchanged.
        final ByteBuffer one = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.nativeOrder());
        one.putLong(0, segmentFor(0).getLong(0));
        try
        {
            while (one.hasRemaining())
            {
                // A positional write from offset 0; position() carries it forward through a
                // partial write.
                channel.write(one, one.position());
            }
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Tries to take the byte at {@code position} exclusively; {@code false} if it is held
     * elsewhere or could not be locked. The lock lasts until the channel closes.
     */
    boolean lockForWriting(final long position)
    {
        try
        {
            // OverlappingFileLockException means this JVM already holds an overlapping lock on the
            // file, and it also gives false.
            return channel.tryLock(position, 1L, false) != null;
        }
        catch (final IOException | OverlappingFileLockException contested)
        {
            return false;
        }
    }

    /**
     * Returns the buffer over the segment that holds byte {@code position} of the file, to be read
     * at {@link #offsetInSegment(long)}.
     */
    public UnsafeBuffer segmentFor(final long position)
    {
        // The index must fit an int. With 1MB segments, a position at or past 2^31 × 2^20 is
        // reported as damage.
        if (position < 0 || position / segmentBytes >= Integer.MAX_VALUE)
        {
            throw StoreCheck.damaged(path + " read at " + position);
        }
        final int index = (int)(position / segmentBytes);

        // One volatile read: a segment already published is returned without taking the lock.
        final UnsafeBuffer[] ready = published;
        if (index < ready.length && ready[index] != null)
        {
            return ready[index];
        }
        synchronized (this)
        {
            // Checked under the lock, so nothing is mapped after close has freed the rest.
            if (closed)
            {
                throw new IllegalStateException(path + " is closed");
            }
            if (writable)
            {
                // a writer maps every segment up to this one
                while (segments.size() <= index)
                {
                    // mapNext maps at segments.size(), so segments are mapped strictly in order.
                    // Asking first for segment 3 maps 0 through 3.
                    mapNext();
                }
            }
            else if (index >= segments.size() || segments.get(index) == null)
            {
                // a reader maps only the segment asked for
                final MappedByteBuffer segment = mapForReading(index);
                // Unrequested segments below this one are padded with null and mapped only when
                // they are asked for.
                while (segments.size() <= index)
                {
                    mapped.add(null);
                    segments.add(null);
                }
                mapped.set(index, segment);
                segments.set(index, new UnsafeBuffer(segment));
            }

            // A fresh array each time, so a caller holding the old one never sees it change.
            published = segments.toArray(new UnsafeBuffer[0]);
            return published[index];
        }
    }

    /**
     * How many segments are mapped now.
     */
    synchronized int mappedSegments()
    {
        int mapped = 0;
        for (final MappedByteBuffer segment : this.mapped)
        {
            if (segment != null)
            {
                mapped++;
            }
        }
        return mapped;
    }

    /**
     * The offset within its segment of byte {@code position} of the file.
     */
    public int offsetInSegment(final long position)
    {
        // Example: with 1MB segments, position 3,145,828 lies in segment 3 at offset 100.
        return (int)(position % segmentBytes);
    }

    /** Maps the next segment for writing, growing the file to hold it. */
    private void mapNext()
    {
        // Widened to long before multiplying, so starts past 2GB do not overflow.
        final long start = (long)segments.size() * segmentBytes;
        try
        {
            if (!writable)
            {
                throw new IllegalStateException("a reader maps its segments by mapForReading");
            }
            // Only grows the file; a longer file is not shortened here.
            if (file.length() < start + segmentBytes)
            {
                file.setLength(start + segmentBytes);
            }
            final MappedByteBuffer segment = channel.map(FileChannel.MapMode.READ_WRITE, start, segmentBytes);
            mapped.add(segment);
            segments.add(new UnsafeBuffer(segment));
            // an appending writer unmaps the segment just behind the ones it keeps
            final int behind = segments.size() - CACHED_SEGMENTS - 1;
            // With two kept, mapping segment 5 frees segment 3 and leaves 4 and 5. The buffer
            // entry is nulled along with the mapping.
            if (appending && behind >= 0 && mapped.get(behind) != null)
            {
                BufferUtil.free(mapped.get(behind));
                mapped.set(behind, null);
                segments.set(behind, null);
            }
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Maps the part of segment {@code index} the file holds, read-only, through the held channel
     * or through one opened for the call.
     */
    private MappedByteBuffer mapForReading(final int index)
    {
        try
        {
            if (channel != null)
            {
                return mapForReading(channel, index);
            }
            // A mapping stays valid after its channel closes, so this per-call channel is closed
            // at once.
            try (FileChannel read = FileChannel.open(path, StandardOpenOption.READ))
            {
                return mapForReading(read, index);
            }
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    private MappedByteBuffer mapForReading(final FileChannel read, final int index) throws IOException
    {
        final long start = (long)index * segmentBytes;
        final long size = read.size();
        // Only the bytes the file holds are mapped, so a reader's last segment may be shorter than
        // segmentBytes; a start at or past the end throws.
        if (size <= start)
        {
            throw new IllegalStateException(path + " has no segment at " + start + " yet");
        }
        return read.map(FileChannel.MapMode.READ_ONLY, start, Math.min(segmentBytes, size - start));
    }

    @Override
    public void close()
    {
        close(-1L);
    }

    /**
     * Unmaps the segments and, for a writer, closes the file, first trimming it to {@code length}
     * bytes unless {@code length} is negative.
     *
     * @param length the length to trim the file to, or a negative number to keep it
     * @return why trimming failed, or {@code null}
     */
    public synchronized String close(long length)
    {
        if (closed)
        {
            return null;
        }
        // Marked first, so a second close returns null at once and a later segmentFor throws.
        closed = true;
        // Emptied before freeing, so the lock-free path finds nothing and falls through to the
        // closed check.
        published = new UnsafeBuffer[0];

        for (final MappedByteBuffer segment : mapped)
        {
            if (segment != null)
            {
                BufferUtil.free(segment);
            }
        }
        mapped.clear();
        segments.clear();

        if (!writable)
        {
            // A reader closes no channel: a held one belongs to the caller, and a per-call one was
            // already closed.
            return null;
        }

        String complaint = null;
        if (length >= 0)
        {
            // a failed trim is reported, and the file is still closed
            try
            {
                // Trimming drops the tail that mapNext grew to a whole segment.
                channel.truncate(length);
            }
            catch (final IOException ex)
            {
                complaint = "could not trim " + path + " to " + length + " bytes: " + ex;
            }
        }
        try
        {
            channel.close();
            file.close();
        }
        catch (final IOException ex)
        {
            // The channel closes before the file, and a failure here throws instead of being
            // returned.
            throw new UncheckedIOException(ex);
        }

        return complaint;
    }
}
