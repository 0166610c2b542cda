package org.daltatra.logs.internal.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a grouping as two lists of field names, a key and the grouped fields, copied into
 * unmodifiable lists when built so later changes to the caller's lists do not reach it. equals and
 * hashCode compare both lists in order, so the same names in another order make a different
 * grouping.
 */
public final class Grouping {
    private final List<String> key;
    private final List<String> fields;

    public Grouping(List<String> key, List<String> fields) {
        this.key = copy(key);
        this.fields = copy(fields);
    }

    /**
     * A null name throws NullPointerException, as does a null list through names.size(); duplicate
     * names are kept.
     */
    private static List<String> copy(List<String> names) {
        List<String> copy = new ArrayList<>(names.size());
        for (String name : names) {
            if (name == null) {
                throw new NullPointerException("a grouping names no null field");
            }
            copy.add(name);
        }
        return Collections.unmodifiableList(copy);
    }

    public List<String> key() {
        return key;
    }

    public List<String> fields() {
        return fields;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Grouping)) {
            return false;
        }
        Grouping that = (Grouping) other;
        return key.equals(that.key) && fields.equals(that.fields);
    }

    @Override
    public int hashCode() {
        // Combines both lists' hashes, matching equals, which requires both lists to be equal.
        return 31 * key.hashCode() + fields.hashCode();
    }

    @Override
    public String toString() {
        return "Grouping[key=" + key + ", fields=" + fields + "]";
    }
}
