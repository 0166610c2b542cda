/*
 * Decides when the recording's disk has too little usable space, comparing free megabytes with a
 * reserve and warning once when usable space falls under 5% of the disk's total. check spaces its
 * reads by the free space last seen and calls full when a read is due; full reads usable bytes
 * through the Space interface, which of backs with the folder's FileStore or, failing that, with
 * java.io.File.
 */
package org.daltatra.logs.internal.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daltatra.logs.internal.settings.Messages;

final class DiskReserve {
    private static final long MB = 1024 * 1024;
    private static final long NANOS_A_MB = 1_000_000;
    private final Space space;
    private final long totalBytes;
    private final long reserveMb;
    private final Messages messages;
    private boolean checked;
    private long nextCheck;
    private long freeMb;
    private boolean warned;

    DiskReserve(Space space, long totalBytes, long reserveMb, Messages messages) {
        this.space = space;
        this.totalBytes = totalBytes;
        this.reserveMb = reserveMb;
        this.messages = messages;
    }

    /**
     * When the FileStore cannot be had, the folder's File supplies both usable and total space
     * instead.
     */
    static DiskReserve of(Path folder, long reserveMb, Messages messages) {
        try {
            FileStore store = Files.getFileStore(folder);
            return new DiskReserve(store::getUsableSpace, store.getTotalSpace(), reserveMb, messages);
        } catch (IOException | RuntimeException noStore) {
            File file = folder.toFile();
            return new DiskReserve(file::getUsableSpace, file.getTotalSpace(), reserveMb, messages);
        }
    }

    /**
     * The first call always reads; later calls wait one millisecond per free megabyte, so 5000 MB
     * free delays the next read by 5 seconds and little space means frequent reads. The difference
     * test keeps working across nanoTime wraparound. A non-null result says why the disk counts as
     * full.
     */
    String check(long now) {
        if (checked && now - nextCheck < 0) {
            return null;
        }
        checked = true;
        String full = full();
        nextCheck = now + Math.max(1, freeMb) * NANOS_A_MB;
        return full;
    }

    String full() {
        long usable;
        try {
            usable = space.usableBytes();
        } catch (IOException | RuntimeException failure) {
            // A failed read sets freeMb to 0, so the next check comes after the minimum of one
            // millisecond.
            freeMb = 0;
            return "the free space of the recording's disk could not be read: " + failure;
        }
        freeMb = usable / MB;
        if (freeMb < reserveMb) {
            return "the recording's disk has " + freeMb + " MB free, under its reserve of " + reserveMb + " MB";
        }
        // totalBytes / 20 is the 5% mark; the warning goes out at most once per DiskReserve and
        // does not stop the recording.
        if (!warned && usable < totalBytes / 20) {
            warned = true;
            messages.line("the recording's disk has " + freeMb + " MB free, under 5% of its " + totalBytes / MB
                    + " MB; the recording stops at its reserve of " + reserveMb + " MB");
        }
        return null;
    }

    interface Space {
        long usableBytes() throws IOException;
    }
}
