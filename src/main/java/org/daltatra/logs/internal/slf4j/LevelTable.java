/*
 * Gathers the configured levels from the XML file and the settings into one sorted map, with one
 * level per logger name and source, and answers which level applies to a name. of loads the file
 * entries first and the settings after. set keeps one slot per source, so different sources never
 * overwrite each other. decide picks the longest configured name covering the logger, then the
 * strongest source set on it; describe and inForce list the same map for display.
 */
package org.daltatra.logs.internal.slf4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.daltatra.logs.internal.settings.DaltatraXml;
import org.daltatra.logs.internal.settings.LogLevel;
import org.daltatra.logs.internal.settings.Settings;

/**
 * Every statically configured level, from every place it can come from, and the rule for turning
 * them into the one level a logger is asked against.
 *
 * <p>A logger name is answered by the entry closest to it above it: {@code com.foo.bar.Quux} is
 * answered by {@code com.foo.bar} before {@code com.foo}, and by that before the root. A name
 * answered by nothing gets the default level.
 *
 * <p>The root's key is the empty string.
 */
final class LevelTable {

    /** The name the root is given. */
    static final String ROOT = "ROOT";

    /**
     * The precedence among the sources, strongest first, and the order the description lists them in.
     */
    private static final Settings.Source[] SOURCES = {
            Settings.Source.JMX,
            Settings.Source.PROPERTY,
            Settings.Source.ENVIRONMENT,
            Settings.Source.FILE
    };

    /**
     * Keyed by logger name, with the root as the empty string. Each value holds one level per
     * SOURCES slot, -1 where unset. The map is sorted, so the root comes first in listings.
     */
    private final Map<String, int[]> entries = new TreeMap<String, int[]>();

    static LevelTable of(Settings settings, DaltatraXml xml) {
        LevelTable table = new LevelTable();
        // -1 means the file gives no root level.
        if (xml.rootLevel() != -1) {
            table.set("", Settings.Source.FILE, xml.rootLevel());
        }
        for (Map.Entry<String, Integer> logger : xml.loggers().entrySet()) {
            table.set(key(logger.getKey()), Settings.Source.FILE, logger.getValue().intValue());
        }
        // Set after the XML root, so it overwrites that only when rootLevelSource returns FILE.
        // Any source outside SOURCES makes slot throw.
        if (settings.rootLevel() != -1) {
            table.set("", settings.rootLevelSource(), settings.rootLevel());
        }
        for (Map.Entry<String, Integer> logger : settings.loggerLevels().entrySet()) {
            // Logger levels from the settings always count as PROPERTY.
            table.set(key(logger.getKey()), Settings.Source.PROPERTY, logger.getValue().intValue());
        }
        return table;
    }

    /** The root's own key, which is empty, so it sorts first and is the prefix of every name. */
    static String key(String loggerName) {
        // A logger literally named ROOT is treated as the root.
        return loggerName.equals(ROOT) ? "" : loggerName;
    }

    /** The root as it is written, so that no empty name ever shows. */
    static String shown(String key) {
        return key.isEmpty() ? ROOT : key;
    }

    /**
     * Remember one level, from one source; a later call for the same key and source overwrites it.
     * A level of {@code -1} clears it, and an entry with no level left is removed.
     */
    void set(String key, Settings.Source source, int level) {
        int[] levels = entries.get(key);
        if (levels == null) {
            // Clearing a key that has no entry creates nothing.
            if (level == -1) {
                return;
            }
            levels = new int[SOURCES.length];
            Arrays.fill(levels, -1);
            entries.put(key, levels);
        }
        levels[slot(source)] = level;

        // An entry whose every slot is -1 is removed, so decide never meets one.
        for (int set : levels) {
            if (set != -1) {
                return;
            }
        }
        entries.remove(key);
    }

    /** The level a name is asked against, and where that answer came from. */
    Decision decide(String loggerName) {
        String name = key(loggerName);
        String best = null;
        for (String configured : entries.keySet()) {
            // com.foo covers com.foo and com.foo.bar but not com.foobar, since a dot must follow;
            // the root covers every name.
            boolean covers = configured.isEmpty()
                    || name.equals(configured)
                    || name.startsWith(configured + '.');
            // The longest key wins, so the nearer name comes before the stronger source: a FILE
            // level on com.foo.bar beats a JMX level on com.foo.
            if (covers && (best == null || configured.length() > best.length())) {
                best = configured;
            }
        }
        if (best == null) {
            return new Decision(0, "", Settings.Source.DEFAULT);
        }
        int[] levels = entries.get(best);
        // The first slot set wins, in the order JMX, PROPERTY, ENVIRONMENT, FILE.
        for (int slot = 0; slot < SOURCES.length; slot++) {
            if (levels[slot] != -1) {
                return new Decision(levels[slot], best, SOURCES[slot]);
            }
        }
        // Unreachable while set removes entries with no level left.
        throw new IllegalStateException("an entry with no level: " + best);
    }

    /** The level in force for a name. */
    int levelOf(String loggerName) {
        return decide(loggerName).level;
    }

    /** Every configured level, one line each. */
    List<String> describe() {
        List<String> lines = new ArrayList<String>();
        // Without a root entry, the built-in default at level 0 is listed first.
        if (!entries.containsKey("")) {
            lines.add(ROOT + '=' + LogLevel.name(0) + " (" + Settings.Source.DEFAULT + ')');
        }
        for (Map.Entry<String, int[]> entry : entries.entrySet()) {
            // A name set by several sources gets one line per source, strongest first, including
            // the sources that do not rule.
            for (int slot = 0; slot < SOURCES.length; slot++) {
                if (entry.getValue()[slot] != -1) {
                    lines.add(shown(entry.getKey()) + '=' + LogLevel.name(entry.getValue()[slot])
                            + " (" + SOURCES[slot] + ')');
                }
            }
        }
        return lines;
    }

    /** The decision for every name that one of the entries rules, and for the root. */
    List<Decision> inForce() {
        List<Decision> decisions = new ArrayList<Decision>();
        if (!entries.containsKey("")) {
            decisions.add(new Decision(0, "", Settings.Source.DEFAULT));
        }
        for (String name : entries.keySet()) {
            // The root key is turned back into ROOT; decide maps it to the empty key again.
            decisions.add(decide(name.isEmpty() ? ROOT : name));
        }
        return decisions;
    }

    private static int slot(Settings.Source source) {
        for (int slot = 0; slot < SOURCES.length; slot++) {
            if (SOURCES[slot] == source) {
                return slot;
            }
        }
        // Raised for DEFAULT and any other source without a slot.
        throw new IllegalArgumentException("a level does not come from " + source);
    }

    /**
     * One level in force, for one name, and where it came from.
     */
    static final class Decision {

        final int level;

        /** The entry that rules, which for the built-in default is {@code ""}. */
        final String key;

        final Settings.Source source;

        Decision(int level, String key, Settings.Source source) {
            this.level = level;
            this.key = key;
            this.source = source;
        }

        @Override
        public String toString() {
            return LogLevel.name(level) + " from " + LevelTable.shown(key) + " (" + source + ')';
        }
    }
}
