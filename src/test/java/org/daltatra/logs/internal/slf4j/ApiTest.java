/*
 * Installs an engine from code, then checks that a settings start leaves it in place and that
 * per-logger and Log4j2 levels set in code filter the store and the text output separately.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.daltatra.logs.internal.TestRuns;
import org.daltatra.logs.internal.store.LogEngine;
import org.daltatra.logs.internal.store.TemplateCatalogue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.event.Level;

/** Job 8: install, level and log4j2Level from code; a later start from the settings does nothing. */
class ApiTest {

    @Test
    void codeInstallsTheEngineAndSetsTheLevels(@TempDir Path dir) throws Exception {
        LogEngine engine = LogEngine.open(dir, new TemplateCatalogue(List.of()), new LogEngine.Config());
        DaltatraSlf4j.install(engine);
        DaltatraSlf4j.factory().startFromSettings();
        assertSame(engine, DaltatraSlf4j.factory().engine());
        Logger log = DaltatraSlf4j.factory().getLogger("app.Api");

        // WARN on app covers app.Api, so the info line is never stored.
        DaltatraSlf4j.level("app", Level.WARN);
        log.info("skipped");
        log.warn("warn {}", 1);
        DaltatraSlf4j.level("app", null);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // With a Log4j2 level of INFO the info line is also printed as text, but the debug
            // line is only stored. The double space in the expected text is an empty marker, and
            // {} is an empty context map.
            DaltatraSlf4j.log4j2Level(Level.INFO);
            log.info("text {}", 2);
            log.debug("store {}", 3);
            DaltatraSlf4j.log4j2Level(null);
            log.info("store {}", 4);
        } finally {
            System.setOut(out);
        }
        engine.close();

        assertEquals("log4j2 INFO app.Api  {} text 2\n", printed.toString().replace(System.lineSeparator(), "\n"));
        // The engine was opened on dir itself, so dir is the run to read.
        List<String> lines = TestRuns.rendered(dir);
        assertEquals(List.of("warn 1", "text 2", "store 3", "store 4"), lines);
    }
}
