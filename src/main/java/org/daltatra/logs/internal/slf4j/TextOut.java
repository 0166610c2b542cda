/*
 * A text logging system that bridged calls go to: a level check, and writes that carry the
 * caller's class name, an int level, a marker, and a message, format arguments or a throwable.
 */
package org.daltatra.logs.internal.slf4j;

import org.slf4j.Marker;

/**
 * A text logging system that bridged calls are written to.
 */
interface TextOut {

    boolean enabled(int level, Marker marker);

    void log(String fqcn, int level, Marker marker, String message);

    void log(String fqcn, int level, Marker marker, String format, Object arg);

    void log(String fqcn, int level, Marker marker, String format, Object arg1, Object arg2);

    void log(String fqcn, int level, Marker marker, String format, Object[] arguments);

    void log(String fqcn, int level, Marker marker, String message, Throwable t);
}
