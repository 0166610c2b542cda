/*
 * Installs an engine on a temp folder with an empty catalogue and checks how each SLF4J call
 * becomes a stored line: its template, its typed fields and how it renders back. It also checks
 * how a line that is too long, too wide, sent to a full ring or left without a free template id is
 * cut, discarded or dropped and flagged on its logger.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.daltatra.logs.internal.store.FieldType;
import org.daltatra.logs.internal.store.LogEngine;
import org.daltatra.logs.internal.store.StoreReader;
import org.daltatra.logs.internal.store.TemplateCatalogue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.helpers.BasicMarkerFactory;

/** Job 2: every call form is stored as typed fields and renders back; the write limits flag their logger. */
class RecordTest {

    @TempDir
    Path dir;

    private LogEngine install(LogEngine.Config config, boolean catchAlls) {
        LogEngine engine = LogEngine.open(dir, new TemplateCatalogue(List.of()), config);
        // With catchAlls true, a line left without a template id is still stored under a shared
        // text template, as the last test shows.
        DaltatraSlf4j.factory().install(engine, catchAlls);
        return engine;
    }

    private List<String> rendered() {
        List<String> lines = new ArrayList<>();
        try (StoreReader reader = new StoreReader(dir)) {
            StoreReader.Line line = new StoreReader.Line();
            for (long sequence = 0; sequence < reader.publishedLines(); sequence++) {
                reader.readLine(sequence, line);
                // Keeps only the template name and the first rendered line, so an exception's
                // stack trace after the first newline is left out.
                lines.add(line.template.name() + " " + line.render().split("\n")[0]);
            }
        }
        return lines;
    }

    @Test
    void everyCallFormRendersBackAsItsText() {
        LogEngine engine = install(new LogEngine.Config(), false);
        Logger log = DaltatraSlf4j.factory().getLogger("app.Calls");
        log.info("plain");
        log.info("one {}", 1);
        log.debug("two {} and {}", "a", 2.5f);
        // Stored under Calls.WARN.text rather than a numbered template; its null renders as the
        // word null.
        log.warn("many {} {} {}", 7L, null, "x");
        log.error("failed", new IllegalStateException("bad"));
        log.error("last {}", "arg", new IllegalArgumentException("worse"));
        log.info(new BasicMarkerFactory().getMarker("M"), "marked {}", (short) 3);
        log.atTrace().addKeyValue("k", "v").log("fluent {}", 4);
        // The escaped placeholder renders as a literal {} and takes no argument.
        log.info("escaped \\{} then {}", 5);
        log.info("one {}", 6);
        engine.close();

        // Names are the logger's last segment, the level and a per-level count, and the same
        // format reuses its name. A marker leaves no trace in the text, and a key-value pair
        // renders before the message.
        assertEquals(List.of("Calls.INFO.1 plain", "Calls.INFO.2 one 1", "Calls.DEBUG.1 two a and 2.5",
                "Calls.WARN.text many 7 null x", "Calls.ERROR.1 failed java.lang.IllegalStateException: bad",
                "Calls.ERROR.2 last arg java.lang.IllegalArgumentException: worse", "Calls.INFO.3 marked 3",
                "Calls.TRACE.1 k=v fluent 4", "Calls.INFO.4 escaped {} then 5", "Calls.INFO.2 one 6"), rendered());
        // Template 1 is one {}, whose field took INT from the boxed 1.
        assertEquals(FieldType.INT, engine.catalogue().templates().get(1).fieldType(0));
    }

    @Test
    void aLineOverTheLargestRecordIsStoredCut() {
        // The 20,000-character argument is over the largest record this 64 KiB ring takes, so the
        // line is stored cut and is not counted as dropped.
        LogEngine engine = install(new LogEngine.Config().ringBytes(64 * 1024), false);
        Logger log = DaltatraSlf4j.factory().getLogger("app.Long");
        log.info("long {}", "x".repeat(20_000));
        engine.close();

        String line = rendered().get(0);
        assertTrue(line.endsWith(FormatBinding.CUT_MARK) && line.length() < engine.maxRecordBytes(), line);
        assertEquals(List.of("app.Long: cut: line over the ring's largest record"),
                DaltatraSlf4j.factory().droppingLoggers());
        assertEquals(0, engine.droppedLines());
    }

    @Test
    void moreThan512FieldsAreDiscarded() {
        LogEngine engine = install(new LogEngine.Config(), false);
        Object[] values = new Object[513];
        Arrays.fill(values, 1);
        // 513 placeholders and 513 values are one over the 512-field limit, so the whole line is
        // discarded and counted as one drop.
        DaltatraSlf4j.factory().getLogger("app.Wide").info("{} ".repeat(513), values);
        engine.close();

        assertEquals(List.of(), rendered());
        assertEquals(List.of("app.Wide: discarded: more than 512 fields"), DaltatraSlf4j.factory().droppingLoggers());
        assertEquals(1, engine.droppedLines());
    }

    @Test
    void aFullRingDropsAndCountsTheLines() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // beforeFlush blocks each flush on the latch, so nothing drains until countDown and 5,000
        // lines overflow the 64 KiB ring.
        LogEngine engine = install(new LogEngine.Config().ringBytes(64 * 1024).flushIntervalMillis(0)
                .beforeFlush(() -> {
                    try {
                        held.await();
                    } catch (InterruptedException ignored) {
                    }
                }), false);
        Logger log = DaltatraSlf4j.factory().getLogger("app.Busy");
        for (int i = 0; i < 5_000; i++) {
            log.info("line {} of {}", i, "many");
        }
        DaltatraControl control = new DaltatraControl(DaltatraSlf4j.factory());
        assertEquals(List.of("app.Busy: dropped: ring full"), List.of(control.getDroppingLoggers()));
        // Read while the flush is still held, before countDown lets the stored lines out.
        long dropped = control.getDroppedLines();
        held.countDown();
        engine.close();

        int stored = rendered().size();
        assertTrue(dropped > 0 && stored > 0, dropped + " dropped");
        // Every line is either stored or dropped, and the store's own dropped count matches the
        // one read through the control.
        assertEquals(5_000, stored + dropped);
        try (StoreReader reader = new StoreReader(dir)) {
            assertEquals(dropped, reader.droppedLines());
        }
    }

    @Test
    void withTemplateIdsSpentTheCatchAllsTakeTheLine() {
        LogEngine engine = install(new LogEngine.Config(), true);
        Logger log = DaltatraSlf4j.factory().getLogger("app.Late");
        // Registers filler templates until register returns null, which spends every template id.
        for (int i = 0; engine.register("filler" + i, "filler {n}", FieldType.LONG) != null; i++) {
        }
        log.warn("late {}", 1);
        // After a second install through the one-argument install, app.Lost's line finds no id and
        // is dropped.
        DaltatraSlf4j.install(engine);
        Logger lost = DaltatraSlf4j.factory().getLogger("app.Lost");
        lost.warn("lost {}", 2);
        engine.close();

        // The catch-all line carries the logger name in front of its text.
        assertEquals(List.of("daltatra.WARN.text app.Late: late 1"), rendered());
        assertEquals(List.of("app.Lost: dropped: no template id left"), DaltatraSlf4j.factory().droppingLoggers());
        assertEquals(1, engine.droppedLines());
    }
}
