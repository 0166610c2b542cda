/*
 * Passes the TextOut calls on to a Log4j2 ExtendedLogger looked up by name, turning the int level
 * into a Log4j2 Level through LEVELS and slf4j markers into Log4j2 markers. Every write goes
 * through logIfEnabled with the caller's fully qualified class name, which Log4j2 uses to find the
 * caller's location. Converted markers are cached in a static map shared by every instance.
 */
package org.daltatra.logs.internal.slf4j;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.slf4j.Marker;

/** Text output through a Log4j2 logger. */
final class Log4j2Out implements TextOut {

    /**
     * Indexed by level 0 to 4; any other level throws ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = {
            Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR
    };

    private static final ConcurrentMap<Marker, org.apache.logging.log4j.Marker> MARKERS =
            new ConcurrentHashMap<Marker, org.apache.logging.log4j.Marker>();

    private final ExtendedLogger logger;

    Log4j2Out(String loggerName) {
        logger = (ExtendedLogger) LogManager.getLogger(loggerName);
    }

    @Override
    public boolean enabled(int level, Marker marker) {
        // The String cast picks the isEnabled overload that takes a message, passed as null.
        return logger.isEnabled(LEVELS[level], log4j(marker), (String) null);
    }

    @Override
    public void log(String fqcn, int level, Marker marker, String message) {
        logger.logIfEnabled(fqcn, LEVELS[level], log4j(marker), message);
    }

    @Override
    public void log(String fqcn, int level, Marker marker, String format, Object arg) {
        logger.logIfEnabled(fqcn, LEVELS[level], log4j(marker), format, arg);
    }

    @Override
    public void log(String fqcn, int level, Marker marker, String format, Object arg1, Object arg2) {
        logger.logIfEnabled(fqcn, LEVELS[level], log4j(marker), format, arg1, arg2);
    }

    @Override
    public void log(String fqcn, int level, Marker marker, String format, Object[] arguments) {
        logger.logIfEnabled(fqcn, LEVELS[level], log4j(marker), format, arguments);
    }

    @Override
    public void log(String fqcn, int level, Marker marker, String message, Throwable thrown) {
        logger.logIfEnabled(fqcn, LEVELS[level], log4j(marker), message, thrown);
    }

    /**
     * The Log4j2 marker for an slf4j marker, converted once and cached; {@code null} if the
     * conversion fails.
     */
    private static org.apache.logging.log4j.Marker log4j(Marker marker) {
        if (marker == null) {
            return null;
        }
        // A failure is not cached, so the next call with the same marker tries again.
        try {
            org.apache.logging.log4j.Marker known = MARKERS.get(marker);
            if (known != null) {
                return known;
            }
            org.apache.logging.log4j.Marker converted = convert(marker, new ArrayList<Marker>());
            // get followed by put is not atomic: two threads may both convert, and the later put
            // wins; both results come from MarkerManager by name.
            MARKERS.put(marker, converted);
            return converted;
        } catch (Throwable failure) {
            // Losing the marker is not worth losing the call.
            return null;
        }
    }

    /** References become parents; the visited list stops cycles. */
    private static org.apache.logging.log4j.Marker convert(Marker marker, List<Marker> visited) {
        // MarkerManager keeps one marker per name, so slf4j markers with the same name share one
        // Log4j2 marker.
        org.apache.logging.log4j.Marker converted = MarkerManager.getMarker(marker.getName());
        if (marker.hasReferences()) {
            Iterator<Marker> references = marker.iterator();
            while (references.hasNext()) {
                Marker reference = references.next();
                // visited spans the whole walk, so a reference reached by two paths is converted
                // and added as a parent only the first time.
                if (!visited.contains(reference)) {
                    visited.add(reference);
                    converted.addParents(convert(reference, visited));
                }
            }
        }
        return converted;
    }
}
