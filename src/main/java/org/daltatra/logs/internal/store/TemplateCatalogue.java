package org.daltatra.logs.internal.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The templates of a store by id, and the code spaces of their coded fields.
 *
 * <p>The catalogue is written to a file as a first line naming its columns and then a line per template,
 * as {@link Template#toCatalogueLine()} writes it.
 */
public final class TemplateCatalogue {

    private final Template[] byId;
    private final List<Template> templates;
    private final int codeSpaces;

    /**
     * The catalogue of the given templates, with the code spaces of coded fields not yet numbered
     * numbered in the order the templates come. Names and ids must be unique.
     */
    public TemplateCatalogue(final List<Template> templates) {
        final CodeSpaces spaces = new CodeSpaces();
        final java.util.Set<String> names = new java.util.HashSet<>();
        final List<Template> numbered = new ArrayList<>(templates.size());
        int maxId = 0;
        for (final Template template : templates) {
            if (!names.add(template.name())) {
                throw new IllegalArgumentException("two templates are named " + template.name());
            }
            // Templates are numbered in list order. A new name:TYPE key takes the next space, and
            // an already numbered template must agree with the keys seen before it.
            numbered.add(spaces.number(template));
            maxId = Math.max(maxId, template.id());
        }
        // Spaces a file gave can leave gaps: spaces 0 and 2 make a count of 3 with only 2 keys,
        // and this is refused.
        spaces.checkNoneSkipped();
        // byId is indexed directly by id. An empty list gives length 1, so maxId is 0.
        this.byId = new Template[maxId + 1];
        for (final Template template : numbered) {
            if (byId[template.id()] != null) {
                throw new IllegalArgumentException("duplicate template id " + template.id());
            }
            byId[template.id()] = template;
        }
        this.templates = Collections.unmodifiableList(new ArrayList<>(numbered));
        this.codeSpaces = spaces.count();
    }

    private TemplateCatalogue(final Template[] byId, final List<Template> templates, final int codeSpaces) {
        this.byId = byId;
        this.templates = templates;
        this.codeSpaces = codeSpaces;
    }

    /**
     * This catalogue with one more template, which must take an id of its own and whose coded fields must
     * be numbered already.
     */
    TemplateCatalogue plus(final Template template) {
        // The new template's id must be free. Its coded fields must already be numbered, since
        // codeSpace throws otherwise.
        if (template.id() < byId.length && byId[template.id()] != null) {
            throw new IllegalArgumentException("duplicate template id " + template.id());
        }
        // The arrays are copied, so this catalogue is unchanged and a new one is returned.
        final Template[] byId = java.util.Arrays.copyOf(this.byId, Math.max(this.byId.length, template.id() + 1));
        byId[template.id()] = template;
        final Template[] templates = this.templates.toArray(new Template[this.templates.size() + 1]);
        templates[this.templates.size()] = template;
        int codeSpaces = this.codeSpaces;
        for (int field = 0; field < template.fieldCount(); field++) {
            // An uncoded field gives -1 + 1 = 0, which never raises the count.
            codeSpaces = Math.max(codeSpaces, template.codeSpace(field) + 1);
        }
        return new TemplateCatalogue(byId, Collections.unmodifiableList(java.util.Arrays.asList(templates)),
                codeSpaces);
    }

    /** The template with the given id, or {@code null} when the store does not hold one. */
    public Template template(final int id) {
        return id < byId.length ? byId[id] : null;
    }

    /** The templates, in the order they were given. */
    public List<Template> templates() {
        return templates;
    }

    /** The largest id in use. */
    public int maxId() {
        return byId.length - 1;
    }

    /** The number of code spaces the templates' coded fields are counted from: one more than the largest. */
    public int codeSpaces() {
        return codeSpaces;
    }

    /** The catalogue file's first line, naming its columns. */
    static final String MARKER = "#daltatra-catalogue " + Template.CATALOGUE_COLUMNS;

    /** Writes the catalogue as its first line and then {@link Template#toCatalogueLine() one template a line}. */
    void write(final Path file) throws IOException {
        final StringBuilder text = new StringBuilder(MARKER).append('\n');
        for (final Template template : templates) {
            text.append(template.toCatalogueLine()).append('\n');
        }
        Files.write(file, text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The catalogue in a file; a last line without its line break is left out. */
    public static TemplateCatalogue read(final Path file) throws IOException {
        final byte[] bytes = Files.readAllBytes(file);
        int ended = bytes.length;
        // Only bytes up to the last line break are read, so a partly written last line is dropped.
        // With no line break at all, the catalogue is empty.
        while (ended > 0 && bytes[ended - 1] != '\n') {
            ended--;
        }
        final java.util.List<Template> templates = new java.util.ArrayList<>();
        if (ended == 0) {
            return new TemplateCatalogue(templates);
        }
        final String[] lines = new String(bytes, 0, ended, java.nio.charset.StandardCharsets.UTF_8)
                .split("\n");
        // The first line must match MARKER exactly, which includes the column list.
        if (!lines[0].equals(MARKER)) {
            throw new IOException(file + " was written by an earlier prototype; write the store again");
        }
        for (int at = 1; at < lines.length; at++) {
            // Blank lines are skipped.
            if (!lines[at].isEmpty()) {
                templates.add(Template.fromCatalogueLine(lines[at]));
            }
        }
        return new TemplateCatalogue(templates);
    }

    /**
     * The code spaces a catalogue numbers its coded fields in: fields of one name and type share a space,
     * and a new key takes the next space. {@link #number} numbers a template or checks the spaces it has,
     * and {@link #checkNoneSkipped} refuses spaces that no field is in.
     */
    static final class CodeSpaces {

        private final Map<String, Integer> byKey = new HashMap<>();
        private final Map<Integer, String> keyOf = new HashMap<>();
        private int count;

        /** The template with its coded fields numbered in this set, against the templates before it. */
        Template number(final Template template) {
            if (template.numbered()) {
                for (int field = 0; field < template.fieldCount(); field++) {
                    if (template.fieldType(field).isCoded()) {
                        check(template, field);
                    }
                }
                return template;
            }
            final int[] codeSpaces = new int[template.fieldCount()];
            for (int field = 0; field < codeSpaces.length; field++) {
                codeSpaces[field] = -1;
                if (template.fieldType(field).isCoded()) {
                    final String key = key(template, field);
                    Integer space = byKey.get(key);
                    if (space == null) {
                        space = count;
                        take(key, space);
                    }
                    codeSpaces[field] = space;
                }
            }
            return template.withCodeSpaces(codeSpaces);
        }

        /** Records a numbered field's space; one key in two spaces, or two keys in one, is refused. */
        private void check(final Template template, final int field) {
            final String key = key(template, field);
            final int space = template.codeSpace(field);
            final Integer known = byKey.get(key);
            // known unboxes here, so spaces compare by value.
            if (known != null && known != space) {
                throw new IllegalArgumentException(template.name() + "'s " + key
                        + " is in code space " + space + ", but another template's is in " + known);
            }
            if (known == null) {
                // A key not seen before may not take a space already held by another key.
                final String other = keyOf.get(space);
                if (other != null) {
                    throw new IllegalArgumentException(template.name() + "'s " + key
                            + " is in code space " + space + ", which holds " + other);
                }
                take(key, space);
            }
        }

        private void take(final String key, final int space) {
            byKey.put(key, space);
            keyOf.put(space, key);
            // count stays one past the largest space taken, even when lower spaces are still free.
            count = Math.max(count, space + 1);
        }

        /** Fails when the spaces counted include one that no field is in. */
        void checkNoneSkipped() {
            if (count != byKey.size()) {
                throw new IllegalArgumentException("the catalogue's code spaces run to " + (count - 1)
                        + " but only " + byKey.size() + " are named");
            }
        }

        int count() {
            return count;
        }

        /** Forgets the spaces from {@code first} on. */
        void forgetFrom(final int first) {
            // A space with no key gives a null key, and removing it changes nothing.
            for (int space = first; space < count; space++) {
                byKey.remove(keyOf.remove(space));
            }
            // count only ever goes down here, so forgetting from beyond count keeps it.
            count = Math.min(count, first);
        }

        private static String key(final Template template, final int field) {
            // Fields share a space only when both name and type match: id:LONG and id:INT are two
            // keys.
            return template.fieldName(field) + ':' + template.fieldType(field);
        }
    }
}
