package org.daltatra.logs.internal.store;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One template of the log: the pieces of fixed text of a message, and the names and types of the fields
 * between them.
 *
 * <p>A template's text has a {@code {name}} placeholder for each field. A placeholder named like one of the
 * {@link #LINE_COLUMNS} is kept as a field with a trailing {@code _}. A template is written to and read from
 * a line of its {@link TemplateCatalogue catalogue}'s file.</p>
 */
public final class Template {

    /** The most fields a template may have. */
    public static final int MAX_FIELDS = 512;

    /**
     * The columns every line has; a placeholder named like one of them is written as a field
     * {@link #fieldName(String) with a trailing {@code _}}.
     */
    public static final List<String> LINE_COLUMNS = Collections.unmodifiableList(
            Arrays.asList("line", "time", "thread", "templateId", "template"));

    /**
     * A placeholder starts with a letter and goes on with letters, digits or _. Other braces, such
     * as "{1}" or "{ x}", stay in the fixed text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)}");

    private final int id;
    private final String name;
    private final String logger;
    private final String level;
    private final String format;
    private final String text;
    private final String[] fixedText;
    private final String[] fieldNames;
    private final FieldType[] fieldTypes;
    /** The code spaces the fields write their codes in; {@code null} until the catalogue numbers them. */
    private final int[] codeSpaces;
    private final int[] recordOffsets;
    private final int fixedRecordBytes;
    private final int stringFields;
    /** Whether a record can hold fields with nothing in them. */
    private final boolean nullable;
    /** The offset in a record after its fixed-width fields. */
    private final int recordNulls;

    /** The columns of a catalogue line, in order. */
    static final String CATALOGUE_COLUMNS = "id|name|logger|level|format|text|fields|nulls";

    /** @param text the message format with a {@code {name}} placeholder where each parameter is, in order. */
    public Template(final int id, final String name, final String text, final FieldType... fieldTypes) {
        this(id, name, text, false, fieldTypes);
    }

    /**
     * @param text the message format with a {@code {name}} placeholder where each parameter is, in order.
     * @param nullable whether a record can hold fields with nothing in them, marked in a nulls bitmap.
     */
    public Template(final int id, final String name, final String text,
                    final boolean nullable, final FieldType... fieldTypes) {
        this(id, name, text, Placeholders.of(text), fieldTypes, nullable);
    }

    /**
     * A template given as its pieces of fixed text, with {@code fixedText[i]} before field {@code i} and the
     * last piece after the last field.
     */
    public Template(final int id, final String name, final String logger, final String level,
                    final String format, final String[] fixedText, final String[] fieldNames,
                    final FieldType[] fieldTypes, final boolean nullable) {
        this(id, name, logger, level, format, fixedText.clone(), fieldNames.clone(), fieldTypes.clone(),
                nullable, null);
    }

    private Template(final int id, final String name, final String text, final Placeholders placeholders,
                     final FieldType[] fieldTypes, final boolean nullable) {
        this(id, name, "", "", text, placeholders.fixedText(), placeholders.names(), fieldTypes.clone(),
                nullable, null);
    }

    private Template(final int id, final String name, final String logger, final String level,
                     final String format, final String[] fixedText, final String[] fieldNames,
                     final FieldType[] fieldTypes, final boolean nullable, final int[] codeSpaces) {
        // An id always fits in a short, and 0 is never a template id.
        if (id < 1 || id > Short.MAX_VALUE) {
            throw new IllegalArgumentException("template id must be 1.." + Short.MAX_VALUE + ": " + id);
        }
        if (fieldNames.length != fieldTypes.length) {
            throw new IllegalArgumentException(name + ": " + fieldNames.length + " placeholders but "
                    + fieldTypes.length + " types");
        }
        // There is always one more piece than fields, even with no fields: "done" is the single
        // piece ["done"].
        if (fixedText.length != fieldNames.length + 1) {
            throw new IllegalArgumentException(name + ": " + fieldNames.length + " fields but "
                    + fixedText.length + " pieces of text around them");
        }
        if (fieldTypes.length > MAX_FIELDS) {
            throw new IllegalArgumentException(name + ": more than " + MAX_FIELDS + " fields");
        }
        // Names must be unique because fieldIndex returns the first match. The pairwise check is
        // bounded by MAX_FIELDS.
        for (int i = 0; i < fieldNames.length; i++) {
            checkFieldName(name, fieldNames[i]);
            for (int j = 0; j < i; j++) {
                if (fieldNames[j].equals(fieldNames[i])) {
                    throw new IllegalArgumentException(name + ": two fields are named " + fieldNames[i]);
                }
            }
        }
        this.id = id;
        this.name = name;
        this.logger = logger;
        this.level = level;
        this.format = format;
        this.fixedText = fixedText;
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
        // The text is rebuilt from the pieces and the field names, so a placeholder named like a
        // column comes back with its _: "{time} ok" becomes "{time_} ok".
        this.text = text(fixedText, fieldNames);
        // Given code spaces are kept. A template with coded fields starts with none, and the
        // catalogue numbers it. A template without coded fields gets all -1, so it counts as
        // numbered already.
        this.codeSpaces = codeSpaces != null ? codeSpaces : hasCodedFields(fieldTypes) ? null : uncoded(fieldTypes.length);
        if (this.codeSpaces != null) {
            checkCodeSpaces(name, fieldTypes, this.codeSpaces);
        }
        // Each field starts where the one before it ends. With record widths of 8 and 4, the
        // offsets are 0 and 8, and the fixed part ends at 12.
        this.recordOffsets = new int[fieldTypes.length];
        int offset = 0;
        int stringFields = 0;
        for (int i = 0; i < fieldTypes.length; i++) {
            recordOffsets[i] = offset;
            offset += fieldTypes[i].recordWidth();
            if (fieldTypes[i].isVariable()) {
                stringFields++;
            }
        }
        this.nullable = nullable;
        // The nulls bitmap starts right after the fixed-width fields, so it sits at the same
        // offset as fixedRecordBytes.
        this.recordNulls = offset;
        this.fixedRecordBytes = offset;
        this.stringFields = stringFields;
    }

    /**
     * The placeholders of a template's text: the names in order and the pieces of text around them.
     * {@code fixedText[i]} is the text before name {@code i} and the last piece the text after the last.
     */
    private static final class Placeholders {

        private final String[] fixedText;
        private final String[] names;

        private Placeholders(final String[] fixedText, final String[] names) {
            this.fixedText = fixedText;
            this.names = names;
        }

        String[] fixedText() {
            return fixedText;
        }

        String[] names() {
            return names;
        }

        static Placeholders of(final String text) {
            final java.util.List<String> names = new java.util.ArrayList<>();
            final java.util.List<String> fixedText = new java.util.ArrayList<>();
            final Matcher matcher = PLACEHOLDER.matcher(text);
            int from = 0;
            while (matcher.find()) {
                // Names pass through fieldName before the constructor checks them, so "{time}"
                // becomes a field time_ and is not refused. "a {x} b {y}" gives names [x, y] and
                // pieces ["a ", " b ", ""].
                names.add(fieldName(matcher.group(1)));
                fixedText.add(text.substring(from, matcher.start()));
                from = matcher.end();
            }
            fixedText.add(text.substring(from));
            return new Placeholders(fixedText.toArray(new String[0]), names.toArray(new String[0]));
        }
    }

    /**
     * The name a placeholder writes a field under: the placeholder, made unique against
     * {@link #LINE_COLUMNS} by a trailing {@code _}. A field whose name is not one of the columns keeps
     * its name.
     */
    public static String fieldName(final String placeholder) {
        return LINE_COLUMNS.contains(placeholder) ? placeholder + '_' : placeholder;
    }

    private static void checkFieldName(final String template, final String name) {
        // Only the constructors that take names directly can pass a bare column name. Names are
        // kept to letters, digits and _, so a catalogue line can write them without escaping.
        if (name.isEmpty() || LINE_COLUMNS.contains(name)) {
            throw new IllegalArgumentException(template + ": a field cannot be named '" + name
                    + "'");
        }
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                throw new IllegalArgumentException(template + ": a field's name is letters, digits and _: "
                        + name);
            }
        }
    }

    private static void checkCodeSpaces(final String template, final FieldType[] fieldTypes,
                                        final int[] codeSpaces) {
        if (codeSpaces.length != fieldTypes.length) {
            throw new IllegalArgumentException(template + ": " + codeSpaces.length + " code spaces for "
                    + fieldTypes.length + " fields");
        }
        for (int i = 0; i < fieldTypes.length; i++) {
            // A coded field needs a space of 0 or more, and any other field exactly -1.
            if (fieldTypes[i].isCoded() ? codeSpaces[i] < 0 : codeSpaces[i] != -1) {
                throw new IllegalArgumentException(template + ": field " + i + " of type " + fieldTypes[i]
                        + " cannot be in code space " + codeSpaces[i]);
            }
        }
    }

    private static String text(final String[] fixedText, final String[] fieldNames) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < fieldNames.length; i++) {
            text.append(fixedText[i]).append('{').append(fieldNames[i]).append('}');
        }
        return text.append(fixedText[fieldNames.length]).toString();
    }

    private static boolean hasCodedFields(final FieldType[] fieldTypes) {
        for (final FieldType fieldType : fieldTypes) {
            if (fieldType.isCoded()) {
                return true;
            }
        }
        return false;
    }

    private static int[] uncoded(final int fieldCount) {
        final int[] codeSpaces = new int[fieldCount];
        Arrays.fill(codeSpaces, -1);
        return codeSpaces;
    }

    /** The template with its fields in the given code spaces, for the catalogue to number its templates. */
    Template withCodeSpaces(final int[] codeSpaces) {
        // These arrays are never changed after construction, so sharing them is enough. The code
        // spaces are cloned so that the caller's array cannot alter this template.
        return new Template(id, name, logger, level, format, fixedText, fieldNames, fieldTypes,
                nullable, codeSpaces.clone());
    }

    /** Whether the fields of this template have their code spaces; true for every template from a catalogue's file. */
    boolean numbered() {
        return codeSpaces != null;
    }

    public boolean hasCodedFields() {
        return hasCodedFields(fieldTypes);
    }

    /**
     * The code space of a field, or {@code -1} for a field that is not coded. A coded field's space can be
     * asked only once the catalogue has numbered it.
     */
    public int codeSpace(final int field) {
        // A field that is not coded answers -1 even before the catalogue has numbered the
        // template.
        if (!fieldTypes[field].isCoded()) {
            return -1;
        }
        if (codeSpaces == null) {
            throw new IllegalStateException(name + ": its code spaces are numbered when its catalogue is made");
        }
        return codeSpaces[field];
    }

    public boolean nullable() {
        return nullable;
    }

    /** The offset in a record after its fixed-width fields. */
    public int recordNulls() {
        return recordNulls;
    }

    /** The length of a nullable record's nulls bitmap, one bit for every field; {@code 0} otherwise. */
    public int recordNullBytes() {
        // There is one bit per field, rounded up to whole bytes: 9 fields take 2 bytes.
        return nullable ? (fieldTypes.length + 7) / 8 : 0;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String logger() {
        return logger;
    }

    public String level() {
        return level;
    }

    /** The format of the message as it was given. */
    public String format() {
        return format;
    }

    /** The message with a {@code {name}} placeholder for each field. */
    public String text() {
        return text;
    }

    /** One of the {@link #fieldCount()} + 1 pieces of text {@link #text()} is made of. */
    public String fixedText(final int index) {
        return fixedText[index];
    }

    /** {@code fixedText[0] + separator + fixedText[1] + separator + ...}, the pieces without the fields. */
    public String textWith(final String separator) {
        // The pieces ["a ", " b ", ""] joined with "?" give "a ? b ?".
        return String.join(separator, fixedText);
    }

    public int fieldCount() {
        return fieldTypes.length;
    }

    public String fieldName(final int field) {
        return fieldNames[field];
    }

    public FieldType fieldType(final int field) {
        return fieldTypes[field];
    }

    public int recordOffset(final int field) {
        return recordOffsets[field];
    }

    public int fixedRecordBytes() {
        return fixedRecordBytes;
    }

    public int stringFields() {
        return stringFields;
    }

    /** The bytes a row of this template takes among the columns: the sum of its fields' column widths. */
    public int columnRowBytes() {
        int bytes = 0;
        for (final FieldType fieldType : fieldTypes) {
            bytes += fieldType.columnWidth();
        }
        return bytes;
    }

    /** The index of the field with the given name, or {@code -1} when there is none; names are {@link #fieldName(int) unique}. */
    public int fieldIndex(final String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The message with each field's value in place of its placeholder. */
    public String render(final Object[] parameters) {
        final StringBuilder message = new StringBuilder(text.length() + 32);
        final int last = fieldNames.length - 1;
        for (int i = 0; i < fieldNames.length; i++) {
            // parameters must have at least fieldCount entries. Only a null value of a last field
            // named exception is left out.
            if (i == last && parameters[i] == null && fieldNames[i].equals("exception")) {
                // A missing exception at the end leaves out its value and the space before it.
                final String alone = fixedText[i];
                // Only one space is dropped: "failed: " becomes "failed:".
                message.append(alone, 0, alone.endsWith(" ") ? alone.length() - 1 : alone.length());
            } else {
                message.append(fixedText[i]).append(display(parameters[i]));
            }
        }
        return message.append(fixedText[fieldNames.length]).toString();
    }

    /** A parameter in the line: its {@link String#valueOf}, with a double written by {@link #text(double)}. */
    public static String display(final Object parameter) {
        // Only a Double gets the shortest form. Any other number, a Float included, goes through
        // String.valueOf, and null becomes "null".
        return parameter instanceof Double ? text((Double) parameter) : String.valueOf(parameter);
    }

    /**
     * The shortest text that a {@code double} parses back to, with {@code nan}, {@code inf}, {@code -inf}
     * and a signed zero written out.
     */
    public static String text(final double value) {
        // NaN is the only double not equal to itself.
        if (value != value) {
            return "nan";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "inf" : "-inf";
        }
        if (value == 0) {
            // The raw bits keep the sign of -0.0, which == 0 cannot tell apart from 0.0.
            return Double.doubleToRawLongBits(value) < 0 ? "-0.0" : "0.0";
        }
        final double magnitude = Math.abs(value);
        final String shown = Double.toString(magnitude);
        final int exponentAt = shown.indexOf('E');
        final String mantissa = exponentAt < 0 ? shown : shown.substring(0, exponentAt);
        final int point = mantissa.indexOf('.');
        // This drops the point and tracks its place as pointAt. 1.0E-5 gives mantissa "1.0",
        // digits "10" and pointAt 1 + -5 = -4; trimming the zero then gives "1", pointAt -4, which
        // is written "1e-05".
        String digits = mantissa.substring(0, point) + mantissa.substring(point + 1);
        int pointAt = point + (exponentAt < 0 ? 0 : Integer.parseInt(shown.substring(exponentAt + 1)));
        int leading = 0;
        // The value is not zero, so digits holds a nonzero digit and neither trimming loop runs
        // off the string.
        while (digits.charAt(leading) == '0') {
            leading++;
        }
        int trailing = digits.length();
        while (digits.charAt(trailing - 1) == '0') {
            trailing--;
        }
        digits = digits.substring(leading, trailing);
        pointAt -= leading;
        // Double.toString may give more digits than the fewest that parse back, so with 16 or more
        // digits, or for a subnormal value, the digits are searched again.
        if (digits.length() >= 16 || magnitude < Double.MIN_NORMAL) {
            final BigDecimal shortest = shortest(magnitude, digits.length());
            digits = shortest.unscaledValue().toString();
            pointAt = digits.length() - shortest.scale();
        }
        return format(value < 0, digits, pointAt);
    }

    /**
     * The decimal with the fewest significant digits, at most {@code length}, that parses back to
     * {@code magnitude}.
     */
    private static BigDecimal shortest(final double magnitude, final int length) {
        final BigDecimal exact = new BigDecimal(magnitude);
        BigDecimal best = null;
        // The search runs from the most digits down and stops at the first count where neither
        // rounding reads back; best keeps the last count that did.
        for (int digits = length; digits >= 1; digits--) {
            final BigDecimal found = nearestReadingBack(exact, magnitude, digits);
            if (found == null) {
                break;
            }
            best = found;
        }
        // Trailing zeros go so that unscaled value and scale describe the digits alone: 1.20
        // becomes unscaled 12, scale 1, so pointAt is 2 - 1 = 1.
        return best.stripTrailingZeros();
    }

    /**
     * Of {@code exact} rounded down and up to {@code digits} significant digits, the nearer one that
     * parses back to {@code magnitude}, or null if neither does. A tie takes the one ending in an even digit.
     */
    private static BigDecimal nearestReadingBack(final BigDecimal exact, final double magnitude,
                                                 final int digits) {
        // magnitude is positive, so FLOOR rounds toward zero and CEILING away from it. When exact
        // already has no more than this many digits, both are equal to it.
        final BigDecimal down = exact.round(new MathContext(digits, RoundingMode.FLOOR));
        final BigDecimal up = exact.round(new MathContext(digits, RoundingMode.CEILING));
        final boolean downReadsBack = Double.parseDouble(down.toString()) == magnitude;
        final boolean upReadsBack = Double.parseDouble(up.toString()) == magnitude;
        if (downReadsBack && upReadsBack) {
            final int nearer = exact.subtract(down).compareTo(up.subtract(exact));
            // On a tie, an odd last digit of down means up ends in the even one.
            return nearer != 0 ? (nearer < 0 ? down : up)
                    : down.unscaledValue().testBit(0) ? up : down;
        }
        return downReadsBack ? down : upReadsBack ? up : null;
    }

    /**
     * {@code digits} with the decimal point {@code pointAt} digits from their start: positionally for
     * exponents from -4 to 15, in {@code e} notation otherwise.
     */
    private static String format(final boolean negative, final String digits, final int pointAt) {
        final StringBuilder text = new StringBuilder(digits.length() + 8);
        if (negative) {
            text.append('-');
        }
        final int exponent = pointAt - 1;
        // Only exponents -4 to 15 are written positionally. 1e16 has pointAt 17 and gives "1e+16";
        // 1e15 gives "1" with fifteen zeros and ".0".
        if (exponent < -4 || exponent >= 16) {
            text.append(digits.charAt(0));
            if (digits.length() > 1) {
                text.append('.').append(digits, 1, digits.length());
            }
            text.append('e').append(exponent < 0 ? '-' : '+');
            // The exponent always has at least two digits: "1e-05", "1e+20".
            if (Math.abs(exponent) < 10) {
                text.append('0');
            }
            return text.append(Math.abs(exponent)).toString();
        }
        // 0.001 reaches here as digits "1" and pointAt -2, and is written "0." + "00" + "1".
        if (pointAt <= 0) {
            text.append("0.");
            appendZeros(text, -pointAt);
            text.append(digits);
        } else if (pointAt >= digits.length()) {
            text.append(digits);
            appendZeros(text, pointAt - digits.length());
            text.append(".0");
        } else {
            text.append(digits, 0, pointAt).append('.').append(digits, pointAt, digits.length());
        }
        return text.toString();
    }

    private static void appendZeros(final StringBuilder text, final int zeros) {
        for (int i = 0; i < zeros; i++) {
            text.append('0');
        }
    }

    /**
     * This template as a line of the {@link TemplateCatalogue catalogue}'s file:
     * {@code id|name|logger|level|format|text|fields|nulls}. The text's pieces are joined by {@code {}}, the
     * fields are {@code name:TYPE} separated by commas, and {@code nulls} is written for a nullable template
     * and left empty otherwise.
     *
     * <p>Backslashes, {@code |} and line breaks are escaped in every text, and a brace of the template's text
     * is written {@code \{}, so that a {@code {}} always separates its pieces.
     */
    String toCatalogueLine() {
        final StringBuilder line = new StringBuilder(64 + format.length() + text.length());
        line.append(id).append('|').append(escape(name, false)).append('|')
                .append(escape(logger, false)).append('|').append(escape(level, false)).append('|')
                .append(escape(format, false)).append('|');
        // In the text column, pieces are separated by an unescaped "{}". Any brace within a piece
        // is written \{, so pieces can split the column back apart.
        for (int i = 0; i < fixedText.length; i++) {
            if (i > 0) {
                line.append("{}");
            }
            line.append(escape(fixedText[i], true));
        }
        line.append('|');
        for (int i = 0; i < fieldTypes.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            line.append(fieldNames[i]).append(':').append(fieldTypes[i].name());
            // A coded field also names its code space.
            if (fieldTypes[i].isCoded()) {
                // codeSpace throws until the template is numbered, so a template with coded fields
                // can be written only once a catalogue has numbered it.
                line.append(':').append(codeSpace(i));
            }
        }
        return line.append('|').append(nullable ? NULLS : "").toString();
    }

    /** The template {@link #toCatalogueLine() written} as a line of a catalogue. */
    static Template fromCatalogueLine(final String line) {
        // The limit -1 keeps trailing empty columns, so an empty nulls column still makes eight.
        final String[] parts = line.split("\\|", -1);
        if (parts.length != 8 || !(parts[7].isEmpty() || parts[7].equals(NULLS))) {
            throw new IllegalArgumentException("a catalogue line has eight columns, id|name|logger|level"
                    + "|format|text|fields|nulls: " + line);
        }
        // "".split would give one empty name, so an empty column means no fields.
        final String[] fields = parts[6].isEmpty() ? new String[0] : parts[6].split(",", -1);
        final String[] fieldNames = new String[fields.length];
        final FieldType[] fieldTypes = new FieldType[fields.length];
        final int[] codeSpaces = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final String[] stated = fields[i].split(":", -1);
            fieldNames[i] = stated[0];
            fieldTypes[i] = stated.length > 1 ? FieldType.valueOf(stated[1]) : null;
            // An uncoded field is name:TYPE and a coded one is name:TYPE:space. Any other count of
            // parts is refused.
            if (fieldTypes[i] == null || stated.length != (fieldTypes[i].isCoded() ? 3 : 2)) {
                throw new IllegalArgumentException(
                        "a field is name:TYPE, a coded field's code space after it: " + fields[i] + " in " + line);
            }
            codeSpaces[i] = fieldTypes[i].isCoded() ? Integer.parseInt(stated[2]) : -1;
        }
        // The code spaces read here go through checkCodeSpaces, so a template read from a file is
        // always numbered. The text is rebuilt from the pieces rather than stored.
        return new Template(Integer.parseInt(parts[0]), unescape(parts[1]), unescape(parts[2]),
                unescape(parts[3]), unescape(parts[4]), pieces(parts[5]), fieldNames, fieldTypes,
                parts[7].equals(NULLS), codeSpaces);
    }

    /**
     * The unescaped pieces of a catalogue text, split at each {@code {}}; a literal brace is written
     * {@code \{}.
     */
    private static String[] pieces(final String text) {
        final java.util.List<String> pieces = new java.util.ArrayList<>();
        final StringBuilder piece = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\') {
                i++;
                if (i == text.length()) {
                    throw new IllegalArgumentException("a catalogue text ends in an escape: " + text);
                }
                piece.append(unescaped(text.charAt(i), text));
            } else if (c == '{') {
                // An unescaped brace must begin a "{}" separator.
                if (i + 1 == text.length() || text.charAt(i + 1) != '}') {
                    throw new IllegalArgumentException(
                            "a brace of a template's text is written \\{: " + text);
                }
                pieces.add(piece.toString());
                piece.setLength(0);
                i++;
            } else {
                piece.append(c);
            }
        }
        // The last piece is always added, so "" gives one empty piece, which matches a template
        // with no fields.
        pieces.add(piece.toString());
        return pieces.toArray(new String[0]);
    }

    private static String escape(final String text, final boolean braces) {
        // Text with nothing to escape is returned unchanged.
        if (text.indexOf('\\') < 0 && text.indexOf('|') < 0 && text.indexOf('\n') < 0
                && text.indexOf('\r') < 0 && !(braces && text.indexOf('{') >= 0)) {
            return text;
        }
        final StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '|':
                    escaped.append("\\p");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '{':
                    // Braces are escaped only within the text's pieces. The other columns keep
                    // them as they are, and unescape still accepts \{ there.
                    escaped.append(braces ? "\\{" : "{");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

    private static String unescape(final String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        final StringBuilder plain = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c != '\\') {
                plain.append(c);
            } else {
                i++;
                if (i == text.length()) {
                    throw new IllegalArgumentException("a catalogue text ends in an escape: " + text);
                }
                plain.append(unescaped(text.charAt(i), text));
            }
        }
        return plain.toString();
    }

    private static char unescaped(final char escaped, final String text) {
        switch (escaped) {
            case '\\':
                return '\\';
            case 'p':
                return '|';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case '{':
                return '{';
            default:
                throw new IllegalArgumentException(
                        "an unknown escape \\" + escaped + " in " + text);
        }
    }

    /** The last catalogue column's value for a {@link #nullable() nullable} template. */
    private static final String NULLS = "nulls";
}
