package org.daltatra.logs.internal.store;

import java.lang.reflect.Field;

import org.agrona.MutableDirectBuffer;
import org.agrona.UnsafeAccess;

/**
 * UTF-8 for {@code String}-typed log fields, written straight into the buffer with no
 * per-field {@code byte[]}. Uses an {@code Unsafe} fast path where the string's backing array can be read
 * directly (the Latin-1 case); anything else is a scalar copy over the chars.
 */
public final class Utf8 {

    private static final long BYTES_BASE = UnsafeAccess.UNSAFE.arrayBaseOffset(byte[].class);

    /** {@code 0x80} in every lane - the high-bit test for eight Latin-1 bytes at once. */
    private static final long HIGH_BITS = 0x8080808080808080L;

    /** {@code String.value} and {@code String.coder} offsets, or {@code -1} where they are not used (the chars fallback). */
    private static final long STRING_VALUE;
    private static final long STRING_CODER;

    static {
        long value = -1;
        long coder = -1;
        // Setting daltatra.tuning.utf8.strings=false keeps both offsets at -1, so every string
        // takes the chars path.
        if (Tuning.flag("utf8.strings", true)) {
            final long[] layout = latin1Layout("value", "coder");
            value = layout[0];
            coder = layout[1];
        }
        STRING_VALUE = value;
        STRING_CODER = coder;
    }

    private Utf8() {
    }

    /** {@code {valueOffset, coderOffset}} where {@link #latin1} can read a string directly, else {@code {-1, -1}}. */
    static long[] latin1Layout(final String valueName, final String coderName) {
        final long[] none = {-1, -1};
        try {
            final Field value = String.class.getDeclaredField(valueName);
            final Field coder = String.class.getDeclaredField(coderName);
            if (value.getType() != byte[].class || coder.getType() != byte.class) {
                return none;
            }
            final long valueOffset = UnsafeAccess.UNSAFE.objectFieldOffset(value);
            final long coderOffset = UnsafeAccess.UNSAFE.objectFieldOffset(coder);
            final String latin = new String(new char[] { 'A', '\u00e9' });
            final String wide = new String(new char[] { 'A', '\u4e2d' });
            final Object field = UnsafeAccess.UNSAFE.getObject(latin, valueOffset);
            if (!(field instanceof byte[])) {
                return none;
            }
            final byte[] bytes = (byte[]) field;
            // Exact bytes too: a field that happens to be a byte[] is not necessarily the layout this reads.
            final boolean held = bytes.length == 2 && bytes[0] == 'A' && bytes[1] == (byte) 0xE9
                && UnsafeAccess.UNSAFE.getByte(latin, coderOffset) == 0
                && UnsafeAccess.UNSAFE.getByte(wide, coderOffset) != 0;
            return held ? new long[] { valueOffset, coderOffset } : none;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError absent) {
            // Field missing, inaccessible or retyped: take the fallback paths instead of failing class init.
            return none;
        }
    }

    /** Whether {@link #encodedLength} and {@link #encode} read string bytes directly (false = the chars fallback). */
    public static boolean readsStrings() {
        return STRING_VALUE >= 0;
    }

    /** The string's Latin-1 bytes, or {@code null} where they cannot be read in place (UTF-16 coder, non-String, or disabled). */
    private static byte[] latin1(final CharSequence text) {
        // The coder offset is only meaningful on a String, so the instanceof test must come before
        // the coder read.
        if (STRING_VALUE < 0 || !(text instanceof String) || UnsafeAccess.UNSAFE.getByte(text, STRING_CODER) != 0) {
            return null;
        }
        return (byte[]) UnsafeAccess.UNSAFE.getObject(text, STRING_VALUE);
    }

    /** Bytes with the high bit set: {@code length + highBytes} is the UTF-8 length of Latin-1 text. */
    private static int highBytes(final byte[] bytes, final int length) {
        // Eight bytes at a time: a byte is non-ASCII iff its lane has its high bit set.
        int high = 0;
        int i;
        for (i = 0; i + 8 <= length; i += 8) {
            // Each masked lane keeps only its high bit, so bitCount counts non-ASCII bytes
            // whatever the byte order. The loop never reads past length, because i + 8 <= length.
            high += Long.bitCount(UnsafeAccess.UNSAFE.getLong(bytes, BYTES_BASE + i) & HIGH_BITS);
        }
        for (; i < length; i++) {
            // The byte is sign-extended to int, so a negative (high-bit) byte shifts down to 1 and
            // any other byte to 0.
            high += bytes[i] >>> 31;
        }
        return high;
    }

    /**
     * Encoded byte length, exactly; unpaired surrogates count as 1 byte (they are written as {@code '?'}).
     *
     * @param length the number of chars of {@code text} to measure
     */
    public static int encodedLength(final CharSequence text, final int length) {
        final byte[] latin1 = latin1(text);
        if (latin1 != null) {
            return length + highBytes(latin1, length);
        }

        // Fast path: plain ASCII is one byte per char.
        int ascii = 0;
        while (ascii < length && text.charAt(ascii) < 0x80) {
            ascii++;
        }
        if (ascii == length) {
            return length;
        }

        int bytes = ascii;
        for (int i = ascii; i < length; i++) {
            final char c = text.charAt(i);
            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (!Character.isSurrogate(c)) {
                bytes += 3;
            } else if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
                bytes += 4;
                i += 1;
            } else {
                bytes += 1; // unpaired surrogate -> '?'
            }
        }
        return bytes;
    }

    /**
     * The longest whole-character prefix of {@code text} whose encoding fits in {@code maxBytes}; it
     * never splits a surrogate pair.
     */
    public static int charsFitting(final CharSequence text, final int length, final int maxBytes) {
        int bytes = 0;
        int i = 0;
        while (i < length) {
            final char c = text.charAt(i);
            final boolean pair = Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1));
            final int size = c < 0x80 ? 1 : (c < 0x800 ? 2 : (pair ? 4 : (Character.isSurrogate(c) ? 1 : 3)));
            if (bytes + size > maxBytes) {
                return i;
            }
            bytes += size;
            // A pair is counted as one 4-byte unit, so the cut never falls between its halves.
            i += pair ? 2 : 1;
        }
        return i;
    }

    /**
     * Encode {@code text} as UTF-8 into {@code buffer} at {@code offset}, returning the bytes written.
     * Caller reserved {@link #encodedLength}.
     */
    public static int encode(final MutableDirectBuffer buffer, final int offset, final CharSequence text, final int length) {
        return encode(buffer, offset, text, length, encodedLength(text, length));
    }

    /** As {@link #encode(MutableDirectBuffer, int, CharSequence, int)}, with {@code bytes} the already-measured length. */
    public static int encode(final MutableDirectBuffer buffer, final int offset, final CharSequence text, final int length, final int bytes) {
        final byte[] array = buffer.byteArray();
        // Writes go through Unsafe with no bounds check, so the buffer must already hold bytes at
        // offset.
        final long base = buffer.addressOffset() + offset;

        // Latin-1 strings: pure-ASCII ones (byte-length == char-length) bulk-copy the backing array.
        final byte[] latin1 = latin1(text);
        // bytes must be encodedLength of the same text and length. Any other value could send
        // non-ASCII text through the bulk copy or skip it.
        if (latin1 != null) {
            if (bytes == length) { // pure ASCII string
                UnsafeAccess.UNSAFE.copyMemory(latin1, BYTES_BASE, array, base, length);
                return length;
            }
            // Per-byte: one or two bytes each, no surrogates in Latin-1.
            long to = base;
            for (int i = 0; i < length; i++) {
                final int b = latin1[i] & 0xFF;
                if (b < 0x80) {
                    UnsafeAccess.UNSAFE.putByte(array, to++, (byte) b);
                } else {
                    // Latin-1 bytes are at most 0xFF, so two bytes always suffice. Example: 0xE9
                    // becomes 0xC3 0xA9.
                    UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0xC0 | (b >>> 6)));
                    UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | (b & 0x3F)));
                }
            }
            return (int) (to - base);
        }

        // Other text: copy the leading ASCII run byte by byte before falling to the general loop.
        int ascii = 0;
        while (ascii < length && text.charAt(ascii) < 0x80) {
            UnsafeAccess.UNSAFE.putByte(array, base + ascii, (byte) text.charAt(ascii));
            ascii++;
        }
        if (ascii == length) {
            return length;
        }

        long to = base + ascii;
        for (int i = ascii; i < length; i++) {
            final char c = text.charAt(i);
            if (c < 0x80) {
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) c);
            } else if (c < 0x800) {
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0xC0 | (c >>> 6)));
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | (c & 0x3F)));
            } else if (!Character.isSurrogate(c)) {
                // c is below 0x10000 here, so c >>> 12 fits the four free bits of the 0xE0 lead
                // byte.
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0xE0 | (c >>> 12)));
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | ((c >>> 6) & 0x3F)));
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | (c & 0x3F)));
            } else if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
                final int code = Character.toCodePoint(c, text.charAt(++i));
                // Code points top out at 0x10FFFF, so code >>> 18 is at most 4 and fits the 0xF0
                // lead byte.
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0xF0 | (code >>> 18)));
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | ((code >>> 12) & 0x3F)));
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | ((code >>> 6) & 0x3F)));
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) (0x80 | (code & 0x3F)));
            } else {
                UnsafeAccess.UNSAFE.putByte(array, to++, (byte) '?'); // unpaired surrogate
            }
        }
        return (int) (to - base);
    }
}
