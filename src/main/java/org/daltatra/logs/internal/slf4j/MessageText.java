/*
 * Builds message text the way slf4j puts arguments into {} placeholders, honouring backslash
 * escapes, and uses ready-made text per argument where the caller supplies it. format walks the
 * placeholders and hands each argument to append. append renders nulls, toString calls that throw,
 * primitive arrays and nested object arrays; textOf offers the same rendering for a single value.
 */
package org.daltatra.logs.internal.slf4j;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The text of a call, formatted the way slf4j formats it.
 */
final class MessageText {

    private MessageText() {
    }

    /**
     * The message of a call against its format.
     *
     * @param count the leading arguments that belong in the format
     * @param suppliedText text already made for the argument in each place, or {@code null} to
     *                     render the arguments; a {@code null} entry renders that argument
     */
    static String format(String format, Object arg1, Object arg2, Object[] args, int count,
                         String[] suppliedText) {
        // With no arguments the format comes back as it is, so \{} is not unescaped.
        if (count == 0) {
            return format;
        }
        StringBuilder message = new StringBuilder(format.length() + 50);
        int from = 0;
        // Stops early when the format runs out of placeholders, and further arguments are dropped.
        // args, when not null, and suppliedText must have at least count entries.
        for (int i = 0; i < count; i++) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            if (at > 0 && format.charAt(at - 1) == '\\') {
                // For the characters a \\{} with argument x, the result is a \x.
                if (at >= 2 && format.charAt(at - 2) == '\\') {
                    // An escaped backslash before a real placeholder.
                    message.append(format, from, at - 1);
                } else {
                    // The placeholder is literal, and its argument is not spent on it.
                    i--;
                    // For a \{} b {} with argument x, the result is a {} b x.
                    message.append(format, from, at - 1).append('{');
                    from = at + 1;
                    continue;
                }
            } else {
                message.append(format, from, at);
            }
            // suppliedText is read by argument index, which escaped pairs do not advance.
            append(message, argument(i, arg1, arg2, args),
                   suppliedText != null ? suppliedText[i] : null, null);
            from = at + 2;
        }
        // The text after the last placeholder used is copied unchanged, escapes included.
        return message.append(format, from, format.length()).toString();
    }

    /**
     * The text of one value, with arrays written element by element.
     */
    static String textOf(Object arg) {
        if (arg == null) {
            return "null";
        }
        if (!arg.getClass().isArray()) {
            return safeToString(arg);
        }
        StringBuilder text = new StringBuilder();
        append(text, arg, null, null);
        return text.toString();
    }

    /** An argument's {@code toString()} may throw or return {@code null}. */
    private static String safeToString(Object arg) {
        try {
            String text = arg.toString();
            return text == null ? "null" : text;
        } catch (Throwable t) {
            // Catches Throwable, so even an Error thrown from toString becomes this text.
            return "[FAILED toString()]";
        }
    }

    private static Object argument(int index, Object arg1, Object arg2, Object[] args) {
        // args wins when present; otherwise index 0 is arg1 and any other index is arg2.
        return args != null ? args[index] : index == 0 ? arg1 : arg2;
    }

    private static void append(StringBuilder message, Object arg, String suppliedText,
                               Map<Object[], Object> seen) {
        // Supplied text replaces the rendering even when the argument is null.
        if (suppliedText != null) {
            message.append(suppliedText);
            return;
        }
        if (arg == null) {
            message.append("null");
            return;
        }
        if (!arg.getClass().isArray()) {
            message.append(safeToString(arg));
            return;
        }
        // Primitive arrays are written as a list, so int[] {1, 2} becomes [1, 2].
        if (arg instanceof boolean[]) {
            boolean[] array = (boolean[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof byte[]) {
            byte[] array = (byte[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof char[]) {
            char[] array = (char[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof short[]) {
            short[] array = (short[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof int[]) {
            int[] array = (int[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof long[]) {
            long[] array = (long[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof float[]) {
            float[] array = (float[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else if (arg instanceof double[]) {
            double[] array = (double[]) arg;
            message.append('[');
            for (int i = 0; i < array.length; i++) {
                message.append(i == 0 ? "" : ", ").append(array[i]);
            }
            message.append(']');
        } else {
            Object[] array = (Object[]) arg;
            // Holds the object arrays on the current nesting path by identity. An array is removed
            // once written, so one array appearing twice side by side prints in full both times,
            // while Object[] a = {1, a} prints [1, [...]].
            Map<Object[], Object> visited = seen != null ? seen : new IdentityHashMap<Object[], Object>();
            message.append('[');
            if (visited.containsKey(array)) {
                // An array that contains itself is cut short.
                message.append("...");
            } else {
                visited.put(array, null);
                for (int i = 0; i < array.length; i++) {
                    message.append(i == 0 ? "" : ", ");
                    append(message, array[i], null, visited);
                }
                visited.remove(array);
            }
            message.append(']');
        }
    }
}
