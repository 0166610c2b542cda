/*
 * Starts with a root level and logger levels from a daltatra.xml file, system properties and
 * environment variables at once. Then checks which source wins for each name and that the nearest
 * configured prefix of a logger's name rules it. Finally checks that a set and a clear from code
 * are both stored.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.daltatra.logs.internal.TestRuns;
import org.daltatra.logs.internal.settings.Messages;
import org.daltatra.logs.internal.settings.Settings;
import org.daltatra.logs.internal.store.LogEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

/** Job 3: levels from JMX, properties, the environment and daltatra.xml, the nearest name ruling. */
class LevelsTest {

    @Test
    void levelsFromEverySourceRuleAndAreRecorded(@TempDir Path dir) throws Exception {
        // The group names a field the template lacks, which only yields a message; the file's
        // levels still apply.
        Path xml = Files.writeString(dir.resolve("levels.xml"), "<daltatra level=\"WARN\">"
                + "<logger name=\"app\" level=\"INFO\"/><logger name=\"app.db\" level=\"ERROR\"/>"
                + "<group template=\"Page.INFO.1\" key=\"nope\" fields=\"page\"/></daltatra>");
        Properties properties = new Properties();
        properties.setProperty("daltatra.root.recording.dir", dir.toString());
        properties.setProperty("daltatra.config", xml.toString());
        properties.setProperty("daltatra.level.app.db", "DEBUG");
        // The environment's ROOT=ERROR and the property's app.db=DEBUG each outrank daltatra.xml's
        // value for the same name.
        Map<String, String> environment = Map.of("PROCESS_NAME", "levels", "DALTATRA_LEVEL", "ERROR");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        DaltatraSlf4j factory = DaltatraSlf4j.factory();
        LogEngine engine = factory.start(Settings.read(properties, environment), new Messages(new PrintStream(printed, true)),
                DaltatraSlf4j.Log4j2.ABSENT, getClass().getClassLoader(), false);

        Logger page = factory.getLogger("app.web.Page");
        Logger pool = factory.getLogger("app.db.Pool");
        Logger other = factory.getLogger("other");
        // app.web.Page has no level of its own, so app's INFO rules: debug is skipped and info is
        // stored.
        page.debug("skipped");
        page.info("page {}", 1);
        // app.db.Pool falls under app.db, where the property's DEBUG rules.
        pool.debug("pool {}", 2);
        // other falls back to ROOT, which is ERROR, so warn is skipped.
        other.warn("skipped");
        other.error("other {}", 3);
        // Blanks around the name and a lower-case level are accepted; the set takes the JMX
        // source.
        factory.setLevel(" app ", "debug", "ann");
        page.debug("page {}", 4);
        assertEquals("DEBUG from app (JMX)", factory.level("app.web.Page"));
        // Clearing drops only the JMX level, so app returns to daltatra.xml's INFO.
        factory.clearLevel("app", "ann");
        page.debug("skipped");
        assertEquals("INFO from app (daltatra.xml)", factory.level("app.web.Page"));
        factory.stop();

        // The printed list keeps every source's value, overridden ones too, in name order.
        assertTrue(printed.toString().contains("; levels ROOT=ERROR (environment variable), ROOT=WARN (daltatra.xml), "
                + "app=INFO (daltatra.xml), app.db=DEBUG (system property), app.db=ERROR (daltatra.xml)"), printed.toString());
        assertTrue(printed.toString().contains("daltatra: template Page.INFO.1 has no field nope to group by"),
                printed.toString());
        List<String> lines = TestRuns.rendered(engine.root());
        // Only the winning level of each name is stored at start, each with was null.
        assertEquals(List.of("Level of ROOT set to ERROR (was null) by environment variable user null",
                "Level of app set to INFO (was null) by daltatra.xml user null",
                "Level of app.db set to DEBUG (was null) by system property user null",
                "page 1", "pool 2", "other 3",
                "Level of app set to DEBUG (was INFO) by JMX user ann", "page 4",
                "Level of app set to INFO (was DEBUG) by JMX user ann"), lines);
    }
}
