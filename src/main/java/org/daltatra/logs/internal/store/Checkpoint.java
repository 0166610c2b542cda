/*
 * Records the store's counters, file ends, code-space counts and open blocks as checkpoints in
 * checkpoint.dat, a file of two fixed-size slots, and reads back the newest whole one. Writer
 * fills a heap buffer through begin, then symbolSpace for each code space and openBlock for each
 * open block, then finish, which appends a CRC32 and copies the record into the slot not holding
 * the previous checkpoint. read checks magic, version, length and CRC in both slots and keeps the
 * higher number. request puts a token in checkpoint.request and polls until a checkpoint carries
 * it; in REQUEST mode the Writer's due returns that token and finish deletes the file.
 */
package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.CRC32;

import org.agrona.BufferUtil;
import org.agrona.concurrent.UnsafeBuffer;
import org.daltatra.logs.internal.settings.Messages;

/**
 * A parsed slot. The header is little-endian: magic at 0, version 8, open-block count 12, number
 * 16, request token 24, wall-clock millis 32, counters and file ends from 40 to 88, code-space
 * count 96, record length 100, store id 104, index end 112, open index location 120, and slice
 * fields at 128, 136 and 144. Records start at HEADER_BYTES, four bytes per code space and then
 * OPEN_BLOCK_BYTES per open block, and the CRC32 of every earlier byte closes the record.
 */
public final class Checkpoint {
    public static final long MAGIC = 4849338066261463089L;
    public static final int VERSION = 6;
    public static final int HEADER_BYTES = 160;
    private static final int OPEN_BLOCK_BYTES = 24;
    /**
     * An offset, not a size: the int stored here is the record's whole length, for example 160 +
     * 4*2 + 24*3 + 4 = 244 for two code spaces and three open blocks.
     */
    public static final int LENGTH = 100;
    private static final int STORE_ID = 104;
    /**
     * Top bit of a code space's stored count flags the on-heap case, so counts keep only the low
     * 31 bits.
     */
    private static final int ON_HEAP = 0x80000000;

    public final long storeId;
    public final long number;
    public final long requestToken;
    public final long epochMillis;
    public final long publishedLines;
    public final long publishedBlocks;
    public final long threadEntries;
    public final long droppedLines;
    public final int slice;
    public final long sliceFirstSequence;
    public final int sliceFirstBlock;
    public final long dataEnd;
    public final long stringsEnd;
    public final long symbolsEnd;
    public final long indexEnd;
    public final long openIndexLocation;
    public final int[] symbolCounts;
    public final boolean[] symbolsOnHeap;
    public final int[] openBlockIds;
    public final int[] openBlockRows;
    public final long[] openBlockLocations;
    public final int[] openBlockTemplates;
    public final int[] openBlockCapacities;

    /**
     * Reads at fixed offsets from the slot start; the range checks bound the counts so that the
     * array sizes and record offsets below stay within int range.
     */
    private Checkpoint(ByteBuffer buffer, int slot) {
        storeId = buffer.getLong(slot + STORE_ID);
        number = buffer.getLong(slot + 16);
        requestToken = buffer.getLong(slot + 24);
        epochMillis = buffer.getLong(slot + 32);
        publishedLines = buffer.getLong(slot + 40);
        publishedBlocks = buffer.getLong(slot + 48);
        threadEntries = buffer.getLong(slot + 56);
        droppedLines = buffer.getLong(slot + 64);
        dataEnd = buffer.getLong(slot + 72);
        stringsEnd = buffer.getLong(slot + 80);
        symbolsEnd = buffer.getLong(slot + 88);
        indexEnd = buffer.getLong(slot + 112);
        openIndexLocation = buffer.getLong(slot + 120);
        slice = (int) StoreCheck.within(buffer.getLong(slot + 128), -1,
                65535L, "a checkpoint's slice, -1 before the store's first line");
        sliceFirstSequence = StoreCheck.within(buffer.getLong(slot + 136), 0,
                Long.MAX_VALUE, "a checkpoint's slice's first line");
        sliceFirstBlock = (int) StoreCheck.within(buffer.getLong(slot + 144), 0,
                Integer.MAX_VALUE, "a checkpoint's slice's first block");
        int spaces = (int) StoreCheck.within(buffer.getInt(slot + 96), 0,
                32768L, "a checkpoint's code spaces");
        int open = (int) StoreCheck.within(buffer.getInt(slot + 12), 0,
                32768L, "a checkpoint's open blocks");
        // The records' end is checked against the buffer before either loop reads them, so a count
        // that overruns the data fails here.
        StoreCheck.within(slot + HEADER_BYTES + 4L * spaces + (long) OPEN_BLOCK_BYTES * open,
                0, buffer.limit(), "a checkpoint's records' end");
        symbolCounts = new int[spaces];
        symbolsOnHeap = new boolean[spaces];
        int at = slot + HEADER_BYTES;
        for (int space = 0; space < spaces; space++) {
            int value = buffer.getInt(at);
            symbolCounts[space] = value & ~ON_HEAP;
            symbolsOnHeap[space] = (value & ON_HEAP) != 0;
            at += Integer.BYTES;
        }
        openBlockIds = new int[open];
        openBlockRows = new int[open];
        openBlockLocations = new long[open];
        openBlockTemplates = new int[open];
        openBlockCapacities = new int[open];
        for (int block = 0; block < open; block++) {
            openBlockIds[block] = buffer.getInt(at);
            openBlockRows[block] = buffer.getInt(at + 4);
            openBlockLocations[block] = buffer.getLong(at + 8);
            openBlockTemplates[block] = (int) StoreCheck.within(buffer.getInt(at + 16), 1,
                    32767L, "a checkpoint's open block's template");
            openBlockCapacities[block] = (int) StoreCheck.within(buffer.getInt(at + 20), 0,
                    65535L, "a checkpoint's open block's capacity");
            // Each open block's row count must lie between 0 and its own capacity.
            StoreCheck.within(openBlockRows[block], 0, openBlockCapacities[block],
                    "a checkpoint's open block's rows");
            at += OPEN_BLOCK_BYTES;
        }
    }

    /**
     * Parses one slot given on its own at offset 0; it returns null when the bytes are shorter
     * than a header plus CRC or fail the whole check.
     */
    public static Checkpoint parse(byte[] slot) {
        ByteBuffer buffer = ByteBuffer.wrap(slot).order(ByteOrder.LITTLE_ENDIAN);
        return slot.length >= HEADER_BYTES + 4
                && whole(buffer, 0, slot.length) ? new Checkpoint(buffer, 0) : null;
    }

    public static Path path(Path root) {
        return root.resolve("checkpoint.dat");
    }

    public static Path requestPath(Path root) {
        return root.resolve("checkpoint.request");
    }

    /**
     * The token is nanoTime with the sign bit cleared and the low bit set, so it is positive, odd
     * and never 0, the token the Writer puts in checkpoints not answering a request. The request
     * is written beside its final name and moved into place, replacing any earlier one. The result
     * is the elapsed nanoseconds; past the timeout an IllegalStateException is thrown.
     */
    public static long request(Path root, long timeoutMillis) throws IOException {
        long started = System.nanoTime();
        long token = System.nanoTime() & Long.MAX_VALUE | 1;
        Path temporary = root.resolve("checkpoint.request.tmp");
        Files.write(temporary, Long.toString(token).getBytes(StandardCharsets.US_ASCII));
        Files.move(temporary, requestPath(root), StandardCopyOption.REPLACE_EXISTING);
        for (; ; ) {
            Checkpoint checkpoint = readQuietly(root);
            if (checkpoint != null && checkpoint.requestToken == token) {
                return System.nanoTime() - started;
            }
            // Millis are scaled to nanos for the comparison: a 500 ms timeout gives up after
            // 500,000,000 ns, polling about once a millisecond.
            if (System.nanoTime() - started > timeoutMillis * 1_000_000) {
                throw new IllegalStateException(
                        "no checkpoint answered the request within " + timeoutMillis + " ms");
            }
            LockSupport.parkNanos(1_000_000);
        }
    }

    private static Checkpoint readQuietly(Path root) {
        try {
            return read(root);
        } catch (UncheckedIOException | IllegalStateException ignored) {
            // A checkpoint being written or carried mid-update; the requester asks again in a moment.
            return null;
        }
    }

    /**
     * Returns null when no checkpoint file exists and throws UncheckedIOException for other read
     * failures. A slot too short for a header plus CRC is skipped, so a file shorter than
     * SECOND_SLOT + 164 bytes is read from its first slot only. Of two whole slots numbered 7 and
     * 8, the one numbered 8 wins.
     */
    public static Checkpoint read(Path root) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path(root));
        } catch (NoSuchFileException noCheckpoint) {
            return null;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Checkpoint latest = null;
        boolean written = false;
        for (int slot : SLOT_STARTS) {
            if (slot + HEADER_BYTES + 4 > bytes.length) {
                continue;
            }
            // A nonzero first long marks a slot as having been written, even if it later fails the
            // whole check.
            written |= buffer.getLong(slot) != 0;
            int version = buffer.getInt(slot + 8);
            if (!placed(version, slot)) {
                continue;
            }
            // The room is the rest of the slot or of the file, whichever is smaller, so a stored
            // length cannot send the CRC read past either.
            if (whole(buffer, slot, Math.min(SLOT_BYTES, bytes.length - slot))) {
                Checkpoint checkpoint = new Checkpoint(buffer, slot);
                if (latest == null || checkpoint.number > latest.number) {
                    latest = checkpoint;
                }
            }
        }
        // A freshly sized file of zeros yields null rather than an error, since neither slot
        // counts as written.
        if (latest == null && written) {
            throw new IllegalStateException(path(root) + " has no whole checkpoint"
                    + ": copied with another tool while two were written?");
        }
        return latest;
    }

    public static final int SLOT_BYTES = 921600;
    public static final int FIRST_SLOT = 0;
    public static final int SECOND_SLOT = SLOT_BYTES;
    private static final int[] SLOT_STARTS = {FIRST_SLOT, SECOND_SLOT};

    /**
     * Accepts only this VERSION at one of the two slot starts.
     */
    public static boolean placed(int version, long start) {
        return version == VERSION && (start == FIRST_SLOT || start == SECOND_SLOT);
    }

    /**
     * Rejects the slot unless magic and version match and the stored length fits between a bare
     * header plus CRC and the room given.
     */
    private static boolean whole(ByteBuffer buffer, int slot, int room) {
        int version = buffer.getInt(slot + 8);
        if (buffer.getLong(slot) != MAGIC || version != VERSION) {
            return false;
        }
        int length = buffer.getInt(slot + LENGTH);
        if (length < HEADER_BYTES + 4 || length > room) {
            return false;
        }
        CRC32 crc = new CRC32();
        // The CRC covers everything from the slot start, magic included, up to the four CRC bytes
        // at the record's end.
        crc.update(buffer.array(), slot, length - 4);
        return (int) crc.getValue() == buffer.getInt(slot + length - 4);
    }

    public int openBlocks() {
        return openBlockIds.length;
    }

    /**
     * FLUSH writes whenever the published line count has changed, REQUEST only when a request file
     * is present, and OFF never opens the checkpoint file.
     */
    public enum Mode {
        FLUSH,
        REQUEST,
        OFF;

        static Mode configured() {
            // The text is upper-cased before valueOf, which throws IllegalArgumentException for
            // any name other than the three modes.
            return valueOf(Tuning.text("checkpoint", "flush").toUpperCase(Locale.ROOT));
        }
    }

    static final class Writer implements AutoCloseable {
        private final Path root;
        private final Mode mode;
        private final long storeId;
        private final Messages messages;
        private final CRC32 crc = new CRC32();
        private final ByteBuffer buffer = ByteBuffer.allocate(Checkpoint.SLOT_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        private RandomAccessFile file;
        private MappedByteBuffer mapping;
        private UnsafeBuffer slots;
        /**
         * Number of the last checkpoint written by this Writer, 0 before the first; the next
         * checkpoint gets number + 1.
         */
        private long number;
        /**
         * Starts at -1 so the first FLUSH-mode due call sees a change for any nonnegative line
         * count.
         */
        private long lastLines = -1;
        private boolean reported;
        private long writes;
        private long writeNanos;

        /**
         * In OFF mode, or when opening or mapping fails, slots stays null, so due always returns
         * -1 and nothing is written; the failure is reported once.
         */
        Writer(Path root, Mode mode, long storeId, Messages messages) {
            this.root = root;
            this.mode = mode;
            this.storeId = storeId;
            this.messages = messages;
            if (mode == Mode.OFF) {
                return;
            }
            try {
                file = new RandomAccessFile(Checkpoint.path(root).toFile(), "rw");
                // Emptied first, so the higher-numbered slots of an earlier store in this root
                // cannot outrank this store's checkpoints.
                file.setLength(0);
                // Sizes the file to both slots, zero-filled, before mapping the whole of it
                // read-write.
                file.setLength(2L * Checkpoint.SLOT_BYTES);
                mapping = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0,
                        2L * Checkpoint.SLOT_BYTES);
                slots = new UnsafeBuffer(mapping);
            } catch (IOException failure) {
                report(failure);
            }
        }

        boolean holdsFile() {
            return file != null;
        }

        /**
         * Returns -1 when nothing is due, otherwise the token to write: 0 when closing or when
         * FLUSH sees new lines, else the token read from the request file. Closing yields 0 in
         * REQUEST mode too. In FLUSH mode, with lastLines 1200, a count of 1200 gives -1 and 1250
         * gives 0.
         */
        long due(long publishedLines, boolean closing) {
            if (slots == null) {
                return -1;
            }
            if (closing) {
                return 0;
            }
            if (mode == Mode.FLUSH) {
                return publishedLines == lastLines ? -1 : 0;
            }
            Path request = Checkpoint.requestPath(root);
            if (!Files.exists(request)) {
                return -1;
            }
            try {
                return Long.parseLong(new String(Files.readAllBytes(request), StandardCharsets.US_ASCII).trim());
            } catch (IOException | NumberFormatException unreadable) {
                // An unreadable request counts as none.
                return -1;
            }
        }

        /**
         * The length field is computed from the counts given here, so the caller must then make
         * exactly symbolSpaces symbolSpace calls and openBlocks openBlock calls before finish;
         * otherwise the stored length disagrees with where finish puts the CRC and the reader's
         * CRC comparison reads the wrong bytes. lastLines is set here, so FLUSH-mode due compares
         * against the last checkpoint begun.
         */
        void begin(long token, long publishedLines, long publishedBlocks,
                long threadEntries, long droppedLines, long dataEnd, long stringsEnd,
                long symbolsEnd, long indexEnd, long openIndexLocation, int symbolSpaces, int openBlocks,
                int slice, long sliceFirstSequence, int sliceFirstBlock) {
            buffer.clear();
            buffer.putLong(0, MAGIC);
            buffer.putInt(8, VERSION);
            buffer.putInt(12, openBlocks);
            buffer.putLong(16, number + 1);
            buffer.putLong(24, token);
            buffer.putLong(32, System.currentTimeMillis());
            buffer.putLong(40, publishedLines);
            buffer.putLong(48, publishedBlocks);
            buffer.putLong(56, threadEntries);
            buffer.putLong(64, droppedLines);
            buffer.putLong(72, dataEnd);
            buffer.putLong(80, stringsEnd);
            buffer.putLong(88, symbolsEnd);
            buffer.putInt(96, symbolSpaces);
            buffer.putInt(Checkpoint.LENGTH,
                    Checkpoint.HEADER_BYTES + 4 * symbolSpaces
                            + Checkpoint.OPEN_BLOCK_BYTES * openBlocks + 4);
            buffer.putLong(STORE_ID, storeId);
            buffer.putLong(112, indexEnd);
            buffer.putLong(120, openIndexLocation);
            buffer.putLong(128, slice);
            buffer.putLong(136, sliceFirstSequence);
            buffer.putLong(144, sliceFirstBlock);
            // Later relative puts append records after the fixed header.
            buffer.position(Checkpoint.HEADER_BYTES);
            lastLines = publishedLines;
        }

        void symbolSpace(int count, boolean onHeap) {
            buffer.putInt(onHeap ? count | Checkpoint.ON_HEAP : count);
        }

        void openBlock(int blockId, int rows, long location, int templateId, int capacity) {
            buffer.putInt(blockId);
            buffer.putInt(rows);
            buffer.putLong(location);
            buffer.putInt(templateId);
            buffer.putInt(capacity);
        }

        void finish(long token) {
            long started = System.nanoTime();
            // The length counts the four CRC bytes about to be appended.
            int length = buffer.position() + 4;
            crc.reset();
            crc.update(buffer.array(), 0, length - 4);
            buffer.putInt((int) crc.getValue());
            // Alternates slots by the new number: checkpoint 1 goes to the second slot, 2 to the
            // first, 3 to the second, so the previous whole checkpoint stays intact while the
            // other slot is rewritten.
            int slot = (int) ((number + 1) & 1) * Checkpoint.SLOT_BYTES;
            // Everything after the magic is copied first and the magic stored last with a volatile
            // put, so a slot that was zero shows no magic until its record is in; a slot read
            // midway through a rewrite fails the CRC.
            slots.putBytes(slot + 8, buffer.array(), 8, length - 8);
            slots.putLongVolatile(slot, Checkpoint.MAGIC);
            number++;
            if (mode == Mode.REQUEST) {
                try {
                    // The request is removed only after the answering checkpoint is in its slot.
                    Files.deleteIfExists(Checkpoint.requestPath(root));
                } catch (IOException failure) {
                    report(failure);
                }
            }
            writes++;
            writeNanos += System.nanoTime() - started;
        }

        long[] stats() {
            return new long[]{writes, writeNanos};
        }

        /**
         * Only the first failure reaches the messages; later ones are dropped.
         */
        private void report(Exception failure) {
            if (!reported) {
                reported = true;
                messages.line("checkpoints for copies of the live store: " + failure);
            }
        }

        /**
         * Releases the mapping before closing the file and clears slots, so due returns -1 after
         * close.
         */
        @Override
        public void close() {
            if (mapping != null) {
                BufferUtil.free(mapping);
                mapping = null;
                slots = null;
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException failure) {
                    report(failure);
                }
            }
        }
    }
}
