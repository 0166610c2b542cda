/*
 * Sends each SLF4J call down up to two paths: a store path that binds the format to a per-level
 * FormatTemplates bank and writes through the LogEngine, and a text path that hands the call to a
 * TextOut. Every public logging method turns its level into a two-bit mask with wants() and
 * returns when the mask is zero. Otherwise it picks a helper by argument shape, which stores first
 * and then passes the line to the text output under a per-thread reentry guard. Store results
 * other than stored, and any throwable from the store machinery, go to noteDrop, which counts
 * discards and sets drop bits.
 */
package org.daltatra.logs.internal.slf4j;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.daltatra.logs.internal.settings.LogLevel;
import org.daltatra.logs.internal.settings.Messages;
import org.daltatra.logs.internal.store.LogEngine;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.AbstractLogger;

/**
 * An SLF4J logger that records each line in the Daltatra store, hands it to a text output, or both --
 * each path gated by its own threshold over the level indices 0 (TRACE) to 4 (ERROR).
 *
 * <p>A line stored binds its format to a per-level template bank. A threshold of 5 lies above every
 * level index and so switches its path off.</p>
 */
public final class DaltatraLogger extends AbstractLogger {

    /**
     * AbstractLogger makes the logger serializable; the engine, messages, text output and template
     * banks are transient and so are not written with it.
     */
    private static final long serialVersionUID = 1L;

    /** Bits OR-ed into {@link #flags()} as writes drop. */
    static final int DROPPED_RING_FULL = 1;
    /**
     * Unlike the other bits, this one marks a line that was still stored, only shortened; noteDrop
     * does not count it as dropped.
     */
    static final int CUT_TO_FIT = 2;
    static final int DISCARDED_TOO_WIDE = 4;
    /** No template could be bound for the format. */
    static final int DROPPED_NO_ID = 8;
    /** The store path failed with an exception. */
    static final int DROPPED_FAILURE = 16;

    /** The paths a line asks for -- the bits of {@link #wants}'s answer. */
    private static final int STORE = 1;
    /**
     * A line can want both bits at once, giving a mask of 3.
     */
    private static final int TEXT = 2;

    /**
     * A null format is keyed under this string so template lookup always gets a non-null key; a
     * literal "null" format therefore shares the same binding.
     */
    private static final String NULL_FORMAT = "null";
    /**
     * Indexed by level index, so its order must match the LogLevel indices, and its length of five
     * sets how many template banks are built.
     */
    private static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};
    /** This class's name, handed to the text output as the caller boundary. */
    private static final String FQCN = DaltatraLogger.class.getName();
    /**
     * newUpdater requires flags to be a volatile int instance field of this class; renaming or
     * changing that field breaks class initialisation.
     */
    private static final AtomicIntegerFieldUpdater<DaltatraLogger> FLAGS =
            AtomicIntegerFieldUpdater.newUpdater(DaltatraLogger.class, "flags");

    /** True while the current thread is handing a line to the text output -- the reentry guard against an
     *  output that logs back into this logger. */
    private static final ThreadLocal<boolean[]> HANDING = new ThreadLocal<boolean[]>() {
        @Override
        protected boolean[] initialValue() {
            // A one-element array lets each thread flip its flag in place, with no ThreadLocal.set
            // on every line.
            return new boolean[1];
        }
    };

    /**
     * Null when the logger has no store; every store-path use sits behind a threshold that is then
     * off.
     */
    private final transient LogEngine engine;
    private final transient Messages messages;
    /** The store path's threshold; 5 without an engine. */
    private volatile int threshold;
    /** Set once capture has ended; the store threshold then stays off. */
    private boolean captureEnded;
    /** The text path's threshold; 5 without a text output. */
    private volatile int textThreshold;
    /**
     * Volatile so a replacement made through text(...) is seen by logging threads, which copy it
     * to a local before testing for null.
     */
    private transient volatile TextOut text;
    /**
     * Bits are only ever added here; no code in this class clears them.
     */
    private volatile int flags;
    /** One template bank per level -- null without an engine. */
    private final transient FormatTemplates[] byLevel;

    /**
     * Each threshold is forced off when its sink is absent, so a caller's level can never switch
     * on a missing path. When given, fallbacks is indexed by level and must hold at least five
     * entries.
     */
    DaltatraLogger(String name, LogEngine engine, Messages messages,
                  int threshold, TextOut text, int textThreshold, FormatBinding[] fallbacks) {
        this.name = name;
        this.engine = engine;
        this.messages = messages;
        this.threshold = engine == null ? LogLevel.OFF : threshold;
        this.text = text;
        this.textThreshold = text == null ? LogLevel.OFF : textThreshold;
        if (engine == null) {
            byLevel = null;
        } else {
            byLevel = new FormatTemplates[LEVEL_NAMES.length];
            // One Budget is shared by all five banks of this logger, so whatever it bounds is
            // counted across the levels together.
            FormatTemplates.Budget budget = new FormatTemplates.Budget();
            for (int i = 0; i < byLevel.length; i++) {
                // A missing fallbacks array gives every bank a null fallback.
                byLevel[i] = new FormatTemplates(engine, name, LEVEL_NAMES[i],
                        budget, fallbacks != null ? fallbacks[i] : null);
            }
        }
    }

    /** Sets the store threshold; it stays off without an engine or once capture has ended. */
    void threshold(int level) {
        // Once endCapture has run, no later call can switch the store back on.
        threshold = engine == null || captureEnded ? LogLevel.OFF : level;
    }

    /** Ends capture: the store threshold is switched off for good. */
    void endCapture() {
        // The flag is set before the threshold is cleared, so a following threshold(int) call
        // already sees capture as ended.
        captureEnded = true;
        threshold = LogLevel.OFF;
    }

    /** This logger's current store threshold. */
    int threshold() {
        return threshold;
    }

    /** Replaces the text output and its threshold; a null output switches the text path off. */
    void text(TextOut out, int level) {
        if (out == null) {
            // 5 lies above every level index 0 to 4, so wants never sets TEXT and textAt returns
            // null.
            textThreshold = 5;
            text = null;
        } else {
            // The output is published before the threshold, so a thread that reads the new
            // threshold also finds the new output.
            text = out;
            textThreshold = level;
        }
    }

    /** The drop conditions observed: bits of {@link #DROPPED_RING_FULL} / {@link #CUT_TO_FIT} /
     *  {@link #DISCARDED_TOO_WIDE} / {@link #DROPPED_NO_ID} / {@link #DROPPED_FAILURE}. */
    int flags() {
        return flags;
    }

    /** Lines stored under this logger's catch-all templates, summed over its levels. */
    public long catchAllLines() {
        // Gives 0 when there is no engine, since byLevel is then null.
        long sum = 0;
        if (byLevel != null) {
            for (FormatTemplates templates : byLevel) {
                // A negative id means that bank has no catch-all template, so it adds nothing.
                int id = templates.catchAllId();
                if (id >= 0) {
                    sum += engine.storedLines(id);
                }
            }
        }
        return sum;
    }

    private static int index(Level level) {
        // Maps SLF4J levels onto the indices 0 to 4 that the thresholds and byLevel use.
        switch (level) {
            case TRACE: return LogLevel.TRACE;
            case DEBUG: return LogLevel.DEBUG;
            case INFO: return LogLevel.INFO;
            case WARN: return LogLevel.WARN;
            // ERROR and any other level map to ERROR.
            default: return LogLevel.ERROR;
        }
    }

    /** The text output if it takes lines at {@code level} and this thread is not already handing one
     *  over, else null. */
    private TextOut textAt(int level) {
        // For example a text threshold of 3 (WARN) and a line at 2 (INFO): 3 > 2, so the text path
        // is off for that line.
        if (textThreshold > level) {
            return null;
        }
        TextOut out = text;
        // While this thread is inside out.log, the text path reports itself off, so a nested level
        // check from the output answers only for the store.
        return out != null && !HANDING.get()[0] ? out : null;
    }

    /** Which of {@link #STORE} and {@link #TEXT} a line at {@code level} asks for. */
    private int wants(int level) {
        // For example a store threshold of 2 and a text threshold of 3: INFO (2) gives 1, store
        // only; WARN (3) gives 3, both; DEBUG (1) gives 0, so the caller returns at once.
        return (threshold <= level ? STORE : 0) | (textThreshold <= level ? TEXT : 0);
    }

    /** Returns the text output with the reentry guard raised, or null when text is not wanted, a line
     *  is already being handed over on this thread, or there is no output. */
    private TextOut handOff(int want, boolean[] guard) {
        // The guard raised here is lowered by the calling helper in a finally block, so it is
        // cleared even when the output throws.
        if ((want & TEXT) != 0 && !guard[0]) {
            TextOut out = text;
            if (out != null) {
                guard[0] = true;
                return out;
            }
        }
        return null;
    }

    /** Whether the store or the text output would take a line at {@code level}. */
    private boolean enabled(int level, Marker marker) {
        // The store is tested first and takes no marker, so a marker never turns storing off.
        if (threshold <= level) {
            return true;
        }
        TextOut out = textAt(level);
        // Only the text output is asked about the marker, through its own enabled check.
        return out != null && out.enabled(level, marker);
    }

    private void store(int level, String format, Object a1, Object a2, Object[] rest, int argCount, Throwable thrown) {
        try {
            // A null format takes the NULL_FORMAT key, so find and bind always receive a string.
            String key = format != null ? format : NULL_FORMAT;
            // byLevel is non-null here: without an engine the store threshold is always off, so
            // wants never asks for STORE.
            FormatTemplates templates = byLevel[level];
            // Lookup comes first; bind runs only on a miss, with this call's arguments, and may
            // still return null.
            FormatBinding binding = templates.find(key);
            if (binding == null) {
                binding = templates.bind(key, a1, a2, rest, argCount, thrown);
            }
            int result;
            if (binding == null) {
                // No binding means no template id.
                result = FormatBinding.NO_ID;
            } else if (binding.textTemplate) {
                // A binding marked as a text template writes through its bank's writeText with the
                // same arguments.
                result = templates.writeText(key, a1, a2, rest, argCount, thrown, null, null);
            } else if (binding.numbers && argCount == binding.arguments && rest == null && thrown == null) {
                result = binding.writeNumbers(a1, a2);
            } else {
                result = binding.write(a1, a2, rest, argCount, thrown, null);
            }
            // Every result but STORED goes to noteDrop, including CUT, which noteDrop flags but
            // does not count as dropped.
            if (result != FormatBinding.STORED) {
                noteDrop(result);
            }
        } catch (Throwable caught) {
            // A failure in the template or binding machinery must not reach the application; it is
            // flagged and counted like any other drop.
            noteDrop(-1);
        }
    }

    /** Maps a non-zero write result to its drop flag: 2 ring full, 3 cut to fit, 4 too wide, 5 no
     *  template id, anything else a failure. Every result but a cut, which is stored, counts a
     *  dropped line in the engine. */
    private void noteDrop(int result) {
        // A cut line was still stored, so only the other results add to the engine's dropped
        // count.
        if (result != FormatBinding.CUT) {
            engine.discard();
        }
        switch (result) {
            case FormatBinding.RING_FULL: flag(DROPPED_RING_FULL, Messages.Kind.RING_FULL); break;
            case FormatBinding.CUT: flag(CUT_TO_FIT, Messages.Kind.LINE_CUT); break;
            case FormatBinding.DISCARDED: flag(DISCARDED_TOO_WIDE, Messages.Kind.TOO_MANY_FIELDS); break;
            case FormatBinding.NO_ID: flag(DROPPED_NO_ID, Messages.Kind.NO_TEMPLATE_ID); break;
            // This also catches the -1 that store passes when its machinery throws.
            default: flag(DROPPED_FAILURE, Messages.Kind.CALL_FAILED); break;
        }
    }

    /** Sets a drop bit and raises its message, unless the bit was already set. */
    private void flag(int bit, Messages.Kind kind) {
        // A plain read settles the common case, a bit already set, without any compare-and-set.
        if ((flags & bit) != 0) {
            return;
        }
        // The loop retries when another drop bit lands concurrently, and ends once this bit is set
        // either by this CAS or by another thread.
        for (int seen = flags; (seen & bit) == 0; seen = flags) {
            if (FLAGS.compareAndSet(this, seen, seen | bit)) {
                break;
            }
        }
        // The message is raised only after the bit is visible in flags.
        messages.raise(kind);
    }

    /**
     * The store runs before the text output and swallows its own failures, so the text output
     * still gets the line. With no arguments, the whole message becomes the template key, so each
     * distinct message text binds its own template.
     */
    private void message(int index, int want, Marker marker, String message) {
        if ((want & STORE) != 0) {
            store(index, message, null, null, null, 0, null);
        }
        if ((want & TEXT) != 0) {
            // The guard array is fetched once and serves both handOff and the finally block that
            // lowers it.
            boolean[] guard = HANDING.get();
            TextOut out = handOff(want, guard);
            if (out != null) {
                try {
                    out.log(FQCN, index, marker, message);
                } finally {
                    // Lowered even if out.log throws, so later lines on this thread are not shut
                    // out of the text path.
                    guard[0] = false;
                }
            }
        }
    }

    private void one(int index, int want, Marker marker, String format, Object arg) {
        if ((want & STORE) != 0) {
            // argCount is 1 even when arg is null, so the binding always sees one argument.
            store(index, format, arg, null, null, 1, null);
        }
        if ((want & TEXT) != 0) {
            boolean[] guard = HANDING.get();
            TextOut out = handOff(want, guard);
            if (out != null) {
                try {
                    out.log(FQCN, index, marker, format, arg);
                } finally {
                    guard[0] = false;
                }
            }
        }
    }

    private void two(int index, int want, Marker marker, String format, Object a1, Object a2) {
        if ((want & STORE) != 0) {
            // Two arguments travel in a1 and a2 with rest null, the shape the numbers fast path
            // accepts.
            store(index, format, a1, a2, null, 2, null);
        }
        if ((want & TEXT) != 0) {
            boolean[] guard = HANDING.get();
            TextOut out = handOff(want, guard);
            if (out != null) {
                try {
                    out.log(FQCN, index, marker, format, a1, a2);
                } finally {
                    guard[0] = false;
                }
            }
        }
    }

    private void many(int index, int want, Marker marker, String format, Object[] arguments) {
        if ((want & STORE) != 0) {
            // A null varargs array is stored as a line with no arguments; otherwise the array is
            // the rest argument and argCount is its length.
            store(index, format, null, null, arguments, arguments == null ? 0 : arguments.length, null);
        }
        if ((want & TEXT) != 0) {
            boolean[] guard = HANDING.get();
            TextOut out = handOff(want, guard);
            if (out != null) {
                try {
                    // The output receives the array exactly as the caller passed it.
                    out.log(FQCN, index, marker, format, arguments);
                } finally {
                    guard[0] = false;
                }
            }
        }
    }

    private void thrown(int index, int want, Marker marker, String message, Throwable t) {
        if ((want & STORE) != 0) {
            // With a throwable the numbers fast path is never taken, since store requires thrown
            // to be null for it.
            store(index, message, null, null, null, 0, t);
        }
        if ((want & TEXT) != 0) {
            boolean[] guard = HANDING.get();
            TextOut out = handOff(want, guard);
            if (out != null) {
                try {
                    out.log(FQCN, index, marker, message, t);
                } finally {
                    guard[0] = false;
                }
            }
        }
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] arguments, Throwable t) {
        // The level methods below call the helpers directly; this entry point serves calls that
        // AbstractLogger routes to it.
        int index = index(level);
        int want = wants(index);
        // A zero mask ends the call before any copying or lookup.
        if (want == 0) {
            return;
        }
        if (t != null) {
            if (arguments == null || arguments.length == 0) {
                thrown(index, want, marker, message, t);
            } else {
                // With arguments present, the throwable travels as a trailing argument.
                Object[] all = Arrays.copyOf(arguments, arguments.length + 1);
                all[arguments.length] = t;
                many(index, want, marker, message, all);
            }
        } else if (arguments == null || arguments.length == 0) {
            // With empty arguments the message itself is the template key.
            message(index, want, marker, message);
        } else {
            many(index, want, marker, message, arguments);
        }
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        // The text path receives FQCN directly in every out.log call, so no caller name is given
        // here.
        return null;
    }

    // ---- level predicates ---------------------------------------------------------------------------

    @Override
    public boolean isTraceEnabled() {
        // True when the store takes TRACE; otherwise the text output is asked, with no marker.
        return enabled(LogLevel.TRACE, null);
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return enabled(LogLevel.TRACE, marker);
    }

    @Override
    public boolean isDebugEnabled() {
        return enabled(LogLevel.DEBUG, null);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return enabled(LogLevel.DEBUG, marker);
    }

    @Override
    public boolean isInfoEnabled() {
        return enabled(LogLevel.INFO, null);
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return enabled(LogLevel.INFO, marker);
    }

    @Override
    public boolean isWarnEnabled() {
        return enabled(LogLevel.WARN, null);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return enabled(LogLevel.WARN, marker);
    }

    @Override
    public boolean isErrorEnabled() {
        return enabled(LogLevel.ERROR, null);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return enabled(LogLevel.ERROR, marker);
    }

    // ---- logging methods: a line no path wants goes no further than its threshold test --------------

    @Override
    public void trace(String message) {
        // The mask is computed once per call, so a threshold change during the call cannot store a
        // line while skipping its text, or the reverse.
        int want = wants(LogLevel.TRACE);
        if (want != 0) message(LogLevel.TRACE, want, null, message);
    }

    @Override
    public void trace(String format, Object arg) {
        int want = wants(LogLevel.TRACE);
        if (want != 0) one(LogLevel.TRACE, want, null, format, arg);
    }

    @Override
    public void trace(String format, Object a1, Object a2) {
        int want = wants(LogLevel.TRACE);
        if (want != 0) two(LogLevel.TRACE, want, null, format, a1, a2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        int want = wants(LogLevel.TRACE);
        // A null varargs array still reaches many and is stored with no arguments.
        if (want != 0) many(LogLevel.TRACE, want, null, format, arguments);
    }

    @Override
    public void trace(String message, Throwable t) {
        int want = wants(LogLevel.TRACE);
        // A null t still takes the throwable path and stores the message with no throwable.
        if (want != 0) thrown(LogLevel.TRACE, want, null, message, t);
    }

    @Override
    public void trace(Marker marker, String message) {
        int want = wants(LogLevel.TRACE);
        // The marker reaches only the text output; the store path never sees it.
        if (want != 0) message(LogLevel.TRACE, want, marker, message);
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        int want = wants(LogLevel.TRACE);
        if (want != 0) one(LogLevel.TRACE, want, marker, format, arg);
    }

    @Override
    public void trace(Marker marker, String format, Object a1, Object a2) {
        int want = wants(LogLevel.TRACE);
        if (want != 0) two(LogLevel.TRACE, want, marker, format, a1, a2);
    }

    @Override
    public void trace(Marker marker, String format, Object... arguments) {
        int want = wants(LogLevel.TRACE);
        if (want != 0) many(LogLevel.TRACE, want, marker, format, arguments);
    }

    @Override
    public void trace(Marker marker, String message, Throwable t) {
        int want = wants(LogLevel.TRACE);
        if (want != 0) thrown(LogLevel.TRACE, want, marker, message, t);
    }

    @Override
    public void debug(String message) {
        int want = wants(LogLevel.DEBUG);
        // DEBUG lines use the bank at index 1 in byLevel.
        if (want != 0) message(LogLevel.DEBUG, want, null, message);
    }

    @Override
    public void debug(String format, Object arg) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) one(LogLevel.DEBUG, want, null, format, arg);
    }

    @Override
    public void debug(String format, Object a1, Object a2) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) two(LogLevel.DEBUG, want, null, format, a1, a2);
    }

    @Override
    public void debug(String format, Object... arguments) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) many(LogLevel.DEBUG, want, null, format, arguments);
    }

    @Override
    public void debug(String message, Throwable t) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) thrown(LogLevel.DEBUG, want, null, message, t);
    }

    @Override
    public void debug(Marker marker, String message) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) message(LogLevel.DEBUG, want, marker, message);
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) one(LogLevel.DEBUG, want, marker, format, arg);
    }

    @Override
    public void debug(Marker marker, String format, Object a1, Object a2) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) two(LogLevel.DEBUG, want, marker, format, a1, a2);
    }

    @Override
    public void debug(Marker marker, String format, Object... arguments) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) many(LogLevel.DEBUG, want, marker, format, arguments);
    }

    @Override
    public void debug(Marker marker, String message, Throwable t) {
        int want = wants(LogLevel.DEBUG);
        if (want != 0) thrown(LogLevel.DEBUG, want, marker, message, t);
    }

    @Override
    public void info(String message) {
        int want = wants(LogLevel.INFO);
        // INFO lines use the bank at index 2, shared with no other level.
        if (want != 0) message(LogLevel.INFO, want, null, message);
    }

    @Override
    public void info(String format, Object arg) {
        int want = wants(LogLevel.INFO);
        if (want != 0) one(LogLevel.INFO, want, null, format, arg);
    }

    @Override
    public void info(String format, Object a1, Object a2) {
        int want = wants(LogLevel.INFO);
        if (want != 0) two(LogLevel.INFO, want, null, format, a1, a2);
    }

    @Override
    public void info(String format, Object... arguments) {
        int want = wants(LogLevel.INFO);
        if (want != 0) many(LogLevel.INFO, want, null, format, arguments);
    }

    @Override
    public void info(String message, Throwable t) {
        int want = wants(LogLevel.INFO);
        if (want != 0) thrown(LogLevel.INFO, want, null, message, t);
    }

    @Override
    public void info(Marker marker, String message) {
        int want = wants(LogLevel.INFO);
        if (want != 0) message(LogLevel.INFO, want, marker, message);
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        int want = wants(LogLevel.INFO);
        if (want != 0) one(LogLevel.INFO, want, marker, format, arg);
    }

    @Override
    public void info(Marker marker, String format, Object a1, Object a2) {
        int want = wants(LogLevel.INFO);
        if (want != 0) two(LogLevel.INFO, want, marker, format, a1, a2);
    }

    @Override
    public void info(Marker marker, String format, Object... arguments) {
        int want = wants(LogLevel.INFO);
        if (want != 0) many(LogLevel.INFO, want, marker, format, arguments);
    }

    @Override
    public void info(Marker marker, String message, Throwable t) {
        int want = wants(LogLevel.INFO);
        if (want != 0) thrown(LogLevel.INFO, want, marker, message, t);
    }

    @Override
    public void warn(String message) {
        int want = wants(LogLevel.WARN);
        // WARN lines use the bank at index 3 in byLevel.
        if (want != 0) message(LogLevel.WARN, want, null, message);
    }

    @Override
    public void warn(String format, Object arg) {
        int want = wants(LogLevel.WARN);
        if (want != 0) one(LogLevel.WARN, want, null, format, arg);
    }

    @Override
    public void warn(String format, Object a1, Object a2) {
        int want = wants(LogLevel.WARN);
        if (want != 0) two(LogLevel.WARN, want, null, format, a1, a2);
    }

    @Override
    public void warn(String format, Object... arguments) {
        int want = wants(LogLevel.WARN);
        if (want != 0) many(LogLevel.WARN, want, null, format, arguments);
    }

    @Override
    public void warn(String message, Throwable t) {
        int want = wants(LogLevel.WARN);
        if (want != 0) thrown(LogLevel.WARN, want, null, message, t);
    }

    @Override
    public void warn(Marker marker, String message) {
        int want = wants(LogLevel.WARN);
        if (want != 0) message(LogLevel.WARN, want, marker, message);
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        int want = wants(LogLevel.WARN);
        if (want != 0) one(LogLevel.WARN, want, marker, format, arg);
    }

    @Override
    public void warn(Marker marker, String format, Object a1, Object a2) {
        int want = wants(LogLevel.WARN);
        if (want != 0) two(LogLevel.WARN, want, marker, format, a1, a2);
    }

    @Override
    public void warn(Marker marker, String format, Object... arguments) {
        int want = wants(LogLevel.WARN);
        if (want != 0) many(LogLevel.WARN, want, marker, format, arguments);
    }

    @Override
    public void warn(Marker marker, String message, Throwable t) {
        int want = wants(LogLevel.WARN);
        if (want != 0) thrown(LogLevel.WARN, want, marker, message, t);
    }

    @Override
    public void error(String message) {
        int want = wants(LogLevel.ERROR);
        // ERROR lines use the last bank, at index 4, which is also where index() sends any
        // unlisted SLF4J level.
        if (want != 0) message(LogLevel.ERROR, want, null, message);
    }

    @Override
    public void error(String format, Object arg) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) one(LogLevel.ERROR, want, null, format, arg);
    }

    @Override
    public void error(String format, Object a1, Object a2) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) two(LogLevel.ERROR, want, null, format, a1, a2);
    }

    @Override
    public void error(String format, Object... arguments) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) many(LogLevel.ERROR, want, null, format, arguments);
    }

    @Override
    public void error(String message, Throwable t) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) thrown(LogLevel.ERROR, want, null, message, t);
    }

    @Override
    public void error(Marker marker, String message) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) message(LogLevel.ERROR, want, marker, message);
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) one(LogLevel.ERROR, want, marker, format, arg);
    }

    @Override
    public void error(Marker marker, String format, Object a1, Object a2) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) two(LogLevel.ERROR, want, marker, format, a1, a2);
    }

    @Override
    public void error(Marker marker, String format, Object... arguments) {
        int want = wants(LogLevel.ERROR);
        if (want != 0) many(LogLevel.ERROR, want, marker, format, arguments);
    }

    @Override
    public void error(Marker marker, String message, Throwable t) {
        int want = wants(LogLevel.ERROR);
        // As with every level method, a line neither path wants stops at the threshold test and
        // never builds a key or touches the guard.
        if (want != 0) thrown(LogLevel.ERROR, want, marker, message, t);
    }

}
