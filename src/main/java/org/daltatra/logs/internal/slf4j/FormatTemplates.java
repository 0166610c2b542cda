/*
 * Decides, per logger and level, which binding each log format is written through, and caches that
 * choice. The lock-free find probes an open-addressing table keyed by the identity of the format
 * String. On a miss, bind takes the object lock, checks find and the text map again, and calls
 * create. create splits the format into fixed pieces and named fields, types the fields from the
 * call's own arguments and registers a template with the engine. When the Budget or the engine
 * says no, the lazily registered text catch-all is used, or the fallback if that cannot be
 * registered, and formats too large for any field layout go to an unregistered discard binding;
 * writeText renders a whole call as one message through the catch-all.
 */
package org.daltatra.logs.internal.slf4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.daltatra.logs.internal.store.FieldType;
import org.daltatra.logs.internal.store.LogEngine;
import org.daltatra.logs.internal.store.Template;

/**
 * The templates of one logger, and the place that creates new ones.
 *
 * <p>It holds the bindings the logger's formats resolved to and decides what a new format may
 * become. Every new template counts against a {@link Budget}.
 *
 * <p>A lookup is lock-free: the slots are probed with volatile reads and a miss is a
 * {@code null}. The lock is taken only to decide something new.
 */
final class FormatTemplates {

    /**
     * Lowers the limit passed when a format template is registered to LogEngine.MAX_TEMPLATES - 1
     * - this; the catch-all registration passes no such limit.
     */
    static final int CATCH_ALL_RESERVE = 1024;

    /** The most slots the lookup table grows to. */
    private static final int MAX_SLOTS = 4096;

    /** The most placeholders a format may have and still be bound. */
    private static final int MAX_PLACEHOLDERS = 512;

    /** How far a lookup searches before it gives a miss. */
    private static final int PROBE = 8;

    /** A named placeholder such as {@code {name}}. */
    private static final Pattern NAMED = Pattern.compile("\\{[A-Za-z][A-Za-z0-9_]*}");

    /** The names a field may not have. A collision with one is resolved by a trailing underscore. */
    private static final Set<String> RESERVED = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("logger", "level", "exception")));

    private final LogEngine engine;

    private final String loggerName;

    private final String level;

    /** The start of every template id of this logger. */
    private final String prefix;

    /**
     * Read lock-free through its volatile flags in bind, and charged under its own lock in create.
     */
    private final Budget budget;

    /** Used when not even the text template can be registered. */
    private final FormatBinding fallback;

    /** Format to binding, keyed by identity, read by {@link #find} without a lock. */
    private volatile Entry[] slots = new Entry[16];

    /**
     * Occupied slots of the table, recounted on growth; an entry that overwrote another at its
     * home slot is not counted. Touched under the lock only.
     */
    private int size;

    /** Bindings by format text, for formats that are equal but not the same instance. */
    private final Map<String, FormatBinding> byText = new ConcurrentHashMap<String, FormatBinding>();

    /** The text catch-all binding, made on first use. */
    private volatile FormatBinding text;

    /** The binding for calls whose format is too large to write. */
    private final FormatBinding discard;

    /** How many templates this logger registered. Touched under the lock only. */
    private int created;

    FormatTemplates(LogEngine engine, String loggerName, String level, Budget budget,
                    FormatBinding fallback) {
        this.engine = engine;
        this.loggerName = loggerName;
        this.level = level;
        this.budget = budget;
        this.fallback = fallback;
        // Computed once; every template id this logger registers extends it, such as prefix.1 or
        // prefix.text.
        this.prefix = engine.templatePrefix(loggerName, level);
        // Never registered with the engine.
        Template unregistered = new Template(32767, this.prefix + ".discarded", "{message}",
                new FieldType[] { FieldType.TEXT });
        // Has no owner, an empty format and a single text field; it is never charged to the budget
        // and never put in byText.
        this.discard = new FormatBinding(engine, null, "", unregistered, new byte[] { 3 },
                1, false, false, true);
    }

    /** How many templates may be made. */
    static final class Budget {

        /** Most formats turned into templates at all. */
        static final int TEMPLATES = 1024;

        /** Most of those allowed to have no placeholder in them. */
        static final int PLAIN = 64;

        /** Set once every template is taken. */
        volatile boolean full;

        /** Set once every plain template is taken. */
        volatile boolean plainFull;

        private int templates;

        private int plain;

        /** Takes one template from the budget, if one is left. */
        synchronized boolean take(boolean isPlain) {
            // A format with placeholders still gets a template after the 64 plain ones are gone;
            // only the overall 1024 stops it.
            if (templates == TEMPLATES || isPlain && plain == PLAIN) {
                return false;
            }
            templates++;
            if (isPlain) {
                plain++;
                // Flags change under this lock while bind reads them without it; for example, the
                // 64th plain take sets plainFull.
                plainFull = plain == PLAIN;
            }
            full = templates == TEMPLATES;
            return true;
        }

        /** Returns a template that could not be registered. */
        synchronized void giveBack(boolean isPlain) {
            // Undoes one take, so at least one slot is free again and the matching flags are
            // cleared.
            templates--;
            full = false;
            if (isPlain) {
                plain--;
                plainFull = false;
            }
        }
    }

    /**
     * An identity key and its binding, both final, so a thread that reads an Entry reference sees
     * both fields set.
     */
    private static final class Entry {

        final String key;

        final FormatBinding value;

        Entry(String key, FormatBinding value) {
            this.key = key;
            this.value = value;
        }
    }

    /** Whether the format has more placeholders than may be bound. */
    private static boolean oversized(String format) {
        return placeholders(format) > MAX_PLACEHOLDERS;
    }

    /**
     * The unescaped placeholders of the format, counted no further than one past the limit.
     */
    static int placeholders(String format) {
        int placeholders = 0;
        // Stops once the count passes 512, so any larger format returns 513. For the characters a
        // \{} b {} c \\{} it returns 2, since only the first brace pair is escaped.
        for (int at = format.indexOf("{}"); at >= 0 && placeholders <= MAX_PLACEHOLDERS;
             at = format.indexOf("{}", at + 2)) {
            if (!escaped(format, at)) {
                placeholders++;
            }
        }
        return placeholders;
    }

    private static boolean escaped(String format, int at) {
        // One backslash before the pair escapes it; two are a literal backslash and leave the
        // placeholder real. Returns false when at is -1 or 0.
        return at > 0 && format.charAt(at - 1) == '\\'
                && !(at > 1 && format.charAt(at - 2) == '\\');
    }

    /**
     * The binding this logger should write this format with, or {@code null} if it has not decided
     * one yet. No lock is taken by this.
     */
    FormatBinding find(String format) {
        // Reads the volatile table once, so one probe run stays on one array even if remember
        // publishes a grown one meanwhile.
        Entry[] current = slots;
        int mask = current.length - 1;
        // The mask works because the length is always a power of two: it starts at 16 and only
        // doubles.
        int slot = System.identityHashCode(format) & mask;
        for (int probe = 0; probe < PROBE; probe++) {
            Entry entry = current[slot];
            // Entries are never removed, so an empty slot ends the probe run.
            if (entry == null) {
                return null;
            }
            // Compared by identity: an equal format held in another String instance misses here
            // and is found through byText in bind.
            if (entry.key == format) {
                return entry.value;
            }
            slot = (slot + 1) & mask;
        }
        return null;
    }

    /**
     * The binding for this format, deciding one if it has none yet.
     */
    FormatBinding bind(String format, Object arg1, Object arg2, Object[] args, int count,
                       Throwable suppliedThrowable) {
        // Checked before anything else, even when the budget is full: with exactly 512
        // placeholders there is no field left for a throwable.
        if (oversizedWithException(format, arg1, arg2, args, count, suppliedThrowable)) {
            return discard;
        }
        // Read without a lock. A plain format is shut out by plainFull; any format is shut out by
        // full.
        if (budget.full || budget.plainFull && placeholders(format) == 0) {
            // No new template may be made; only a binding already made for this text is reused.
            FormatBinding known = byText.get(format);
            if (known != null) {
                synchronized (this) {
                    // Remembered for this instance, so its next call hits find.
                    remember(format, known);
                }
                return known;
            }
            return oversized(format) ? discard : catchAll();
        }
        synchronized (this) {
            // Another thread may have bound it meanwhile.
            FormatBinding known = find(format);
            if (known != null) {
                return known;
            }
            FormatBinding binding = byText.get(format);
            if (binding == null) {
                binding = create(format, arg1, arg2, args, count, suppliedThrowable);
                // A null result is not remembered, so a later call whose arguments can type the
                // format tries again.
                if (binding == null) {
                    // The call's arguments cannot type the format.
                    return catchAll();
                }
                // Catch-all and discard results stay out of byText, so an equal text held in
                // another instance still goes through create itself.
                if (!binding.textTemplate) {
                    // Only a real template is remembered by its text.
                    byText.put(format, binding);
                }
            }
            remember(format, binding);
            return binding;
        }
    }

    /**
     * Whether the format has exactly the placeholder limit and a throwable would need one more field.
     */
    private static boolean oversizedWithException(String format, Object arg1, Object arg2,
            Object[] args, int count, Throwable suppliedThrowable) {
        // trailing reports a throwable left among the arguments after the placeholders' own; it
        // would need the same extra field as a supplied one.
        int placeholders = placeholders(format);
        if (placeholders != MAX_PLACEHOLDERS) {
            return false;
        }
        return suppliedThrowable != null
                || FormatBinding.trailing(placeholders, arg1, arg2, args, count) != null;
    }

    /**
     * Writes the call as plain text through the catch-all binding.
     *
     * @return the result of the write, {@code 4} if the format is too large, or {@code 5} if there
     *         is no catch-all
     */
    int writeText(String format, Object arg1, Object arg2, Object[] args, int count,
                  Throwable suppliedThrowable, String[] arguments, String renderedThrowable) {
        // Applies the same size rules as bind before any text is built, so a call discarded there
        // is discarded here too.
        int placeholders = placeholders(format);
        if (placeholders > MAX_PLACEHOLDERS) {
            return FormatBinding.DISCARDED;
        }
        Throwable thrown = suppliedThrowable;
        int usedByFormat = count;
        // Only when no throwable is supplied can a trailing argument serve as one, and it is then
        // kept out of the message: a count of 3 leaves 2 for the format.
        if (thrown == null) {
            thrown = FormatBinding.trailing(placeholders, arg1, arg2, args, count);
            if (thrown != null) {
                usedByFormat = count - 1;
            }
        }
        // A throwable at the placeholder limit has no field left.
        if (thrown != null && placeholders == MAX_PLACEHOLDERS) {
            return FormatBinding.DISCARDED;
        }
        FormatBinding catchAll = catchAll();
        if (catchAll == null) {
            return FormatBinding.NO_ID;
        }
        // Ready-made argument text from the caller is used where given; the other arguments are
        // rendered here.
        String message = MessageText.format(format, arg1, arg2, args, usedByFormat, arguments);
        // A rendered throwable from the caller is preferred over describing it again.
        String exceptionText = thrown == null ? null
                : renderedThrowable != null ? renderedThrowable : FormatBinding.describe(thrown);
        // The fallback gets the logger name ahead of the message, with 2 values; this logger's own
        // catch-all gets the message alone.
        if (catchAll == fallback) {
            return catchAll.write(loggerName, message, null, 2, thrown, exceptionText);
        }
        return catchAll.write(message, null, null, 1, thrown, exceptionText);
    }

    /**
     * The id of the text catch-all template, or {@code -1} if there is none yet.
     */
    int catchAllId() {
        // Reads text once; it stays -1 while registering the catch-all keeps failing.
        FormatBinding known = text;
        return known != null ? known.template.id() : -1;
    }

    /**
     * A new binding for the format, the catch-all or discard binding if it may not have one, or
     * {@code null} if the call's arguments cannot type it.
     */
    private FormatBinding create(String format, Object arg1, Object arg2, Object[] args,
                                 int count, Throwable suppliedThrowable) {
        // Repeated here because bind reaches create without a size check when the budget is not
        // full.
        if (oversized(format)) {
            return discard;
        }
        // A named placeholder is written as plain text.
        if (NAMED.matcher(format).find()) {
            return catchAll();
        }
        int arguments = placeholders(format);
        Throwable thrown = suppliedThrowable != null ? suppliedThrowable
                : FormatBinding.trailing(arguments, arg1, arg2, args, count);
        // A trailing throwable is one of the count arguments and types no field: with a count of
        // 3, 2 remain for the placeholders.
        int used = suppliedThrowable == null && thrown != null ? count - 1 : count;
        // Too few arguments to type every field.
        if (used < arguments) {
            return null;
        }
        // With 512 placeholders plus an exception, the layout would need 513 fields.
        if (arguments + (thrown != null ? 1 : 0) > MAX_PLACEHOLDERS) {
            return catchAll();
        }
        List<String> names = new ArrayList<String>();
        List<String> fixed = new ArrayList<String>();
        StringBuilder piece = new StringBuilder();
        boolean escapes = false;
        int from = 0;
        int nameFrom = 0;
        // Walks the real placeholders in order. For user {} took {} ms it gives the pieces "user "
        // and " took ", the names user and took, and then the tail " ms".
        while (names.size() < arguments) {
            int at = format.indexOf("{}", from);
            if (escaped(format, at)) {
                escapes = true;
                // The escaped placeholder stays in the text as a literal brace pair.
                piece.append(format, from, at - 1).append('{');
                // Resumes at the closing brace, so the brace is copied with the next piece.
                from = at + 1;
                continue;
            }
            // Two backslashes before a real placeholder keep just one in the text.
            boolean doubled = at > 0 && format.charAt(at - 1) == '\\';
            piece.append(format, from, doubled ? at - 1 : at);
            // The name is sought in the text since the previous real placeholder, so text around
            // an escaped pair can supply it.
            names.add(fieldName(format, nameFrom, at, names));
            fixed.add(piece.toString());
            piece.setLength(0);
            from = at + 2;
            nameFrom = from;
        }
        piece.append(format, from, format.length());
        // A backslash-brace pair in the tail, after the last real placeholder, also marks the
        // format as having escapes.
        escapes |= format.indexOf("\\{}", from) >= 0;
        fixed.add(piece.toString());

        // Type every field from the argument of this call.
        byte[] kinds = new byte[arguments + (thrown != null ? 1 : 0)];
        FieldType[] types = new FieldType[kinds.length];
        // Fields are typed from this call's argument values; the binding is cached, so the first
        // call fixes the types for every later call with the format.
        for (int field = 0; field < arguments; field++) {
            Object argument = FormatBinding.argument(field, arg1, arg2, args);
            // A null argument cannot be typed; bind then answers with the catch-all without
            // remembering it.
            if (argument == null) {
                return null;
            }
            kinds[field] = FormatBinding.infer(argument);
            types[field] = FormatBinding.type(kinds[field]);
        }
        // The exception becomes the last field, under a name fieldName never hands out; there is
        // still one more piece than there are fields.
        if (thrown != null) {
            kinds[arguments] = FormatBinding.TEXT;
            types[arguments] = FieldType.TEXT;
            names.add("exception");
            // The exception follows the message after a space.
            fixed.set(arguments, fixed.get(arguments) + ' ');
            fixed.add("");
        }

        boolean plain = arguments == 0;
        // Charged before registering, and given back below if the engine refuses.
        if (!budget.take(plain)) {
            return catchAll();
        }
        // Ids count up per logger, such as prefix.1 and then prefix.2; created grows only after a
        // success, so a refusal uses up no number.
        Template template = engine.register(prefix + "." + (created + 1), loggerName, level, format,
                fixed.toArray(new String[0]), names.toArray(new String[0]), true,
                LogEngine.MAX_TEMPLATES - 1 - CATCH_ALL_RESERVE, types);
        if (template == null) {
            // Nothing more is registered once the engine refused one.
            budget.giveBack(plain);
            budget.full = true;
            return catchAll();
        }
        created++;
        return new FormatBinding(engine, this, format, template, kinds, arguments,
                thrown != null, escapes, false);
    }

    /**
     * The field name for the placeholder at {@code at}: the last word between {@code from} and it,
     * with a lower-case first letter, or {@code arg<n>} if there is none. Made unique among
     * {@code taken}.
     */
    private static String fieldName(String format, int from, int at, List<String> taken) {
        // Skips back over spaces and punctuation, then over the word: for took {} the end stops
        // after took and the start at its t.
        int end = at;
        while (end > from && !wordChar(format.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > from && wordChar(format.charAt(start - 1))) {
            start--;
        }
        // The default is numbered by position, so the third field is arg2.
        String name = "arg" + taken.size();
        boolean reserved = false;
        // With no word, or a word starting with a digit, the field keeps its argN name.
        if (start < end && Character.isLetter(format.charAt(start))) {
            String word = format.substring(start, end);
            // Field names start lower-case.
            String lowered = Character.toLowerCase(word.charAt(0)) + word.substring(1);
            // Reserved words get a trailing underscore, so Level becomes level_; other words pass
            // through Template.fieldName.
            name = RESERVED.contains(lowered) ? lowered + '_' : Template.fieldName(lowered);
            // True whenever the name differs from the lowered word, and it decides how duplicates
            // are numbered.
            reserved = !name.equals(lowered);
        }
        String free = name;
        int number = reserved ? 1 : 2;
        // A repeated count becomes count_2, then count_3; a changed name such as level_ becomes
        // level_1, then level_2. The name exception is refused because the throwable field uses
        // it.
        while (taken.contains(free) || free.equals("exception")) {
            free = reserved ? name + number : name + '_' + number;
            number++;
        }
        return free;
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * The text catch-all, built lazily; the fallback if its template cannot be registered.
     */
    private FormatBinding catchAll() {
        // Double-checked locking: once set, the volatile read serves every call without the lock.
        FormatBinding known = text;
        if (known != null) {
            return known;
        }
        synchronized (this) {
            if (text == null) {
                // Unlike create, this passes no limit and does not charge the budget.
                Template template = engine.register(prefix + ".text", loggerName, level, "",
                        new String[] { "", " ", "" }, new String[] { "message", "exception" },
                        true, new FieldType[] { FieldType.TEXT, FieldType.TEXT });
                // Nothing is cached on failure, so each later call tries again to register under
                // the lock.
                if (template == null) {
                    return fallback;
                }
                // Message and exception, separated by a space.
                text = new FormatBinding(engine, null, "", template,
                        new byte[] { 3, 3 }, 1, true, false, true);
            }
            return text;
        }
    }

    private void remember(String format, FormatBinding binding) {
        Entry[] current = slots;
        // Grows before the table passes half full: at 16 slots the ninth entry doubles it to 32.
        // At 4096 it stops growing, and place starts overwriting home slots.
        if (size + 1 > current.length / 2 && current.length < MAX_SLOTS) {
            Entry[] grown = new Entry[current.length * 2];
            // Recounted because place may overwrite rather than add when entries collide.
            size = 0;
            for (Entry entry : current) {
                if (entry != null && place(grown, entry)) {
                    size++;
                }
            }
            current = grown;
        }
        // Without growth the entry goes straight into the live array; a concurrent find sees
        // either null or a complete Entry.
        if (place(current, new Entry(format, binding))) {
            size++;
        }
        // Published after the entries are placed.
        slots = current;
    }

    /**
     * Whether there was an empty slot within the probe range; if not, the entry replaces the one at
     * its home slot.
     */
    private static boolean place(Entry[] table, Entry entry) {
        int mask = table.length - 1;
        // The home slot is found the same way find starts its probe, so find sees entries where
        // place put them.
        int home = System.identityHashCode(entry.key) & mask;
        for (int probe = 0; probe < PROBE; probe++) {
            int slot = (home + probe) & mask;
            if (table[slot] == null) {
                table[slot] = entry;
                return true;
            }
        }
        // After 8 occupied slots the newest entry takes its home slot; the entry it replaces then
        // misses in find and goes through bind again.
        table[home] = entry;
        return false;
    }
}
