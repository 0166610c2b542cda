package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.daltatra.logs.internal.settings.Messages;

/**
 * Deletes whole recordings older than a cutoff.
 */
final class Retention
{
    private Retention()
    {
    }

    /**
     * Deletes every other recording whose header was last modified before the cutoff, and never
     * this one: its slices and their files first, then its other files, the header and the folder
     * last.
     *
     * <p>One that will not go whole - a stray entry in it, a file that cannot be deleted - is
     * counted and reported, and tried again at the next start.
     */
    static void run(final Path recordings, final int retentionHours, final Path own,
        final Messages messages)
    {
        // Example: 24 hours puts the cutoff 86,400,000 ms before now. A header modified exactly at
        // the cutoff is kept.
        final long cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(retentionHours);
        int left = 0;
        String first = null;
        // A failure to list the folder itself stops the run with one message. A failure within one
        // entry only counts that entry.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(recordings))
        {
            for (final Path entry : entries)
            {
                // never this process's own recording
                if (entry.equals(own))
                {
                    continue;
                }

                String failure = null;
                try
                {
                    if (!tidy(entry, cutoff))
                    {
                        failure = entry.toString();
                    }
                }
                catch (final IOException | RuntimeException ex)
                {
                    // A throw in one recording is counted like a refusal, and the scan moves on to
                    // the next.
                    failure = entry + " (" + ex + ")";
                }
                if (failure != null)
                {
                    left++;
                    // Only the first failure is named; the rest are only counted in left.
                    first = first != null ? first : failure;
                }
            }
        }
        catch (final IOException | RuntimeException ex)
        {
            messages.line("retention could not read " + recordings + ": " + ex);
            return;
        }
        if (left > 0)
        {
            messages.line("retention could not delete " + left + " old recordings whole, " +
                first + " the first; each is tried again at the next start");
        }
    }

    /**
     * Tries one entry; {@code false} means an old recording could not be deleted whole.
     */
    private static boolean tidy(final Path recording, final long cutoff) throws IOException
    {
        // only a plain folder named like a recording is considered
        if (StoreLayout.timeOfName(recording.getFileName().toString()) < 0 || !plainFolder(recording))
        {
            return true;
        }
        final Path header = StoreLayout.header(recording);
        // Links are not followed, so a header that is a link is not a regular file and the folder
        // is kept.
        final BasicFileAttributes attributes = attributes(header);
        // without a regular header older than the cutoff the folder is left as it is
        if (attributes == null || !attributes.isRegularFile() ||
            attributes.lastModifiedTime().toMillis() >= cutoff)
        {
            return true;
        }

        final boolean whole;
        // Writable because an exclusive lock needs a writable channel and holdFrom writes through
        // it. NOFOLLOW_LINKS makes the open fail on a link.
        try (FileChannel channel = FileChannel.open(header, StandardOpenOption.READ,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))
        {
            // only a header carrying the recording's magic, with no reader holding it, is deleted
            if (longAt(channel, StoreLayout.HEADER_MAGIC) != StoreLayout.MAGIC ||
                !heldHere(channel))
            {
                return true;
            }
            // The exclusive lock is held while the contents go and is released when the channel
            // closes, before the header and folder are deleted.
            try
            {
                whole = deleteContents(recording, channel);
            }
            finally
            {
                // writing the header moved its time; putting it back, whatever came of the deletes,
                // keeps the recording old enough to be tried again
                Files.setLastModifiedTime(header, attributes.lastModifiedTime());
            }
        }
        if (!whole)
        {
            return false;
        }
        // The header goes before the folder, since only an empty folder deletes; && leaves the
        // folder when the header stays.
        return deleted(header) && deleted(recording);
    }

    /**
     * Takes the exclusive lock over the two bytes from {@code 1L << 62}, which cover the byte a
     * {@link ReaderLock} shares. {@code false} when a reader holds it, in this process or another;
     * {@code true} where the platform has no file locks.
     */
    private static boolean heldHere(final FileChannel header)
    {
        try
        {
            // null when another process holds any part of the two bytes.
            return header.tryLock(StoreLayout.HEADER_LOCK, 2L, false) != null;
        }
        catch (final OverlappingFileLockException held)
        {
            // a reader in this process holds it
            return false;
        }
        catch (final IOException ex)
        {
            // no file locks to ask: deleting goes ahead
            return true;
        }
    }

    /** Whether everything but the header is gone. */
    private static boolean deleteContents(final Path recording, final FileChannel header)
        throws IOException
    {
        final Path headerName = StoreLayout.header(recording);
        final List<Path> slices = new ArrayList<>();
        final List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> listed = Files.newDirectoryStream(recording))
        {
            for (final Path entry : listed)
            {
                // The header stays until tidy deletes it after the channel is closed.
                if (entry.equals(headerName))
                {
                    continue;
                }
                // Only a plain folder named like a slice is a slice. Any other folder is not a
                // plain file, so it keeps the recording.
                if (StoreLayout.timeOfName(entry.getFileName().toString()) >= 0 && plainFolder(entry))
                {
                    slices.add(entry);
                }
                else if (plainFile(entry))
                {
                    files.add(entry);
                }
                else
                {
                    // a link or anything else keeps the recording
                    return false;
                }
            }
        }
        // slices go in name order
        Collections.sort(slices);

        // Read once, before the loop. A slice with no readable number gives -1 and never writes
        // the header.
        final long slicesStarted = longAt(header, StoreLayout.HEADER_SLICES);
        for (final Path slice : slices)
        {
            // a slice holding anything but plain files keeps the recording
            final List<Path> sliceFiles = plainFiles(slice);
            if (sliceFiles == null)
            {
                return false;
            }

            // a slice numbered below the header's value raises the floor past itself before it goes
            final long number = sliceNumber(slice);
            if (number >= 0 && number < slicesStarted)
            {
                // Example: a value of 10 at byte 320 and slice 7 write 8 at byte 512.
                holdFrom(header, number + 1L);
            }

            for (final Path file : sliceFiles)
            {
                // The first failure stops everything, leaving the rest for the next start. A
                // slice's folder is only tried once its files are gone.
                if (!deleted(file))
                {
                    return false;
                }
            }
            if (!deleted(slice))
            {
                return false;
            }
        }
        // Other files go only after every slice is gone.
        for (final Path file : files)
        {
            if (!deleted(file))
            {
                return false;
            }
        }
        return true;
    }

    /** The files under a slice, or {@code null} if any entry is not a regular file. */
    private static List<Path> plainFiles(final Path slice) throws IOException
    {
        final List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> listed = Files.newDirectoryStream(slice))
        {
            for (final Path file : listed)
            {
                if (!plainFile(file))
                {
                    return null;
                }
                files.add(file);
            }
            return files;
        }
    }

    /**
     * The number at the head of a slice's directory file, or {@code -1} when that file is not a
     * regular file or does not carry the magic at byte 88.
     */
    private static long sliceNumber(final Path slice) throws IOException
    {
        final Path facts = StoreLayout.directory(slice);
        if (!plainFile(facts))
        {
            return -1;
        }
        try (FileChannel channel = FileChannel.open(facts, StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS))
        {
            // Without the magic at 88 the file is not taken as a slice's, and -1 leaves the header
            // untouched.
            return longAt(channel, StoreLayout.SLICE_MAGIC) == StoreLayout.SLICE_MAGIC_VALUE ? longAt(channel, StoreLayout.SLICE_NUMBER) : -1L;
        }
    }

    /** Writes {@code offset} into the header at byte 512, little-endian. */
    private static void holdFrom(final FileChannel header, final long offset) throws IOException
    {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(0, offset);
        while (buffer.hasRemaining())
        {
            // A positional write leaves the channel's own position alone. position() carries the
            // offset forward through a partial write.
            header.write(buffer, StoreLayout.HEADER_FIRST_SLICE + buffer.position());
        }
    }

    private static long longAt(final FileChannel channel, final long offset) throws IOException
    {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        // read returns -1 at end of file, ending the loop, so the magic checks fail on a file too
        // short to hold eight bytes there.
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0)
        {
        }
        // a short read gives 0
        return buffer.hasRemaining() ? 0 : buffer.getLong(0);
    }

    /** Deletes one entry; {@code false} if it could not be deleted. */
    private static boolean deleted(final Path entry)
    {
        try
        {
            // Files.delete throws on a folder that is not empty, so a slice or recording with
            // anything left stays.
            Files.delete(entry);
            return true;
        }
        catch (final IOException kept)
        {
            return false;
        }
    }

    /** The entry's own attributes, not following links, or null where nothing is there. */
    private static BasicFileAttributes attributes(final Path path) throws IOException
    {
        try
        {
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        catch (final NoSuchFileException gone)
        {
            return null;
        }
    }

    private static boolean plainFolder(final Path path) throws IOException
    {
        final BasicFileAttributes attributes = attributes(path);
        // isOther excludes entries that are neither regular file, folder nor link.
        return attributes != null && attributes.isDirectory() && !attributes.isSymbolicLink() &&
            !attributes.isOther();
    }

    private static boolean plainFile(final Path path) throws IOException
    {
        final BasicFileAttributes attributes = attributes(path);
        // Links are not followed, so a link to a regular file is not plain.
        return attributes != null && attributes.isRegularFile();
    }
}
