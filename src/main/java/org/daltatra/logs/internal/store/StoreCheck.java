package org.daltatra.logs.internal.store;

/** Checks on values read from the store, failing with a description of what is wrong. */
public final class StoreCheck {
    private StoreCheck() {}

    /** A state a well-formed store can never reach. */
    public static IllegalStateException damaged(String what) {
        // Returned rather than thrown, so callers write "throw damaged(...)" and the compiler sees
        // the branch end.
        return new IllegalStateException("the store is damaged: " + what);
    }

    /** The value when it belongs inside its range, else the damage it shows. */
    public static long within(long value, long least, long greatest, String what) {
        // Both bounds are inclusive: a value equal to least or greatest passes.
        if (value < least || value > greatest) {
            throw damaged(what + " is " + value + ", outside " + least + " to " + greatest);
        }
        return value;
    }
}
