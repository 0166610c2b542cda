package org.daltatra.logs.internal.store;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Methods of later Java versions, reached through method handles where the JVM has them. */
public final class LaterJava {
    /**
     * Whether {@code Math.fma} exists on this JVM.
     */
    static final boolean FMA;

    private static final MethodHandle FUSED_MULTIPLY_ADD;
    private static final MethodHandle ON_SPIN_WAIT;

    static {
        // The public lookup is enough because Math.fma and Thread.onSpinWait are public static
        // methods.
        final MethodHandles.Lookup lookup = MethodHandles.publicLookup();

        MethodHandle fused = null;

        try {
            fused = lookup.findStatic(
                    Math.class,
                    "fma",
                    MethodType.methodType(double.class, double.class, double.class, double.class)
            );
        } catch (ReflectiveOperationException e) {
            // The method is absent on older JVMs, so FMA ends up false and fma() throws.
            fused = null;
        }

        MethodHandle spin = null;

        try {
            // If the method is absent, onSpinWait does nothing instead of hinting the processor.
            spin = lookup.findStatic(Thread.class, "onSpinWait", MethodType.methodType(void.class));
        } catch (ReflectiveOperationException ignored) {
            spin = null;
        }

        FUSED_MULTIPLY_ADD = fused;
        FMA = fused != null;
        ON_SPIN_WAIT = spin;
    }

    private LaterJava() {
    }

    /**
     * {@code Math.fma}; throws when the JVM does not have it, so check {@link #FMA} first.
     */
    static double fma(double a, double b, double c) {
        try {
            // invokeExact needs the call's types to match the handle exactly: three doubles in,
            // and the cast to double out.
            return (double) FUSED_MULTIPLY_ADD.invokeExact(a, b, c);
        } catch (Throwable t) {
            // Reached when the handle is null, because FMA is false.
            throw new IllegalStateException("Math.fma is not there on this JVM; check LaterJava.FMA first", t);
        }
    }

    /** {@code Thread.onSpinWait} where the JVM has it, and nothing where it does not. */
    public static void onSpinWait() {
        // On a JVM without Thread.onSpinWait, a spin turn in the idle ladder becomes a plain busy
        // loop.
        if (ON_SPIN_WAIT == null) {
            return;
        }

        try {
            ON_SPIN_WAIT.invokeExact();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
