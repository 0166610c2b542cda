/*
 * Covers retention, which runs when a new run opens, and the disk reserve. The run helper opens a
 * run under a recordings directory with a start time some hours back, writes one line and closes
 * it; age backdates a file's modification time. The first test ages headers and holds one run open
 * in a reader, then checks which entries survive a 2-hour retention. The second test feeds a
 * changing free-space figure to the engine to see a run refused at open and another stopped
 * mid-run.
 */
package org.daltatra.logs.internal.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.daltatra.logs.internal.settings.Messages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: old runs go at start, the rest stay; the disk reserve refuses a run or stops it. */
class RetentionTest {

    /**
     * The start time is the clock minus hoursAgo, in the same scale as the line times
     * (milliseconds times a million).
     */
    private static Path run(Path recordings, long hoursAgo) {
        LogEngine engine = LogEngine.openRun(recordings, EngineTest.catalogue(), new LogEngine.Config(),
                (System.currentTimeMillis() - hoursAgo * 3_600_000L) * 1_000_000L);
        EngineTest.order(engine, System.currentTimeMillis() * 1_000_000L, 1);
        engine.close();
        return engine.root();
    }

    private static void age(Path path, long hours) throws Exception {
        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis() - hours * 3_600_000L));
    }

    @Test
    void runsOlderThanTheRetentionGoAtStart(@TempDir Path recordings) throws Exception {
        // Runs started 5, 4 and 3 hours ago. The old and held runs get headers aged 3 hours, and
        // notes holds an aged copy of a header.
        Path old = run(recordings, 5);
        Path held = run(recordings, 4);
        Path recent = run(recordings, 3);
        age(StoreLayout.header(old), 3);
        age(StoreLayout.header(held), 3);
        Path notes = Files.createDirectories(recordings.resolve("notes"));
        Files.copy(StoreLayout.header(recent), notes.resolve("header.dat"));
        age(notes.resolve("header.dat"), 3);

        // Two readers hold the held run; closing the first shows that one remaining reader still
        // keeps the run.
        StoreReader first = new StoreReader(held);
        try (StoreReader reader = new StoreReader(held)) {
            first.close();
            LogEngine engine = LogEngine.openRun(recordings, EngineTest.catalogue(), new LogEngine.Config().retentionHours(2));
            engine.close();
            // Only the old run is expected to go. The held run is open in a reader, the recent
            // run's header was written just now, and notes stays even though its header is aged.
            assertEquals(List.of(held, recent, engine.root(), notes).stream().sorted().toList(),
                    Files.list(recordings).sorted().toList());
        }
    }

    @Test
    void theDiskReserveRefusesARunAndStopsOne(@TempDir Path recordings) throws Exception {
        // Free space starts at 50 MB, below the 100 MB reserve.
        AtomicLong free = new AtomicLong(50L << 20);
        LogEngine.Config config = new LogEngine.Config().diskReserveMb(100).diskSpace(free::get, 1L << 40)
                .messages(new Messages(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())));
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> LogEngine.openRun(recordings, EngineTest.catalogue(), config));
        assertEquals("the recording's disk has 50 MB free, under its reserve of 100 MB, so no recording is made",
                refused.getMessage());
        // The refused open leaves nothing behind in the recordings directory.
        assertEquals(0, Files.list(recordings).count());

        free.set(120L << 20);
        LogEngine engine = LogEngine.openRun(recordings, EngineTest.catalogue(), config);
        // Dropping to 90 MB while the run is live should stop it; the loop polls for the reason
        // for up to 5 seconds.
        free.set(90L << 20);
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (engine.stoppedBecause() == null && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("the recording's disk has 90 MB free, under its reserve of 100 MB", engine.stoppedBecause());
        // A line written after the stop is not published, which the reader confirms with 0.
        EngineTest.order(engine, System.currentTimeMillis() * 1_000_000L, 1);
        assertTrue(engine.closeWithin(3000));
        try (StoreReader reader = new StoreReader(engine.root())) {
            assertEquals(0, reader.publishedLines());
        }
    }
}
