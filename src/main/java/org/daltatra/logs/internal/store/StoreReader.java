package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * Reads one store under a reader lock. Lines are found through slices, each with its own
 * directory, index and data files. The slice list, catalogue and dictionary are refreshed as the
 * store grows, and per-thread buffers and volatile fields let many threads read at once.
 */
public final class StoreReader implements AutoCloseable {

    /** The bit a block window's key sets above the block id. */
    private static final long BLOCK_KEYS = 1099511627776L;

    /** How many open files one slice needs: its data, its batch channel, its index. */
    private static final int HANDLES_PER_SLICE = 3;

    /** Distinct instances, compared by identity, so no field name can stand for them. */
    private static final String TIME_COLUMN = new String("time column");
    private static final String SEQUENCE_COLUMN = new String("sequence column");

    /** Shared lists of every column, by field count. */
    private static final AtomicReferenceArray<int[]> ALL_COLUMNS =
            new AtomicReferenceArray<>(Template.MAX_FIELDS + 1);

    /** Block group layouts kept per reader. */
    private static final int GROUP_PLACES_KEPT = 64;

    /** How many times {@link #view()} tries to read the last line's time. */
    private static final int VIEW_ATTEMPTS = 100;

    public static final String SLICES_UNKNOWN =
            "slices no one can name: this copy's record of the slices it fetched, fetched.txt, is gone";

    private final Path root;
    private volatile TemplateCatalogue catalogue;
    /** Catalogue file size at the last read: an unchanged size skips the parse. */
    private long catalogueBytes;
    private final SegmentedFile header;
    /** This reader's lock on the store. */
    private final ReaderLock lock;
    /** Cached progress of {@link #blocks()}: slots walked and blocks found so far. */
    private long countedSlots;
    private long countedBlocks;
    /** The slice-list revision the cached count was made against. */
    private long countedChanges;
    /** Revisions of the slice list. */
    private long sliceChanges;
    /** The slices this copy holds, by number, and the present ones in order. */
    private volatile Slices slices = new Slices(new Slice[0], new Slice[0], 0, java.util.Collections.emptyList());
    /** When {@link #missingSlices()} last checked the held slices' files. */
    private volatile long lookedForSlicesAt;
    /** Held slices whose directories were gone at that check. */
    private volatile List<String> gone = java.util.Collections.emptyList();
    private final SegmentedFile strings;
    /** Opened when needed: a store of plain values has no dictionary. */
    private volatile SymbolDictionary symbols;
    private final MappedWindows windows;
    private final ReadMode readMode;

    /** Per-thread buffers for batched reads. */
    private final ThreadLocal<Batches> batches = ThreadLocal.withInitial(Batches::new);

    /** Group places by block id, least recently used dropped first. */
    private final Map<Integer, int[]> groupPlaces =
            new LinkedHashMap<Integer, int[]>(GROUP_PLACES_KEPT, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest) {
            return size() > GROUP_PLACES_KEPT;
        }
    };

    /** Per-thread scratch for rebuilding group places. */
    private final ThreadLocal<BlockGroups> grouping =
            ThreadLocal.withInitial(BlockGroups::new);
    /**
     * threadNames and threadEntries are guarded by the reader's monitor.
     */
    private final Map<Integer, List<ThreadName>> threadNames = new HashMap<>();
    private long threadEntries;

    /** Opened on first use, closed with the reader. */
    private volatile AsynchronousFileChannel openSlots;

    /**
     * With the default 256 handles, 85 slices may be open at once; a budget below 3 still allows
     * one.
     */
    private final int openSliceCap;
    /** How long the held slices' files go unchecked between looks. */
    private final long lookForSlicesMillis;

    /** Slices with open files now. */
    private final AtomicInteger openSlices = new AtomicInteger();
    private final AtomicLong leaseTicks = new AtomicLong();

    public StoreReader(Path root) {
        StoreLayout.requireLittleEndian();
        this.root = root;
        if (Files.exists(root.resolve("fetch.partial"))) {
            throw new IllegalStateException(root
                    + " is a copy whose last fetch did not finish: fetch again before reading it");
        }
        try {
            // The size is taken before the parse, so a file that grows in between is parsed again
            // at the next refresh rather than missed.
            catalogueBytes = Files.size(StoreLayout.catalogue(root));
            catalogue = TemplateCatalogue.read(StoreLayout.catalogue(root));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // The fetch check and the catalogue read come before the lock, so those failures leave
        // nothing to release.
        this.lock = ReaderLock.take(root);
        this.header = SegmentedFile.openForReading(StoreLayout.header(root), 4096, lock.header());
        // refused closes the header and the lock before throwing.
        if (header.segmentFor(0).getLongVolatile(StoreLayout.HEADER_MAGIC) != StoreLayout.MAGIC) {
            throw refused("is not a log store");
        }
        int version = header.segmentFor(0).getInt(StoreLayout.HEADER_VERSION);
        if (version > StoreLayout.VERSION) {
            throw refused("was written by a later version (" + version + "); this reader reads "
                    + StoreLayout.VERSION);
        }
        if (version < StoreLayout.VERSION
                || header.segmentFor(0).getInt(StoreLayout.HEADER_DIRECTORY_SLOT) != StoreLayout.DIRECTORY_SLOT_BYTES) {
            throw refused("was written by an earlier prototype; write it again");
        }
        SegmentedFile opened = null;
        try {
            this.strings = opened = SegmentedFile.openForReading(StoreLayout.strings(root), StoreLayout.STRING_SEGMENT_BYTES);
            this.symbols = openSymbols(catalogue);
            this.windows = MappedWindows.configured();
            this.readMode = ReadMode.configured();
            // The handle budget, split by what each slice costs in open files.
            this.openSliceCap = Math.max(1, Tuning.intNumber("reader.handles", 256) / HANDLES_PER_SLICE);
            this.lookForSlicesMillis = Tuning.number("reader.sliceLookMillis", 5_000);
            // Last, since each Slice it builds uses windows.
            refreshSlices();
        } catch (RuntimeException failure) {
            // A failure from here on closes what the constructor opened, as refused does.
            if (opened != null) {
                opened.close();
            }
            if (symbols != null) {
                symbols.close();
            }
            header.close();
            lock.close();
            throw failure;
        }
    }

    /** The symbol dictionary, when the catalogue needs one and its files exist. */
    private SymbolDictionary openSymbols(TemplateCatalogue catalogue) {
        if (SymbolTable.needed(catalogue) && Files.exists(StoreLayout.symbols(root))
                && Files.exists(StoreLayout.symbolIndex(root))) {
            return new SymbolDictionary(StoreLayout.symbols(root),
                    StoreLayout.symbolIndex(root), catalogue);
        }
        return null;
    }

    private SymbolDictionary symbolsForLines() {
        SymbolDictionary known = symbols;
        if (known == null) {
            synchronized (this) {
                // Checked again under the monitor so only one thread opens the dictionary; the
                // volatile field publishes it to readers that skip the lock.
                if (symbols == null) {
                    symbols = openSymbols(catalogue);
                }
                known = symbols;
            }
            if (known == null) {
                // Reached when a line needs a coded value and the symbol files are still absent.
                throw StoreCheck.damaged(root + " has a line of a coded field and no symbol files");
            }
        }
        return known;
    }

    /** The symbol dictionary, or null when none is needed or its files are absent. */
    private SymbolDictionary symbolsIfAny() {
        SymbolDictionary known = symbols;
        // A catalogue that needs no dictionary skips the lock and returns null.
        if (known == null && SymbolTable.needed(catalogue)) {
            synchronized (this) {
                if (symbols == null) {
                    symbols = openSymbols(catalogue);
                }
                known = symbols;
            }
        }
        return known;
    }

    /** The template with this id, re-reading the catalogue once when it is not yet known. */
    public Template template(int templateId) {
        Template known = catalogue.template(templateId);
        if (known != null) {
            return known;
        }
        // Once only: the result can still be null when the file does not name the template yet.
        refreshCatalogue();
        return catalogue.template(templateId);
    }

    /** Re-reads the catalogue when its file changed size; true when the new one
     * adds templates. */
    public synchronized boolean refreshCatalogue() {
        java.nio.file.Path file = StoreLayout.catalogue(root);
        long bytes;
        try {
            bytes = Files.size(file);
            // Only a size change triggers a parse, so a rewrite to the same size is not read.
            if (bytes == catalogueBytes) {
                return false;
            }
            catalogueBytes = bytes;
            TemplateCatalogue read = TemplateCatalogue.read(file);
            // A catalogue with no higher template id is dropped and the current one kept; its size
            // is still recorded.
            if (read.maxId() <= catalogue.maxId()) {
                return false;
            }
            // Extend the dictionary before the new catalogue becomes reachable.
            SymbolDictionary known = symbols;
            if (known != null) {
                known.extend(read);
            }
            // catalogue is read without the lock; publishing it only after extend means no thread
            // sees a template before the dictionary knows it.
            catalogue = read;
            return true;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private IllegalStateException refused(String why) {
        header.close();
        lock.close();
        return new IllegalStateException(root + " " + why);
    }

    /** Adds the slices whose directories have appeared since the last look,
     * and works out again which slices are missing. */
    private synchronized void refreshSlices() {
        Slices was = slices;
        Slice[] known = was.byNumber();
        UnsafeBuffer head = header.segmentFor(0);
        long fetch = head.getLongVolatile(StoreLayout.HEADER_COPY_FETCH);
        long started = StoreCheck.within(head.getLongVolatile(StoreLayout.HEADER_SLICES),
                0, StoreLayout.MAX_SLICES, "the header's count of slices");
        // Nothing to do while no slice past the known ones is counted and no hole could be filled
        // by a newer fetch.
        if (started <= known.length && !lacksSlices(was, fetch)) {
            return;
        }
        // Slices below the first one held are not missing.
        long firstHeld = StoreCheck.within(head.getLongVolatile(StoreLayout.HEADER_FIRST_SLICE),
                0, started, "the header's first slice held");
        // A store is a copy when the header records a fetch or fetched.txt exists; a copy names
        // what it lacks from that file.
        boolean copy = fetch != 0 || java.nio.file.Files.exists(StoreLayout.fetched(root));
        Map<Integer, String> fetched = copy ? fetchedSlices(root) : null;
        // started is at most 65536, so the cast holds. The array only grows and never drops a
        // known slice.
        Slice[] next = java.util.Arrays.copyOf(known, (int) Math.max(started, known.length));
        try (java.util.stream.Stream<java.nio.file.Path> folders = Files.list(root)) {
            // Newest name first, so where an earlier store in this root left a slice of the same
            // number, this store's own, started later, is the one taken.
            for (java.nio.file.Path folder : folders.filter(candidate -> java.nio.file.Files.isDirectory(candidate)).sorted(java.util.Comparator.reverseOrder()).collect(java.util.stream.Collectors.toList())) {
                java.nio.file.Path directory = StoreLayout.directory(folder);
                if (!java.nio.file.Files.exists(directory)) {
                    continue;
                }
                java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(96).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(directory,
                        java.nio.file.StandardOpenOption.READ)) {
                    // Positional reads continue from the bytes already read until all 96 are in,
                    // or the file ends (-1) or yields nothing.
                    while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) {
                    }
                }
                if (bytes.hasRemaining() || bytes.getLong(StoreLayout.SLICE_MAGIC) != StoreLayout.SLICE_MAGIC_VALUE) {
                    continue; // a short read or no magic: not a directory to read yet
                }
                long number = bytes.getLong(StoreLayout.SLICE_NUMBER);
                // Known slices are kept as they are, so their leases and open files carry over. A
                // number beyond the header's count waits for the next refresh.
                if (number < 0 || number >= next.length || next[(int) number] != null) {
                    continue;
                }
                long firstBlock = StoreCheck.within(bytes.getLong(StoreLayout.SLICE_FIRST_BLOCK), 0, Integer.MAX_VALUE,
                        folder + "'s first block");
                long firstSequence = StoreCheck.within(bytes.getLong(StoreLayout.SLICE_FIRST_SEQUENCE), 0, Long.MAX_VALUE,
                        folder + "'s first line");
                next[(int) number] = new Slice((int) number, folder,
                        firstSequence, (int) firstBlock, bytes.getLong(StoreLayout.SLICE_FIRST_TIME));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // The new revision restarts the cached count in blocks().
        sliceChanges++;
        // Published as one object, so lock-free readers of slices see byNumber, present and
        // missing from the same refresh. present keeps slice-number order.
        slices = new Slices(next,
                java.util.Arrays.stream(next).filter(java.util.Objects::nonNull).toArray(Slice[]::new),
                fetch, missing(next, firstHeld, copy, fetched));
    }

    /** Names of the slices this copy should hold and does not. */
    private static List<String> missing(Slice[] byNumber, long firstHeld, boolean copy,
            Map<Integer, String> fetched) {
        List<String> missing = new ArrayList<>();
        if (copy) {
            // A copy names what it lacks by its record of the slices it fetched.
            if (fetched == null) {
                return java.util.Collections.singletonList(SLICES_UNKNOWN);
            }
            // Every slice the record names and the copy lacks, including numbers past the known
            // ones.
            for (Map.Entry<Integer, String> slice : fetched.entrySet()) {
                if (slice.getKey() >= byNumber.length || byNumber[slice.getKey()] == null) {
                    missing.add(slice.getValue());
                }
            }
            return missing;
        }
        Slice before = null;
        // Slices 0, 1 and 3 held, with first held 0, give "slice 2, after" slice 1's folder. A
        // hole before any held slice names the next held one instead.
        for (int number = 0; number < byNumber.length; number++) {
            if (byNumber[number] != null) {
                before = byNumber[number];
            } else if (number >= firstHeld) { // below the first held: deliberately absent
                missing.add(before != null ? "slice " + number + ", after "
                        + before.root.getFileName() : "slice " + number + nextName(byNumber, number));
            }
        }
        return missing;
    }

    private static String nextName(Slice[] byNumber, int number) {
        for (int after = number + 1; after < byNumber.length; after++) {
            if (byNumber[after] != null) {
                return ", before " + byNumber[after].root.getFileName();
            }
        }
        return "";
    }

    /** What a copy's record of its fetched slices names, by slice number;
     * null when the file is gone. */
    private static Map<Integer, String> fetchedSlices(java.nio.file.Path root) {
        // A TreeMap lists the missing slices in number order.
        Map<Integer, String> fetched = new java.util.TreeMap<>();
        byte[] bytes;
        try {
            bytes = java.nio.file.Files.readAllBytes(StoreLayout.fetched(root));
        } catch (java.nio.file.NoSuchFileException none) {
            return null;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // A last line without its newline is ignored.
        int ended = bytes.length;
        // "3 a\n4 b" yields only slice 3, since the unended last line may still be being written.
        while (ended > 0 && bytes[ended - 1] != '\n') {
            ended--;
        }
        for (String line : new String(bytes, 0, ended, java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                int space = line.indexOf(' ');
                // A line needs a number, a space, then the name. A space at position 0 or none at
                // all throws, and a non-number throws NumberFormatException.
                long number = space > 0 ? StoreCheck.within(Long.parseLong(line.substring(0, space)),
                        0, 65535L, "a slice the copy fetched") : -1;
                if (number < 0) {
                    throw new IllegalStateException(root + "'s record of slices fetched has a line without a number: " + line);
                }
                fetched.put((int) number, line.substring(space + 1));
            }
        }
        return fetched;
    }

    /** The slices a reading should hold and does not, plus held slices whose
     * directories have since been deleted; the held slices' files are checked
     * at most once every {@code lookForSlicesMillis}. */
    public List<String> missingSlices() {
        Slices known = slices();
        long now = System.currentTimeMillis();
        // Unsynchronized: two threads may both look, each writing a whole list, and the later one
        // stands.
        if (now - lookedForSlicesAt >= lookForSlicesMillis) {
            List<String> deleted = new ArrayList<>();
            for (Slice slice : known.present()) {
                if (!java.nio.file.Files.exists(StoreLayout.directory(slice.root))) {
                    deleted.add(slice.root.getFileName().toString());
                }
            }
            gone = deleted;
            lookedForSlicesAt = now;
        }
        List<String> deleted = gone;
        if (deleted.isEmpty()) {
            return known.missing();
        }
        List<String> missing = new ArrayList<>(known.missing());
        missing.addAll(deleted);
        return missing;
    }

    /** Whether the list has holes and the copy has fetched since the list was made. */
    private static boolean lacksSlices(Slices known, long fetch) {
        // copyFetch is the fetch the list was made against; only a different fetch can have filled
        // a hole.
        return known.present().length < known.byNumber().length
                && fetch != known.copyFetch();
    }

    private Slices slices() {
        // Reads the volatile list without the lock; the lock is taken only when a refresh may be
        // due.
        Slices known = slices;
        UnsafeBuffer head = header.segmentFor(0);
        // Refresh only when the head counts more slices, or a new fetch may fill holes.
        if (head.getLongVolatile(StoreLayout.HEADER_SLICES) <= known.byNumber().length
                && (known.present().length >= known.byNumber().length
                || !lacksSlices(known, head.getLongVolatile(StoreLayout.HEADER_COPY_FETCH)))) {
            return known;
        }
        refreshSlices();
        return slices;
    }

    /** The slices this copy holds, oldest first. */
    private Slice[] present() {
        return slices().present();
    }

    /** The held slice holding a block: the last slice whose first block is not
     * beyond it, when that slice holds it. */
    private Slice sliceOfBlock(int blockId) {
        Slice[] held = present();
        if (held.length == 0) {
            return null;
        }
        int low = 0, high = held.length - 1;
        while (low < high) {
            // Rounding the middle up lets low = middle always move: with low 0 and high 1, middle
            // is 1. First blocks 0, 100 and 250 put block 120 in the slice starting at 100, which
            // must still hold it. The search relies on present slices' first blocks rising with
            // slice number.
            int middle = (low + high + 1) >>> 1;
            if (held[middle].firstBlock <= blockId) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        Slice slice = held[low];
        // A block before the first slice, or past a sealed slice's blocks, lies in no held slice.
        return slice.firstBlock <= blockId && slice.holdsBlock(blockId) ? slice : null;
    }

    /** The slice that holds this line: the largest first sequence not beyond it. */
    private Slice sliceOfLine(long sequence) {
        Slice[] held = present();
        if (held.length == 0) {
            return null;
        }
        int low = 0, high = held.length - 1;
        while (low < high) {
            // The same search as sliceOfBlock, by first sequence.
            int middle = (low + high + 1) >>> 1;
            if (held[middle].firstSequence <= sequence) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        Slice slice = held[low];
        return slice.firstSequence <= sequence && slice.holdsLine(sequence) ? slice : null;
    }

    /** Whether this block is held and its directory entry is filled in. */
    public boolean hasBlock(int blockId) {
        Slice slice = sliceOfBlock(blockId);
        if (slice == null) {
            return false;
        }
        long entry = StoreLayout.directoryEntry(blockId - slice.firstBlock);
        return slice.directory.segmentFor(entry).getInt(slice.directory.offsetInSegment(entry)
                + 0) != 0;
    }

    /** Sequences this copy holds below {@code published}, as [start, end) runs;
     * adjoining slices merge into one run. */
    public List<long[]> heldLines(long published) {
        List<long[]> runs = new ArrayList<>();
        for (Slice slice : present()) {
            // An open slice ends at published.
            long end = Math.min(published, slice.endSequence(published));
            if (slice.firstSequence < end) {
                long[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
                // Slices [0, 100) and [100, 250) merge into [0, 250). A slice starting at or past
                // published adds nothing.
                if (last != null && last[1] == slice.firstSequence) {
                    last[1] = end;
                } else {
                    runs.add(new long[]{slice.firstSequence, end});
                }
            }
        }
        return runs;
    }

    /** The nearest held line at or after this one, as of {@code published}:
     * the line itself when it is held, the next run's beginning when a gap
     * swallows it, {@code published} when nothing is held past it. */
    public long heldAtOrAfter(long line, long published) {
        for (long[] run : heldLines(published)) {
            if (line < run[1]) {
                return Math.max(line, run[0]);
            }
        }
        return published;
    }

    /** The nearest held line at or before this one, as of {@code published}:
     * the line itself when it is held, the previous held line when a gap
     * swallows it, {@code -1} when nothing is held before it. */
    public long heldAtOrBefore(long line, long published) {
        long found = -1;
        for (long[] run : heldLines(published)) {
            if (run[0] > line) {
                break;
            }
            found = Math.min(line, run[1] - 1);
        }
        return found;
    }

    /** The held run a line belongs to, or null when the line falls in a hole. */
    public long[] heldRun(long line, long published) {
        for (long[] run : heldLines(published)) {
            if (line < run[1]) {
                // A line below this run's start falls in the hole before it.
                return line >= run[0] ? run : null;
            }
        }
        return null;
    }

    /** The held slices' starts, {number, first sequence, first block} per slice. */
    public List<long[]> sliceStarts() {
        List<long[]> starts = new ArrayList<>();
        for (Slice slice : present()) {
            starts.add(new long[]{slice.number, slice.firstSequence, slice.firstBlock});
        }
        return starts;
    }

    /** Leases the slice holding an offset: its files stay open until the
     * returned file is released. */
    public DataFile leaseData(long offset) {
        Slice slice = slices().holding(offset);
        // The caller must release the returned file; until then capOpenFiles leaves this slice
        // open.
        slice.acquire();
        return slice;
    }

    /** Waits out futures a batch was given, so buffers they deliver into are
     * theirs alone again. A read that failed settles anyway. */
    public static void awaitAll(Future<?>[] reads, int count) {
        boolean interrupted = false;
        for (int i = 0; i < count; i++) {
            Future<?> read = reads[i];
            // Keeps waiting through interrupts: returning early would let the next batch reuse a
            // buffer a read is still filling. The interrupt is restored once all reads settle.
            while (read != null) {
                try {
                    read.get();
                    break;
                } catch (InterruptedException interrupt) {
                    interrupted = true;
                } catch (ExecutionException | java.util.concurrent.CancellationException ended) {
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads an absolute offset's bytes, holding the slice's data open for
     * the whole read. */
    public void readData(long offset, ByteBuffer into) {
        DataFile file = leaseData(offset);
        try {
            // Holding the lease across the loop keeps capOpenFiles from closing the channel
            // mid-read. Positional reads leave the channel's position alone, so threads can share
            // the channel.
            long position = inFile(offset);
            while (into.hasRemaining()) {
                int read = file.data().read(into, position);
                // -1 means the file ended before the buffer filled.
                if (read < 0) {
                    throw new IllegalStateException("short read at " + position);
                }
                position += read;
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } finally {
            file.release();
        }
    }

    /** Open slice files right now: past the cap only idle slices close, so a
     * held slice may run the count over. */
    public int openFileHandles() {
        // Slices times three, not a count of handles actually open.
        return openSlices.get() * HANDLES_PER_SLICE;
    }

    private void capOpenFiles() {
        while (openSlices.get() > openSliceCap) {
            Slice idlest = null;
            for (Slice slice : present()) {
                // The smallest lease tick marks the slice leased longest ago.
                if (slice.idle() && (idlest == null || slice.lastLease < idlest.lastLease)) {
                    idlest = slice;
                }
            }
            // The candidate may be leased between idle() and closeFiles(); then the cap gives up
            // for now.
            if (idlest == null || !idlest.closeFiles()) {
                return; // everything open is held: the cap yields to readable data
            }
        }
    }

    public long inFile(long offset) {
        return slices().inFile(offset);
    }

    /** The open-slots file's channel, or {@code null} when that file does not exist. */
    public AsynchronousFileChannel openSlots() {
        // Once opened it stays, shared by every reading thread.
        AsynchronousFileChannel channel = openSlots;
        if (channel == null) {
            synchronized (this) {
                if (openSlots == null) {
                    try {
                        openSlots = AsynchronousFileChannel.open(StoreLayout.open(root), StandardOpenOption.READ);
                    } catch (java.nio.file.NoSuchFileException gone) {
                        // A missing file is not remembered, so a later call tries again.
                        return null;
                    } catch (IOException failure) {
                        throw new UncheckedIOException(failure);
                    }
                }
                channel = openSlots;
            }
        }
        return channel;
    }

    public long location(int blockId) {
        Slice slice = held(blockId);
        long entry = StoreLayout.directoryEntry(blockId - slice.firstBlock);
        // The location word at +8 is read volatile, because tryReadRows compares it after a read.
        return slice.directory.segmentFor(entry).getLongVolatile(
                slice.directory.offsetInSegment(entry) + StoreLayout.DIR_LOCATION);
    }

    private Slice held(int blockId) {
        Slice slice = sliceOfBlock(blockId);
        if (slice == null) {
            throw new IllegalStateException("block " + blockId + " is in a slice this copy does not hold");
        }
        return slice;
    }

    public TemplateCatalogue catalogue() {
        return catalogue;
    }

    /** Published line count, read with acquire semantics. */
    public long publishedLines() {
        return header.segmentFor(0).getLongVolatile(StoreLayout.HEADER_PUBLISHED_SEQUENCE);
    }

    /** Blocks held, counted by walking the published block slots. The count is
     * cached and resumes where the last walk stopped; a change of the slice
     * list restarts it. */
    public synchronized long blocks() {
        long changes;
        long walked;
        long found;
        // Another thread cannot refresh the slice list while this one holds the monitor, but
        // hasBlock's own lookup can refresh it mid-walk through the reentrant refreshSlices. The
        // loop then starts the count again from zero under the new revision.
        do {
            slices();
            changes = sliceChanges;
            if (countedChanges != changes) {
                countedChanges = changes;
                countedSlots = 0;
                countedBlocks = 0;
            }
            long slots = publishedBlocks();
            walked = countedSlots;
            found = countedBlocks;
            // The walk resumes from the cache: with 10 slots walked and 4 blocks found, a later
            // call that sees 12 published slots checks only slots 10 and 11.
            for (; walked < slots; walked++) {
                if (hasBlock((int) walked)) {
                    found++;
                }
            }
        } while (sliceChanges != changes); // the slice list changed under the walk: redo
        countedSlots = walked;
        countedBlocks = found;
        return found;
    }

    /** The head's block-slot count (ids run from zero). */
    public long publishedBlocks() {
        return header.segmentFor(0).getLongVolatile(StoreLayout.HEADER_PUBLISHED_BLOCKS);
    }

    /** The header's full-symbol word for a template, less one. */
    public int fullSymbolField(int templateId) {
        // 4 bytes per template from 4096: template 5's word sits at 4116. A zero word gives -1.
        long status = StoreLayout.HEADER_FULL_SYMBOL_FIELD + 4L * templateId;
        return header.segmentFor(status).getIntVolatile(header.offsetInSegment(status)) - 1;
    }

    /** Lines the store gave up trying to write: the head's count of them. */
    public long droppedLines() {
        return header.segmentFor(0).getLongVolatile(StoreLayout.HEADER_DROPPED_LINES);
    }

    /** A warning when the store is full, or has used 90% of its block ids or
     * slices; null otherwise. */
    public String roomWarning() {
        long room = header.segmentFor(0).getLongVolatile(StoreLayout.HEADER_ROOM);
        // A full store takes precedence over the 90% warnings.
        if ((room & StoreLayout.ROOM_FULL) != 0) {
            return "the store is full: every line logged since is dropped; start a new store";
        }
        if ((room & (StoreLayout.ROOM_IDS | StoreLayout.ROOM_SLICES)) != 0) {
            // With bits 1 and 2 both set, only block ids are named.
            return "the store has used 90% of its "
                    + ((room & StoreLayout.ROOM_IDS) != 0 ? "block ids" : "slices")
                    + "; once it has used them all, every line is dropped: start a new store before then";
        }
        return null;
    }

    /** A line's time. */
    public long indexTime(long sequence) {
        long[] time = new long[1];
        readTimes(sequence, 1, time);
        return time[0];
    }

    /** The first line at or after {@code epochNanos} as of the head count, or
     * the head count when nothing that old is held. Line times rise with the
     * sequence: the last held slice whose first line is older marks where to
     * look, and that slice's time index finds the line. */
    public long firstAtOrAfter(long epochNanos, long published) {
        Slice[] held = present();
        int at = -1;
        for (int i = 0; i < held.length && held[i].firstSequence < published; i++) {
            if (held[i].firstTime < epochNanos) {
                at = i;
            }
        }
        if (at < 0) {
            // Everything held is at or after epochNanos, or nothing is held.
            return held.length == 0 ? published : Math.min(published, held[0].firstSequence);
        }
        Slice slice = held[at];
        long end = Math.min(published, slice.endSequence(published));
        long found = slice.firstSequence + slice.index.firstAtOrAfter(
                epochNanos, end - slice.firstSequence,
                (from, count, out) -> readTimes(slice.firstSequence + from, count, out));
        // found == end means every line of the slice is older, so the answer is the next held
        // slice's first line.
        if (found < end) {
            return found;
        }
        return at + 1 < held.length ? Math.min(published, held[at + 1].firstSequence) : published;
    }

    /** Fills parallel arrays with the block ids, rows and, when asked, template
     * ids of a run of lines starting at {@code from}, slice by slice. */
    private void entries(long from, int count, int[] blockIds, int[] rows, int[] templateIds) {
        int done = 0;
        while (done < count) {
            long line = from + done;
            Slice slice = sliceOfLine(line);
            if (slice == null) {
                throw new IllegalStateException("line " + line + " is in a slice this copy does not hold");
            }
            // An open slice ends at Long.MAX_VALUE here, so it takes all remaining lines.
            int lines = (int) Math.min(count - done, slice.endSequence(Long.MAX_VALUE) - line);
            if (done == 0 && lines == count) {
                // One slice: its index fills the caller's arrays.
                slice.index.entries(line - slice.firstSequence, lines, blockIds, rows, templateIds);
                return;
            }
            // Otherwise each slice fills scratch arrays, which are copied in at offset done.
            int[] someBlocks = new int[lines];
            int[] someRows = new int[lines];
            int[] someTemplates = templateIds == null ? null : new int[lines];
            slice.index.entries(line - slice.firstSequence, lines, someBlocks, someRows, someTemplates);
            System.arraycopy(someBlocks, 0, blockIds, done, lines);
            System.arraycopy(someRows, 0, rows, done, lines);
            if (templateIds != null) {
                System.arraycopy(someTemplates, 0, templateIds, done, lines);
            }
            done += lines;
        }
    }

    /** Fills a time array for a run of lines. */
    public void readTimes(long from, int count, long[] out) {
        BlockInfo[] blocks = new BlockInfo[count];
        int[] blockIds = new int[count];
        int[] rows = new int[count];
        Line[] lines = new Line[count];
        entries(from, count, blockIds, rows, null);
        for (int i = 0; i < count; i++) {
            blocks[i] = block(blockIds[i]);
            lines[i] = new Line();
        }
        readRows(count, blocks, rows, TIME_COLUMN, lines);
        for (int i = 0; i < count; i++) {
            out[i] = lines[i].time;
        }
    }

    public void readLine(long sequence, Line line) {
        int[] blockId = new int[1];
        int[] row = new int[1];
        int[] templateId = new int[1];
        entries(sequence, 1, blockId, row, templateId);
        readRow(templateId[0], block(blockId[0]), row[0], line);
    }

    /** A block's directory entry, checked against what a block can be. */
    public BlockInfo block(int blockId) {
        Slice slice = held(blockId);
        long entry = StoreLayout.directoryEntry(blockId - slice.firstBlock);
        UnsafeBuffer segment = slice.directory.segmentFor(entry);
        int at = slice.directory.offsetInSegment(entry);
        long location = segment.getLongVolatile(at + StoreLayout.DIR_LOCATION);
        int templateId = segment.getInt(at + StoreLayout.DIR_TEMPLATE);
        // Checked before layout(), which looks the template up; an unknown template gets a layout
        // of zero fields.
        if (templateId < 0 || templateId > 0x7FFF) {
            throw StoreCheck.damaged("block " + blockId + "'s template is " + templateId);
        }
        EntryLayout layout = layout(templateId);
        // The entry must fit in its directory segment before any field beyond the fixed part is
        // read.
        if (at + layout.bytes() > segment.capacity()) {
            throw StoreCheck.damaged("block " + blockId
                    + "'s entry runs past its directory segment");
        }
        int rows = segment.getIntVolatile(at + StoreLayout.DIR_ROW_COUNT);
        int[] nullWords = null;
        for (int word = 0; word < layout.nullFieldWords(); word++) {
            int bits = segment.getInt(at + layout.nullFields(word));
            // nullWords stays null unless some bit is set, so hasNulls() means a field is flagged.
            if (bits != 0) {
                if (nullWords == null) {
                    nullWords = new int[layout.nullFieldWords()];
                }
                nullWords[word] = bits;
            }
        }
        BlockInfo block = new BlockInfo(blockId, templateId, segment.getInt(at + StoreLayout.DIR_CAPACITY),
                location, rows, segment.getLong(at + StoreLayout.DIR_FIRST_SEQUENCE),
                segment.getLong(at + StoreLayout.DIR_MIN_TIME), segment.getLong(at + StoreLayout.DIR_MAX_TIME),
                segment.getInt(at + layout.storedRows()), segment, at, layout, nullWords);
        boolean packed = StoreLayout.packed(block.codec());
        // A packed block must store between rows and capacity rows.
        if (block.codec() > StoreLayout.CODEC_GROUPED
                || block.capacity() < 0 || block.capacity() > StoreLayout.MAX_BLOCK_ROWS
                || block.rows() < 0 || block.rows() > block.capacity()
                || (packed && (block.storedRows() < block.rows()
                        || block.storedRows() > block.capacity()))) {
            throw StoreCheck.damaged("block " + blockId + "'s entry: codec " + block.codec()
                    + ", capacity " + block.capacity() + ", " + block.rows() + " rows, "
                    + block.storedRows() + " stored");
        }
        return block;
    }

    /** One read's frame of the head: how many lines were published, the time
     * of the last held line, and whether the store was closed. */
    public static final class View {
        private final long lines;
        private final long lastTime;
        private final boolean settled;

        public View(long lines, long lastTime, boolean settled) {
            this.lines = lines;
            this.lastTime = lastTime;
            this.settled = settled;
        }

        /** How many lines the read frames. */
        public long lines() {
            return lines;
        }

        /** The time of the last held line the frame covers: {@code Long.MAX_VALUE}
         * for a closed store, {@code Long.MIN_VALUE} when no line is held. */
        public long lastTime() {
            return lastTime;
        }

        /** Whether the store was closed when the frame was taken. */
        public boolean settled() {
            return settled;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof View)) return false;
            View that = (View) other;
            return this.lines == that.lines
                    && this.lastTime == that.lastTime
                    && this.settled == that.settled;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash = 31 * hash + Long.hashCode(lines);
            hash = 31 * hash + Long.hashCode(lastTime);
            hash = 31 * hash + Boolean.hashCode(settled);
            return hash;
        }

        @Override
        public String toString() {
            return "View[lines=" + lines
                    + ", lastTime=" + lastTime
                    + ", settled=" + settled + "]";
        }
    }

    /** Frames one read against the head as it stands, retrying while the last
     * held line's time cannot yet be read. */
    public View view() {
        for (int attempt = 1; ; attempt++) {
            // The closed bit is read before the line count.
            boolean closed = header.segmentFor(0)
                    .getLongVolatile(384) != 0L;
            // Read after the closed bit, so a closed store reports a count at least as new as
            // anything published before the bit was set.
            long lines = publishedLines();
            if (closed) {
                return new View(lines, Long.MAX_VALUE, true);
            }
            // With no lines published this asks for line -1 and gets -1, so the frame's last time
            // is Long.MIN_VALUE.
            long last = heldAtOrBefore(lines - 1, lines);
            if (last < 0) {
                return new View(lines, Long.MIN_VALUE, false);
            }
            try {
                return new View(lines, indexTime(last), false);
            } catch (RuntimeException moved) {
                // An indexTime failure is taken as the last line's block moving under the read.
                // After 100 tries about 1 ms apart, the last failure is thrown.
                if (attempt == VIEW_ATTEMPTS) {
                    throw moved;
                }
                java.util.concurrent.locks.LockSupport.parkNanos(1_000_000);
            }
        }
    }

    /** Like {@link #block(int)}, but cut to the rows a view covers when the
     * block may reach past the view. */
    public BlockInfo block(int blockId, View view) {
        BlockInfo block = block(blockId);
        // The block passes whole when the view is settled, the block is empty, or its newest time
        // is older than the view's last time.
        if (view == null || view.settled()
                || block.rows() == 0 || block.maxTime() < view.lastTime()) {
            return block;
        }
        long latest = Math.min(block.maxTime(), view.lastTime());
        if (block.firstSequence() >= view.lines()) {
            return block.cut(0, latest);
        }
        // The rows below the view's line count are a prefix: find its end by binary search.
        int high = (int) Math.min(block.rows(), view.lines() - block.firstSequence());
        // Row r's sequence is at least firstSequence + r, so no row at or past view.lines() -
        // firstSequence can fall inside the view. With firstSequence 1000, 50 rows and 1020 lines,
        // only rows 0..19 can be inside; when row 19 is, all 20 are shown.
        if (sequenceAt(block, high - 1) < view.lines()) {
            return block.cut(high, latest);
        }
        int low = 0;
        high--;
        // Finds the first row whose sequence is at or past the view's count; the rows before it
        // are shown.
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sequenceAt(block, middle) < view.lines()) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return block.cut(low, latest);
    }

    /** The sequence column's value at one row of a block. */
    private long sequenceAt(BlockInfo block, int row) {
        Line line = new Line();
        readRows(1, new BlockInfo[]{block}, new int[]{row}, SEQUENCE_COLUMN, new Line[]{line});
        return line.sequence;
    }

    private EntryLayout layout(int templateId) {
        Template template = template(templateId);
        // An unknown template gets the layout of zero fields.
        return EntryLayout.of(template != null ? template.fieldCount() : 0);
    }

    /** Where each stored row of a grouped block sits, cached per block; read
     * from the block's group numbers when no packed bytes are given. */
    public int[] groupPlaces(BlockInfo block, org.agrona.concurrent.UnsafeBuffer packed) {
        // An access-ordered LinkedHashMap reorders itself on get, so lookups need the lock too.
        synchronized (groupPlaces) {
            int[] known = groupPlaces.get(block.blockId());
            if (known != null) {
                return known;
            }
        }
        // Built outside the lock, so two threads may build the same places, and the later put
        // replaces the earlier. The cached array is shared, and callers must not change it.
        int[] places = new int[block.storedRows()];
        if (packed != null) {
            groupPlaces(block, packed, places);
        } else {
            block.checkParts(template(block.templateId()));
            int length = block.groupNumbersEnd() - block.groupNumbers();
            java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocateDirect(length);
            readData(block.fileOffset() + block.groupNumbers(), bytes);
            org.agrona.concurrent.UnsafeBuffer numbers =
                    new org.agrona.concurrent.UnsafeBuffer(bytes, 0, length);
            // The numbers come off the file: check them before use.
            BlockCodec.checkColumn(1, numbers, 0, length, block.storedRows());
            grouping.get().numbersOf(block, numbers, block.groupNumbers()).places(block.storedRows(), places);
        }
        synchronized (groupPlaces) {
            groupPlaces.put(block.blockId(), places);
        }
        return places;
    }

    /** The same, from bytes already in hand, into the caller's array. */
    public void groupPlaces(BlockInfo block,
                            org.agrona.concurrent.UnsafeBuffer numbers, int[] places) {
        grouping.get().numbersOf(block, numbers, 0).places(block.storedRows(), places);
    }

    /** Moves a row mask between row order and grouped order. */
    public void moveMask(BlockInfo block,
                         org.agrona.concurrent.UnsafeBuffer numbers,
                         long[] from, long[] to, boolean toGrouped) {
        grouping.get().numbersOf(block, numbers, 0).moveMask(block.storedRows(), from, to, toGrouped);
    }

    /** One line's row: other than raw blocks go through the batched read, raw
     * ones through a mapped window. */
    public void readRow(int templateId, BlockInfo block, int row, Line line) {
        if (block.codec() != StoreLayout.CODEC_RAW) {
            readRows(1, new BlockInfo[]{block}, new int[]{row}, new Line[]{line});
            return;
        }
        block.checkParts(template(templateId));
        MappedWindows.Window window = blockWindow(block);
        try {
            int[] nullable = mayBeNull(block, columnsToRead(template(templateId), null));
            decodeMapped(template(templateId), block, window.buffer(), row, line, null, 0, nullable, null);
        } finally {
            window.release();
        }
    }

    /**
     * Returns the count of reads the batch made, not of lines.
     */
    public int readLines(long from, int count, Line[] out) {
        BlockInfo[] blocks = new BlockInfo[count];
        int[] blockIds = new int[count];
        int[] rows = new int[count];
        entries(from, count, blockIds, rows, null);
        for (int i = 0; i < count; i++) {
            blocks[i] = block(blockIds[i]);
        }
        return readRows(count, blocks, rows, out);
    }

    public int readRows(int count, BlockInfo[] blocks, int[] rows, Line[] out) {
        return readRows(count, blocks, rows, null, out);
    }

    public int readField(int count, BlockInfo[] blocks, int[] rows, String field, Line[] out) {
        return readRows(count, blocks, rows, field, out);
    }

    /** Reads rows, again from fresh directory entries while open blocks move
     * under the read. */
    private int readRows(int count, BlockInfo[] blocks, int[] rows, String field, Line[] out) {
        // Cloned so retries can replace entries without touching the caller's array.
        BlockInfo[] current = blocks.clone();
        int attempt = 0;
        while (true) {
            int reads = tryReadRows(count, current, rows, field, out);
            if (reads >= 0) {
                return reads;
            }
            // Attempts 0 to 8: nine reads in all before giving up.
            if (attempt == 8) {
                throw new IllegalStateException("open blocks kept moving while their rows were read");
            }
            for (int i = 0; i < count; i++) {
                // Fresh entries pick up a block's new location and row count.
                current[i] = block(current[i].blockId());
            }
            attempt++;
        }
    }

    /** One batched read of rows; -1 when an open block moved and the read must
     * be made again. */
    private int tryReadRows(int count, BlockInfo[] blocks, int[] rows, String field, Line[] out) {
        // The buffers belong to the calling thread and are cleared on every call, so a thread must
        // finish one batch before starting another.
        Batches batches = this.batches.get();
        batches.clear();
        Symbols pending = new Symbols();
        int[] firstRequest = new int[count];
        int[][] selected = new int[count][];
        int[][] places = new int[count][];
        int[][] nullable = new int[count][];
        int[] nullRequest = new int[count];
        for (int i = 0; i < count; i++) {
            BlockInfo block = blocks[i];
            Template template = template(block.templateId());
            selected[i] = columnsToRead(template, field);
            block.checkParts(template);
            nullable[i] = mayBeNull(block, selected[i]);
            if (StoreLayout.packed(block.codec())) {
                boolean anyGrouped = false;
                for (int column : selected[i]) {
                    anyGrouped |= block.grouped(column);
                }
                int[] grouped = anyGrouped ? groupPlaces(block, null) : null;
                int runs = BlockCodec.runs(block.storedRows());
                places[i] = new int[selected[i].length];
                firstRequest[i] = batches.tables.size();
                for (int k = 0; k < selected[i].length; k++) {
                    int column = selected[i][k];
                    // Grouped columns store rows in group order, so the row's grouped place
                    // addresses them; other columns use the row itself.
                    int place = grouped != null && block.grouped(column) ? grouped[rows[i]] : rows[i];
                    // A run covers 1024 stored places, and its table holds one 4-byte start per
                    // run. Place 2500 is in run 2, whose entry sits 8 bytes into the column. The
                    // last run ends at the column's end, so for it only its own entry is read.
                    int run = place / BlockCodec.RUN_ROWS;
                    places[i][k] = place;
                    // The run's start, and the next run's start unless this run is the last.
                    batches.tables.add(block.fileOffset() + block.columnStart(column) + 4L * run,
                            run == runs - 1 ? 4 : 8);
                }
                if (nullable[i] != null) {
                    nullRequest[i] = batches.tables.size();
                    batches.tables.add(block.fileOffset() + block.nulls(), block.nullsEnd() - block.nulls());
                }
            } else {
                RowBatch batch;
                // Codec 1 blocks live in the open-slots file and are read through its own channel.
                if (block.codec() == StoreLayout.CODEC_OPEN) {
                    batch = batches.slots;
                } else {
                    // MAP maps every raw block, and AUTO uses a window only when one is already
                    // mapped. Otherwise the row's columns join the raw batch.
                    MappedWindows.Window window = readMode == ReadMode.MAP ? blockWindow(block)
                            : readMode == ReadMode.AUTO ? mappedBlockWindow(block) : null;
                    if (window != null) {
                        try {
                            decodeMapped(template, block, window.buffer(), rows[i], out[i], pending, i,
                                    nullable[i], field == null ? null : selected[i]);
                        } finally {
                            window.release();
                        }
                        // -1 marks a line already decoded from a mapped window, so the batched
                        // results skip it.
                        firstRequest[i] = -1;
                        continue;
                    }
                    batch = batches.raw;
                }
                int[] offsets = StoreLayout.columnOffsets(template, block.capacity());
                firstRequest[i] = batch.size();
                for (int column : selected[i]) {
                    int width = StoreLayout.columnWidth(template, column);
                    // Raw columns are fixed width: row 7 of a 4-byte column sits 28 bytes past the
                    // column's offset.
                    batch.add(block.fileOffset() + offsets[column] + (long) rows[i] * width, width);
                }
                if (nullable[i] != null) {
                    nullRequest[i] = batch.size();
                    // Each nullable field's bitmap is nullBitmapBytes(capacity) bytes long. The
                    // 8-byte word for row 130 sits 16 bytes into it (130 >>> 6 = 2).
                    long bits = block.fileOffset() + StoreLayout.nullBitmaps(template, block.capacity())
                            + 8L * (rows[i] >>> 6);
                    for (int nullField : nullable[i]) {
                        batch.add(bits + (long) nullField * StoreLayout.nullBitmapBytes(block.capacity()), 8);
                    }
                }
            }
        }
        int reads = 0;
        if (batches.raw.size() > 0) {
            batches.raw.readAll(this::leaseData);
            reads += batches.raw.reads();
        }
        if (batches.slots.size() > 0) {
            AsynchronousFileChannel slots = openSlots();
            if (slots == null) {
                // Without the open-slots file these bytes cannot be read here. -1 makes readRows
                // re-read the directory entries, up to its retry limit.
                return -1;
            }
            batches.slots.readAll(slots);
            reads += batches.slots.reads();
        }
        int[] firstRun = new int[count];
        if (batches.tables.size() > 0) {
            // Tables are read first because they give the byte ranges of the runs read next.
            batches.tables.readAll(this::leaseData);
            reads += batches.tables.reads();
            UnsafeBuffer tables = batches.tables.bytes();
            for (int i = 0; i < count; i++) {
                BlockInfo block = blocks[i];
                if (StoreLayout.packed(block.codec())) {
                    int runs = BlockCodec.runs(block.storedRows());
                    firstRun[i] = batches.runs.size();
                    for (int k = 0; k < selected[i].length; k++) {
                        int column = selected[i][k];
                        // The last run has no next entry; its end is the column's end.
                        boolean last = places[i][k] / BlockCodec.RUN_ROWS == runs - 1;
                        int table = batches.tables.offset(firstRequest[i] + k);
                        long start = block.fileOffset() + block.columnStart(column);
                        long end = block.fileOffset() + block.columnEnd(column);
                        long runStart = start + tables.getInt(table);
                        long runEnd = last ? end : start + tables.getInt(table + 4);
                        // Run starts are offsets from the column's start. They must lie past its
                        // run table (4 bytes a run), end no earlier than they start, and end no
                        // later than the column's end.
                        if (runStart < start + 4L * runs || runEnd < runStart || runEnd > end) {
                            throw StoreCheck.damaged("block " + block.blockId() + "'s column " + column
                                    + " has a run at " + (runStart - start) + " to " + (runEnd - start) + " of "
                                    + (end - start));
                        }
                        batches.runs.add(runStart, (int) (runEnd - runStart));
                    }
                }
            }
            batches.runs.readAll(this::leaseData);
            reads += batches.runs.reads();
            for (int i = 0; i < count; i++) {
                // Checked once the runs are in and before any value is taken from them.
                checkRead(blocks[i], selected[i], places[i], nullRequest[i], firstRun[i], batches);
            }
        }
        // A block in the open-slots file that moved while read is read again.
        for (int i = 0; i < count; i++) {
            // Compares the location word read now with the one the entry held before the read. A
            // change means the bytes may mix two placements, so -1 sends readRows back for fresh
            // entries.
            if (blocks[i].codec() == StoreLayout.CODEC_OPEN && location(blocks[i].blockId()) != blocks[i].location()) {
                return -1;
            }
        }
        // values is indexed by column and reused line by line; fill takes each line's values
        // before the next line overwrites them.
        long[] values = batches.values;
        for (int i = 0; i < count; i++) {
            BlockInfo block = blocks[i];
            Template template = template(block.templateId());
            if (StoreLayout.packed(block.codec())) {
                for (int k = 0; k < selected[i].length; k++) {
                    int column = selected[i][k];
                    values[column] = batches.packedValue(BlockCodec.kind(template, column), column,
                            batches.runs.offset(firstRun[i] + k), places[i][k] % BlockCodec.RUN_ROWS);
                }
            } else {
                if (firstRequest[i] < 0) {
                    continue; // decoded from a mapped window already
                }
                RowBatch batch = block.codec() == StoreLayout.CODEC_OPEN ? batches.slots : batches.raw;
                for (int k = 0; k < selected[i].length; k++) {
                    int column = selected[i][k];
                    values[column] = rawValue(BlockCodec.kind(template, column), batch.bytes(),
                            batch.offset(firstRequest[i] + k));
                }
            }
            long[] nulls = nullable[i] == null ? null
                    : StoreLayout.packed(block.codec())
                    ? packedNulls(template, block, nullable[i], selected[i], places[i], batches.tables,
                    nullRequest[i], batches.nulls)
                    : rawNulls(nullable[i], rows[i], block.codec() == StoreLayout.CODEC_OPEN ? batches.slots : batches.raw,
                    nullRequest[i], batches.nulls);
            fill(template, values, out[i], pending, i, field == null ? null : selected[i], nulls);
        }
        // Coded fields gathered across all lines resolve here in one dictionary pass, after every
        // line's other values are filled.
        pending.resolve(this, out);
        return reads;
    }

    public ReadMode readMode() {
        return readMode;
    }

    /** Decodes one row of a raw block from its mapped bytes. */
    private void decodeMapped(Template template, BlockInfo block, UnsafeBuffer bytes, int row, Line line,
                              Symbols pending, int lineIndex, int[] nullable, int[] selected) {
        int[] columns = StoreLayout.columnOffsets(template, block.capacity());
        long[] values = new long[columns.length];
        for (int column = 0; column < columns.length; column++) {
            int kind = BlockCodec.kind(template, column);
            // Offsets are within the block's window. Every column is decoded, and fill keeps only
            // the selected ones.
            values[column] = rawValue(kind, bytes, columns[column] + row * BlockCodec.size(kind));
        }
        long[] nulls = null;
        if (nullable != null) {
            // (fieldCount + 63) / 64 words: 70 fields need 2.
            nulls = new long[(template.fieldCount() + 63) / 64];
            for (int field : nullable) {
                if (block.isNull(template, field, bytes, 0, row)) {
                    // 1L << field shifts by field modulo 64, matching the word chosen by field >>>
                    // 6; field 70 sets bit 6 of word 1.
                    nulls[field >>> 6] |= 1L << field;
                }
            }
        }
        fill(template, values, line, pending, lineIndex, selected, nulls);
    }

    /** Checks the runs and null streams a packed block's read brought in. */
    private void checkRead(BlockInfo block, int[] selected, int[] places, int nullRequest, int firstRun,
                           Batches batches) {
        if (!StoreLayout.packed(block.codec())) {
            return;
        }
        Template template = template(block.templateId());
        for (int k = 0; k < selected.length; k++) {
            int run = places[k] / BlockCodec.RUN_ROWS;
            int at = batches.runs.offset(firstRun + k);
            // The last run may be short: 2500 stored rows leave 452 in run 2.
            BlockCodec.checkRun(BlockCodec.kind(template, selected[k]), batches.runs.bytes(), at,
                    at + batches.runs.length(firstRun + k), Math.min(BlockCodec.RUN_ROWS, block.storedRows() - run * BlockCodec.RUN_ROWS));
        }
        if (mayBeNull(block, selected) != null) {
            int start = batches.tables.offset(nullRequest);
            // start - nulls() maps the block's offsets onto the fetched null-stream bytes.
            BlockNulls.check(batches.tables.bytes(), start, start + block.nullsEnd() - block.nulls(),
                    block.nullFieldCount(), block.storedRows(), start - block.nulls());
        }
    }

    /** The fields among these columns that may hold null in this block, or
     * null when none may. */
    private static int[] mayBeNull(BlockInfo block, int[] columns) {
        if (!block.hasNulls()) {
            return null;
        }
        int count = 0;
        int[] fields = new int[columns.length];
        for (int column : columns) {
            // Columns 0 to 2 (time, sequence, thread) never hold null; field f is column f + 3.
            if (column >= 3
                    && block.mayBeNull(column - 3)) {
                fields[count++] = column - 3;
            }
        }
        return count == 0 ? null : java.util.Arrays.copyOf(fields, count);
    }

    /** Null bits of the nullable fields, from a packed block's null streams. */
    private static long[] packedNulls(Template template, BlockInfo block,
                                      int[] nullable, int[] selected, int[] places,
                                      RowBatch tables, int request, long[] out) {
        // Only the template's words are cleared; out is the batch's 8-word array.
        java.util.Arrays.fill(out, 0, (template.fieldCount() + 63) / 64, 0);
        int start = tables.offset(request);
        for (int field : nullable) {
            int k = 0;
            // The field is surely in selected, because mayBeNull picked nullable from selected.
            while (selected[k] != 3 + field) {
                k++;
            }
            if (block.isNull(template, field, tables.bytes(), start, places[k])) {
                out[field >>> 6] |= 1L << field;
            }
        }
        return out;
    }

    private static long[] rawNulls(int[] nullable, int row, RowBatch batch,
                                   int request, long[] out) {
        java.util.Arrays.fill(out, 0);
        for (int j = 0; j < nullable.length; j++) {
            long word = batch.bytes().getLong(batch.offset(request + j));
            // Java shifts a long by the count modulo 64, so row 130 tests bit 2 of the word
            // fetched for rows 128..191.
            if ((word >>> row & 1) != 0) {
                out[nullable[j] >>> 6] |= 1L << nullable[j];
            }
        }
        return out;
    }

    private static int[] columnsToRead(Template template, String field) {
        if (field == null) {
            // Every column: time, sequence, thread, then the fields.
            int[] shared = ALL_COLUMNS.get(template.fieldCount());
            if (shared != null) {
                return shared;
            }
            int[] all = new int[3 + template.fieldCount()];
            for (int column = 0; column < all.length; column++) {
                all[column] = column;
            }
            // When another thread published first, its array is used. These arrays are shared, and
            // callers must not change them.
            return ALL_COLUMNS.compareAndSet(template.fieldCount(), null, all)
                    ? all : ALL_COLUMNS.get(template.fieldCount());
        }
        // Compared by identity, so only these constants select the time or sequence column.
        if (field == TIME_COLUMN) {
            return new int[]{0};
        }
        if (field == SEQUENCE_COLUMN) {
            return new int[]{1};
        }
        int index = template.fieldIndex(field);
        // A field the template lacks reads no columns, so the line gets only its template.
        return index < 0 ? new int[0] : new int[]{3 + index};
    }

    private static long rawValue(int kind, org.agrona.concurrent.UnsafeBuffer bytes, int at) {
        switch (kind) {
            case 0:
                return bytes.getShort(at);
            case 1:
                return bytes.getInt(at);
            default:
                return bytes.getLong(at);
        }
    }

    /** Fills one line from column values; with {@code selected} only those
     * columns land. Coded fields go to the pending pass when one is given. */
    private void fill(Template template, long[] values, Line line, Symbols pending,
                      int lineIndex, int[] selected, long[] nulls) {
        line.template = template;
        // Lines are reused: values only grows, and slots past the field count keep what an earlier
        // line left.
        if (line.values.length < template.fieldCount()) {
            line.values = new Object[template.fieldCount()];
        }
        // With selected, only those columns are written; the line's time, sequence and other
        // fields keep earlier values.
        if (selected != null) {
            for (int column : selected) {
                if (column == 0) {
                    line.time = values[0];
                } else if (column == 1) {
                    line.sequence = values[1];
                } else if (nulls != null
                        && (nulls[(column - 3) >>> 6]
                                >>> (column - 3) & 1L) != 0L) {
                    line.values[column - 3] = null;
                } else {
                    fillField(template, column - 3, values[column], line, pending, lineIndex);
                }
            }
            return;
        }
        line.time = values[0];
        line.sequence = values[1];
        line.thread = (int) values[2];
        // The name is looked up as of the line's sequence, since a thread can be renamed.
        line.threadName = threadName(line.thread, line.sequence);
        for (int field = 0; field < template.fieldCount(); field++) {
            // Field 70 tests bit 6 of word 1, since the shift count is taken modulo 64.
            if (nulls != null && (nulls[field >>> 6] >>> field & 1L) != 0L) {
                line.values[field] = null;
            } else {
                fillField(template, field, values[3 + field], line, pending, lineIndex);
            }
        }
    }

    /** One field's value from its raw word, by the field's type. */
    private void fillField(Template template, int field, long value, Line line,
                           Symbols pending, int lineIndex) {
        FieldType type = template.fieldType(field);
        // A TEXT value with the top bit set is a string-file reference once that bit is cleared.
        if (type == FieldType.TEXT && value < 0) {
            line.values[field] = readString(value & Long.MAX_VALUE);
        } else if (type.isCoded()) {
            if (pending != null) {
                pending.add(lineIndex, template.id(), field, (int) value);
            } else {
                line.values[field] = symbolsForLines().value(template.id(), field, (int) value);
            }
        } else {
        switch (type) {
            case INT:
                line.values[field] = (int) value;
                break;
            case LONG:
                line.values[field] = value;
                break;
            case DOUBLE:
                line.values[field] = Double.longBitsToDouble(value);
                break;
            case STRING:
                line.values[field] = readString(value);
                break;
            default:
                throw new IllegalStateException("not a fixed or string field: " + type);
        }
        }
    }

    /** Per-thread buffers for one batched read. */
    private static final class Batches {
        final RowBatch raw = new RowBatch();
        final RowBatch slots = new RowBatch();
        final RowBatch tables = new RowBatch();
        final RowBatch runs = new RowBatch();
        /**
         * 515 is 3 leading columns (time, sequence, thread) plus up to 512 fields; ALL_COLUMNS has
         * slots for field counts 0 to 512.
         */
        final long[] values = new long[3 + Template.MAX_FIELDS];
        /**
         * 8 words of 64 bits cover 512 fields.
         */
        final long[] nulls = new long[8];
        private final long[][] decoded = new long[3 + Template.MAX_FIELDS][];
        private final int[] decodedAt = new int[3 + Template.MAX_FIELDS];
        private final int[] seenAt = new int[3 + Template.MAX_FIELDS];

        void clear() {
            raw.clear();
            slots.clear();
            tables.clear();
            runs.clear();
            // Run offsets restart with every batch, so markers from the last batch must not match.
            Arrays.fill(decodedAt, -1);
            Arrays.fill(seenAt, -1);
        }

        /** A value of a packed run: read alone the first time a run is met,
         * decoded whole the second time. */
        long packedValue(int kind, int column, int at, int index) {
            // Keyed by column and by run offset in the runs' bytes. A run met once costs one
            // single-value read; met a second time in the same batch, it is decoded whole, and
            // later values come from the array.
            if (decodedAt[column] == at) {
                return decoded[column][index];
            }
            if (seenAt[column] == at) {
                if (decoded[column] == null) {
                    // A run holds at most 1024 values.
                    decoded[column] = new long[BlockCodec.RUN_ROWS];
                }
                BlockCodec.decodeRun(kind, runs.bytes(), at, decoded[column]);
                decodedAt[column] = at;
                return decoded[column][index];
            }
            seenAt[column] = at;
            return BlockCodec.valueAt(kind, runs.bytes(), at, index);
        }
    }

    /** Coded values a read found, resolved in one dictionary pass. */
    private static final class Symbols {
        private int count;
        private int[] lines = new int[64];
        private int[] templateIds = new int[64];
        private int[] fields = new int[64];
        private int[] codes = new int[64];

        void add(int line, int templateId, int field, int code) {
            // The arrays double when full: 64, 128, then 256 entries.
            if (count == codes.length) {
                lines = java.util.Arrays.copyOf(lines, count * 2);
                templateIds = java.util.Arrays.copyOf(templateIds, count * 2);
                fields = java.util.Arrays.copyOf(fields, count * 2);
                codes = java.util.Arrays.copyOf(codes, count * 2);
            }
            lines[count] = line;
            templateIds[count] = templateId;
            fields[count] = field;
            codes[count++] = code;
        }

        void resolve(StoreReader reader, Line[] out) {
            if (count == 0) {
                return;
            }
            String[] values = new String[count];
            reader.symbolsForLines().values(count, templateIds, fields, codes, values);
            for (int i = 0; i < count; i++) {
                // lines[i] indexes out, the batch's lines, as given to add.
                out[lines[i]].values[fields[i]] = values[i];
            }
        }
    }

    /** Reads a string from the string file: position in the high bits, length
     * in the low 16. */
    private String readString(long packed) {
        // Position is in the top 48 bits and length in the low 16: (1000 << 16) | 12 reads 12
        // bytes at 1000. No string read this way exceeds 65535 bytes.
        long position = packed >>> 16;
        int length = (int) (packed & 0xffffL);
        return strings.segmentFor(position).getStringWithoutLengthUtf8(strings.offsetInSegment(position), length);
    }

    /** A mapped window onto one block's bytes. */
    public MappedWindows.Window blockWindow(BlockInfo block) {
        Template template = template(block.templateId());
        // Map through the slice's own data handle.
        DataFile file = leaseData(block.fileOffset());
        try {
            // The lease keeps the channel open while mapping. A mapping, once made, does not
            // depend on its channel staying open, so the window stays usable after the release.
            return windows.acquire(BLOCK_KEYS | block.blockId(), file.data(),
                    inFile(block.fileOffset()), StoreLayout.blockBytes(template, block.capacity()));
        } finally {
            file.release();
        }
    }

    /** A block's window only when it is already mapped. */
    public MappedWindows.Window mappedBlockWindow(BlockInfo block) {
        // BLOCK_KEYS is 1L << 40, and a non-negative int id stays below that bit, so block 5 keys
        // as 1099511627781.
        return windows.acquireIfMapped(BLOCK_KEYS | block.blockId());
    }

    public MappedWindows windows() {
        return windows;
    }

    public SegmentedFile stringFile() {
        return strings;
    }

    /** The string file's length in bytes, or zero when it cannot be read. */
    public long stringHeapBytes() {
        try {
            return Files.size(StoreLayout.strings(root));
        } catch (IOException missing) {
            return 0;
        }
    }

    /**
     * Synchronized with the other thread-name methods, since they share the map and the entry
     * count.
     */
    public synchronized String threadName(int thread, long fromSequence) {
        // Pick up names published since the last read.
        readThreadEntries();
        return nameAt(threadNames.getOrDefault(thread, java.util.Collections.emptyList()),
                thread, fromSequence);
    }

    /** A thread's published names in the order they were published. */
    public synchronized java.util.List<ThreadName> threadNames(int thread) {
        readThreadEntries();
        return java.util.Collections.unmodifiableList(new java.util.ArrayList<>(
                threadNames.getOrDefault(thread, java.util.Collections.emptyList())));
    }

    /** The name current at a sequence, or the first one ever known when the
     * sequence predates them all. */
    public static String nameAt(List<ThreadName> names, int thread, long fromSequence) {
        // Names are in publish order, so the last whose start is not after the sequence is
        // current. Names "a" from 0 and "b" from 500 give "b" at 700 and "a" at 100. A sequence
        // before every start gets the first name; with no names, "thread-" and the id.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).fromSequence <= fromSequence) {
                return names.get(i).name;
            }
        }
        return names.isEmpty() ? "thread-" + thread : names.get(0).name;
    }

    /** Ids of the threads any of whose names pass the test, ascending. */
    public synchronized int[] threadsNamed(java.util.function.Predicate<String> test) {
        readThreadEntries();
        return threadNames.entrySet().stream()
                .filter(entry -> entry.getValue().stream().anyMatch(name -> test.test(name.name())))
                .mapToInt(Map.Entry::getKey)
                .sorted()
                .toArray();
    }

    private void readThreadEntries() {
        // The count is read with acquire semantics before the entries it covers.
        long published = header.segmentFor(0).getLongVolatile(StoreLayout.HEADER_THREADS);
        while (threadEntries < published) {
            // 32-byte entries from 135168: entry 3 sits at 135264, with the thread id at +0, its
            // first sequence at +8 and a string reference at +16.
            long entry = StoreLayout.THREAD_TABLE + threadEntries * StoreLayout.THREAD_ENTRY_BYTES;
            org.agrona.concurrent.UnsafeBuffer segment = header.segmentFor(entry);
            int at = header.offsetInSegment(entry);
            threadNames.computeIfAbsent((int) segment.getLong(at + StoreLayout.THREAD_ID),
                            id -> new ArrayList<>())
                    .add(new ThreadName(segment.getLong(at + StoreLayout.THREAD_FROM_SEQUENCE),
                            readString(segment.getLong(at + StoreLayout.THREAD_NAME))));
            threadEntries++;
        }
    }

    /** A name a thread bears from a sequence on. */
    public static final class ThreadName {
        private final long fromSequence;
        private final String name;

        public ThreadName(long fromSequence, String name) {
            this.fromSequence = fromSequence;
            this.name = name;
        }

        public long fromSequence() {
            return fromSequence;
        }

        public String name() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ThreadName)) return false;
            ThreadName that = (ThreadName) other;
            return this.fromSequence == that.fromSequence
                    && Objects.equals(this.name, that.name);
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash = 31 * hash + Long.hashCode(fromSequence);
            hash = 31 * hash + Objects.hashCode(name);
            return hash;
        }

        @Override
        public String toString() {
            return "ThreadName[fromSequence=" + fromSequence
                    + ", name=" + name + "]";
        }
    }

    /** The string a template's coded field gives a code, or null on a store
     * without a dictionary or for a negative code. */
    public String symbolValue(int templateId, int field, int code) {
        SymbolDictionary known = symbolsIfAny();
        // A negative code yields null without consulting the dictionary.
        return known != null && code >= 0 ? known.value(templateId, field, code) : null;
    }

    public int symbolCode(int templateId, int field, String value) {
        SymbolDictionary known = symbolsIfAny();
        return known == null ? -1 : known.code(templateId, field, value);
    }

    public int[] symbolCodesMatching(int templateId, int field, String mention,
                                     java.util.function.Predicate<String> test) {
        SymbolDictionary known = symbolsIfAny();
        return known == null ? new int[0] : known.matching(templateId, field, mention, test);
    }

    /** Dictionary heap budget. */
    public void dictionaryBudget(long bytes) {
        SymbolDictionary known = symbolsIfAny();
        if (known != null) {
            known.budget(bytes);
        }
    }

    /** Dictionary bytes currently kept on this reader's heap. */
    public long dictionaryBytesKept() {
        SymbolDictionary known = symbols;
        return known == null ? 0 : known.keptBytes();
    }

    /** Whether the field's dictionary is held on the heap. */
    public boolean textOnHeap(int templateId, int field) {
        SymbolDictionary known = symbolsIfAny();
        return known != null && known.onHeap(templateId, field);
    }

    /** Published entries in one field's dictionary as of now; zero without a dictionary. */
    public int symbolCount(int templateId, int field) {
        SymbolDictionary known = symbolsIfAny();
        return known == null ? 0 : known.published(templateId, field);
    }

    /** A coded field's domain per its dictionary, or -1 without a dictionary. */
    public int symbolDomain(int templateId, int field) {
        SymbolDictionary known = symbolsIfAny();
        return known == null ? -1 : known.domain(templateId, field);
    }

    /** Dictionary entries cached in this reader. */
    int symbolSpacesCached() {
        SymbolDictionary known = symbols;
        return known == null ? 0 : known.spacesCached();
    }

    /** The strings of a run of consecutive codes of one field. */
    public void symbolValues(int templateId, int field, int from, int count, String[] out) {
        int[] templateIds = new int[count];
        int[] fields = new int[count];
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            templateIds[i] = templateId;
            fields[i] = field;
            codes[i] = from + i;
        }
        symbolsForLines().values(count, templateIds, fields, codes, out, false);
    }

    public Path root() {
        return root;
    }

    @Override
    public void close() {
        // Windows close first, then slices, the open-slots channel, strings, the dictionary and
        // the header.
        windows.close();
        for (Slice slice : slices.present()) {
            slice.close();
        }
        try {
            if (openSlots != null) {
                openSlots.close();
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        strings.close();
        if (symbols != null) {
            symbols.close();
        }
        header.close();
        lock.close(); // after every map and handle is gone
    }

    /** One decoded line; {@code values} is indexed by field. */
    public static final class Line {
        public Template template;
        public long time;
        public long sequence;
        public int thread;
        public String threadName;
        public Object[] values = new Object[12];

        public String render() {
            return template.render(values);
        }
    }

    public static final class BlockInfo implements ZoneMap {
        private final int blockId;
        private final int templateId;
        private final int capacity;
        private final long location;
        private final int rows;
        private final long firstSequence;
        private final long minTime;
        private final long maxTime;
        /** Rows a packed block's columns store. */
        private final int storedRows;
        private final UnsafeBuffer directorySegment;
        private final int directoryOffset;
        private final EntryLayout layout;
        private final int[] nullWords;

        public BlockInfo(int blockId, int templateId, int capacity, long location, int rows,
                  long firstSequence, long minTime, long maxTime, int storedRows,
                  UnsafeBuffer directorySegment, int directoryOffset,
                  EntryLayout layout,
                  int[] nullWords) {
            this.blockId = blockId;
            this.templateId = templateId;
            this.capacity = capacity;
            this.location = location;
            this.rows = rows;
            this.firstSequence = firstSequence;
            this.minTime = minTime;
            this.maxTime = maxTime;
            this.storedRows = storedRows;
            this.directorySegment = directorySegment;
            this.directoryOffset = directoryOffset;
            this.layout = layout;
            this.nullWords = nullWords;
        }

        /** The block's id, across every slice. */
        public int blockId() {
            return blockId;
        }

        /** The template id of the block. */
        public int templateId() {
            return templateId;
        }

        /** Rows a full block carries. */
        public int capacity() {
            return capacity;
        }

        /** The block's location word: codec and offset. */
        public long location() {
            return location;
        }

        /** Lines the block holds as the directory records them. */
        public int rows() {
            return rows;
        }

        /** Sequence of the block's first line. */
        public long firstSequence() {
            return firstSequence;
        }

        /** Earliest timestamp in the block. */
        public long minTime() {
            return minTime;
        }

        /** Latest timestamp in the block. */
        public long maxTime() {
            return maxTime;
        }

        /** Rows the packed columns store. */
        public int storedRows() {
            return storedRows;
        }

        /** The mapped segment holding this entry's directory bytes. */
        public UnsafeBuffer directorySegment() {
            return directorySegment;
        }

        /** This entry's offset within {@link #directorySegment()}. */
        public int directoryOffset() {
            return directoryOffset;
        }

        /** The layout of this entry. */
        public EntryLayout layout() {
            return layout;
        }

        /** Which fields may hold null, as words of bits; null when none may. */
        public int[] nullWords() {
            return nullWords;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof BlockInfo)) return false;
            BlockInfo that = (BlockInfo) other;
            return this.blockId == that.blockId
                    && this.templateId == that.templateId
                    && this.capacity == that.capacity
                    && this.location == that.location
                    && this.rows == that.rows
                    && this.firstSequence == that.firstSequence
                    && this.minTime == that.minTime
                    && this.maxTime == that.maxTime
                    && this.storedRows == that.storedRows
                    && java.util.Objects.equals(this.directorySegment, that.directorySegment)
                    && this.directoryOffset == that.directoryOffset
                    && java.util.Objects.equals(this.layout, that.layout)
                    && java.util.Objects.equals(this.nullWords, that.nullWords);
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash = 31 * hash + blockId;
            hash = 31 * hash + templateId;
            hash = 31 * hash + capacity;
            hash = 31 * hash + Long.hashCode(location);
            hash = 31 * hash + rows;
            hash = 31 * hash + Long.hashCode(firstSequence);
            hash = 31 * hash + Long.hashCode(minTime);
            hash = 31 * hash + Long.hashCode(maxTime);
            hash = 31 * hash + storedRows;
            hash = 31 * hash + java.util.Objects.hashCode(directorySegment);
            hash = 31 * hash + directoryOffset;
            hash = 31 * hash + java.util.Objects.hashCode(layout);
            hash = 31 * hash + java.util.Objects.hashCode(nullWords);
            return hash;
        }

        @Override
        public String toString() {
            return "BlockInfo[blockId=" + blockId
                    + ", templateId=" + templateId
                    + ", capacity=" + capacity
                    + ", location=" + location
                    + ", rows=" + rows
                    + ", firstSequence=" + firstSequence
                    + ", minTime=" + minTime
                    + ", maxTime=" + maxTime
                    + ", storedRows=" + storedRows
                    + ", directorySegment=" + directorySegment
                    + ", directoryOffset=" + directoryOffset
                    + ", layout=" + layout
                    + ", nullWords=" + nullWords + "]";
        }

        public int codec() {
            return StoreLayout.codec(location);
        }

        /** The block shown to a row count, with its latest time capped. */
        BlockInfo cut(int shown, long latest) {
            // storedRows is kept, so packed reads still address the full stored columns.
            return new BlockInfo(blockId, templateId, capacity, location, shown,
                    firstSequence, minTime, latest, storedRows, directorySegment, directoryOffset,
                    layout, nullWords);
        }

        public boolean whole() {
            // Packed blocks are whole when every stored row is shown, raw codec-0 blocks when
            // full; a codec-1 block never is.
            return StoreLayout.packed(codec()) ? rows == storedRows : codec() == StoreLayout.CODEC_RAW && rows == capacity;
        }

        /** Byte offset of the block in the store's data space. */
        public long fileOffset() {
            return StoreLayout.offset(location);
        }

        /** Start of a column's range within the block bytes. */
        public int columnStart(int column) {
            // Columns are contiguous: each starts where the previous ends, and column 0 starts at
            // 0.
            return column == 0 ? 0 : columnEnd(column - 1);
        }

        /** End of a column's range within the block bytes. */
        public int columnEnd(int column) {
            return directorySegment.getInt(directoryOffset + layout.columnEnd(column));
        }

        /** Whether the block's codec stores rows grouped. */
        public boolean grouped() {
            return codec() == StoreLayout.CODEC_GROUPED;
        }

        /** Whether this column is stored in grouped order. */
        public boolean grouped(int column) {
            // Column 37 tests bit 5 of word 1, since the int shift takes the column modulo 32.
            return grouped()
                    && (directorySegment.getInt(directoryOffset + layout.groupColumns(column >>> 5))
                    & (1 << column)) != 0;
        }

        /** Start of the block's group number stream. */
        public int groupNumbers() {
            return directorySegment.getInt(directoryOffset + layout.groupNumbers());
        }

        /** End of the block's group number stream. */
        public int groupNumbersEnd() {
            return directorySegment.getInt(directoryOffset + layout.groupNumbersEnd());
        }

        /** Whether a line of this block may hold null in this field. */
        public boolean mayBeNull(int field) {
            // The int shift uses field modulo 32, so field 37 tests bit 5 of word 1.
            return nullWords != null && (nullWords[field >>> 5] >>> field & 1) != 0;
        }

        @Override
        public boolean mayHoldNull(int field) {
            return mayBeNull(field);
        }

        /** Refuses a block whose null flags its template cannot hold, or whose
         * size or column ranges pass the largest block. */
        public void checkParts(Template template) {
            // A flag at or past the template's field count makes the full count differ from the
            // count below it.
            if (hasNulls() && (!template.nullable()
                    || nullFieldCount() != fieldsWithNulls(template.fieldCount()))) {
                throw StoreCheck.damaged("block " + blockId
                        + " names fields with nulls its template " + template.name()
                        + " cannot hold");
            }
            if (!StoreLayout.packed(codec())) {
                if (StoreLayout.blockBytes(template, capacity) > StoreLayout.MAX_BLOCK_BYTES) {
                    throw StoreCheck.damaged("block " + blockId + "'s capacity of " + capacity
                            + " rows passes the largest block");
                }
                return;
            }
            // Each column holds at least its run table.
            int table = 4 * BlockCodec.runs(storedRows);
            int end = 0;
            for (int column = 0; column < 3 + template.fieldCount(); column++) {
                int next = columnEnd(column);
                // Each packed column starts with a 4-byte start per run, so a column shorter than
                // that table cannot be whole. Column ends must rise and stay within 4194304 bytes.
                if (next < end + table || next > StoreLayout.MAX_BLOCK_BYTES) {
                    throw StoreCheck.damaged("block " + blockId + "'s column " + column
                            + " ends at " + next + ", after " + end);
                }
                end = next;
            }
            // Group numbers must follow the last column directly. Null streams follow them, or
            // follow the last column when the block is not grouped.
            if (grouped() && (groupNumbers() != end
                    || groupNumbersEnd() < end + table
                    || groupNumbersEnd() > StoreLayout.MAX_BLOCK_BYTES)) {
                throw StoreCheck.damaged("block " + blockId + "'s group numbers at "
                        + groupNumbers() + " to " + groupNumbersEnd() + ", after columns to " + end);
            }
            if (hasNulls()) {
                int last = grouped() ? groupNumbersEnd() : end;
                if (nulls() < last || nullsEnd() < nulls()
                        || nullsEnd() > StoreLayout.MAX_BLOCK_BYTES) {
                    throw StoreCheck.damaged("block " + blockId + "'s null streams at "
                            + nulls() + " to " + nullsEnd() + ", after " + last);
                }
            }
        }

        /** How many fields this block flags as possibly null. */
        public int nullFieldCount() {
            return fieldsWithNulls(Integer.MAX_VALUE);
        }

        /** Null flags set below a field count. */
        private int fieldsWithNulls(int fields) {
            int count = 0;
            for (int word = 0; nullWords != null && word < nullWords.length; word++) {
                // Counts only flags below fields: with 40 fields, word 0 counts all 32 bits and
                // word 1 only its low 8. Integer.MAX_VALUE counts every flag.
                int below = fields - (word << 5);
                int mask = below >= 32 ? -1 : below <= 0 ? 0 : (1 << below) - 1;
                count += Integer.bitCount(nullWords[word] & mask);
            }
            return count;
        }

        /** Whether any field of this block may hold null. */
        public boolean hasNulls() {
            return nullWords != null;
        }

        /** Start of the null streams. */
        public int nulls() {
            return directorySegment.getInt(directoryOffset + layout.nulls());
        }

        /** End of the null streams. */
        public int nullsEnd() {
            return directorySegment.getInt(directoryOffset + layout.nullsEnd());
        }

        /** A field's null stream: how many flagged fields come before it. */
        public int nullStream(int field) {
            return fieldsWithNulls(field);
        }

        /** Whether a field holds null at a row: from the null streams of a
         * packed block, from the null bitmaps of a raw one. */
        public boolean isNull(Template template, int field, UnsafeBuffer bytes,
                              int start, int row) {
            if (StoreLayout.packed(codec())) {
                // The stream offset is relative to the block. Subtracting nulls() and adding start
                // turns it into a position in bytes, whose null streams begin at start.
                int stream = start + BlockNulls.stream(
                        bytes, start, nullStream(field)) - nulls();
                return BlockNulls.isNull(bytes, stream, row);
            } else {
                int bits = start + StoreLayout.nullBitmaps(template, capacity)
                        + field * StoreLayout.nullBitmapBytes(capacity) + 8 * (row >>> 6);
                // The shift takes row modulo 64 within the word chosen by row >>> 6: row 130 tests
                // bit 2 of word 2.
                return (bytes.getLong(bits) >>> row & 1L) != 0L;
            }
        }

        @Override
        public long fieldMinBits(int field) {
            return directorySegment.getLong(directoryOffset + layout.fieldMin(field));
        }

        @Override
        public long fieldMaxBits(int field) {
            return directorySegment.getLong(directoryOffset + layout.fieldMax(field));
        }

        @Override
        public boolean mayHoldThread(int[] ids) {
            int count = directorySegment.getInt(directoryOffset + layout.threadCount());
            if (count == 0 || count == StoreLayout.MANY_THREADS) {
                return true; // no thread list to rule the block out
            }
            for (int i = 0; i < count; i++) {
                int thread = directorySegment.getInt(
                        directoryOffset + layout.threads() + 4 * i);
                // ids must be sorted ascending for the binary search; threadsNamed returns them in
                // that order.
                int at = java.util.Arrays.binarySearch(ids, thread);
                if (at >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A leased slice's files; release when done with them. */
    public interface DataFile {
        AsynchronousFileChannel batchData();
        FileChannel data();
        void release();
    }

    /** The slices by number, the present ones in order, the fetch they were
     * listed against, and what is missing. */
    private static final class Slices {
        private final Slice[] byNumber;
        private final Slice[] present;
        private final long copyFetch;
        private final List<String> missing;

        private Slices(Slice[] byNumber, Slice[] present, long copyFetch, List<String> missing) {
            this.byNumber = byNumber;
            this.present = present;
            this.copyFetch = copyFetch;
            this.missing = missing;
        }

        public Slice[] byNumber() {
            return byNumber;
        }

        public Slice[] present() {
            return present;
        }

        public long copyFetch() {
            return copyFetch;
        }

        public List<String> missing() {
            return missing;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Slices)) return false;
            Slices that = (Slices) other;
            return Objects.equals(this.byNumber, that.byNumber)
                    && Objects.equals(this.present, that.present)
                    && this.copyFetch == that.copyFetch
                    && Objects.equals(this.missing, that.missing);
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash = 31 * hash + Objects.hashCode(byNumber);
            hash = 31 * hash + Objects.hashCode(present);
            hash = 31 * hash + Long.hashCode(copyFetch);
            hash = 31 * hash + Objects.hashCode(missing);
            return hash;
        }

        @Override
        public String toString() {
            return "Slices[byNumber=" + byNumber
                    + ", present=" + present
                    + ", copyFetch=" + copyFetch
                    + ", missing=" + missing + "]";
        }

        Slice holding(long offset) {
            return byNumber[StoreLayout.sliceOf(offset)];
        }

        long inFile(long offset) {
            return StoreLayout.inSlice(offset);
        }
    }

    /**
     * A held slice: its directory and index stay open for the reader's life, its data files only
     * while leased or until the cap closes them.
     */
    private final class Slice implements DataFile, LineIndex.PackedFile {
        /** Its number, as its directory states it. */
        final int number;
        final Path root;
        final long firstSequence;
        final int firstBlock;
        final long firstTime;
        final SegmentedFile directory;
        final LineIndex index;

        private FileChannel data;
        private AsynchronousFileChannel batchData;
        private FileChannel packed;
        /** Leases out now: the files close only when none are. */
        private int leases;
        /** Tick of the last lease, for closing the idlest slice first. */
        private volatile long lastLease;

        Slice(int number, Path root, long firstSequence,
              int firstBlock, long firstTime) {
            this.number = number;
            this.root = root;
            this.firstSequence = firstSequence;
            this.firstBlock = firstBlock;
            this.firstTime = firstTime;
            // Directory and index open when the slice is found; data files open on first lease.
            this.directory = SegmentedFile.openForReading(
                    StoreLayout.directory(root), StoreLayout.DIRECTORY_SEGMENT_BYTES);
            this.index = new LineIndex(root, number, windows, this,
                    StoreReader.this::openSlots);
        }

        void acquire() {
            boolean opened;
            synchronized (this) {
                opened = data == null;
                if (opened) {
                    open();
                }
                leases++;
            }
            // The tick and the cap run outside this slice's monitor, as capOpenFiles takes other
            // slices' monitors. This slice is leased, so the cap cannot close it.
            lastLease = leaseTicks.incrementAndGet();
            if (opened && openSlices.incrementAndGet() > openSliceCap) {
                capOpenFiles();
            }
        }

        @Override
        public void release() {
            synchronized (this) {
                leases--;
            }
            // A release can leave this slice idle, which lets the cap close it now.
            if (openSlices.get() > openSliceCap) {
                capOpenFiles();
            }
        }

        @Override
        public AsynchronousFileChannel batchData() {
            return batchData;
        }

        @Override
        public FileChannel data() {
            return data;
        }

        @Override
        public FileChannel acquirePacked() {
            // Takes a lease: the caller must release the slice when done with the channel.
            acquire();
            return packed;
        }

        synchronized boolean idle() {
            return data != null && leases == 0;
        }

        /** Closes the files unless they are closed or leased; false then. */
        boolean closeFiles() {
            synchronized (this) {
                // Checked and closed under the monitor that acquire also takes, so no lease can
                // start in between.
                if (data == null || leases > 0) {
                    return false;
                }
                closeQuietly();
            }
            openSlices.decrementAndGet();
            return true;
        }

        private void open() {
            try {
                data = FileChannel.open(StoreLayout.data(root), StandardOpenOption.READ);
                batchData = AsynchronousFileChannel.open(StoreLayout.data(root), StandardOpenOption.READ);
                packed = FileChannel.open(StoreLayout.index(root), StandardOpenOption.READ);
            } catch (IOException failure) {
                // Closes whichever files opened and nulls all three, keeping data == null as the
                // sign of a closed slice.
                closeQuietly();
                throw new UncheckedIOException(failure);
            }
        }

        private void closeQuietly() {
            for (java.io.Closeable file : new java.io.Closeable[]{data, batchData, packed}) {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException failure) {
                    // Reported, so a leaked descriptor does not go unnoticed.
                    System.err.println("daltatra: could not close a file of " + root + ": " + failure);
                }
            }
            data = null;
            batchData = null;
            packed = null;
        }

        /** The sequence after this slice's last line once its blocks are
         * sealed, {@code ifOpen} otherwise. */
        long endSequence(long ifOpen) {
            UnsafeBuffer facts = directory.segmentFor(0);
            long sealedBlocks = facts.getLongVolatile(StoreLayout.SLICE_SEALED_BLOCKS);
            // Zero sealed blocks marks an open slice. A sealed slice with first sequence 1000 and
            // 500 lines ends at 1500.
            return sealedBlocks == 0 ? ifOpen
                    : firstSequence + facts.getLong(StoreLayout.SLICE_SEALED_LINES);
        }

        /** Whether a line at or after this slice's first lies within it. */
        boolean holdsLine(long sequence) {
            return sequence < endSequence(Long.MAX_VALUE);
        }

        /** Whether a block at or after this slice's first lies within it; an
         * open slice holds every later block. */
        boolean holdsBlock(int blockId) {
            long sealedBlocks = directory.segmentFor(0).getLongVolatile(StoreLayout.SLICE_SEALED_BLOCKS);
            // First block 200 with 50 sealed blocks holds blocks 200 to 249.
            return sealedBlocks == 0 || blockId < firstBlock + sealedBlocks;
        }

        void close() {
            // The index closes first, then the data files, then the directory.
            index.close();
            synchronized (this) {
                if (data != null) {
                    closeQuietly();
                    openSlices.decrementAndGet();
                }
            }
            directory.close();
        }
    }
}
