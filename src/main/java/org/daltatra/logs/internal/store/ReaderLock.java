package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * A reader's shared lock on a recording's header. Retention takes an exclusive lock over the same
 * byte before it deletes a recording, so while a reader holds this lock the recording is left
 * alone. If retention already holds it, {@link #take} refuses instead of reading a recording that
 * is being deleted.
 */
public final class ReaderLock implements AutoCloseable
{
    /**
     * The first reader of each header in this process, by the header's real path. The JVM lets
     * only one channel lock a byte, so later readers share that reader's lock, which is held until
     * the last of them closes.
     */
    private static final Map<Path, ReaderLock> FIRST = new HashMap<>();

    private final FileChannel header;
    private final Path held;
    /** In the first reader, how many readers share its lock. */
    private int readers = 1;
    private boolean closed;

    private ReaderLock(FileChannel header, Path held)
    {
        this.header = header;
        this.held = held;
    }

    /**
     * Takes the shared lock. Other readers hold the same one alongside; only retention's exclusive
     * lock is refused.
     *
     * @param recording the recording's folder
     * @return the held lock
     */
    public static synchronized ReaderLock take(final Path recording)
    {
        final Path held;
        final FileChannel header;
        try
        {
            // Opened for reading only, since a shared lock needs no more. A missing header fails
            // here with UncheckedIOException.
            held = StoreLayout.header(recording).toRealPath();
            header = FileChannel.open(held, StandardOpenOption.READ);
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        final ReaderLock first = FIRST.get(held);
        if (first != null)
        {
            // Another reader in this process holds the lock; this one shares it.
            first.readers++;
            return new ReaderLock(header, held);
        }
        boolean refused;
        try
        {
            // a byte inside the two retention locks exclusively from 1L << 62
            refused = header.tryLock(StoreLayout.HEADER_LOCK + 1L, 1L, true) == null;
        }
        catch (final OverlappingFileLockException ignored)
        {
            // No reader in this process holds this byte, so retention in this process does.
            refused = true;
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
        final ReaderLock lock = new ReaderLock(header, held);
        FIRST.put(held, lock);
        return lock;
    }

    /**
     * The header channel this reader opened.
     *
     * @return the header channel
     */
    public FileChannel header()
    {
        return header;
    }

    /**
     * Closes the channel. The first reader's channel, which holds the lock, stays open until the
     * last reader sharing it closes.
     */
    @Override
    public void close()
    {
        synchronized (ReaderLock.class)
        {
            if (closed)
            {
                return;
            }
            closed = true;
            final ReaderLock first = FIRST.get(held);
            if (--first.readers == 0)
            {
                FIRST.remove(held);
                closeQuietly(first.header);
            }
            if (first != this)
            {
                closeQuietly(header);
            }
        }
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
