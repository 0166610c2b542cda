package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.agrona.BufferUtil;
import org.agrona.concurrent.AtomicBuffer;
import org.agrona.concurrent.OffsetEpochNanoClock;
import org.agrona.concurrent.UnsafeBuffer;
import org.agrona.concurrent.ringbuffer.ManyToOneRingBuffer;
import org.agrona.concurrent.ringbuffer.RecordDescriptor;
import org.agrona.concurrent.ringbuffer.RingBufferDescriptor;
import org.daltatra.logs.internal.settings.Messages;

/** The store's writer: it owns the ring, the template flags, the catalogue and the journaller. */
public final class LogEngine implements AutoCloseable {
    /** The offset of a record's time. */
    public static final int RECORD_TIME = 0;
    /** The offset of the thread that claimed the record. */
    public static final int RECORD_THREAD = 8;
    /** Where a record's own fields begin. */
    public static final int RECORD_FIELDS = 16;
    /** No template id reaches this. */
    public static final int MAX_TEMPLATES = 0x7FFF;
    /** A frame type that is not a template id: the line that tells the journaller a thread's name. */
    public static final int THREAD_NAME_RECORD = 0x7FFF;
    /** A frame type outside the template ids. */
    public static final int NULLS_RECORD = 0x1_0000;
    /** The longest a thread's name may be, in bytes once encoded. */
    public static final int MAX_THREAD_NAME = 255;
    /**
     * Name of the thread the constructor starts to run the journaller.
     */
    public static final String JOURNALLER_THREAD = "daltatra-journaller";
    /** The logger the engine's own templates are named under. */
    public static final String DALTATRA_LOGGER = "daltatra";


    /** The flag array's stride: one volatile int per 64 bytes, so no two ids share a cache line. */
    private static final int FLAG_STRIDE = 64;
    private final ManyToOneRingBuffer ring;
    private final AtomicBuffer ringBuffer;
    private final UnsafeBuffer flags;
    /**
     * Counts lost lines: frames that did not fit, aborted frames and calls to discard.
     */
    private final AtomicLong dropped = new AtomicLong();
    private final OffsetEpochNanoClock clock = new OffsetEpochNanoClock();
    private final Journaller journaller;
    private final Thread journallerThread;
    /** Guards {@link #closeStarted}. */
    private final Object closeLock = new Object();
    /** Whether a close has begun. The journaller is stopped once. */
    private boolean closeStarted;


    private final Path root;
    private final StoreWriter writer;
    /**
     * Replaced, never changed in place, by register. Volatile, so readers and the writer's
     * supplier see the newest catalogue without taking the lock.
     */
    private volatile TemplateCatalogue catalogue;
    private final TemplateCatalogue.CodeSpaces codeSpaces = new TemplateCatalogue.CodeSpaces();
    /**
     * Every template name in use, so a run-time registration never reuses one.
     */
    private final Set<String> names = new HashSet<>();
    /** Template prefixes already taken, by the logger that took them: a logger's simple name when that is free, and its full name otherwise. */
    private final Map<String, String> prefixes = new HashMap<>();
    /**
     * Set for a thread only once its name frame is committed, so a thread whose name did not fit
     * in the ring sends it again on its next call. It belongs to this engine, so a second engine
     * is told the name anew.
     */
    private final ThreadLocal<Boolean> named = new ThreadLocal<>();

    /**
     * Enables every catalogue template before the journaller starts. The journaller then runs on a
     * daemon thread, so an engine that is never closed does not keep the JVM running.
     */
    private LogEngine(Path root, TemplateCatalogue catalogue, Config config, Path recordings, Memory memory, DiskReserve disk) {
        this.root = root;
        this.catalogue = catalogue;
        ringBuffer = memory.ring;
        ring = new ManyToOneRingBuffer(ringBuffer);
        flags = memory.flags;
        for (Template template : catalogue.templates()) {
            codeSpaces.number(template);
            names.add(template.name());
            enable(template.id(), true);
        }
        RollPolicy roll = config.roll != null ? config.roll : RollPolicy.NONE;
        // Copied, so groupings added to the config after the engine opens do not reach the writer.
        Map<String, Grouping> groups = Collections.unmodifiableMap(new HashMap<>(config.groups));
        int retentionHours = config.retentionHours;
        Messages messages = config.messages;
        // Retention runs only for a run under a recordings directory with a positive number of
        // hours. Otherwise the journaller's start hook does nothing.
        Runnable atStart = recordings == null || retentionHours <= 0
            ? Config::nothing : () -> Retention.run(recordings, retentionHours, root, messages);
        // The writer gets the opening catalogue and a supplier of the current one, so it also sees
        // templates registered later.
        writer = new StoreWriter(root, catalogue, () -> this.catalogue, dropped, config.compress, config.textWindow,
            config.checkpoints, roll, groups, this::registerLostLines, messages);
        journaller = new Journaller(ring, writer, config.flushIntervalNanos, config.closeWaitNanos, config.nanoClock,
            config.beforeFlush, config.afterFlush, atStart, disk, messages);
        journallerThread = new Thread(journaller, JOURNALLER_THREAD);
        journallerThread.setDaemon(true);
        journallerThread.start();
    }

    /** Checks the disk reserve once, as a run begins: when the volume is too full even after retention, no recording is made. */
    private static DiskReserve reserveAtStart(Path folder, Config config, Path recordings) {
        // A negative reserve turns the check off, and the journaller gets no reserve.
        if (config.diskReserveMb < 0) {
            return null;
        }
        DiskReserve disk = config.diskSpace != null
            ? new DiskReserve(config.diskSpace, config.diskBytes, config.diskReserveMb, config.messages)
            : DiskReserve.of(folder, config.diskReserveMb, config.messages);
        String full = disk.full();
        // When the volume is full, retention gets one chance to free space before the check is
        // made again. It is passed no run directory, since openRun calls this before the run's
        // directory is created.
        if (full != null && recordings != null && config.retentionHours > 0) {
            Retention.run(recordings, config.retentionHours, null, config.messages);
            full = disk.full();
        }
        if (full != null) {
            throw new IllegalStateException(full + ", so no recording is made");
        }
        return disk;
    }

    /** The engine's memory: the ring and the template flags. */
    private static final class Memory {

        private final UnsafeBuffer ring;
        private final UnsafeBuffer flags;

        private Memory(Config config) {
            // Ring capacity plus the trailer Agrona keeps its counters in, aligned to 64 bytes.
            // The capacity must be a power of two, which ringBytes enforces.
            ring = new UnsafeBuffer(BufferUtil.allocateDirectAligned(config.ringBytes + RingBufferDescriptor.TRAILER_LENGTH, FLAG_STRIDE));
            // One 64-byte slot for each id from 0 to 0x7FFE: 32767 * 64 = 2,097,088 bytes. Direct
            // buffers start zeroed, so every template is off until enabled.
            flags = new UnsafeBuffer(ByteBuffer.allocateDirect(FLAG_STRIDE * MAX_TEMPLATES));
        }
    }

    public static LogEngine open(Path root, TemplateCatalogue catalogue, Config config) {
        StoreLayout.requireLittleEndian();
        Memory memory = new Memory(config);
        try {
            Files.createDirectories(root);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // A plain open has no recordings directory, so retention never runs.
        return open(root, catalogue, config, null, memory, reserveAtStart(root, config, null));
    }

    private static LogEngine open(Path root, TemplateCatalogue catalogue, Config config, Path recordings, Memory memory, DiskReserve disk) {
        try {
            // The catalogue is on disk before the journaller starts writing lines.
            catalogue.write(StoreLayout.catalogue(root));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return new LogEngine(root, catalogue, config, recordings, memory, disk);
    }

    /** Opens an engine that writes its run into a directory under {@code recordings}, named for when it opened. */
    public static LogEngine openRun(Path recordings, TemplateCatalogue catalogue, Config config) {
        // Wall-clock milliseconds scaled to nanoseconds, so two runs opened in the same
        // millisecond get the same directory name. multiplyExact throws rather than wrap.
        return openRun(recordings, catalogue, config, Math.multiplyExact(System.currentTimeMillis(), 1_000_000L));
    }

    /** Opens a run's directory named for {@code startNanos}. */
    static LogEngine openRun(Path recordings, TemplateCatalogue catalogue, Config config, long startNanos) {
        StoreLayout.requireLittleEndian();
        Memory memory = new Memory(config);
        Path root = recordings.resolve(StoreLayout.timeName(startNanos));
        DiskReserve disk;
        try {
            Files.createDirectories(recordings);
            // The reserve is checked after the recordings directory exists but before this run's
            // directory does, so retention cannot see the new run.
            disk = reserveAtStart(recordings, config, recordings);
            // createDirectory, unlike createDirectories, fails when the directory exists; that is
            // how a name clash is detected.
            Files.createDirectory(root);
        } catch (FileAlreadyExistsException taken) {
            throw new IllegalStateException("a run of this process started in the same millisecond: " + root + " exists already",
                taken);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return open(root, catalogue, config, recordings, memory, disk);
    }

    /** The directory this engine writes into. */
    public Path root() { return root; }

    /** The catalogue as it stands now, with the templates registered since the engine opened. */
    public TemplateCatalogue catalogue() {
        return catalogue;
    }

    /**
     * Registers a template after the engine opened, under the next id up.
     *
     * @return the registered template, or {@code null} when the ids are all taken.
     */
    public Template register(String name, String text, FieldType... types) {
        return register(name, text, false, types);
    }

    /** As {@link #register(String, String, FieldType[])}, declaring whether the fields may be {@code null}. */
    public Template register(String name, String text, boolean nullable, FieldType... types) {
        // The highest id a template may take here is 0x7FFE.
        return register(name, MAX_TEMPLATES - 1, (id, free) -> new Template(id, free, text, nullable, types));
    }

    /** Registers a template with a logger, a level, a format and the fixed text between its fields. */
    public Template register(String name, String logger, String level, String format,
            String[] fixedText, String[] fieldNames, boolean nullable, FieldType... types) {
        return register(name, logger, level, format, fixedText, fieldNames, nullable, MAX_TEMPLATES - 1, types);
    }

    /**
     * As above, but with no id above highestId; returns null when the next id would exceed it.
     */
    public Template register(String name, String logger, String level, String format,
            String[] fixedText, String[] fieldNames, boolean nullable, int highestId, FieldType... types) {
        return register(name, highestId,
            (id, free) -> new Template(id, free, logger, level, format, fixedText, fieldNames, types, nullable));
    }

    /**
     * Synchronized, so ids, names and code spaces are handed out one registration at a time;
     * readers take the catalogue without the lock. Ids run up from the catalogue's highest: with
     * maxId 0x7FFE the next id would be 0x7FFF, so null is returned.
     */
    private synchronized Template register(String name, int highestId, Maker maker) {
        TemplateCatalogue current = catalogue;
        int id = current.maxId() + 1;
        // 0x7FFF is the thread-name frame's type, so no template takes it.
        if (id >= MAX_TEMPLATES || id > highestId) {
            return null;
        }
        // A taken name gets the first free suffix: name_2, then name_3, and so on.
        String free = name;
        for (int suffix = 2; names.contains(free); suffix++) {
            free = name + "_" + suffix;
        }
        Template template = maker.make(id, free);
        // Checked before names, code spaces or flags change, so a rejected template leaves them
        // untouched.
        for (int field = 0; field < template.fieldCount(); field++) {
            if (template.fieldType(field).isSymbol()) {
                throw new IllegalArgumentException("templates registered at run time take no symbol fields");
            }
        }
        // The numbered template is the one kept and published.
        template = codeSpaces.number(template);
        TemplateCatalogue next = current.plus(template);
        names.add(template.name());
        // Enabled before the catalogue is published.
        enable(id, true);
        catalogue = next;
        return template;
    }

    /** The engine's own template reporting a record that did not match its template. */
    private Template registerLostLines() {
        String logger = DALTATRA_LOGGER;
        String level = "WARN";
        String format = "Lost a line: a record of type {} and {} bytes did not match its template";
        Template template = register(templatePrefix(logger, level) + ".lost", logger, level, format,
            new String[] { "Lost a line: a record of type ", " and ", " bytes did not match its template" },
            new String[] { "type", "bytes" }, false, MAX_TEMPLATES - 1,
            FieldType.LONG, FieldType.LONG);
        return template;
    }

    /** The name prefix of a template logged under {@code level}: the logger's simple name when that is free, and its full name otherwise, so two loggers that share a simple name get templates of their own. */
    public synchronized String templatePrefix(String loggerName, String level) {
        // Characters other than letters, digits and underscores become underscores; Outer$Inner
        // gives Outer_Inner.
        String simple = loggerName.substring(loggerName.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9_]", "_");
        String holder = prefixes.putIfAbsent(simple, loggerName);
        if (holder == null || holder.equals(loggerName)) {
            return simple + "." + level;
        }
        String full = loggerName.replaceAll("[^A-Za-z0-9_.]", "_");
        String name = full;
        for (int suffix = 2; (holder = prefixes.putIfAbsent(name, loggerName)) != null && !holder.equals(loggerName); suffix++) {
            name = full + "_" + suffix;
        }
        return name + "." + level;
    }

    /** Names the calling thread to the journaller, once per thread, and returns the number it stamps into every line it claims. */
    public int thread(Thread current) {
        int id = (int) current.getId();
        if (named.get() != null) {
            return id;
        }
        String name = current.getName();
        // The name is cut to the characters whose encoding fits in 255 bytes, so its length fits
        // the two-byte field.
        int length = Utf8.charsFitting(name, name.length(), MAX_THREAD_NAME);
        int bytes = Utf8.encodedLength(name, length);
        // Frame layout: time, thread id at 8, then at 16 a two-byte length and the UTF-8 name. A
        // 4-byte name takes 16 + 2 + 4 = 22 bytes. A full ring here counts no drop.
        int at = ring.tryClaim(THREAD_NAME_RECORD, RECORD_FIELDS + 2 + bytes);
        if (at >= 0) {
            try {
                ringBuffer.putLong(at + RECORD_TIME, 0);
                ringBuffer.putInt(at + RECORD_THREAD, id);
                ringBuffer.putShort(at + RECORD_FIELDS, (short) bytes);
                Utf8.encode(ringBuffer, at + RECORD_FIELDS + 2, name, length, bytes);
            } catch (Throwable failure) {
                ring.abort(at);
                throw failure;
            }
            ring.commit(at);
            named.set(Boolean.TRUE);
        }
        return id;
    }

    /** Whether lines of this template are logged. */
    public boolean enabled(int templateId) {
        // templateId must lie in [0, 0x7FFE]. Each id reads its own 64-byte slot, so id 3 is at
        // byte 192.
        return flags.getIntVolatile(templateId * FLAG_STRIDE) != 0;
    }

    /** Switches a template on or off. */
    public void enable(int templateId, boolean on) {
        flags.putIntVolatile(templateId * FLAG_STRIDE, on ? 1 : 0);
    }

    public interface RecordWriter<S> {
        void write(AtomicBuffer buffer, int index, S source);
    }

    /** Claims a frame, lets the callback write it, and commits it; a frame that does not fit is dropped and counted. */
    public <S> boolean write(int recordType, int recordBytes, RecordWriter<S> record, S source) {
        int index = claim(recordType, recordBytes);
        if (index < 0) {
            return false;
        }
        try {
            record.write(ringBuffer, index, source);
        } catch (Throwable failure) {
            abort(index);
            throw failure;
        }
        ring.commit(index);
        return true;
    }

    /** The first half of the split write: claim the frame here, write through {@link #ringBuffer()}, and finish with {@link #commit} or {@link #abort}. A frame that does not fit counts as dropped. */
    public int claim(int recordType, int recordBytes) {
        int index = ring.tryClaim(recordType, recordBytes);
        if (index < 0) {
            dropped.incrementAndGet();
            return -1;
        }
        return index;
    }

    /** As {@link #claim}, but a frame that does not fit does not count a drop. */
    public int tryClaim(int recordType, int recordBytes) {
        int index = ring.tryClaim(recordType, recordBytes);
        // Any negative result from the ring is returned as -1.
        return index < 0 ? -1 : index;
    }

    /** The shared buffer a {@link #claim} hands back an index into. */
    public AtomicBuffer ringBuffer() {
        return ringBuffer;
    }

    /** Commits a claimed frame, publishing it to the journaller. */
    public void commit(int index) {
        ring.commit(index);
    }

    /** Aborts a claimed frame, counted as a dropped line. */
    public void abort(int index) {
        // The index handed out points past the 8-byte record header, which starts 8 bytes before
        // it.
        int recordIndex = index - RecordDescriptor.HEADER_LENGTH;
        if (recordIndex < 0 || recordIndex > ring.capacity() - RecordDescriptor.HEADER_LENGTH) {
            throw new IllegalArgumentException("invalid message index " + index);
        }
        // While a record is claimed its length is negative; a non-negative length means it was
        // already committed or aborted.
        if (ringBuffer.getIntVolatile(RecordDescriptor.lengthOffset(recordIndex)) >= 0) {
            throw new IllegalStateException("claimed space previously committed or aborted");
        }
        // Only a frame whose type still holds (not -2) is taken back, by a CAS to -1, so it is aborted and counted at most once.
        int typeAt = RecordDescriptor.typeOffset(recordIndex);
        int type = ringBuffer.getIntVolatile(typeAt);
        if (type != -2 && ringBuffer.compareAndSetInt(typeAt, type, -1)) {
            ring.abort(index);
            dropped.incrementAndGet();
        }
    }

    /** The engine's clock, in nanoseconds. */
    public long time() {
        // Nanoseconds since the epoch, from the engine's offset clock.
        return clock.nanoTime();
    }

    /** Counts a dropped line. */
    public void discard() {
        dropped.incrementAndGet();
    }

    /** Lines dropped. */
    public long droppedLines() {
        return dropped.get();
    }

    /** Lines the journaller has published. */
    public long publishedLines() {
        return journaller.publishedLines();
    }

    /** Lines stored for one template. */
    public long storedLines(int templateId) {
        return writer.storedLines(templateId);
    }

    /** Lines the journaller has drained. */
    public long drainedLines() {
        return journaller.drainedLines();
    }

    /** Bytes waiting in the ring. */
    public long ringBacklog() {
        return ring.size();
    }

    /** The id of the journaller's thread. */
    public long journallerThreadId() {
        return journallerThread.getId();
    }

    /** The ring's largest record. */
    public int maxRecordBytes() {
        return ring.maxMsgLength();
    }

    /** The journaller's held claims. */
    public long heldClaims() {
        return journaller.heldClaims();
    }

    /** The time the journaller's claims have been held, in nanoseconds. */
    public long heldClaimNanos() {
        return journaller.heldNanos();
    }

    /** Why the journaller has stopped, or null while it runs and once a close has begun. */
    public String stoppedBecause() {
        String why = journaller.stoppedBecause();
        if (why != null) {
            return why;
        }
        // A thread that ended after close began is expected, so it is not reported.
        synchronized (closeLock) {
            if (closeStarted) {
                return null;
            }
        }
        return journallerThread.isAlive() ? null : "the journaller's thread has ended";
    }

    /** Spins until the journaller reports {@code lines} published, or its thread has ended. */
    public void awaitPublished(long lines) {
        // No deadline: this returns only when the count is reached or the journaller's thread has
        // ended.
        while (!journaller.published(lines) && journallerThread.isAlive()) {
            LaterJava.onSpinWait();
        }
    }

    /** The journaller's own counters. */
    public Journaller.Stats journallerStats() {
        return journaller.stats();
    }

    /** Stops the journaller and waits for its thread to end. */
    @Override
    public void close() {
        // Blocks until the journaller's thread ends, however long that takes; a second close only
        // waits.
        startClose();
        awaitClose(0, false);
    }

    /** As {@link #close()}, but waits no longer than {@code millis}; {@code false} when the thread still runs at the deadline or the journaller did not close. */
    public boolean closeWithin(long millis) {
        // The deadline is taken before stopping, so the stop counts against the budget.
        long deadline = System.nanoTime() + millis * 1_000_000L;
        startClose();
        return awaitClose(deadline, true);
    }

    private void startClose() {
        synchronized (closeLock) {
            // Only the first close, of either kind, stops the journaller.
            if (!closeStarted) {
                closeStarted = true;
                journaller.stop();
            }
        }
    }

    /** Waits for the journaller's thread, against one deadline when bounded; an interrupt does not end the wait and is restored afterwards. */
    private boolean awaitClose(long deadline, boolean bounded) {
        boolean interrupted = false;
        try {
            while (journallerThread.isAlive()) {
                // An unbounded wait has no deadline to pass.
                long left = bounded ? deadline - System.nanoTime() : Long.MAX_VALUE;
                if (left <= 0) {
                    return false;
                }
                try {
                    // Joins in whole milliseconds, at least one, since join(0) waits forever; with
                    // 400,000 ns left it joins for 1 ms.
                    journallerThread.join(bounded ? Math.max(1, left / 1_000_000L) : 0);
                } catch (InterruptedException interruption) {
                    // The interrupt is noted and the wait goes on.
                    interrupted = true;
                }
            }
            // The thread has ended; the result says whether the journaller finished its close.
            return journaller.closed();
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Builds a template under a free id and name. */
    private interface Maker {
        Template make(int id, String name);
    }

    /** Engine parameters. */
    public static final class Config {
        /**
         * One day in milliseconds. 86,400,000 * 1,000,000 is 8.64e13 nanoseconds, well inside a
         * long.
         */
        static final long MOST_MILLIS = 86_400_000L;
        /**
         * 64 MiB, a power of two as the ring needs.
         */
        int ringBytes = 64 * 1024 * 1024;
        long flushIntervalNanos = nanos(Tuning.number("flushMillis", 1000));
        boolean compress = Tuning.flag("compress", false);
        int textWindow = StoreLayout.TEXT_WINDOW;
        Checkpoint.Mode checkpoints = Checkpoint.Mode.configured();
        LongSupplier nanoClock = System::nanoTime;
        long closeWaitNanos = 3_000_000_000L;
        RollPolicy roll;
        Runnable afterFlush = Config::nothing;
        Runnable beforeFlush = Config::nothing;
        private static void nothing() {}
        Messages messages = new Messages();
        /**
         * Negative: no disk reserve is checked.
         */
        long diskReserveMb = -1;
        /**
         * Zero or less keeps all recordings.
         */
        int retentionHours;
        DiskReserve.Space diskSpace;
        long diskBytes;
        /**
         * Read from daltatra.tuning.group when the config is made. group and groups add to it and
         * replace the entry for the same template.
         */
        final Map<String, Grouping> groups = parseGroups(Tuning.text("group", ""));

        /**
         * Parses comma-separated entries of the form template:key+key/field+field. For example,
         * http:method+path/status+bytes groups template http by method and path, keeping status
         * and bytes. An empty value gives an empty map; a malformed entry, or a template named
         * twice, throws.
         */
        public static Map<String, Grouping> parseGroups(String value) {
            Map<String, Grouping> groups = new HashMap<>();
            for (String entry : value.split(",")) {
                if (entry.trim().isEmpty()) {
                    continue;
                }
                int colon = entry.indexOf(':');
                int slash = entry.indexOf('/', colon + 1);
                // Rejects an entry with nothing before the colon, no slash, no key between colon
                // and slash, or nothing after the slash.
                if (colon <= 0 || slash <= colon + 1 || slash == entry.length() - 1) {
                    throw new IllegalArgumentException(
                        "daltatra.tuning.group takes template:key+key/field+field, not " + entry);
                }
                String template = entry.substring(0, colon).trim();
                Grouping grouping = new Grouping(names(entry.substring(colon + 1, slash)), names(entry.substring(slash + 1)));
                if (groups.put(template, grouping) != null) {
                    throw new IllegalArgumentException("daltatra.tuning.group groups template " + template + " twice");
                }
            }
            return groups;
        }

        private static List<String> names(String joined) {
            List<String> names = new ArrayList<>();
            // Each name is trimmed. A doubled plus keeps an empty name: a++b gives a, an empty
            // name, and b.
            for (String name : joined.split("\\+")) {
                names.add(name.trim());
            }
            return names;
        }

        /** Divides a template's lines by a key and selects the fields each group keeps. */
        public Config group(String template, List<String> key, List<String> fields) {
            groups.put(template, new Grouping(key, fields));
            return this;
        }

        /** Adds groupings declared in code, beside the ones read from daltatra.tuning.group. */
        public Config groups(Map<String, Grouping> declared) {
            groups.putAll(declared);
            return this;
        }

        /** Sets the policy by which segments roll. */
        public Config roll(RollPolicy policy) {
            roll = policy;
            return this;
        }

        public Config ringBytes(int bytes) {
            // A power of two has exactly one bit set, as 65536 does.
            if (Integer.bitCount(bytes) != 1) {
                throw new IllegalArgumentException("ring size must be a power of two: " + bytes);
            }
            ringBytes = bytes;
            return this;
        }

        /**
         * Sets the journaller's flush interval.
         *
         * @param millis the interval in milliseconds, clamped into [0, one day].
         */
        public Config flushIntervalMillis(long millis) {
            flushIntervalNanos = nanos(millis);
            return this;
        }

        /** Turns an interval in milliseconds into nanoseconds, clamped into {@code [0, one day]} so the multiplication cannot overflow. */
        private static long nanos(long millis) {
            // 5000 ms gives 5,000,000,000 ns, -1 gives 0, and anything over a day gives one day's
            // worth.
            return Math.max(0, Math.min(millis, MOST_MILLIS)) * 1_000_000L;
        }

        /** Stores the data compressed. Default off. */
        public Config compress(boolean on) {
            compress = on;
            return this;
        }

        /** Sets the text-compression window, in lookups. */
        public Config textWindow(int lookups) {
            textWindow = lookups;
            return this;
        }

        /** Sets the checkpoint mode the writer uses. */
        public Config checkpoints(Checkpoint.Mode mode) {
            checkpoints = mode;
            return this;
        }

        /** Supplies the nano clock the journaller reads. */
        Config nanoClock(LongSupplier clock) {
            nanoClock = clock;
            return this;
        }

        /** Sets how long the journaller waits while closing, in milliseconds. Default three seconds. */
        public Config closeWaitMillis(long millis) {
            // Clamped the same way as the flush interval.
            closeWaitNanos = nanos(millis);
            return this;
        }

        /** Runs an action after each flush. */
        public Config afterFlush(Runnable action) {
            afterFlush = action;
            return this;
        }

        /** Runs an action before each flush. */
        public Config beforeFlush(Runnable action) {
            beforeFlush = action;
            return this;
        }

        /** Sets where the engine's messages go. */
        public Config messages(Messages out) {
            messages = out;
            return this;
        }

        /** Keeps {@code megabytes} free on the volume under the store; negative means no reserve. */
        public Config diskReserveMb(long megabytes) {
            diskReserveMb = megabytes;
            return this;
        }

        /** Deletes recordings older than this many hours when a run starts; zero keeps them. */
        public Config retentionHours(int hours) {
            retentionHours = hours;
            return this;
        }

        /** Overrides the volume accounting with the given space and total bytes. */
        Config diskSpace(DiskReserve.Space space, long totalBytes) {
            diskSpace = space;
            diskBytes = totalBytes;
            return this;
        }
    }
}
