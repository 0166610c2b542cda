/*
 * Exposes a running factory for management: each operation forwards to the factory given at
 * construction. The counters that come from the factory's engine report 0 while the factory has no
 * engine. Level changes also pass the calling subject's principal names, gathered by user(), so
 * the factory learns who made the change. The engine is fetched from the factory on every call, so
 * nothing is cached here.
 */
package org.daltatra.logs.internal.slf4j;

import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;

import org.daltatra.logs.internal.store.LogEngine;

/** The {@code MBean} implementation. Every operation delegates to the {@link DaltatraSlf4j} factory or
 *  its engine. */
public final class DaltatraControl implements DaltatraControlMBean {

    /**
     * The only state this bean holds; every answer is read from this factory at call time.
     */
    private final DaltatraSlf4j factory;

    /**
     * Package-private, so only code in this package can create the bean around a factory.
     */
    DaltatraControl(DaltatraSlf4j factory) {
        this.factory = factory;
    }

    public void setLevel(String logger, String level) {
        // user() runs at call time, so the principals are those of the caller's access-control
        // context, or null when there are none.
        factory.setLevel(logger, level, user());
    }

    public void clearLevel(String logger) {
        factory.clearLevel(logger, user());
    }

    public String level(String logger) {
        return factory.level(logger);
    }

    public String[] getLevels() {
        // A zero-length array lets toArray size the result itself; with no levels set the answer
        // is an empty array.
        return factory.levels().toArray(new String[0]);
    }

    public String getLog4j2Level() {
        return factory.log4j2LevelName();
    }

    public String getRecording() {
        return factory.recording();
    }

    public long getLinesWritten() {
        LogEngine engine = factory.engine();
        // The engine is read once into a local so the null test and the call use the same
        // reference.
        return engine == null ? 0 : engine.publishedLines();
    }

    public long getCatchAllLines() {
        return factory.catchAllLines();
    }

    public int getTemplatesUsed() {
        LogEngine engine = factory.engine();
        return engine == null ? 0 : engine.catalogue().templates().size();
    }

    public long getStoreBytes() {
        LogEngine engine = factory.engine();
        return engine == null ? 0 : engine.journallerStats().bytesWritten();
    }

    public long getDroppedLines() {
        LogEngine engine = factory.engine();
        return engine == null ? 0 : engine.droppedLines();
    }

    public String[] getDroppingLoggers() {
        return factory.droppingLoggers().toArray(new String[0]);
    }

    /** The comma-joined principal names of the calling subject, or {@code null} when there is no subject
     *  or it carries no principal. Never throws. */
    private static String user() {
        try {
            Subject subject =
                    Subject.getSubject(AccessController.getContext());
            // No subject and a subject with no principals both give null.
            if (subject == null || subject.getPrincipals().isEmpty()) return null;
            List<String> names = new ArrayList<>();
            for (Principal principal : subject.getPrincipals()) names.add(principal.getName());
            // Names follow the principal set's iteration order, for example principals named admin
            // and ops give "admin,ops".
            return String.join(",", names);
        } catch (Throwable ignored) {
            // Any failure in getSubject or a principal's getName gives null, so identifying the
            // caller never makes a level change fail.
            return null;
        }
    }
}
