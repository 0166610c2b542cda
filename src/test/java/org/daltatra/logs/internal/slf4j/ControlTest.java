/*
 * Starts the recording from settings, then drives the platform MBean registered for the process.
 * Level changes through it reach loggers at once and are stored as lines naming the JMX user. Its
 * attributes report counts, and after stop the recording attribute says closed and nothing more is
 * stored.
 */
package org.daltatra.logs.internal.slf4j;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.daltatra.logs.internal.settings.Messages;
import org.daltatra.logs.internal.settings.Settings;
import org.daltatra.logs.internal.store.LogEngine;
import org.daltatra.logs.internal.store.StoreReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

/** Jobs 4 and 7: the MBean steers levels and reports the recording, which the stop then closes. */
class ControlTest {

    @Test
    void theMBeanSteersLevelsAndReportsTheRecording(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("daltatra.root.recording.dir", dir.toString());
        properties.setProperty("daltatra.level", "INFO");
        DaltatraSlf4j factory = DaltatraSlf4j.factory();
        // NO_CORE means Log4j2's API without log4j-core, which the Log4j2Level attribute reports
        // as OFF.
        LogEngine engine = factory.start(Settings.read(properties, Map.of("PROCESS_NAME", "a=b")), new Messages(),
                DaltatraSlf4j.Log4j2.NO_CORE, getClass().getClassLoader(), true);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The process name a=b holds an equals sign, so its ObjectName value is quoted.
        ObjectName name = new ObjectName("org.daltatra:type=Daltatra,process=\"a=b\"");
        Logger log = factory.getLogger("app.Jmx");
        Subject ann = new Subject(true, Set.of(new JMXPrincipal("ann")), Set.of(), Set.of());

        log.debug("skipped");
        // Runs under a Subject with a JMX principal, so the stored level line names that user;
        // clearLevel below runs with no Subject and is stored with user null.
        Subject.doAs(ann, (PrivilegedExceptionAction<Object>) () -> server.invoke(name, "setLevel",
                new Object[] {"app", "DEBUG"}, new String[] {"java.lang.String", "java.lang.String"}));
        log.debug("debug {}", 1);
        assertEquals("DEBUG from app (JMX)", server.invoke(name, "level", new Object[] {"app.Jmx"},
                new String[] {"java.lang.String"}));
        assertArrayEquals(new String[] {"ROOT=INFO (system property)", "app=DEBUG (JMX)"},
                (String[]) server.getAttribute(name, "Levels"));
        server.invoke(name, "clearLevel", new Object[] {"app"}, new String[] {"java.lang.String"});
        log.debug("skipped");
        // Four lines: the start's root level, the set, debug 1 and the clear; both skipped debug
        // calls are filtered out.
        engine.awaitPublished(4);

        assertTrue(((String) server.getAttribute(name, "Log4j2Level")).startsWith("OFF: Log4j2's API is on the class path without log4j-core"));
        assertEquals(engine.root().toString(), server.getAttribute(name, "Recording"));
        assertEquals(4L, server.getAttribute(name, "LinesWritten"));
        assertEquals(0L, server.getAttribute(name, "CatchAllLines"));
        assertEquals(7, server.getAttribute(name, "TemplatesUsed"));
        assertTrue((Long) server.getAttribute(name, "StoreBytes") > 0);
        assertEquals(0L, server.getAttribute(name, "DroppedLines"));
        // No line was cut, discarded or dropped, so no logger is listed.
        assertArrayEquals(new String[0], (String[]) server.getAttribute(name, "DroppingLoggers"));

        factory.stop();
        // Logged after stop, this line is not stored: the reader still sees four.
        log.info("after the stop");
        assertEquals("closed: " + engine.root(), server.getAttribute(name, "Recording"));
        try (StoreReader reader = new StoreReader(engine.root())) {
            StoreReader.Line line = new StoreReader.Line();
            reader.readLine(1, line);
            assertEquals("Level of app set to DEBUG (was INFO) by JMX user ann", line.render());
            reader.readLine(3, line);
            assertEquals("Level of app set to INFO (was DEBUG) by JMX user null", line.render());
            assertEquals(4, reader.publishedLines());
        }
    }
}
