/*
 * Defines the shared one-template catalogue and an order helper that encodes a record byte by
 * byte; the other store tests reuse both. The main test writes 3000 orders and a line of a
 * template registered late, aborts one claim, and reads the store back every way: by line, by
 * batch, by time, by block bounds, by symbol code and by a single field, with and without
 * compression. Further tests check that a grouping from a system property reaches the writer and
 * is refused for a DOUBLE key, and that the reader rejects a newer version, a bad header and an
 * unfinished fetch.
 */
package org.daltatra.logs.internal.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.daltatra.logs.internal.settings.Messages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 9 and 13: a catalogue of every field type written through the engine and read back every way. */
class EngineTest {

    /**
     * The city field cycles through these by id % 3.
     */
    static final String[] CITIES = {"Oslo", "Lima", "Pune"};

    /**
     * Template 1 has seven fields in the order LONG, INT, DOUBLE, STRING, SYMBOL, WIDE_SYMBOL,
     * TEXT; order() and every value index in the tests depend on this layout.
     */
    static TemplateCatalogue catalogue() {
        return new TemplateCatalogue(List.of(new Template(1, "order",
                "order {id} of {count} at {price} by {who} in {city} from {region}: {note}", true,
                FieldType.LONG, FieldType.INT, FieldType.DOUBLE, FieldType.STRING, FieldType.SYMBOL,
                FieldType.WIDE_SYMBOL, FieldType.TEXT)));
    }

    /** One order line, its fields laid out as the template's record wants them. */
    static boolean order(LogEngine engine, long time, long id) {
        // These four texts fill the who, city, region and note fields, in template order.
        String[] texts = {"who" + id % 7, CITIES[(int) (id % 3)], "north", id % 2 == 0 ? "even" : "odd"};
        // Twenty fixed bytes hold the long, int and double; each text then takes a 2-byte length
        // plus its bytes. For id 7 (who0, Lima, north, odd) that is RECORD_FIELDS + 20 + 6 + 6 + 7
        // + 5. The texts are ASCII, so their char count equals their UTF-8 length.
        int bytes = LogEngine.RECORD_FIELDS + 20;
        for (String text : texts) {
            bytes += 2 + text.length();
        }
        // The thread index is looked up before writing so the callback can store it in the record.
        int thread = engine.thread(Thread.currentThread());
        return engine.write(1, bytes, (buffer, at, line) -> {
            buffer.putLong(at + LogEngine.RECORD_TIME, time);
            buffer.putInt(at + LogEngine.RECORD_THREAD, thread);
            // The fixed fields sit at hard-coded offsets: the long at 16, the int at 24 and the
            // double at 28, with the texts from 36. These must match the byte count above.
            buffer.putLong(at + 16, id);
            buffer.putInt(at + 24, (int) (id % 5));
            buffer.putDouble(at + 28, id / 4.0);
            int next = at + 36;
            for (String text : texts) {
                buffer.putShort(next, (short) text.length());
                buffer.putBytes(next + 2, text.getBytes(StandardCharsets.UTF_8));
                next += 2 + text.length();
            }
        }, null);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void everyFieldTypeIsWrittenAndReadBack(boolean compress, @TempDir Path dir) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Messages go to a buffer so the test can assert that nothing was printed.
        LogEngine engine = LogEngine.open(dir, catalogue(), new LogEngine.Config().compress(compress)
                .group("order", List.of("city"), List.of("count")).messages(new Messages(new PrintStream(printed, true))));
        long start = 1_700_000_000_000_000_000L;
        for (long id = 0; id < 3000; id++) {
            assertTrue(order(engine, start + id * 1000, id));
        }
        // Registered after 3000 lines, so its single line is sequence 3000. Its 24-byte record
        // holds the time at 0, the thread at 8 and n at 16.
        Template late = engine.register("late", "late {n}", FieldType.LONG);
        int thread = engine.thread(Thread.currentThread());
        engine.write(late.id(), 24, (buffer, at, line) -> {
            buffer.putLong(at, start + 3_000_000);
            buffer.putInt(at + 8, thread);
            buffer.putLong(at + 16, 42);
        }, null);
        // Claiming and then aborting a slot should count as one dropped line rather than a
        // published one.
        int claimed = engine.claim(1, 64);
        engine.abort(claimed);
        engine.close();

        assertEquals("", printed.toString());
        try (StoreReader reader = new StoreReader(dir)) {
            assertEquals(3001, reader.publishedLines());
            assertEquals(1, reader.droppedLines());
            StoreReader.Line line = new StoreReader.Line();
            reader.readLine(7, line);
            // Id 7 gives count 7 % 5 = 2, price 7 / 4 = 1.75, who0 and Lima (7 % 3 = 1), and odd.
            assertEquals("order 7 of 2 at 1.75 by who0 in Lima from north: odd", line.render());
            assertEquals(Thread.currentThread().getName(), line.threadName);
            assertEquals(start + 7000, line.time);
            reader.readLine(3000, line);
            assertEquals("late 42", line.render());

            StoreReader.Line[] lines = new StoreReader.Line[3];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = new StoreReader.Line();
            }
            // Fills the three Line objects with sequences 1000 to 1002. For id 1002: count 2,
            // price 250.5, who1, Oslo (1002 % 3 = 0), even.
            reader.readLines(1000, 3, lines);
            assertEquals("order 1002 of 2 at 250.5 by who1 in Oslo from north: even", lines[2].render());
            long[] times = new long[2];
            reader.readTimes(2000, 2, times);
            assertArrayEquals(new long[] {start + 2_000_000, start + 2_001_000}, times);
            assertEquals(1500, reader.firstAtOrAfter(start + 1_499_500, reader.publishedLines()));

            StoreReader.BlockInfo block = reader.block(0);
            assertEquals(1, block.templateId());
            // For the LONG id field the expected bounds are the raw ids, 0 to rows - 1, in the
            // first block.
            assertEquals(0, block.fieldMinBits(0));
            assertEquals(block.rows() - 1, block.fieldMaxBits(0));
            // A city's code must map back to the same string for template 1, field 4.
            int code = reader.symbolCode(1, 4, "Lima");
            assertEquals("Lima", reader.symbolValue(1, 4, code));
            StoreReader.BlockInfo[] blocks = {block, block};
            // Reads the city field of rows 4 and 5 into values[4] of the first two lines. Ids 4
            // and 5 give Lima and Pune.
            reader.readField(2, blocks, new int[] {4, 5}, "city", lines);
            assertEquals("Lima", lines[0].values[4]);
            assertEquals("Pune", lines[1].values[4]);
            assertNull(reader.roomWarning());
        }
    }

    @Test
    void groupingsFromTheTuningPropertyReachTheWriter(@TempDir Path dir) {
        // Set before open and cleared right after, so only this engine sees the grouping and later
        // tests do not.
        System.setProperty("daltatra.tuning.group", "order:price/count");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        LogEngine engine = LogEngine.open(dir, catalogue(), new LogEngine.Config().compress(true)
                .messages(new Messages(new PrintStream(printed, true))));
        System.clearProperty("daltatra.tuning.group");
        order(engine, 1, 1);
        engine.close();

        // The grouping is refused for a DOUBLE key with a message, and the writer goes on with
        // ungrouped blocks.
        assertEquals("daltatra: template order cannot group by price, a DOUBLE: a key is a code or an integer;"
                + " its blocks are not grouped", printed.toString().trim());
    }

    @Test
    void theReaderRefusesWhatItCannotRead(@TempDir Path dir) throws Exception {
        // Opening and closing once leaves a valid header for the test to corrupt.
        LogEngine.open(dir, catalogue(), new LogEngine.Config()).close();
        try (FileChannel header = FileChannel.open(StoreLayout.header(dir), StandardOpenOption.WRITE)) {
            // Writes 12 as a little-endian int at byte 8; the reader expects 11 and names both
            // numbers in its error.
            header.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 12), 8);
        }
        assertEquals(dir + " was written by a later version (12); this reader reads 11",
                assertThrows(IllegalStateException.class, () -> new StoreReader(dir)).getMessage());
        try (FileChannel header = FileChannel.open(StoreLayout.header(dir), StandardOpenOption.WRITE)) {
            // Zeroing the first 8 bytes makes the reader reject the directory as not a log store.
            header.write(ByteBuffer.allocate(8), 0);
        }
        assertEquals(dir + " is not a log store",
                assertThrows(IllegalStateException.class, () -> new StoreReader(dir)).getMessage());
        // With the header still broken, the fetch.partial marker's message is the one reported, so
        // this check comes before the header checks.
        Files.createFile(dir.resolve("fetch.partial"));
        assertEquals(dir + " is a copy whose last fetch did not finish: fetch again before reading it",
                assertThrows(IllegalStateException.class, () -> new StoreReader(dir)).getMessage());
    }
}
