package org.daltatra.logs.internal.slf4j;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.agrona.concurrent.AtomicBuffer;
import org.daltatra.logs.internal.store.FieldType;
import org.daltatra.logs.internal.store.LogEngine;
import org.daltatra.logs.internal.store.Template;
import org.daltatra.logs.internal.store.Utf8;

/**
 * The binding for one format template: how each argument slot maps onto a field of the binary
 * record.
 *
 * <p>Numeric arguments are written straight into the claimed region; `String` arguments are
 * stored as they are, and anything else is snapshotted to text first.
 *
 * <p>Arguments that a binding cannot encode - a slot whose runtime type does not fit, a value
 * count that does not match, or a record that cannot be cut to fit - are handed to
 * {@link FormatTemplates} to be written as formatted text.
 */
final class FormatBinding {

    /** Result codes of the write methods. Stored whole (or dropped for a disabled template). */
    static final int STORED = 0;

    /** The record does not fit and cannot be cut to fit. */
    static final int MISFIT = 1;

    /** The ring is full. */
    static final int RING_FULL = 2;

    /** Stored cut to fit the record budget. */
    static final int CUT = 3;

    static final int DISCARDED = 4;

    static final int NO_ID = 5;

    /** The field type codes of a binding. */
    static final byte LONG = 0;
    static final byte INT = 1;
    static final byte DOUBLE = 2;
    static final byte TEXT = 3;

    /** The wire stores text lengths in a two-byte field. */
    private static final int MAX_TEXT_BYTES = 0xFFFF;

    /** The mark that replaces a cut tail. */
    static final String CUT_MARK = "…[cut]";

    /** The {@linkplain #CUT_MARK cut mark} in UTF-8 bytes. */
    private static final int CUT_BYTES = Utf8.encodedLength(CUT_MARK, CUT_MARK.length());

    /** Marker substituted for a text snapshot that threw. */
    static final String FAILED_TO_STRING = "[FAILED toString()]";

    final Template template;
    private final int templateId;
    private final byte[] kinds;
    private final int[] offsets;
    private final int fixedBytes;
    /** The number of argument values the template stores - a trailing Throwable excluded. */
    final int arguments;
    private final boolean exception;
    /** When set, a record is written only for exactly {@code arguments} values. */
    private final boolean escaped;
    /** The number of text fields, the exception field included. */
    private final int textValues;
    /** The offset of the null bitmap within the fixed fields. */
    private final int nulls;
    /** Bytes the null bitmap occupies; 0 when the template cannot mark nulls. */
    private final int nullBytes;
    /** The largest record the engine accepts. */
    private final int maxRecordBytes;

    private final LogEngine engine;
    /** Writes the text fallback records. */
    private final FormatTemplates owner;
    private final String format;

    /** Whether the template is a text template. */
    final boolean textTemplate;

    /**
     * The shape is numeric-only and small - writes go through the dedicated
     * {@link #writeNumbers} instead of the generic {@link #write}.
     */
    final boolean numbers;

    /**
     * @param kinds one field type per argument slot
     * @param arguments the argument values the template stores (a trailing Throwable excluded)
     * @param exception whether the template carries a Throwable field
     */
    FormatBinding(LogEngine engine, FormatTemplates owner, String format, Template template,
                  byte[] kinds, int arguments, boolean exception, boolean escaped,
                  boolean textTemplate) {
        this.engine = engine;
        this.owner = owner;
        this.format = format;
        this.template = template;
        this.templateId = template.id();
        this.kinds = kinds;
        this.arguments = arguments;
        this.exception = exception;
        this.escaped = escaped;
        this.offsets = new int[kinds.length];
        // The exception field counts as one text field; only slots below arguments are counted, so
        // textValues matches the text fields the write loop fills.
        int texts = exception ? 1 : 0;
        for (int i = 0; i < kinds.length; i++) {
            offsets[i] = template.recordOffset(i);
            if (i < arguments && kinds[i] == TEXT) {
                texts++;
            }
        }
        this.textValues = texts;
        this.fixedBytes = template.fixedRecordBytes();
        this.nulls = template.recordNulls();
        this.nullBytes = template.recordNullBytes();
        this.maxRecordBytes = engine.maxRecordBytes();
        this.textTemplate = textTemplate;
        // The dedicated path covers only one or two numeric slots with no text, no throwable, no
        // escaping and no slot beyond the stored arguments, so it never has to measure text or
        // write a null bitmap.
        this.numbers = !textTemplate && !exception && !escaped
                && arguments >= 1 && arguments <= 2 && kinds.length == arguments && texts == 0;
    }

    /** The field type of a live value. */
    static byte infer(Object argument) {
        if (argument instanceof Long) {
            return LONG;
        }
        if (argument instanceof Integer || argument instanceof Short || argument instanceof Byte) {
            return INT;
        }
        if (argument instanceof Double || argument instanceof Float) {
            return DOUBLE;
        }
        return TEXT;
    }

    /** The wire field type a binding code stands for. */
    static FieldType type(byte kind) {
        switch (kind) {
            case LONG:
                return FieldType.LONG;
            case INT:
                return FieldType.INT;
            case DOUBLE:
                return FieldType.DOUBLE;
            default:
                return FieldType.TEXT;
        }
    }

    /**
     * Writes a numbers-shape record: one or two numeric fields, no strings, no throwable, no
     * null values. Any operand that does not fit its slot exactly hands off to the generic
     * {@link #write}. Returns the codes of {@link #write}.
     */
    int writeNumbers(Object first, Object second) {
        // fitsExactly admits only a Double into a double slot, so a Float always takes the generic
        // path, which keeps its decimal form.
        if (!fitsExactly(kinds[0], first) || (arguments == 2 && !fitsExactly(kinds[1], second))) {
            return write(first, second, null, arguments, null, null);
        }
        if (!engine.enabled(templateId)) {
            return STORED;
        }
        int total = LogEngine.RECORD_FIELDS + fixedBytes;
        // Resolved before the claim, so a failure here leaves no claimed region to abort.
        int thread = engine.thread(Thread.currentThread());
        int at = engine.tryClaim(templateId, total);
        if (at < 0) {
            return RING_FULL;
        }
        try {
            AtomicBuffer ring = engine.ringBuffer();
            // The record head is 16 bytes: the time at offset 0, the thread at offset 8, the
            // fields from offset 16.
            ring.putLong(at + LogEngine.RECORD_TIME, engine.time());
            ring.putInt(at + LogEngine.RECORD_THREAD, thread);
            int fields = at + LogEngine.RECORD_FIELDS;
            putNumber(ring, fields + offsets[0], kinds[0], first);
            if (arguments == 2) {
                putNumber(ring, fields + offsets[1], kinds[1], second);
            }
        } catch (Throwable failure) {
            // A claimed region must be aborted or committed; a failure while writing aborts it
            // before rethrowing.
            engine.abort(at);
            throw failure;
        }
        engine.commit(at);
        return STORED;
    }

    /**
     * Writes one record. A `String` argument is stored as it is; every other text value is
     * snapshotted first. Returns {@link #STORED} when the record was stored whole (or the
     * template is disabled), {@link #CUT} when it was cut to fit the record budget,
     * {@link #RING_FULL} when no room could be claimed, and otherwise what the text fallback
     * returns ({@link #MISFIT} when there is none).
     */
    int write(Object first, Object second, Object[] rest, int supplied, Throwable carried,
              String described) {
        Throwable thrown = carried;
        int declared = supplied;
        // A trailing Throwable is looked for only when none was carried; it then stops counting as
        // a value, e.g. arguments 2 and supplied 3 with a Throwable last gives declared 2.
        if (thrown == null) {
            thrown = trailing(arguments, first, second, rest, supplied);
            if (thrown != null) {
                declared--;
            }
        }
        // The fallback gets the carried Throwable, not the detected one, and the supplied count,
        // so it can find the trailing value again itself.
        if (declared < arguments || (escaped && declared != arguments)
                || thrown != null && !exception) {
            // Values the record cannot hold as fields: render everything as text.
            return owner.writeText(format, first, second, rest, supplied, carried, null, null);
        }
        if (!engine.enabled(templateId)) {
            // A disabled template counts as stored.
            return STORED;
        }

        int bytes = LogEngine.RECORD_FIELDS + fixedBytes;
        boolean withNulls = false;
        // Scratch arrays are borrowed per thread and given back in the finally block below.
        Scratch scratch = null;
        String[] texts = null;
        double[] decimals = null;
        double firstDecimal = 0;
        double secondDecimal = 0;
        // Fixed-slot text lengths measured in the first loop, reused when writing.
        int firstBytes = -1;
        int secondBytes = -1;
        String exceptionText = described;
        // Every return below, the text fallbacks included, passes the finally block that gives the
        // scratch back.
        try {
        for (int i = 0; i < arguments; i++) {
            Object argument = argument(i, first, second, rest);
            if (kinds[i] == TEXT) {
                String text;
                if (argument instanceof String) {
                    text = (String) argument;
                } else if (argument == null && nullBytes > 0) {
                    // A null string is a null value: its bit set, only its length field.
                    bytes += 2;
                    withNulls = true;
                    continue;
                } else {
                    if (scratch == null) {
                        scratch = Scratch.take();
                    }
                    texts = scratch.texts;
                    texts[i] = snapshot(argument);
                    text = texts[i];
                }
                int measured = utf8Bytes(text);
                // measured may be one over the maximum for very long texts; the field itself never
                // holds more than 65535 bytes.
                bytes += 2 + Math.min(MAX_TEXT_BYTES, measured);
                // Only the two fixed operands keep their measured length; varargs texts are
                // measured again when written.
                if (i == 0) {
                    firstBytes = measured;
                } else if (i == 1) {
                    secondBytes = measured;
                }
            } else if (!fits(kinds[i], argument)) {
                // A null fixed-length value adds no bytes, as its slot is already part of
                // fixedBytes.
                if (argument != null || nullBytes == 0) {
                    // The value does not fit the slot, or the template cannot mark nulls:
                    // render it as text.
                    return owner.writeText(format, first, second, rest, supplied, carried, texts,
                            null);
                }
                // A null value for a fixed-length slot: its bit will be set, no bytes.
                withNulls = true;
            } else if (kinds[i] == DOUBLE && !(argument instanceof Double)) {
                // A float in a double slot: keep its decimal form, checked against the float
                // when it is written.
                double decimal = FieldType.decimal((Float) argument);
                // With the fixed operands the decimal lives in a local; with varargs it goes into
                // the scratch, indexed by slot.
                if (rest == null) {
                    if (i == 0) {
                        firstDecimal = decimal;
                    } else {
                        secondDecimal = decimal;
                    }
                } else {
                    if (scratch == null) {
                        scratch = Scratch.take();
                    }
                    decimals = scratch.decimals;
                    decimals[i] = decimal;
                }
            }
        }
        // A caller's described text is used as given; the stack trace is rendered at most once per
        // write.
        if (thrown != null && exceptionText == null) {
            exceptionText = describe(thrown);
        }
        // With varargs, measure the record again from the bound values.
        if (rest != null && (texts != null || thrown != null)) {
            bytes = resized(rest, texts);
            // A -1 sends everything to the fallback, which receives the snapshots and exception
            // text already made.
            if (bytes < 0) {
                return owner.writeText(format, first, second, rest, supplied, carried, texts,
                        exceptionText);
            }
            // Recomputed from the slot values alone; a missing throwable adds the bitmap just
            // below.
            withNulls = nullBytes > 0 && anyNull(rest);
        }
        // A template with an exception field but no throwable marks the field null, which needs
        // the bitmap.
        boolean noException = exception && exceptionText == null;
        if (noException) {
            withNulls = true;
        }
        if (withNulls) {
            bytes += nullBytes;
        }
        // A trace longer than the field's maximum is capped here and cut by putText when written.
        int exceptionBytes = exception && !noException ? utf8Bytes(exceptionText) : 0;
        if (exception) {
            bytes += 2 + Math.min(MAX_TEXT_BYTES, exceptionBytes);
        }
        boolean cut = false;
        if (bytes > maxRecordBytes) {
            // The smallest record is the head, the fixed fields, the bitmap and a two-byte length
            // per text field; e.g. 16 + 24 + 1 + 2 × 2 = 45 bytes for two text fields.
            if (16 + fixedBytes + nullBytes + 2 * textValues > maxRecordBytes) {
                // Not even the fixed part and the empty text fields fit: a cut record could
                // not carry its head.
                return owner != null
                        ? owner.writeText(format, first, second, rest, supplied, carried, texts,
                        exceptionText)
                        : MISFIT;
            }
            // The claim is clamped to the budget; putText then cuts the texts to the room left.
            bytes = maxRecordBytes;
            cut = true;
        }

        int thread = engine.thread(Thread.currentThread());
        // A record with a null bitmap is claimed under the template id offset by 65536.
        int templateCode = withNulls ? templateId + LogEngine.NULLS_RECORD : templateId;
        int at = engine.tryClaim(templateCode, bytes);
        if (at < 0) {
            return RING_FULL;
        }
        try {
            AtomicBuffer ring = engine.ringBuffer();
            ring.putLong(at + LogEngine.RECORD_TIME, engine.time());
            ring.putInt(at + LogEngine.RECORD_THREAD, thread);
            int fields = at + LogEngine.RECORD_FIELDS;
            int tail = at + bytes;
            // Variable-length texts follow the fixed fields and, when present, the bitmap.
            int cursor = fields + fixedBytes + (withNulls ? nullBytes : 0);
            // Counts the exception field too, so the last argument text still leaves two bytes for
            // the exception length.
            int textsLeft = textValues;
            for (int i = 0; i < arguments; i++) {
                Object argument = argument(i, first, second, rest);
                switch (kinds[i]) {
                    case LONG:
                        ring.putLong(fields + offsets[i], longValue(argument));
                        break;
                    case INT:
                        // fits admitted only Longs within the int range, so the cast keeps the
                        // value.
                        ring.putInt(fields + offsets[i], (int) longValue(argument));
                        break;
                    case DOUBLE:
                        double value = rest == null ? (i == 0 ? firstDecimal : secondDecimal)
                                : decimals != null ? decimals[i] : 0;
                        ring.putDouble(fields + offsets[i], doubleValue(argument, value));
                        break;
                    default:
                        // The snapshot, or the String argument itself; a null value stores
                        // an empty field.
                        String text = texts != null && texts[i] != null
                                ? texts[i]
                                : argument instanceof String ? (String) argument : "";
                        // -1 makes putText measure the text itself.
                        int measured = rest != null ? -1 : (i == 0 ? firstBytes : secondBytes);
                        textsLeft--;
                        // Leave room for the length fields of the texts still to come.
                        cursor = putText(ring, cursor, text, measured,
                                tail - 2 * textsLeft);
                        break;
                }
            }
            if (exception) {
                if (noException) {
                    // An empty exception field; its null bit is set by putNulls.
                    ring.putShort(cursor, (short) 0);
                } else {
                    // The exception field is last, so the returned position is not needed.
                    putText(ring, cursor, exceptionText, exceptionBytes, tail);
                }
            }
            if (withNulls) {
                putNulls(ring, fields + nulls, first, second, rest, noException);
            }
        } catch (Throwable failure) {
            engine.abort(at);
            throw failure;
        }
        engine.commit(at);
        return cut ? CUT : STORED;
        } finally {
            if (scratch != null) {
                // Only the first arguments texts can have been filled; decimals are left as they
                // are because each is written before it is read.
                scratch.give(arguments);
            }
        }
    }

    /** Writes the bitmap: zeros, then the bits of every null argument and, for a missing
     *  throwable, its trailing position. */
    private void putNulls(AtomicBuffer ring, int at, Object first, Object second, Object[] rest,
                          boolean nullThrowable) {
        // The claimed bytes may hold earlier data, and setNull only ORs bits in, so the bitmap is
        // zeroed first.
        for (int i = 0; i < nullBytes; i++) {
            ring.putByte(at + i, (byte) 0);
        }
        for (int i = 0; i < arguments; i++) {
            if (argument(i, first, second, rest) == null) {
                setNull(ring, at, i);
            }
        }
        if (nullThrowable) {
            // The throwable's bit sits right after the argument bits, at position arguments.
            setNull(ring, at, arguments);
        }
    }

    private static void setNull(AtomicBuffer ring, int at, int pos) {
        // Position pos is bit pos & 7 of byte pos >>> 3; e.g. pos 10 is bit 2 of byte 1.
        ring.putByte(at + (pos >>> 3),
                (byte) (ring.getByte(at + (pos >>> 3)) | (1 << (pos & 7))));
    }

    private boolean anyNull(Object[] rest) {
        for (int i = 0; i < arguments; i++) {
            if (rest[i] == null) {
                return true;
            }
        }
        return false;
    }

    /** Whether a value fits the slot type the template declares at this position. */
    private static boolean fits(byte kind, Object argument) {
        switch (kind) {
            case LONG:
                // A long slot takes every integral box but no floating value.
                return argument instanceof Long || argument instanceof Integer
                        || argument instanceof Short || argument instanceof Byte;
            case INT:
                // A Long fits only when its value is within the int range.
                return argument instanceof Integer || argument instanceof Short
                        || argument instanceof Byte
                        || argument instanceof Long && (Long) argument == (int) (long) (Long) argument;
            default:
                return argument instanceof Double || argument instanceof Float;
        }
    }

    private static boolean fitsExactly(byte kind, Object argument) {
        // Floats are excluded so that writeNumbers never stores a float without its decimal form.
        return kind == DOUBLE ? argument instanceof Double : fits(kind, argument);
    }

    /** Writes one boxed number into its slot. */
    private static void putNumber(AtomicBuffer ring, int at, byte kind, Object argument) {
        switch (kind) {
            case LONG:
                ring.putLong(at, longValue(argument));
                break;
            case INT:
                ring.putInt(at, (int) longValue(argument));
                break;
            default:
                // Only a Double reaches here, so the decimal argument is not used.
                ring.putDouble(at, doubleValue(argument, 0));
                break;
        }
    }

    /** The record size for a set of live values, or -1 when one does not fit its slot. */
    private int resized(Object[] rest, String[] texts) {
        int bytes = LogEngine.RECORD_FIELDS + fixedBytes;
        for (int i = 0; i < arguments; i++) {
            Object argument = rest[i];
            // Without a bitmap a null cannot be marked, and a null fixed slot then fails fits
            // below.
            if (argument == null && nullBytes > 0) {
                // A null value: a bit for any slot type, plus a two-byte length for text.
                bytes += kinds[i] == TEXT ? 2 : 0;
            } else if (kinds[i] == TEXT) {
                String text = texts != null && texts[i] != null ? texts[i]
                        : argument instanceof String ? (String) argument : null;
                // A text slot with neither a String nor a snapshot cannot be measured.
                if (text == null) {
                    return -1;
                }
                bytes += 2 + textLength(text);
            } else if (!fits(kinds[i], argument)) {
                return -1;
            }
        }
        return bytes;
    }

    /**
     * Snapshots a value to text; a CharSequence longer than the field's maximum is cut to
     * 65536 chars first.
     */
    private static String snapshot(Object argument) {
        try {
            // A length above 65535 is at least 65536 chars, so cutting to 64 * 1024 = 65536 chars
            // stays in range and still reports over the maximum, so putText adds the cut mark.
            if (argument instanceof CharSequence
                    && ((CharSequence) argument).length() > MAX_TEXT_BYTES) {
                CharSequence text = (CharSequence) argument;
                return text.subSequence(0, 64 * 1024).toString();
            }
        } catch (Throwable failed) {
            // A length or subSequence override may throw: store the marker instead.
            return FAILED_TO_STRING;
        }
        return MessageText.textOf(argument);
    }

    /**
     * Per-thread scratch arrays for snapshotted texts and float decimals. A reentrant caller
     * gets its own, keeping the thread-local arrays intact for the outer write.
     */
    static final class Scratch {

        private static final ThreadLocal<Scratch> SCRATCH = new ThreadLocal<Scratch>() {
            @Override
            protected Scratch initialValue() {
                return new Scratch();
            }
        };

        /**
         * Indexed by argument slot, so a template holds at most 512 entries here.
         */
        final String[] texts = new String[Template.MAX_FIELDS];
        final double[] decimals = new double[Template.MAX_FIELDS];
        private boolean taken;

        /** Borrowed for one write - a reentrant take builds its own. */
        static Scratch take() {
            Scratch scratch = SCRATCH.get();
            // A take while this thread's scratch is still borrowed, as in a write made during a
            // snapshot, gets a fresh scratch that is never kept.
            if (scratch.taken) {
                return new Scratch();
            }
            scratch.taken = true;
            return scratch;
        }

        /** Clears the first {@code used} texts and gives the scratch back. */
        void give(int used) {
            Arrays.fill(texts, 0, used, null);
            taken = false;
        }
    }

    /** The value for slot {@code i}: the varargs array when present, else the 1-2 fixed
     *  operands. */
    static Object argument(int i, Object first, Object second, Object[] rest) {
        return rest != null ? rest[i] : (i == 0 ? first : second);
    }

    /** A Throwable supplied beyond the stored arguments as the last value, or null. */
    static Throwable trailing(int arguments, Object first, Object second, Object[] rest,
                              int supplied) {
        // With no value beyond the stored arguments there is no trailing Throwable.
        if (supplied <= arguments) {
            return null;
        }
        // E.g. arguments 1 and supplied 2 checks the value at index 1.
        Object last = argument(supplied - 1, first, second, rest);
        return last instanceof Throwable ? (Throwable) last : null;
    }

    /** A double slot's value: a float keeps its decimal form when that converts back to the
     *  same float. */
    private static double doubleValue(Object argument, double decimal) {
        if (argument instanceof Double) {
            return (Double) argument;
        }
        if (argument instanceof Float) {
            float value = (Float) argument;
            // The decimal form is used only when it rounds back to the same float; otherwise, the
            // 0 passed when none was made included, the float is widened as is.
            return ((float) decimal == value) ? decimal : value;
        }
        return 0;
    }

    private static long longValue(Object argument) {
        if (argument instanceof Long) {
            return (Long) argument;
        }
        if (argument instanceof Integer) {
            return (Integer) argument;
        }
        if (argument instanceof Short) {
            return (Short) argument;
        }
        if (argument instanceof Byte) {
            return (Byte) argument;
        }
        return 0;
    }

    /** The wire length: the UTF-8 length, bounded to the field's maximum. */
    private static int textLength(String value) {
        return Math.min(MAX_TEXT_BYTES, utf8Bytes(value));
    }

    /** The UTF-8 length of a text, except a text of more chars than the field's maximum is
     *  reported as one byte over the maximum without scanning it. */
    private static int utf8Bytes(String value) {
        int length = value.length();
        // E.g. 70000 chars reports 65536 without encoding; a String of at most 65535 chars can
        // still encode to more bytes than that and is measured exactly.
        return length > MAX_TEXT_BYTES ? MAX_TEXT_BYTES + 1
                : Utf8.encodedLength(value, length);
    }

    /** Writes a length-prefixed UTF-8 text at {@code at}, cut and ended with the
     *  {@linkplain #CUT_MARK cut mark} when it exceeds the room up to {@code limit} or the
     *  field's maximum. Returns the position after it. */
    private static int putText(AtomicBuffer ring, int at, String value, int known, int limit) {
        int length = value.length();
        int bytes = known >= 0 ? known : utf8Bytes(value);
        // The room left for the text: up to the limit, minus the length field itself.
        int room = limit - at - 2;
        // A text over the maximum that would fit once capped goes to the cut below rather than
        // this branch.
        if (Math.min(MAX_TEXT_BYTES, bytes) > room) {
            // Too little room even for the cut mark stores an empty text.
            int stored = 0;
            // With room below the cut mark's length, only a zero length is written.
            if (room >= CUT_BYTES) {
                // The chars kept leave exactly room for the cut mark, so the stored text never
                // exceeds room.
                stored = Utf8.encode(ring, at + 2, value,
                        Utf8.charsFitting(value, length, room - CUT_BYTES));
                stored += Utf8.encode(ring, at + 2 + stored, CUT_MARK, CUT_MARK.length());
            }
            ring.putShort(at, (short) stored);
            return at + 2 + stored;
        }
        int stored;
        if (bytes <= MAX_TEXT_BYTES) {
            stored = Utf8.encode(ring, at + 2, value, length, bytes);
        } else {
            // Longer than the field's maximum: cut to fit it.
            stored = Utf8.encode(ring, at + 2, value,
                    Utf8.charsFitting(value, length, MAX_TEXT_BYTES - CUT_BYTES));
            stored += Utf8.encode(ring, at + 2 + stored, CUT_MARK, CUT_MARK.length());
        }
        // The cast keeps the low 16 bits, which hold every stored length up to 65535.
        ring.putShort(at, (short) stored);
        return at + 2 + stored;
    }

    /**
     * The Throwable rendered as the record's exception text: the stack trace with line
     * separators normalised to `\n` and no trailing newline.
     */
    static String describe(Throwable thrown) {
        try {
            StringWriter text = new StringWriter(1024);
            PrintWriter writer = new PrintWriter(text);
            thrown.printStackTrace(writer);
            writer.flush();
            String described = text.toString();
            // Writers use the platform line separator; the record uses '\n'.
            String separator = System.lineSeparator();
            if (!separator.equals("\n")) {
                described = described.replace(separator, "\n");
            }
            // Only the single line separator that ends the trace is removed.
            return described.endsWith("\n")
                    ? described.substring(0, described.length() - 1) : described;
        } catch (Throwable failed) {
            // A toString() inside the trace may itself throw; the record still needs an
            // exception value.
            return thrown.getClass().getName();
        }
    }
}
