/*
 * Checks the start that SLF4J itself triggers through the provider, with settings from system
 * properties and a process name from the build's environment. Also checks a direct start that
 * lacks PROCESS_NAME, which reports why and creates nothing.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.daltatra.logs.internal.TestRuns;
import org.daltatra.logs.internal.settings.Messages;
import org.daltatra.logs.internal.settings.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Job 1: SLF4J finds the provider, which starts from the settings (PROCESS_NAME comes from Surefire). */
class StartTest {

    @Test
    void startsFromSettingsAndRecordsThroughLoggerFactory(@TempDir Path root) throws Exception {
        // Set before the first LoggerFactory call, since the provider reads settings when SLF4J
        // initializes it, which happens once per JVM.
        System.setProperty("daltatra.root.recording.dir", root.toString());
        // 3 is not a power of two, so it is rejected and reported.
        System.setProperty("daltatra.ring.mb", "3");
        System.setProperty("daltatra.nonsense", "1");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // The start's messages go to System.out, which is captured around this first call.
            LoggerFactory.getLogger("app.Start").info("started {} of {}", 1, "many");
        } finally {
            System.setOut(out);
        }
        Path run = TestRuns.newestRun(root.resolve("daltatra-test"));
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("daltatra: daltatra.ring.mb=3 (system property) ignored"), text);
        assertTrue(text.contains("daltatra: unknown settings, ignored: daltatra.nonsense (system property)"), text);
        assertTrue(text.contains("daltatra: recording to " + run + "; PROCESS_NAME=daltatra-test"), text);

        // Two lines: the default root level TRACE recorded at start, then the call.
        DaltatraSlf4j.factory().engine().awaitPublished(2);
        assertEquals(List.of("Level of ROOT set to TRACE (was null) by default user null", "started 1 of many"),
                TestRuns.rendered(run));
    }

    @Test
    void withARequiredSettingMissingItSaysWhyAndRecordsNothing(@TempDir Path root) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("daltatra.root.recording.dir", root.toString());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        // The properties give only the recording dir and the environment is empty, so start
        // returns null.
        assertNull(DaltatraSlf4j.factory().start(Settings.read(properties, Map.of()), new Messages(new PrintStream(printed, true)),
                DaltatraSlf4j.Log4j2.ABSENT, getClass().getClassLoader(), true));
        // Recording is off and Log4j2 is absent, so this call is neither stored nor printed.
        DaltatraSlf4j.factory().getLogger("app.Off").error("nowhere");

        assertEquals("daltatra: Log4j2 is not on the class path, so every level goes to the store alone\n"
                + "daltatra: Daltatra is off: PROCESS_NAME is not set; Log4j2 does not write text here, so calls go nowhere\n",
                printed.toString().replace(System.lineSeparator(), "\n"));
        assertNull(DaltatraSlf4j.factory().engine());
        // Nothing, not even the process folder, is created under the root.
        assertEquals(List.of(), List.of(root.toFile().list()));
    }
}
