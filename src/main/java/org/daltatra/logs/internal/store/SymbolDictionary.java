/*
 * Translates between integer codes and their string values for each code space, and finds the
 * codes whose values pass a test. Each (template, field) pair maps to a space through
 * SymbolDomains. Values live in a segmented entry log, and each space's records are reached
 * through a per-space header in the index. Single lookups read segment buffers through a
 * direct-mapped cache per space, while batch lookups gather records and then entry bytes with two
 * RowBatch reads over asynchronous channels. Reverse lookups probe hash buckets under a version
 * check and fall back to a linear scan. Match scans keep values and results per space under a byte
 * budget, dropping least recently used spaces first.
 */
package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import org.agrona.concurrent.UnsafeBuffer;

final class SymbolDictionary implements AutoCloseable
{
    /**
     * Must stay a power of two so that code & (CACHE_SLOTS - 1) selects a slot; codes 5 and 4101
     * share slot 5, and the later one replaces the earlier.
     */
    private static final int CACHE_SLOTS = 4096;
    /**
     * An 8-byte entry header plus up to 56 value bytes; longer values are decoded again from the
     * entry segment.
     */
    private static final int ENTRY_READ_BYTES = 64;
    private static final int SCAN_BATCH = 4096;
    /**
     * Once this many keys are stored for one space, all of its results are dropped together rather
     * than one at a time.
     */
    private static final int MAX_SCANS_KEPT = 64;
    static final long DEFAULT_BUDGET = 256L * 1024 * 1024;

    private final SegmentedFile entries;
    private final SegmentedFile index;
    private final AsynchronousFileChannel entryReads;
    private final AsynchronousFileChannel indexReads;

    private volatile SymbolDomains domains;
    /**
     * Indexed by space; a slot array is created on the first remember for that space.
     */
    private volatile AtomicReferenceArray<Cached[]> cache;
    /**
     * Two reusable batches per thread: slot 0 holds index record reads and slot 1 holds entry
     * reads. A call uses both and copies its results out before returning.
     */
    private final ThreadLocal<RowBatch[]> batches = ThreadLocal.withInitial(() -> new RowBatch[] { new RowBatch(), new RowBatch() });

    /**
     * Access order means iteration starts at the least recently used space, which is where evict
     * begins removing.
     */
    private final LinkedHashMap<Integer, Space> spaces = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Estimated heap bytes of all kept values and match results, compared against budget.
     */
    private long kept;
    private long budget = DEFAULT_BUDGET;

    /**
     * Per space, the odd version that a lookup last gave up on; meeting the same odd version again
     * skips the spinning and goes straight to a scan.
     */
    private volatile int[] stuck;

    SymbolDictionary(final Path entryLog, final Path indexPath, final TemplateCatalogue catalogue)
    {
        entries = SegmentedFile.openForReading(entryLog, StoreLayout.SYMBOL_SEGMENT_BYTES);
        index = SegmentedFile.openForReading(indexPath, StoreLayout.SYMBOL_INDEX_SEGMENT_BYTES);
        try
        {
            entryReads = AsynchronousFileChannel.open(entryLog, StandardOpenOption.READ);
            indexReads = AsynchronousFileChannel.open(indexPath, StandardOpenOption.READ);
        }
        catch (final IOException failure)
        {
            throw new UncheckedIOException(failure);
        }
        domains = new SymbolDomains(catalogue);
        cache = new AtomicReferenceArray<>(domains.count());
        stuck = new int[domains.count()];
    }

    /**
     * Builds the grown domains on a copy and replaces cache and stuck before publishing it, so a
     * reader that gets a new space number from domains finds arrays long enough. Existing
     * per-space slot arrays are carried over, so cached values survive.
     */
    synchronized void extend(final TemplateCatalogue catalogue)
    {
        final SymbolDomains grown = domains.copy();
        grown.extend(catalogue);
        if (grown.count() > cache.length())
        {
            final AtomicReferenceArray<Cached[]> wider = new AtomicReferenceArray<>(grown.count());
            for (int domain = 0; domain < cache.length(); domain++)
            {
                wider.set(domain, cache.get(domain));
            }
            cache = wider;
            stuck = Arrays.copyOf(stuck, grown.count());
        }
        domains = grown;
    }

    /**
     * A negative size becomes zero. Clearing tooLarge lets every space try keeping its values
     * again, and evict(null) spares no space while it brings kept back under the new budget.
     */
    synchronized void budget(final long bytes)
    {
        budget = Math.max(0, bytes);
        for (final Space space : spaces.values())
        {
            space.tooLarge = false;
        }
        evict(null);
    }

    synchronized long keptBytes()
    {
        return kept;
    }

    /**
     * The key names the test, and its result covers codes below the published count it was made
     * at. When more codes have been published since then, only the new codes are tested and
     * appended: a result made at 100 and requested at 130 tests codes 100 to 129. Every call ends
     * by fitting this space into the budget.
     */
    synchronized int[] matching(
        final int templateId, final int field, final String key, final Predicate<String> test)
    {
        final int domain = domains.of(templateId, field);
        final int published = published(templateId, field);
        // computeIfAbsent also marks an existing space as most recently used, which keeps it from
        // being evicted first.
        final Space space = spaces.computeIfAbsent(domain, ignored -> new Space());
        final Matched known = space.matched.get(key);
        if (known != null && known.published() == published)
        {
            return known.codes();
        }
        final int from = known != null ? known.published() : 0;
        final Found found = new Found(known != null ? known.codes() : new int[0]);
        final String[] values = space.values;
        // Values already in memory are tested directly, without reading the files.
        final int inMemory = Math.min(space.loaded, published);
        for (int code = from; code < inMemory; code++)
        {
            if (test.test(values[code]))
            {
                found.add(code);
            }
        }
        // While values are kept, reading resumes at the loaded end so that codes below from are
        // still loaded, though not tested. A tooLarge space keeps nothing, so only the untested
        // codes are read.
        final int readFrom = space.tooLarge ? Math.max(from, inMemory) : inMemory;
        read(templateId, field, space, readFrom, published, from, test, found);
        final int[] result = found.codes();
        if (space.matched.size() >= MAX_SCANS_KEPT)
        {
            kept -= space.matchedBytes;
            space.matchedBytes = 0;
            space.matched.clear();
        }
        // The replaced result's bytes are subtracted, so a repeated key is never counted twice.
        final long bytes = matchedBytes(key, result);
        final Matched replaced = space.matched.put(key, new Matched(published, result, bytes));
        final long added = bytes - (replaced != null ? replaced.bytes() : 0L);
        space.matchedBytes += added;
        kept += added;
        fit(space);
        return result;
    }

    /**
     * Codes from..to are read in batches of SCAN_BATCH, all in one space. Only codes at or above
     * testFrom are tested. Each batch is kept and fitted at once, so a space that passes the
     * budget partway through becomes tooLarge and later batches are not kept.
     */
    private void read(
        final int templateId, final int field, final Space space, final int from, final int to,
        final int testFrom, final Predicate<String> test, final Found found)
    {
        final int[] templateIds = new int[SCAN_BATCH];
        final int[] fields = new int[SCAN_BATCH];
        final int[] codes = new int[SCAN_BATCH];
        final String[] out = new String[SCAN_BATCH];
        Arrays.fill(templateIds, templateId);
        Arrays.fill(fields, field);
        for (int start = from; start < to; start += SCAN_BATCH)
        {
            final int count = Math.min(SCAN_BATCH, to - start);
            for (int i = 0; i < count; i++)
            {
                codes[i] = start + i;
            }
            // Passing false leaves the single-value cache alone, so a long scan does not push out
            // hot entries.
            values(count, templateIds, fields, codes, out, false);
            for (int i = 0; i < count; i++)
            {
                if (start + i >= testFrom && test.test(out[i]))
                {
                    found.add(start + i);
                }
            }
            if (!space.tooLarge)
            {
                keep(space, start, count, out, to);
                fit(space);
            }
        }
    }

    /**
     * Stores one batch at values[start..start+count). This only grows a contiguous prefix, so
     * start must be the current loaded count. A first batch with to = 10000 sizes the array to
     * 10000 and charges 40000 bytes for the references.
     */
    private void keep(final Space space, final int start, final int count, final String[] out, final int to)
    {
        long added = 0;
        if (space.values.length < to)
        {
            final int length = Math.max(to, 2 * space.values.length);
            added += 4L * (length - space.values.length);
            space.values = Arrays.copyOf(space.values, length);
        }
        System.arraycopy(out, 0, space.values, start, count);
        for (int i = 0; i < count; i++)
        {
            added += stringBytes(out[i]);
        }
        space.loaded = start + count;
        space.valueBytes += added;
        kept += added;
    }

    /**
     * Evicts other spaces first. If kept is still over budget, this space gives up its values and
     * becomes tooLarge, and then its match results. A result stored just before may be cleared
     * this way, though the caller has already received it.
     */
    private void fit(final Space using)
    {
        evict(using);
        if (kept > budget && using.valueBytes > 0)
        {
            kept -= using.valueBytes;
            using.valueBytes = 0;
            using.values = new String[0];
            using.loaded = 0;
            using.tooLarge = true;
        }
        if (kept > budget)
        {
            kept -= using.matchedBytes;
            using.matchedBytes = 0;
            using.matched.clear();
        }
    }

    /**
     * Walks from the least recently used end and skips using; a null using spares nothing.
     */
    private void evict(final Space using)
    {
        final Iterator<Space> eldest = spaces.values().iterator();
        while (kept > budget && eldest.hasNext())
        {
            final Space space = eldest.next();
            if (space != using)
            {
                kept -= space.valueBytes + space.matchedBytes;
                eldest.remove();
            }
        }
    }

    /**
     * Estimates a string at 24 bytes plus a char array of 16 + 2 per char, rounded up to 8 (+
     * binds tighter than &). Length 5 gives 24 + 32 = 56.
     */
    private static long stringBytes(final String value)
    {
        return value == null ? 0 : 24 + (16 + 2L * value.length() + 7 & ~7L);
    }

    /**
     * 64 bytes of fixed overhead, plus 4 per code, plus the key.
     */
    private static long matchedBytes(final String key, final int[] codes)
    {
        return 64 + 4L * codes.length + stringBytes(key);
    }

    /**
     * Returns -1 when the space has no header, either because it has no directory slot or because
     * its pointer is still zero. The volatile read lets a header written after opening be seen.
     */
    private long headerOf(final int domain)
    {
        if (domain >= StoreLayout.MAX_CODE_SPACES)
        {
            return -1;
        }

        // Header pointers start at byte 64 of the index, one long per domain.
        final long header = index.segmentFor(0).getLongVolatile(StoreLayout.SYMBOL_INDEX_DIRECTORY + 8 * domain);
        return header != 0 ? header : -1;
    }

    boolean onHeap(final int templateId, final int field)
    {
        final long header = headerOf(domains.of(templateId, field));
        return header >= 0 && SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_HEAP) != 0;
    }

    /**
     * A negative code means no value. On a cache miss, the entry position is read from the code's
     * index record and the value from the entry log, and the value is then cached.
     */
    String value(final int templateId, final int field, final int code)
    {
        if (code < 0)
        {
            return null;
        }

        final int domain = domains.of(templateId, field);
        final String cached = cached(domain, code);
        if (cached != null)
        {
            return cached;
        }
        return remember(domain, code, entryValue(getLong(record(domain, code))));
    }

    void values(
        final int count, final int[] templateIds, final int[] fields, final int[] codes, final String[] out)
    {
        values(count, templateIds, fields, codes, out, true);
    }

    /**
     * Negative codes give null. Cache misses are resolved in two passes: first the 8-byte entry
     * positions from the index records, then up to ENTRY_READ_BYTES at each position. If cache is
     * false, fetched values are not stored.
     */
    void values(
        final int count, final int[] templateIds, final int[] fields, final int[] codes,
        final String[] out, final boolean cache)
    {
        final RowBatch records = batches.get()[0];
        final RowBatch values = batches.get()[1];

        records.clear();
        final int[] missed = new int[count];
        int misses = 0;
        for (int i = 0; i < count; i++)
        {
            if (codes[i] < 0)
            {
                out[i] = null;
            }
            else
            {
                out[i] = cached(domains.of(templateIds[i], fields[i]), codes[i]);
                if (out[i] == null)
                {
                    records.add(record(domains.of(templateIds[i], fields[i]), codes[i]), 8);
                    missed[misses++] = i;
                }
            }
        }
        if (misses == 0)
        {
            return;
        }

        records.readAll(indexReads);

        values.clear();
        final long[] positions = new long[misses];
        for (int miss = 0; miss < misses; miss++)
        {
            positions[miss] = records.bytes().getLong(records.offset(miss));
            // Reads must not cross the end of an entry segment.
            final long segmentEnd = (positions[miss] / StoreLayout.SYMBOL_SEGMENT_BYTES + 1) * StoreLayout.SYMBOL_SEGMENT_BYTES;
            values.add(positions[miss], (int)Math.min(ENTRY_READ_BYTES, segmentEnd - positions[miss]));
        }

        values.readAll(entryReads);

        for (int miss = 0; miss < misses; miss++)
        {
            final int i = missed[miss];
            final int at = values.offset(miss);
            // Entry layout: value length as an unsigned short at offset 6, with the UTF-8 bytes
            // from offset 8.
            final int length = values.bytes().getShort(at + 6) & 0xFFFF;

            final String value = length <= ENTRY_READ_BYTES - 8
                ? values.bytes().getStringWithoutLengthUtf8(at + 8, length)
                : entryValue(positions[miss]);
            out[i] = cache ? remember(domains.of(templateIds[i], fields[i]), codes[i], value) : value;
        }
    }

    /**
     * Counts spaces that have a cache slot array.
     */
    int spacesCached()
    {
        int made = 0;
        for (int domain = 0; domain < cache.length(); domain++)
        {
            if (cache.get(domain) != null)
            {
                made++;
            }
        }
        return made;
    }

    /**
     * Returns zero when the space has no header.
     */
    int published(final int templateId, final int field)
    {
        final long header = headerOf(domains.of(templateId, field));
        return header >= 0 ? SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_PUBLISHED) : 0;
    }

    int domain(final int templateId, final int field)
    {
        return domains.of(templateId, field);
    }

    /**
     * Returns the code whose value has the same UTF-8 bytes, or -1. Codes published after the
     * count is read are never returned. Each attempt reads an even version, probes, and accepts
     * the answer only if the version is unchanged. After MOST_ATTEMPTS, or on meeting an odd
     * version already recorded in stuck, it scans every published record.
     */
    int code(final int templateId, final int field, final String value)
    {
        final int domain = domains.of(templateId, field);
        final long header = headerOf(domain);
        if (header < 0)
        {
            return -1;
        }
        final int published = SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_PUBLISHED);
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        final int hash = (int)SymbolTable.hash(new UnsafeBuffer(bytes), 0, bytes.length);
        for (int attempt = 0; attempt < MOST_ATTEMPTS; attempt++)
        {
            // An odd version means a writer is in the middle of an update.
            final int version = SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_VERSION);
            if ((version & 1) != 0)
            {
                // A version already recorded as stuck breaks out at once instead of spinning
                // through every attempt again.
                if (version != stuck[domain])
                {
                    LaterJava.onSpinWait();
                    continue;
                }
                break;
            }
            final int level = SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_LEVEL);
            final int split = SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_SPLIT);
            final int found = probe(header, SymbolBuckets.address(hash, level, split), hash, bytes, published);
            if (found != RETRY && SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_VERSION) == version)
            {
                return found;
            }
        }
        final int version = SymbolBuckets.headerInt(index, header, StoreLayout.SYMBOL_INDEX_VERSION);
        // Recording the odd version lets later lookups on this space skip spinning while the same
        // update is still pending.
        if ((version & 1) != 0)
        {
            stuck[domain] = version;
        }
        return scanRecords(header, hash, bytes, published);
    }

    /**
     * Each record holds the entry position as a long, with the hash as an int at +8. The hash is
     * compared before the bytes, and every published code is visited.
     */
    private int scanRecords(final long header, final int hash, final byte[] bytes, final int published)
    {
        for (int code = 0; code < published; code++)
        {
            final long record = SymbolBuckets.record(index, header, code);
            if (getInt(record + 8L) == hash && sameBytes(getLong(record), bytes))
            {
                return code;
            }
        }
        return -1;
    }

    /**
     * Walks one bucket and its overflow chain. It returns the code, -1 when the chain ends, or
     * RETRY when a fill count is out of range or the chain runs past MOST_CHAINED hops. Slot codes
     * outside [0, published) are skipped, so their records are never read.
     */
    private int probe(
        final long header, final int bucketIndex, final int hash, final byte[] bytes, final int published)
    {
        long bucket = SymbolBuckets.bucket(index, header, bucketIndex);
        for (int chained = 0; chained < MOST_CHAINED; chained++)
        {
            final org.agrona.concurrent.UnsafeBuffer buffer = index.segmentFor(bucket);
            final int base = index.offsetInSegment(bucket);

            // Bucket layout: fill count, next overflow index, then 8-byte (code, hash) slots.
            final int filled = buffer.getIntVolatile(base);
            if (filled > StoreLayout.SYMBOL_BUCKET_SLOTS)
            {
                return RETRY;
            }
            for (int slot = 0; slot < filled; slot++)
            {
                final int entry = base + 8 + 8 * slot;
                final int code = buffer.getInt(entry);
                if (buffer.getInt(entry + 4) == hash &&
                    code >= 0 && code < published &&
                    sameBytes(getLong(SymbolBuckets.record(index, header, code)), bytes))
                {
                    return code;
                }
            }
            // Overflow links are one-based: 0 ends the chain and n leads to overflow bucket n - 1.
            final int next = buffer.getIntVolatile(base + 4);
            if (next == 0)
            {
                return -1;
            }
            bucket = SymbolBuckets.overflow(index, header, next - 1);
        }
        return RETRY;
    }

    private long record(final int domain, final int code)
    {
        return SymbolBuckets.record(index, headerOf(domain), code);
    }

    /**
     * Slots are shared between codes, so a hit must match the stored code as well.
     */
    private String cached(final int domain, final int code)
    {
        final Cached[] slots = cache.get(domain);
        if (slots == null)
        {
            return null;
        }

        final Cached cached = slots[code & (CACHE_SLOTS - 1)];
        return cached != null && cached.code == code ? cached.value : null;
    }

    /**
     * compareAndSet makes concurrent first writers share one slot array. Each slot holds an object
     * with final fields, so a reader sees a code and value that belong together.
     */
    private String remember(final int domain, final int code, final String value)
    {
        Cached[] slots = cache.get(domain);
        if (slots == null)
        {
            final Cached[] made = new Cached[CACHE_SLOTS];
            slots = cache.compareAndSet(domain, null, made) ? made : cache.get(domain);
        }
        slots[code & (CACHE_SLOTS - 1)] = new Cached(code, value);
        return value;
    }

    private String entryValue(final long entry)
    {
        final UnsafeBuffer buffer = entries.segmentFor(entry);
        final int at = entries.offsetInSegment(entry);
        return buffer.getStringWithoutLengthUtf8(at + 8, buffer.getShort(at + 6) & 0xFFFF);
    }

    /**
     * Compares the lengths first and then each byte, with no decoding.
     */
    private boolean sameBytes(final long entry, final byte[] bytes)
    {
        final UnsafeBuffer buffer = entries.segmentFor(entry);
        final int at = entries.offsetInSegment(entry);

        if ((buffer.getShort(at + 6) & 0xFFFF) != bytes.length)
        {
            return false;
        }
        for (int i = 0; i < bytes.length; i++)
        {
            if (buffer.getByte(at + 8 + i) != bytes[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a flat index address into its segment and the offset within it.
     */
    private long getLong(final long at)
    {
        return index.segmentFor(at).getLong(index.offsetInSegment(at));
    }

    private int getInt(final long at)
    {
        return index.segmentFor(at).getInt(index.offsetInSegment(at));
    }

    @Override
    public void close()
    {
        entries.close();
        index.close();
        try
        {
            entryReads.close();
            indexReads.close();
        }
        catch (final IOException failure)
        {
            throw new UncheckedIOException(failure);
        }
    }

    private static final class Cached
    {
        private final int code;
        private final String value;

        private Cached(final int code, final String value)
        {
            this.code = code;
            this.value = value;
        }

        public int code()
        {
            return code;
        }

        public String value()
        {
            return value;
        }

        @Override
        public boolean equals(final Object other)
        {
            if (this == other)
            {
                return true;
            }
            if (!(other instanceof Cached))
            {
                return false;
            }
            final Cached that = (Cached)other;
            return code == that.code && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode()
        {
            int hash = 0;
            hash = 31 * hash + code;
            hash = 31 * hash + Objects.hashCode(value);
            return hash;
        }

        @Override
        public String toString()
        {
            return "Cached[code=" + code + ", value=" + value + "]";
        }
    }

    /**
     * values[0..loaded) holds the values for codes 0 onward. When tooLarge is set, values are not
     * kept until budget is called.
     */
    private static final class Space
    {
        String[] values = new String[0];
        int loaded;
        long valueBytes;

        final Map<String, Matched> matched = new HashMap<>();
        long matchedBytes;

        boolean tooLarge;
    }

    /**
     * published is the number of codes that had been tested when codes was computed.
     */
    private static final class Matched
    {
        private final int published;
        private final int[] codes;
        private final long bytes;

        private Matched(final int published, final int[] codes, final long bytes)
        {
            this.published = published;
            this.codes = codes;
            this.bytes = bytes;
        }

        public int published()
        {
            return published;
        }

        public int[] codes()
        {
            return codes;
        }

        public long bytes()
        {
            return bytes;
        }

        @Override
        public boolean equals(final Object other)
        {
            if (this == other)
            {
                return true;
            }
            if (!(other instanceof Matched))
            {
                return false;
            }
            final Matched that = (Matched)other;
            return published == that.published && Objects.equals(codes, that.codes) && bytes == that.bytes;
        }

        @Override
        public int hashCode()
        {
            int hash = 0;
            hash = 31 * hash + published;
            hash = 31 * hash + Objects.hashCode(codes);
            hash = 31 * hash + Long.hashCode(bytes);
            return hash;
        }

        @Override
        public String toString()
        {
            return "Matched[published=" + published + ", codes=" + codes + ", bytes=" + bytes + "]";
        }
    }

    private static final class Found
    {
        private int[] codes;
        private int count;

        /**
         * Starts from the earlier result with 16 spare slots, so the doubling in add never starts
         * from zero.
         */
        Found(final int[] before)
        {
            codes = Arrays.copyOf(before, before.length + 16);
            count = before.length;
        }

        void add(final int code)
        {
            if (count == codes.length)
            {
                codes = Arrays.copyOf(codes, count * 2);
            }
            codes[count++] = code;
        }

        int[] codes()
        {
            return Arrays.copyOf(codes, count);
        }
    }

    /**
     * Kept apart from -1 (not found) and from valid codes, which are never negative.
     */
    private static final int RETRY = -2;
    private static final int MOST_CHAINED = 65536;
    private static final int MOST_ATTEMPTS = 65536;
}
