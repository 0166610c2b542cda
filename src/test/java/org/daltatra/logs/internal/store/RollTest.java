/*
 * Checks that an hourly time roll gives the same policy from a property and from XML, then writes
 * 400 lines spread over four hours. It expects the run to be cut into slices by the lines' own
 * times and reads every line back across the slices in order, including by time.
 */
package org.daltatra.logs.internal.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.daltatra.logs.internal.settings.DaltatraXml;
import org.daltatra.logs.internal.settings.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: a time roll cuts the run into slices by the lines' own times, and every line reads back across them. */
class RollTest {

    @Test
    void aTimeRollCutsSlicesAndEveryLineReadsBack(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("daltatra.roll", "time:1h");
        RollPolicy setting = Settings.read(properties, Map.of()).roll();
        RollPolicy file = DaltatraXml.parse(new ByteArrayInputStream(
                "<daltatra><roll policy=\"time\" every=\"60m\"/></daltatra>".getBytes(StandardCharsets.UTF_8)), "test").roll();
        // A "time:1h" property and an XML every="60m" must give equal policies.
        assertEquals(setting, file);
        // 2L << 30 is 2 × 1024³, so "2GB" is read in binary units.
        assertEquals(RollPolicy.size(2L << 30), RollPolicy.ofSetting("size:2GB"));

        LogEngine engine = LogEngine.open(dir, EngineTest.catalogue(), new LogEngine.Config().roll(setting));
        // One hour is 3600 × 10⁹ in the lines' time scale.
        long hour = 3_600_000_000_000L;
        // Starting half an hour past an hour boundary makes the first and last slices partial. At
        // 100 lines an hour, the slices hold 50, 100, 100, 100 and 50 lines, which gives 5 slices.
        long start = 470_000 * hour + hour / 2;
        for (long id = 0; id < 400; id++) {
            EngineTest.order(engine, start + id * hour / 100, id);
        }
        engine.close();

        try (StoreReader reader = new StoreReader(dir)) {
            assertEquals(5, reader.sliceStarts().size());
            assertEquals(400, reader.publishedLines());
            StoreReader.Line line = new StoreReader.Line();
            for (long sequence = 0; sequence < 400; sequence++) {
                reader.readLine(sequence, line);
                // values[0] is the id, which equals the sequence, so order holds across slice
                // boundaries.
                assertEquals(sequence, line.values[0]);
            }
            assertEquals(150, reader.firstAtOrAfter(start + 3 * hour / 2, 400));
        }
    }
}
