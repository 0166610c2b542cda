package org.daltatra.logs.internal.store;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Every {@code daltatra.tuning.*} property in one place: the names a typo can be checked against, and how each
 * value is checked and typed.
 *
 * <p>Each knob is read at its point of use through the typed accessors here. A value that does not pass
 * {@link #problem} reads as unset. {@code daltatra.tuning.codec.*} is open-ended: any non-empty name after
 * {@code codec.} is known.</p>
 */
public final class Tuning {

    public static final String PREFIX = "daltatra.tuning.";

    private static final Set<String> NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "compress",
        "flushMillis",
        "checkpoint",
        "group",
        "read",
        "mapCapMiB",
        "reader.handles",
        "reader.sliceLookMillis",
        "blockIds",
        "slices",
        "utf8.strings"
    )));

    /** Prefix of the open-ended per-codec names. */
    private static final String CODEC = "codec.";

    private Tuning() {
    }

    /** Whether {@code name} is a property this engine reads. */
    public static boolean known(final String name) {
        // "codec." on its own is not a known name; "codec.zstd" or any other non-empty suffix is.
        return NAMES.contains(name) || (name.startsWith(CODEC) && name.length() > CODEC.length());
    }

    /**
     * The problem with a {@code daltatra.tuning.*} {@code value}, or null when the name takes no
     * checking or the value is good.
     */
    public static String problem(final String name, final String value) {
        switch (name) {
            case "flushMillis", "reader.handles", "blockIds", "slices" -> {
                // whole() maps anything unparsable to -1, so "abc" fails both number rules just as
                // "-3" does. A leading "+" parses, so "+7" passes.
                return whole(value) >= 1 ? null : "a whole number, 1 or more";
            }
            case "mapCapMiB", "reader.sliceLookMillis" -> {
                return whole(value) >= 0 ? null : "a whole number, 0 or more";
            }
            case "compress", "utf8.strings", "codec.timed" -> {
                // The case-insensitive match agrees with Boolean.parseBoolean in flag(), so "TRUE"
                // reads as true.
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ? null
                    : "true or false";
            }
            case "checkpoint" -> {
                // The value is lowercased only for the check: text("checkpoint") hands back
                // "FLUSH" as given.
                return Arrays.asList("flush", "request", "off").contains(value.toLowerCase(Locale.ROOT)) ? null
                    : "flush, request or off";
            }
            case "read" -> {
                return Arrays.asList("mmap", "read", "auto").contains(value) ? null : "mmap, read or auto";
            }
            case "group" -> {
                try {
                    LogEngine.Config.parseGroups(value);
                    return null;
                } catch (final IllegalArgumentException ex) {
                    return ex.getMessage();
                }
            }
            // Names with no rule here, including every codec name but codec.timed, take any value.
            default -> {
                // A cost estimate, given as a number of bits.
                if (name.endsWith("CostBits")) {
                    try {
                        Double.parseDouble(value);
                        return null;
                    } catch (final NumberFormatException notANumber) {
                        return "a number of bits";
                    }
                }
                return null;
            }
        }
    }

    /** The trimmed value of a tuning property, or null when unset or invalid. */
    public static String value(final String name) {
        final String raw = System.getProperty(PREFIX + name);
        if (raw == null) {
            return null;
        }
        final String trimmed = raw.trim();
        // The value is trimmed before it is checked, so " 12 " reads as 12. A value that fails its
        // rule reads as unset, so callers get their fallback.
        return problem(name, trimmed) == null ? trimmed : null;
    }

    public static boolean flag(final String name, final boolean fallback) {
        final String value = value(name);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    public static long number(final String name, final long fallback) {
        final String value = value(name);
        // Only names checked as whole numbers are sure to parse here.
        return value == null ? fallback : Long.parseLong(value);
    }

    public static int intNumber(final String name, final int fallback) {
        // Only the top is clamped: 5000000000 reads as 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, number(name, fallback));
    }

    public static String text(final String name, final String fallback) {
        final String value = value(name);
        return value == null ? fallback : value;
    }

    private static long whole(final String text) {
        try {
            return Long.parseLong(text);
        } catch (final NumberFormatException ex) {
            return -1;
        }
    }
}
