/*
 * Checks the three checkpoint modes and a writer that dies without closing. The write helper opens
 * a store in a given mode, writes 100 order lines stamped from the clock, waits until they are
 * published and hands back the still-open engine so the test can ask for, read and close its
 * checkpoint. The main method is the child process: it writes 500 lines, waits for them and halts.
 * The second test runs that child and then reads its store back to the last checkpoint.
 */
package org.daltatra.logs.internal.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.daltatra.logs.internal.TestRuns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: checkpoint modes, a request answered by a live writer, and a killed writer's run read back. */
class CheckpointTest {

    /** The child: writes lines, waits for them to be published, and is killed without a close. */
    public static void main(String[] args) {
        // A 10 ms flush interval lets the 500 lines be published quickly, well before the child
        // halts.
        LogEngine engine = LogEngine.open(Path.of(args[0]), EngineTest.catalogue(),
                new LogEngine.Config().flushIntervalMillis(10));
        for (long id = 0; id < 500; id++) {
            // Times are a fixed base plus the id, so the child's output is the same on every run.
            EngineTest.order(engine, 1_700_000_000_000_000_000L + id, id);
        }
        engine.awaitPublished(500);
        // halt skips shutdown hooks and close, so the store holds only what was published and
        // checkpointed before this point.
        Runtime.getRuntime().halt(9);
    }

    private static LogEngine write(Path dir, Checkpoint.Mode mode) {
        LogEngine engine = LogEngine.open(dir, EngineTest.catalogue(),
                new LogEngine.Config().checkpoints(mode).flushIntervalMillis(10));
        for (long id = 0; id < 100; id++) {
            // Clock-based times let the test tell this run's lines apart from an earlier store's
            // lines at the same root.
            EngineTest.order(engine, System.currentTimeMillis() * 1_000_000L + id, id);
        }
        // Waiting here means every checkpoint assertion sees all 100 lines.
        engine.awaitPublished(100);
        return engine;
    }

    @Test
    void eachModeCheckpointsAsItSays(@TempDir Path dir) throws Exception {
        LogEngine flush = write(dir.resolve("flush"), Checkpoint.Mode.FLUSH);
        assertEquals(100, Checkpoint.read(flush.root()).publishedLines);
        flush.close();

        // The request store reuses the flush store's root, and neither its checkpoints nor its
        // lines are the earlier store's.
        long reopened = System.currentTimeMillis() * 1_000_000L;
        LogEngine request = write(flush.root(), Checkpoint.Mode.REQUEST);
        // In REQUEST mode nothing is written until someone asks, so this reads null even though
        // the FLUSH store left a checkpoint at this root.
        assertNull(Checkpoint.read(request.root()));
        Checkpoint.request(request.root(), 5000);
        Checkpoint answered = Checkpoint.read(request.root());
        // A non-zero token marks the checkpoint as the live writer's answer to the request.
        assertTrue(answered.requestToken != 0);
        assertEquals(100, answered.publishedLines);
        request.close();
        try (StoreReader reader = new StoreReader(request.root())) {
            StoreReader.Line line = new StoreReader.Line();
            reader.readLine(0, line);
            assertTrue(line.time >= reopened);
        }

        LogEngine off = write(dir.resolve("off"), Checkpoint.Mode.OFF);
        off.close();
        // OFF writes no checkpoint, not even at close.
        assertNull(Checkpoint.read(off.root()));
    }

    @Test
    void aKilledWritersRunReadsBackToItsLastCheckpoint(@TempDir Path dir) throws Exception {
        // Runs main in a child process with the store directory as args[0]; an empty output means
        // the child printed nothing.
        String output = TestRuns.child(CheckpointTest.class, entry -> true, null, Map.of(), dir.toString());
        assertEquals("", output);

        try (StoreReader reader = new StoreReader(dir)) {
            assertEquals(500, reader.publishedLines());
            assertEquals(500, Checkpoint.read(dir).publishedLines);
            StoreReader.Line line = new StoreReader.Line();
            reader.readLine(499, line);
            // Id 499 gives count 499 % 5 = 4, price 499 / 4 = 124.75, who 499 % 7 = 2, city
            // CITIES[499 % 3 = 1] = Lima, and odd.
            assertEquals("order 499 of 4 at 124.75 by who2 in Lima from north: odd", line.render());
        }
    }
}
