package org.daltatra.logs.internal.store;

/** How a stored-byte read reaches the bytes, as set by {@code daltatra.tuning.read}. */
public enum ReadMode {
    MAP,
    READ,
    AUTO;

    /** The strategy chosen by {@code daltatra.tuning.read}: mmap, read, or auto; anything unrecognized falls back to auto. */
    public static ReadMode configured() {
        String read = Tuning.text("read", "auto");
        switch (read) {
            case "mmap":
                return MAP;
            case "read":
                return READ;
            case "auto":
                return AUTO;
            // Any unrecognised value, misspelled ones included, selects AUTO rather than failing.
            default:
            	return AUTO;
        }
    }
}
