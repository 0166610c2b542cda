package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A reader's shared lock on a recording's header. Retention takes an exclusive lock over the same
 * byte before it deletes a recording, so while this channel is open the recording is left alone.
 * If retention already holds it, {@link #take} refuses instead of reading a recording that is
 * being deleted.
 */
public final class ReaderLock implements AutoCloseable
{
    private final FileChannel header;

    private ReaderLock(FileChannel header)
    {
        this.header = header;
    }

    /**
     * Takes the shared lock. Other readers hold the same one alongside; only retention's exclusive
     * lock is refused.
     *
     * @param recording the recording's folder
     * @return the held lock
     */
    public static ReaderLock take(final Path recording)
    {
        final FileChannel header;
        try
        {
            // Opened for reading only, since a shared lock needs no more. A missing header fails
            // here with UncheckedIOException.
            header = FileChannel.open(StoreLayout.header(recording), StandardOpenOption.READ);
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        boolean refused;
        try
        {
            // a byte inside the two retention locks exclusively from 1L << 62
            refused = header.tryLock((1L << 62) + 1L, 1L, true) == null;
        }
        catch (final OverlappingFileLockException ignored)
        {
            // Another lock on this byte in this process, such as another reader's, makes the JVM
            // throw instead of sharing. The reader goes ahead.
            refused = false;
        }
        catch (final IOException ex)
        {
            // Where the platform gives no file locks, reading goes ahead, as retention's deleting
            // does.
            refused = false;
        }
        if (refused)
        {
            // The channel is closed so a refused take holds nothing open.
            closeQuietly(header);
            throw new IllegalStateException(recording + " is being deleted by retention");
        }
        return new ReaderLock(header);
    }

    /**
     * The header channel the lock is held on.
     *
     * @return the held header channel
     */
    public FileChannel header()
    {
        return header;
    }

    /** Closes the channel, releasing the lock. */
    @Override
    public void close()
    {
        closeQuietly(header);
    }

    /** Closes the channel, ignoring a failure to close it. */
    private static void closeQuietly(final FileChannel channel)
    {
        try
        {
            channel.close();
        }
        catch (final IOException ignored)
        {
            // nothing to release
        }
    }
}
