/*
 * The test starts this class's main in fresh JVMs with different class paths and environments, and
 * checks what each prints and what it stores. main logs one marked info line and one debug line
 * with a pushed deque and an MDC value, then prints which adapter SLF4J chose.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.daltatra.logs.internal.TestRuns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

/**
 * Jobs 5, 6 and 7, each in a JVM of its own: the class path judged, text handed to Log4j2 with its
 * markers, the MDC's adapter, and the shutdown hook that closes the recording.
 */
class Log4j2Test {

    /** The child: logs through SLF4J and returns, leaving the close to the shutdown hook. */
    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger("app.Text");
        Marker child = MarkerFactory.getMarker("CHILD");
        // A marker with a child reference, so Log4j2's text shows it as CHILD[ PARENT ].
        child.add(MarkerFactory.getMarker("PARENT"));
        MDC.pushByKey("step", "one");
        MDC.put("user", "ann");
        log.info(child, "info {}", 1);
        log.debug("debug {}", 2);
        System.out.println("mdc " + MDC.getMDCAdapter().getClass().getSimpleName() + " "
                + MDC.getMDCAdapter().getCopyOfDequeByKey("step"));
    }

    @Test
    void eachClassPathStateIsJudgedAndTheHookClosesTheRecording(@TempDir Path root) throws Exception {
        String usable = TestRuns.child(Log4j2Test.class, entry -> true, null,
                Map.of("PROCESS_NAME", "usable", "DALTATRA_ROOT_RECORDING_DIR", root.toString()));
        // With log4j-core present, the info line goes to Log4j2's text with its marker and MDC and
        // the debug line does not, yet both are stored.
        assertTrue(usable.contains("log4j2 INFO app.Text CHILD[ PARENT ] {user=ann} info 1"), usable);
        assertFalse(usable.contains("debug 2"), usable);
        assertTrue(usable.contains("mdc ThreadContextMdc [one]"), usable);
        // subList(1, 3) skips the first stored line, which is not one of main's calls.
        assertEquals(List.of("info 1", "debug 2"), TestRuns.rendered(TestRuns.newestRun(root.resolve("usable"))).subList(1, 3));

        // No environment is given, so the child has no PROCESS_NAME: recording is off, and Log4j2
        // then prints the debug line too.
        String off = TestRuns.child(Log4j2Test.class, entry -> true, null, Map.of());
        assertTrue(off.contains("Daltatra is off: PROCESS_NAME and the recording folder"), off);
        assertTrue(off.contains("log4j2 DEBUG app.Text  {user=ann} debug 2"), off);

        Map<String, String> environment = Map.of("PROCESS_NAME", "p", "DALTATRA_ROOT_RECORDING_DIR", root.toString());
        // Without log4j-core, SLF4J's MDC falls back to its basic adapter.
        String noCore = TestRuns.child(Log4j2Test.class, entry -> !entry.contains("log4j-core"), null, environment);
        assertTrue(noCore.contains("daltatra: Log4j2's API is on the class path without log4j-core"), noCore);
        assertTrue(noCore.contains("mdc BasicMDCAdapter [one]"), noCore);
        String absent = TestRuns.child(Log4j2Test.class, entry -> !entry.contains("log4j-"), null, environment);
        assertTrue(absent.contains("daltatra: Log4j2 is not on the class path"), absent);
        // The bridge jar's path comes from the bridge.jar system property; with it, no Log4j2 text
        // is printed, but lines are still stored.
        String bridge = TestRuns.child(Log4j2Test.class, entry -> true, System.getProperty("bridge.jar"), environment);
        assertTrue(bridge.contains("daltatra: the log4j-to-slf4j bridge is on the class path"), bridge);
        assertFalse(bridge.contains("log4j2 INFO"), bridge);
        // These children all record under p, so this reads the run last in name order.
        assertEquals(List.of("info 1", "debug 2"), TestRuns.rendered(TestRuns.newestRun(root.resolve("p"))).subList(1, 3));
    }
}
