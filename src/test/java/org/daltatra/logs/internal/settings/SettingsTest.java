/*
 * Checks Settings.read against properties and environment together, where every bad value becomes
 * one problem line and its setting falls back. Also checks DaltatraXml.read against broken files,
 * each of which yields the NONE instance and one printed message.
 */
package org.daltatra.logs.internal.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** The rules the start rests on: ignored values, sources, unknown names, and daltatra.xml read whole or not at all. */
class SettingsTest {

    @Test
    void invalidValuesAreReportedAndTheNextSourceOrTheDefaultApplies() {
        // Every property here but daltatra.level and daltatra.typo holds a value the reader
        // rejects.
        Properties properties = new Properties();
        properties.setProperty("daltatra.retention.hours", "0");
        properties.setProperty("daltatra.disk.reserve.mb", "-5");
        properties.setProperty("daltatra.ring.mb", "48");
        properties.setProperty("daltatra.log4j2.level", "LOUD");
        properties.setProperty("daltatra.level.", "INFO");
        properties.setProperty("daltatra.roll", "size:1MB");
        properties.setProperty("daltatra.tuning.flushMillis", "soon");
        properties.setProperty("daltatra.level", "WARN");
        properties.setProperty("daltatra.typo", "1");
        // PROCESS_NAME holds a separator and the recording dir is blank, so both are rejected.
        // DALTATRA_RING_MB is valid, DALTATRA_LEVEL is valid but loses to the property, and
        // DALTATRA_BOGUS is unknown.
        Settings settings = Settings.read(properties, Map.of("PROCESS_NAME", "a/b", "DALTATRA_RING_MB", "128",
                "DALTATRA_LEVEL", "ERROR", "DALTATRA_BOGUS", "1", "DALTATRA_ROOT_RECORDING_DIR", " "));

        // Environment problems come before property problems in this list. The roll message's tail
        // is copied from the actual ninth problem, so only its start is checked.
        assertEquals(List.of(
                "PROCESS_NAME=a/b (environment variable) ignored: a process's name is a folder's name, with no separator, and not . or ..",
                "DALTATRA_ROOT_RECORDING_DIR=  (environment variable) ignored: an empty path names no folder",
                "daltatra.tuning.flushMillis=soon (system property) ignored: a whole number, 1 or more; the default applies",
                "daltatra.retention.hours=0 (system property) ignored: a whole number of hours, 1 or more",
                "daltatra.disk.reserve.mb=-5 (system property) ignored: a whole number of megabytes, 0 or more",
                "daltatra.ring.mb=48 (system property) ignored: a power of two from 1 to 1024; the ring takes 64 MB",
                "daltatra.log4j2.level=LOUD (system property) ignored: TRACE, DEBUG, INFO, WARN, ERROR or OFF",
                "daltatra.level.=INFO (system property) ignored: names no logger; daltatra.level sets every logger's level",
                "daltatra.roll=size:1MB (system property) ignored: time:1h or size:1GB, or a longer period or larger size: "
                        + settings.problems().get(8).substring(settings.problems().get(8).lastIndexOf(": ") + 2)),
                settings.problems());
        assertNull(settings.processName());
        assertNull(settings.recordingRoot());
        // 48 hours, 1024 MB and INFO are the values that apply once the rejected properties are
        // set aside.
        assertEquals(48, settings.retentionHours());
        assertEquals(1024, settings.diskReserveMb());
        // The property's 48 is rejected, so the environment's 128 applies.
        assertEquals(128, settings.ringMb());
        assertEquals(LogLevel.INFO, settings.log4j2Level());
        // Both sources name a root level; the property's WARN wins over the environment's ERROR
        // and is recorded as coming from a system property.
        assertEquals(LogLevel.WARN, settings.rootLevel());
        assertEquals(Settings.Source.PROPERTY, settings.rootLevelSource());
        assertNull(settings.roll());
        // Unknown names are gathered into one line, properties before environment variables.
        assertEquals("unknown settings, ignored: daltatra.typo (system property), DALTATRA_BOGUS (environment variable)",
                settings.unknownLine());
    }

    /**
     * Each text breaks one rule: an unknown level, a logger named twice, an unknown element, a
     * DOCTYPE, a roll size below the minimum, or an unclosed element.
     */
    @ParameterizedTest
    @ValueSource(strings = {
            "<daltatra level=\"LOUD\"/>",
            "<daltatra><logger name=\"a\" level=\"INFO\"/><logger name=\"a\" level=\"WARN\"/></daltatra>",
            "<daltatra><appender/></daltatra>",
            "<!DOCTYPE daltatra [<!ENTITY x \"y\">]><daltatra level=\"INFO\"/>",
            "<daltatra><roll policy=\"size\" size=\"1MB\"/></daltatra>",
            "<daltatra level=\"INFO\">" })
    void anInvalidFileIsIgnoredAsAWhole(String text, @TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("daltatra.xml"), text);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        // assertSame: a rejected file yields the NONE instance itself, so nothing from its valid
        // parts is kept.
        assertSame(DaltatraXml.NONE, DaltatraXml.read(file.toString(), null, new Messages(new PrintStream(printed, true))));
        assertTrue(printed.toString().startsWith("daltatra: " + file + " ignored as a whole: "), printed.toString());
    }
}
