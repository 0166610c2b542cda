package org.daltatra.logs.internal.store;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongSupplier;

import org.agrona.MutableDirectBuffer;
import org.agrona.concurrent.AtomicBuffer;
import org.agrona.concurrent.ControlledMessageHandler;
import org.agrona.concurrent.MessageHandler;
import org.agrona.concurrent.ringbuffer.ManyToOneRingBuffer;
import org.agrona.concurrent.ringbuffer.RecordDescriptor;
import org.daltatra.logs.internal.settings.Messages;

/**
 * The journaller: drains the ring on its own thread and writes the records to the store.
 *
 * <p>It flushes on a cadence, checks now and then that the store's files are still there, and stops the recording when the disk fills, the files go away or its own thread fails. {@link #stop()} asks the thread to finish: it reads up to where the producer stood at that moment, flushes and closes the store.
 *
 * <p>When a pass reads nothing it spins, then yields, then parks for a growing while; any record read starts that ladder over.
 */
public final class Journaller implements Runnable {
    /** The most records read per drain call, so a flush gets a turn between bites. */
    private static final int DRAIN_LIMIT = 4_096;

    /**
     * The longest turn that counts toward how long a claim has been waited on.
     *
     * <p>A longer turn is taken for a suspend or pause of the process and is not counted.
     */
    private static final long LONGEST_TURN_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    /** Spins before the drain turns lazy. */
    private static final int IDLE_SPINS = 10;

    /** Yields before the drain starts parking. */
    private static final int IDLE_YIELDS = 5;

    /** The first park; each park after doubles it up to {@link #LONGEST_PARK_NANOS}. */
    private static final long FIRST_PARK_NANOS = TimeUnit.MICROSECONDS.toNanos(1);

    private static final long LONGEST_PARK_NANOS = TimeUnit.MILLISECONDS.toNanos(1);

    /** How long the ring's head may stay on one uncommitted claim before the claim is counted as held. */
    static final long HELD_CLAIM_NANOS = TimeUnit.SECONDS.toNanos(1);

    /**
     * The type written over a claim that was never committed when the journaller gives up on it at close, so it is counted once.
     */
    static final int COUNTED_AT_CLOSE = -2;

    /**
     * How often the recording checks that its files are still there and touches the header.
     *
     * <p>A file removed by something else would otherwise leave the recording writing to handles nothing will ever read; the check stops the recording and says why instead.
     */
    static final long TOUCH_NANOS = TimeUnit.MINUTES.toNanos(1);

    /**
     * The ring's consumer side is read only from this journaller's thread, in run.
     */
    private final ManyToOneRingBuffer ring;
    private final StoreWriter writer;
    private final long flushIntervalNanos;
    private final long closeWaitNanos;
    private final LongSupplier nanoTime;
    private final Runnable beforeFlush;
    private final Runnable afterFlush;
    private final Runnable atStart;
    private final DiskReserve disk;
    private final Messages messages;
    private final MessageHandler handler = this::onRecord;
    private final ControlledMessageHandler beforeStop = this::onRecordBeforeStop;
    private final MessageHandler discarding = this::onDiscard;

    /** The recording runs until this goes false. */
    private volatile boolean running = true;

    /**
     * Why the recording stopped, or null while it has not. Set once; the application runs on and the recording only drops what it is given from then on.
     */
    private volatile String stoppedBecause;

    /** Set last, after the store is closed, so a stop can wait for all of it. */
    private volatile boolean storeClosed;

    /** What made closing the store throw, kept so {@link #closed()} can rethrow it to a waiter. */
    private volatile Throwable closeFailure;

    /** The producer position when {@link #running} was seen false, or -1 while it runs. */
    private long stopAt = -1L;

    /**
     * Where the current read began, so the handler can tell each record's position. Written before the read and read only from its handler, within the same turn.
     */
    private long readFrom;
    /**
     * The slot of readFrom within the ring. The mask works only because the capacity is a power of
     * two.
     */
    private int readFromIndex;

    /** Read from other threads. */
    private volatile long publishedLines;
    private volatile long drainedLines;
    private volatile long heldClaims;
    private volatile long heldNanos;
    private volatile long unknownBytes;

    /** Lines drained, counted on this thread only. */
    private long drained;

    /** How often a flush ran, and how long the flushes took in total. */
    private long flushes;

    private long flushNanos;

    /** Where on the spin, yield, park ladder the current stall stands. */
    private int idleTurns;

    /** The park the current stall is on; doubled per park, reset with any work. */
    private long parkNanos = FIRST_PARK_NANOS;

    Journaller(
            ManyToOneRingBuffer ring,
            StoreWriter writer,
            long flushIntervalNanos,
            long closeWaitNanos,
            LongSupplier nanoTime,
            Runnable beforeFlush,
            Runnable afterFlush,
            Runnable atStart,
            DiskReserve disk,
            Messages messages
    ) {
        this.ring = ring;
        this.writer = writer;
        this.flushIntervalNanos = flushIntervalNanos;
        this.closeWaitNanos = closeWaitNanos;
        this.nanoTime = nanoTime;
        this.beforeFlush = beforeFlush;
        this.afterFlush = afterFlush;
        this.atStart = atStart;
        this.disk = disk;
        this.messages = messages;
    }

    @Override
    public void run() {
        try {
            // This is inside the try, so a throwing start hook stops the recording instead of
            // killing the thread.
            atStart.run();

            drain();
        } catch (Throwable second) {
            // a failure in the recording's own machinery stops the recording, not the application
            stopRecording("an error on the journaller's thread: " + second);
        }

        // Only a stopped recording keeps reading, dropping lines until stop(). A normal stop has
        // already read to its stop position.
        if (stoppedBecause != null) {
            discard();
        }

        try {
            // on every path out, whatever ended the run
            closeStore();

            // This is set only when closing succeeds. On failure closeFailure is set instead, so
            // closed() rethrows rather than waiting for ever.
            storeClosed = true;
        } catch (Throwable e) {
            // kept for closed() to rethrow to whoever waits on the close
            closeFailure = e;
        }
    }

    private void drain() {
        long flushedAt = nanoTime.getAsLong();
        long touchedAt = flushedAt;
        // watchedAt is the time of the previous turn, used to measure how long each turn took
        // while a claim is waited on.
        long watchedAt = flushedAt;
        long waitingAt = -1L;
        long heldSince = 0L;
        boolean stalled = false;
        long giveUpAt = 0L;

        // a run starting on an already full disk stops before the first read
        String full = (disk != null) ? disk.check(flushedAt) : null;

        if (full != null) {
            stopRecording(full);

            return;
        }

        while (true) {
            // The stopAt test makes this run only once: the first turn after running is seen
            // false.
            if (stopAt < 0L && !running) {
                // first turn after the stop: read up to where the producer stands now, and wait at most closeWaitNanos for it
                stopAt = ring.producerPosition();
                giveUpAt = nanoTime.getAsLong() + closeWaitNanos;
            }

            // before the stop every record is read; after it, only the records in front of the stop position
            int read = (stopAt < 0L) ? ring.read(handler, DRAIN_LIMIT) : readBeforeStop();

            // The volatile is written only after progress, so an idle turn costs no volatile
            // store.
            if (read > 0) {
                drainedLines = drained;
            }

            if (stopAt >= 0L && ring.consumerPosition() >= stopAt) {
                break;
            }

            long now = nanoTime.getAsLong();

            // Elapsed times are taken as differences, so a wrap of the nanosecond clock does not
            // break the comparison.
            if (now - flushedAt >= flushIntervalNanos) {
                flush();

                flushedAt = now;
            }

            // now and then, check the store's files are still there and touch the header
            if (now - touchedAt >= TOUCH_NANOS) {
                String gone = writer.filesGone();

                if (gone != null) {
                    stopRecording(gone);

                    return;
                }

                writer.touchHeader();

                touchedAt = now;
            }

            if (disk != null) {
                full = disk.check(now);

                if (full != null) {
                    stopRecording(full);

                    return;
                }
            }

            if (read > 0) {
                waitingAt = -1L;
                idleTurns = 0;
                parkNanos = FIRST_PARK_NANOS;
            } else {
                // The lines below are reached only after a pass that read nothing.
                if (ring.size() > 0) {
                    // records are in the ring but none could be read: a claim not yet committed. Time how long the head stays on it.
                    long consumerAt = ring.consumerPosition();

                    // A new head position means a different claim, so the timing starts over.
                    if (consumerAt != waitingAt) {
                        waitingAt = consumerAt;
                        heldSince = 0L;
                        stalled = false;
                    }

                    long section = now - watchedAt;

                    // For example, with the head stuck, turns of 2 ms each add 2 ms. A 200 ms turn
                    // is skipped as a pause.
                    if (section < LONGEST_TURN_NANOS) {
                        if (stalled) {
                            heldNanos += section;
                        }

                        heldSince += section;
                    }

                    // The claim is counted once. After that, each turn's time goes into heldNanos
                    // directly.
                    if (!stalled && heldSince > HELD_CLAIM_NANOS) {
                        stalled = true;

                        noteHeld(heldSince);
                    }

                    // This is reached only when the ring is not empty. An empty ring means the
                    // consumer is at the producer, which is at or past stopAt, so the earlier
                    // break has already fired.
                    if (stopAt >= 0L && now - giveUpAt >= 0L) {
                        // the close wait ran out: count what is left and give up on it
                        dropUnread(now - giveUpAt + closeWaitNanos);

                        break;
                    }
                } else {
                    // Clearing this makes the next claim found be timed from zero.
                    waitingAt = -1L;
                }

                idle();
            }

            watchedAt = now;
        }

        // Reached only through a break: the stop position was reached or the close wait ran out.
        // The final flush writes what was read.
        drainedLines = drained;

        flush();
    }

    /**
     * The rest of a recording that stopped: read and drop records until {@link #stop()} is called, writing nothing. The after-flush hook still runs on the cadence; a line found here is counted dropped.
     */
    private void discard() {
        // Only the after-flush hook runs on the cadence here. Nothing is written, so there is
        // nothing to flush.
        long flushedAt = nanoTime.getAsLong();

        while (running) {
            int read = ring.read(discarding, DRAIN_LIMIT);

            drainedLines = drained;

            long now = nanoTime.getAsLong();

            if (now - flushedAt >= flushIntervalNanos) {
                flushedAt = now;
                afterFlushQuietly();
            }

            if (read > 0) {
                idleTurns = 0;
                parkNanos = FIRST_PARK_NANOS;
            } else {
                idle();
            }
        }
    }

    private void onDiscard(int msgTypeId, MutableDirectBuffer buffer, int index, int length) {
        // a thread's name is not a line
        if (msgTypeId == LogEngine.THREAD_NAME_RECORD) {
            return;
        }

        drained++;

        // The writer counts each dropped line.
        writer.drop(1);
    }

    /**
     * Stops the recording and says so, once. Called from the journaller's own thread.
     */
    private void stopRecording(String because) {
        // The first reason wins and later ones are ignored. Only this thread calls this method, so
        // the check-then-set is not raced.
        if (stoppedBecause != null) {
            return;
        }

        stoppedBecause = because;

        messages.line(
                "the recording has stopped: " + because + ". It reads to its last publish; lines logged from now on are not stored, and the application carries on."
        );
    }

    /** Why the recording stopped, or null while it has not. */
    String stoppedBecause() {
        return stoppedBecause;
    }

    /**
     * Counts a claim that has held the ring past {@link #HELD_CLAIM_NANOS}, with the time already waited on it. Only the first one is reported.
     */
    private void noteHeld(long since) {
        heldClaims++;
        heldNanos += since;

        if (heldClaims == 1) {
            messages.line(
                    "a call has held the ring for over a second without committing its line; "
                            + "the journaller waits for it, and lines that find the ring full meanwhile are dropped and counted."
            );
        }
    }

    /**
     * One bite, stopped at the stop position so nothing published after the stop is read.
     */
    private int readBeforeStop() {
        readFrom = ring.consumerPosition();
        // For example, with readFrom 1056 and a capacity of 512, readFromIndex is 32.
        readFromIndex = (int) (readFrom & (ring.capacity() - 1));

        return ring.controlledRead(beforeStop, DRAIN_LIMIT);
    }

    private ControlledMessageHandler.Action onRecordBeforeStop(int msgTypeId, MutableDirectBuffer buffer, int index, int length) {
        // the record's position in the ring's position space; its header is 8 bytes before the message
        long position = readFrom + (index - RecordDescriptor.HEADER_LENGTH - readFromIndex);

        if (position >= stopAt) {
            // ABORT leaves this record unconsumed, so the consumer position stops before stopAt.
            return ControlledMessageHandler.Action.ABORT;
        }

        onRecord(msgTypeId, buffer, index, length);

        return ControlledMessageHandler.Action.CONTINUE;
    }

    /**
     * Walks the records between the consumer and the stop position that were never read, counts the lines among them as dropped, and keeps the bytes past the last record it could walk as unknown.
     */
    private void dropUnread(long waited) {
        final AtomicBuffer buffer = ring.buffer();
        final int capacity = ring.capacity();

        int lines = 0;
        long position = ring.consumerPosition();

        while (position < stopAt) {
            final int index = (int) (position & (capacity - 1));
            // A negative length is a claim whose commit has not landed yet.
            final int length = buffer.getIntVolatile(RecordDescriptor.lengthOffset(index));
            final long advance = extent(length, index, capacity, stopAt - position);

            if (advance < 0L) {
                // no record can be walked from here
                break;
            }

            final int typeOffset = RecordDescriptor.typeOffset(index);
            final int type = buffer.getIntVolatile(typeOffset);

            if (length < 0 && type == 0) {
                // a claim with no type written yet: nothing past it can be counted
                break;
            }

            // Padding, thread names and records already marked counted, including those marked COUNTED_AT_CLOSE,
            // are walked over without counting.
            if (type > 0 && type != LogEngine.THREAD_NAME_RECORD) {
                // a committed line counts as it is; an uncommitted one counts only if this thread marks it first
                final boolean abandoned = length > 0 || buffer.compareAndSetInt(typeOffset, type, COUNTED_AT_CLOSE);

                if (abandoned) {
                    lines++;
                }
            }

            position += advance;
        }

        // These are the bytes from the first record that could not be walked up to the stop. For
        // example, with stopAt 4096 and position 4000, the result is 96.
        unknownBytes = stopAt - position;

        writer.drop(lines);

        messages.line(
                "closed after waiting " + TimeUnit.NANOSECONDS.toMillis(waited) + " ms for a line claimed but not committed; "
                        + lines
                        + " lines from it on are counted dropped, and "
                        + unknownBytes
                        + " bytes claimed after them hold lines that cannot "
                        + "be counted."
        );
    }

    /**
     * The record's size aligned to 8 bytes, or -1 when it is shorter than a header or would run past the stop or the end of the ring. A negative length is a claim not yet committed and is walked by its size.
     */
    private static long extent(int length, int index, int capacity, long remaining) {
        final long size = Math.abs((long) length);

        if (size < RecordDescriptor.HEADER_LENGTH) {
            return -1L;
        }

        // For example, a length of 13 gives 16, and a length of -20 (uncommitted) gives 24.
        final long aligned = (size + 8L - 1L) & ~7L;

        // A record past the stop or the ring's end means the length cannot be trusted, so the walk
        // stops.
        return (aligned > remaining || index + aligned > capacity) ? -1L : aligned;
    }

    private void idle() {
        // Turns 1 to 10 spin and turns 11 to 15 yield. From turn 16 on it parks for 1, 2, 4, ...
        // µs, up to a cap of 1 ms.
        idleTurns++;

        if (idleTurns <= IDLE_SPINS) {
            LaterJava.onSpinWait();
        } else if (idleTurns <= IDLE_SPINS + IDLE_YIELDS) {
            Thread.yield();
        } else {
            LockSupport.parkNanos(parkNanos);

            // The park doubles until it is capped: ...512 µs, then 1000 µs rather than 1024.
            parkNanos = Math.min(parkNanos * 2L, LONGEST_PARK_NANOS);
        }
    }

    private void onRecord(int msgTypeId, MutableDirectBuffer buffer, int index, int length) {
        // a thread's name is handed to the writer too, but is not counted as a line
        writer.append(msgTypeId, buffer, index, length);

        if (msgTypeId != LogEngine.THREAD_NAME_RECORD) {
            drained++;
        }
    }

    private void flush() {
        beforeFlush.run();

        // The flush time is measured on the system clock, not on the nanoTime supplier.
        long started = System.nanoTime();

        writer.flush();

        flushNanos += System.nanoTime() - started;
        flushes++;

        // only once the bytes are down: what a waiter wakes on, not what was appended
        publishedLines = writer.nextSequence();

        afterFlushQuietly();
    }

    /** Runs the after-flush hook, ignoring what it throws. */
    private void afterFlushQuietly() {
        try {
            afterFlush.run();
        } catch (RuntimeException e) {
            // the hook runs again after the next flush
        }
    }

    long publishedLines() {
        return publishedLines;
    }

    /**
     * Whether a waiter for this many lines can stop waiting: they are published, the recording has stopped, or the store is full and everything it took before filling is published.
     */
    boolean published(long lines) {
        long published = publishedLines;

        // Once the store is full, lines past linesWhenFull will never be published, so the waiter
        // is released when everything before them is.
        return (published >= lines)
                || stoppedBecause != null
                || (writer.full() && published >= writer.linesWhenFull());
    }

    long drainedLines() {
        return drainedLines;
    }

    long heldClaims() {
        return heldClaims;
    }

    long heldNanos() {
        return heldNanos;
    }

    long unknownBytes() {
        return unknownBytes;
    }

    void stop() {
        running = false;
    }

    private void closeStore() {
        if (stoppedBecause != null) {
            // A stopped recording releases the store's handles instead of closing it, since its
            // files may be gone or its disk full.
            writer.release();

            return;
        }

        writer.close();
    }

    /** Whether the store has been closed; rethrows what made closing it fail. */
    boolean closed() {
        if (storeClosed) {
            return true;
        }

        Throwable failure = closeFailure;

        // Unchecked throwables are rethrown as they are. Anything else is wrapped, since closed()
        // declares no checked exceptions.
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure != null) {
            throw new IllegalStateException("the store could not close", failure);
        }

        return false;
    }

    Stats stats() {
        // Each array's entries go to the Stats fields in the order of the constructor's
        // parameters.
        long[] seal = writer.sealStats();
        long[] checkpoints = writer.checkpointStats();
        long[] index = writer.indexStats();

        return new Stats(
                drained,
                flushes,
                heldClaims,
                heldNanos,
                unknownBytes,
                flushNanos,
                writer.bytesWritten(),
                writer.blocks(),
                seal[0],
                seal[1],
                seal[2],
                seal[3],
                checkpoints[0],
                checkpoints[1],
                index[0],
                index[1],
                index[2],
                writer.rollNanos(),
                writer.rollPhases()
        );
    }

    /** Counters of the journaller and its store writer. */
    public static final class Stats {
        private final long drained;
        private final long flushes;
        private final long heldClaims;
        private final long heldNanos;
        private final long unknownBytes;
        private final long flushNanos;
        private final long bytesWritten;
        private final long blocks;
        private final long sealNanos;
        private final long sealedRows;
        private final long sealedRawBytes;
        private final long sealedStoredBytes;
        private final long checkpoints;
        private final long checkpointNanos;
        private final long indexSealNanos;
        private final long indexBlocks;
        private final long indexBytes;
        private final long[] rollNanos;
        private final long[] rollPhases;

        Stats(
                long drained,
                long flushes,
                long heldClaims,
                long heldNanos,
                long unknownBytes,
                long flushNanos,
                long bytesWritten,
                long blocks,
                long sealNanos,
                long sealedRows,
                long sealedRawBytes,
                long sealedStoredBytes,
                long checkpoints,
                long checkpointNanos,
                long indexSealNanos,
                long indexBlocks,
                long indexBytes,
                long[] rollNanos,
                long[] rollPhases
        ) {
            this.drained = drained;
            this.flushes = flushes;
            this.heldClaims = heldClaims;
            this.heldNanos = heldNanos;
            this.unknownBytes = unknownBytes;
            this.flushNanos = flushNanos;
            this.bytesWritten = bytesWritten;
            this.blocks = blocks;
            this.sealNanos = sealNanos;
            this.sealedRows = sealedRows;
            this.sealedRawBytes = sealedRawBytes;
            this.sealedStoredBytes = sealedStoredBytes;
            this.checkpoints = checkpoints;
            this.checkpointNanos = checkpointNanos;
            this.indexSealNanos = indexSealNanos;
            this.indexBlocks = indexBlocks;
            this.indexBytes = indexBytes;
            this.rollNanos = rollNanos;
            this.rollPhases = rollPhases;
        }

        public long drained() {
            return drained;
        }

        public long flushes() {
            return flushes;
        }

        public long heldClaims() {
            return heldClaims;
        }

        public long heldNanos() {
            return heldNanos;
        }

        public long unknownBytes() {
            return unknownBytes;
        }

        public long flushNanos() {
            return flushNanos;
        }

        public long bytesWritten() {
            return bytesWritten;
        }

        public long blocks() {
            return blocks;
        }

        public long sealNanos() {
            return sealNanos;
        }

        public long sealedRows() {
            return sealedRows;
        }

        public long sealedRawBytes() {
            return sealedRawBytes;
        }

        public long sealedStoredBytes() {
            return sealedStoredBytes;
        }

        public long checkpoints() {
            return checkpoints;
        }

        public long checkpointNanos() {
            return checkpointNanos;
        }

        public long indexSealNanos() {
            return indexSealNanos;
        }

        public long indexBlocks() {
            return indexBlocks;
        }

        public long indexBytes() {
            return indexBytes;
        }

        public long[] rollNanos() {
            return rollNanos;
        }

        public long[] rollPhases() {
            return rollPhases;
        }
    }
}
