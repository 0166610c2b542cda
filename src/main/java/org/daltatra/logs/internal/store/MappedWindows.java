package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.agrona.BufferUtil;
import org.agrona.concurrent.UnsafeBuffer;

/** Memory maps shared by every reader of a store, bounded by one budget in bytes; a key maps once whoever asks. */
public final class MappedWindows implements AutoCloseable {


    /**
     * Cap on mapped bytes; eviction brings the total back down to 7/8 of it.
     */
    private final long capBytes;
    private final ConcurrentHashMap<Long, Window> windows = new ConcurrentHashMap<>();
    private final AtomicLong mappedBytes = new AtomicLong();
    private final AtomicLong peakBytes = new AtomicLong();
    private final AtomicLong mappings = new AtomicLong();
    private final AtomicLong unmappings = new AtomicLong();
    /**
     * A counter, not a time: each use takes the next value, so a larger lastUsed means more recent
     * use.
     */
    private final AtomicLong clock = new AtomicLong();

    public MappedWindows(long capBytes) {
        this.capBytes = capBytes;
    }

    public static MappedWindows configured() {
        // The tuning value is in MiB; the default 1024 gives 1,073,741,824 bytes.
        return new MappedWindows(Tuning.number("mapCapMiB", 1024) * 1024 * 1024);
    }

    /** Returns the window, mapping it on first use. {@code key} names the window and must be unique to the (path, position).
     *  The window holds one pin for the caller, which {@link Window#release} returns. */
    public Window acquire(long key, FileChannel channel, long position, int length) {
        // Loops only when it finds a retired window, which it unlinks before trying again.
        for (; ; ) {
            Window window = windows.get(key);
            if (window == null) {
                // Mapping is done without a lock, so two readers may map the same key; putIfAbsent
                // picks one winner.
                Window mapped = map(channel, position, length);
                window = windows.putIfAbsent(key, mapped);
                if (window == null) {
                    // A new window starts with the caller's pin.
                    account(mapped);
                    // Only the winner is accounted, so mappedBytes counts one mapping per key. The
                    // new window's pin keeps it out of any eviction that account triggers.
                    mapped.lastUsed = clock.incrementAndGet();
                    return mapped;
                }
                // Another reader mapped the same range first.
                BufferUtil.free(mapped.mapped);
            }
            // A reader that lost the race, after freeing its own mapping, pins the winner's window
            // here.
            if (!window.tryPin()) {
                // The window is retired: drop its entry and try again.
                windows.remove(key, window);
                continue;
            }
            window.lastUsed = clock.incrementAndGet();
            return window;
        }
    }

    /** Pins and returns a window that is already mapped, or null without mapping one. */
    public Window acquireIfMapped(long key) {
        // A retired window gives null and is left for acquire to unlink.
        Window window = windows.get(key);
        if (window != null && window.tryPin()) {
            window.lastUsed = clock.incrementAndGet();
            return window;
        }
        return null;
    }

    public long mappedBytes() {
        return mappedBytes.get();
    }

    public long peakBytes() {
        return peakBytes.get();
    }

    public long mappings() {
        return mappings.get();
    }

    public long unmappings() {
        return unmappings.get();
    }

    public int windowCount() {
        return windows.size();
    }

    private Window map(FileChannel channel, long position, int length) {
        try {
            // Read-only. The int length keeps a window under 2 GiB.
            return new Window(this, channel.map(FileChannel.MapMode.READ_ONLY, position, length), length);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private void account(Window window) {
        mappings.incrementAndGet();
        long now = mappedBytes.addAndGet(window.length);
        peakBytes.accumulateAndGet(now, Math::max);
        // Eviction starts only above the cap.
        if (now > capBytes) {
            evict();
        }
    }

    /** Unmaps unpinned windows, least recently used first, down to 7/8 of the budget; pinned windows stay, so the budget is best-effort. */
    private synchronized void evict() {
        // A cap of 1024 MiB gives a target of 896 MiB.
        long target = capBytes - capBytes / 8;
        if (mappedBytes.get() <= target) {
            return;
        }
        List<Candidate> candidates = new ArrayList<>();
        windows.forEach((key, window) -> {
            // A snapshot: a pin taken after this is caught by retire().
            if (window.pins.get() == 0) {
                candidates.add(new Candidate(key, window, window.lastUsed));
            }
        });
        // Least recently used first.
        candidates.sort(Comparator.comparingLong(Candidate::lastUsed));
        for (Candidate candidate : candidates) {
            if (mappedBytes.get() <= target) {
                return;
            }
            Window window = candidate.window();
            // A window pinned since it was listed is not retired.
            if (window.retire()) {
                // remove(key, window) leaves alone any newer window mapped under the same key.
                windows.remove(candidate.key(), window);
                BufferUtil.free(window.mapped);
                mappedBytes.addAndGet(-window.length);
                unmappings.incrementAndGet();
            }
        }
    }

    private static final class Candidate {
        private final Long key;
        private final Window window;
        private final long lastUsed;

        private Candidate(Long key, Window window, long lastUsed) {
            this.key = key;
            this.window = window;
            this.lastUsed = lastUsed;
        }

        public Long key() {
            return key;
        }

        public Window window() {
            return window;
        }

        public long lastUsed() {
            return lastUsed;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Candidate)) {
                return false;
            }
            Candidate that = (Candidate) other;
            return Objects.equals(key, that.key) && Objects.equals(window, that.window) && lastUsed == that.lastUsed;
        }

        @Override
        public int hashCode() {
            int hash = 0;
            hash = 31 * hash + Objects.hashCode(key);
            hash = 31 * hash + Objects.hashCode(window);
            hash = 31 * hash + Long.hashCode(lastUsed);
            return hash;
        }

        @Override
        public String toString() {
            return "Candidate[key=" + key + ", window=" + window + ", lastUsed=" + lastUsed + "]";
        }
    }

    /** Unmaps everything and empties the table. */
    @Override
    public synchronized void close() {
        // Frees every mapping, pinned or not, so no window's buffer may be used after close.
        // unmappings is not counted here.
        windows.forEach((key, window) -> BufferUtil.free(window.mapped));
        windows.clear();
        mappedBytes.set(0);
    }

    public static final class Window {


        private final MappedWindows owner;
        private final MappedByteBuffer mapped;
        private final UnsafeBuffer buffer;
        private final int length;
        /** Starts at 1 for the creating reader. Non-negative means live: retirement is a CAS from zero to -1, so a held pin keeps the window mapped. */
        private final AtomicInteger pins = new AtomicInteger(1);
        /**
         * Written on each acquire and read by evict, with no lock shared between them.
         */
        private volatile long lastUsed;

        private Window(MappedWindows owner, MappedByteBuffer mapped, int length) {
            this.owner = owner;
            this.mapped = mapped;
            this.buffer = new UnsafeBuffer(mapped);
            this.length = length;
        }

        public UnsafeBuffer buffer() {
            return buffer;
        }

        /** Returns the caller's pin; when it was the last one and the owner is over budget, evicts. Must be called exactly once per acquire. */
        public void release() {
            // An over-budget store is trimmed when a window becomes free, not only when a new one
            // is mapped.
            if (pins.decrementAndGet() == 0 && owner.mappedBytes.get() > owner.capBytes) {
                owner.evict();
            }
        }

        /** Takes a pin unless the window is retired. */
        private boolean tryPin() {
            // Increments only while the count is non-negative. A retire between the read and the
            // CAS makes the CAS fail, and the check runs again.
            for (; ; ) {
                int current = pins.get();
                if (current < 0) {
                    return false;
                }
                if (pins.compareAndSet(current, current + 1)) {
                    return true;
                }
            }
        }

        /** Retires the window if nothing holds a pin; once retired, no {@link #tryPin} succeeds. */
        private boolean retire() {
            return pins.compareAndSet(0, -1);
        }
    }
}
