package org.daltatra.logs.internal.store;

/**
 * When a write store stops appending into its current slice and opens another: never, at a
 * length in bytes, or after a period.
 */
public final class RollPolicy
{
    /**
     * Which rule a store rolls by.
     */
    public enum Kind
    {
        /** Never: one slice, however large */
        NONE,
        /** On a slice's least length in bytes */
        SIZE,
        /** On a slice's least duration */
        TIME
    }

    /** The least a store rolls at, in bytes: 1GB. */
    public static final long LEAST_BYTES = 1L << 30;

    /** The least a store rolls by: an hour. */
    public static final java.time.Duration LEAST_PERIOD = java.time.Duration.ofHours(1);

    /** No rolling at all */
    public static final RollPolicy NONE = new RollPolicy(Kind.NONE, 0, 0);

    private final Kind kind;
    private final long bytes;
    private final long periodNanos;

    /**
     * @param kind which rule
     * @param bytes a {@link Kind#SIZE} slice's least length in bytes
     * @param periodNanos a {@link Kind#TIME} slice's least duration, in nanoseconds
     */
    public RollPolicy(final Kind kind, final long bytes, final long periodNanos)
    {
        // Only the rule's own amount is checked; the other may hold anything, and NONE passes 0
        // for both.
        if (kind == Kind.SIZE && bytes < LEAST_BYTES)
        {
            throw new IllegalArgumentException("a slice of " + bytes + " bytes is under 1GB, " +
                "the least a store rolls at");
        }
        if (kind == Kind.TIME && periodNanos < LEAST_PERIOD.toNanos())
        {
            throw new IllegalArgumentException("a slice period of " +
                java.time.Duration.ofNanos(periodNanos) + " is under an hour, the least a store " +
                "rolls by");
        }
        this.kind = kind;
        this.bytes = bytes;
        this.periodNanos = periodNanos;
    }

    /** @return which rule */
    public Kind kind()
    {
        return kind;
    }

    /** @return a {@link Kind#SIZE} slice's least length in bytes */
    public long bytes()
    {
        return bytes;
    }

    /** @return a {@link Kind#TIME} slice's least duration, in nanoseconds */
    public long periodNanos()
    {
        return periodNanos;
    }

    /**
     * A store rolling at {@code bytes} length.
     *
     * @param bytes the least length in bytes
     * @return the policy
     */
    public static RollPolicy size(final long bytes)
    {
        // Under 1,073,741,824 bytes this throws IllegalArgumentException.
        return new RollPolicy(Kind.SIZE, bytes, 0);
    }

    /**
     * A store rolling every {@code period}.
     *
     * @param period the least duration
     * @return the policy
     */
    public static RollPolicy every(final java.time.Duration period)
    {
        // Duration.toNanos throws ArithmeticException for a period too long for a long count of
        // nanoseconds, about 292 years.
        return new RollPolicy(Kind.TIME, 0, period.toNanos());
    }

    /**
     * Parses a policy from its name, its size and its period.
     *
     * @param policy {@code none}, {@code size} or {@code time}, any case
     * @param size a {@link Kind#SIZE} slice's least length, in bytes, or a number with a {@code KB},
     * {@code MB} or {@code GB} suffix
     * @param period a {@link Kind#TIME} slice's least duration, in the form of
     * {@link java.time.Duration#parse}, or short, as {@code 1h}, {@code 30m}, {@code 15s} or
     * {@code 1d}
     * @return the policy
     */
    public static RollPolicy parse(final String policy, final String size, final String period)
    {
        return switch (policy.toLowerCase(java.util.Locale.ROOT))
        {
            case "none" -> NONE;
            // size reads only the size argument and time only the period; none ignores both.
            case "size" -> RollPolicy.size(bytes(size));
            case "time" -> every(duration(period));
            default -> throw new IllegalArgumentException("roll policy " + policy +
                ": none, size or time");
        };
    }

    /**
     * Parses a setting of the form {@code policy} or {@code policy:amount}, such as {@code none},
     * {@code size:1GB} or {@code time:1h}; {@link #parse} is what this reads by.
     *
     * @param rule {@code none}, {@code size}, {@code size:1GB} or {@code time:1h}, any case
     * @return the policy
     */
    public static RollPolicy ofSetting(final String rule)
    {
        final int colon = rule.indexOf(':');
        // Only the first colon splits: time:PT1H gives policy time and amount PT1H.
        final String policy = colon < 0 ? rule.trim() : rule.substring(0, colon).trim();
        // With no colon the amount is empty, which only none accepts. A bare size or time throws
        // while parsing it.
        final String period = colon < 0 ? "" : rule.substring(colon + 1);
        // the amount is passed as both size and period, {@link #parse} reading only the one its
        // policy needs
        return parse(policy, period, period);
    }

    /**
     * The policy as a setting {@link #ofSetting} reads back: {@code "none"}, {@code "size:..."} or
     * {@code "time:..."}.
     *
     * @return the policy as a setting
     */
    public String setting()
    {
        return switch (kind)
        {
            // Example: 2,147,483,648 gives size:2GB, while 1,610,612,736 gives size:1610612736.
            // bytes reads both back.
            case SIZE -> bytes % LEAST_BYTES == 0 ?
                "size:" + (bytes >> 30) + "GB" : "size:" + bytes;
            // Duration.toString writes an hour as PT1H. Its leading P makes duration read it back
            // through Duration.parse.
            case TIME -> "time:" + java.time.Duration.ofNanos(periodNanos);
            case NONE -> "none";
        };
    }

    /**
     * A number of bytes, or one with a {@code KB}, {@code MB} or {@code GB} suffix.
     */
    private static long bytes(final String text)
    {
        final String upper = text.trim().toUpperCase(java.util.Locale.ROOT);
        // Only the suffix decides the unit: 512MB is 512 × 1,048,576 bytes, and a bare number is
        // bytes.
        final long unit = upper.endsWith("GB") ? 1L << 30 :
            upper.endsWith("MB") ? 1L << 20 : upper.endsWith("KB") ? 1L << 10 : 1L;
        final String digits = unit == 1 ? upper : upper.substring(0, upper.length() - 2);
        // Long.parseLong takes no fraction, so 1.5GB throws NumberFormatException.
        return Long.parseLong(digits.trim()) * unit;
    }

    /**
     * A number followed by a unit letter, {@code s}, {@code m}, {@code h} or {@code d}, or the form
     * {@link java.time.Duration#parse} reads.
     */
    private static java.time.Duration duration(final String text)
    {
        final String trimmed = text.trim();
        // Checked first: PT30M ends in M, which the short form would otherwise take as minutes of
        // PT30.
        if (trimmed.toUpperCase(java.util.Locale.ROOT).startsWith("P"))
        {
            // the duration's own form, no unit letters to misread
            return java.time.Duration.parse(trimmed);
        }
        // The last character is the unit, and m means minutes, never months: 30m is thirty
        // minutes.
        final long amount = Long.parseLong(trimmed.substring(0, trimmed.length() - 1));
        return switch (Character.toLowerCase(trimmed.charAt(trimmed.length() - 1)))
        {
            case 's' -> java.time.Duration.ofSeconds(amount);
            case 'm' -> java.time.Duration.ofMinutes(amount);
            case 'h' -> java.time.Duration.ofHours(amount);
            case 'd' -> java.time.Duration.ofDays(amount);
            default -> throw new IllegalArgumentException("a period such as 15m, 1h or PT1H: " +
                text);
        };
    }

    @Override
    public boolean equals(final Object other)
    {
        if (!(other instanceof RollPolicy))
        {
            return false;
        }
        final RollPolicy that = (RollPolicy)other;
        return kind == that.kind && bytes == that.bytes && periodNanos == that.periodNanos;
    }

    @Override
    public int hashCode()
    {
        // Built from the same three fields as equals, so equal policies hash alike.
        return (kind.hashCode() * 31 + Long.hashCode(bytes)) * 31 + Long.hashCode(periodNanos);
    }

    @Override
    public String toString()
    {
        return "RollPolicy[kind=" + kind + ", bytes=" + bytes + ", periodNanos=" + periodNanos + "]";
    }
}
