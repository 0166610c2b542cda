package org.daltatra.logs.internal.store;

/**
 * Gives each stored field kind its column width in bytes and sorts kinds into fixed and variable:
 * STRING, SYMBOL, WIDE_SYMBOL and TEXT are variable with record width 0, and the two symbol kinds
 * plus TEXT are also coded. decimal widens a float to a double whose short decimal form rounds
 * back to the same float.
 */
public enum FieldType {
    LONG(8),
    INT(4),
    DOUBLE(8),
    STRING(8),
    SYMBOL(2),
    WIDE_SYMBOL(4),
    TEXT(8);

    private final int columnWidth;

    FieldType(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int columnWidth() {
        return columnWidth;
    }

    public int recordWidth() {
        return isVariable() ? 0 : columnWidth;
    }

    public boolean isVariable() {
        return this == STRING || isCoded();
    }

    public boolean isSymbol() {
        return this == SYMBOL || this == WIDE_SYMBOL;
    }

    public boolean isCoded() {
        return isSymbol() || this == TEXT;
    }

    /**
     * Every kind other than SYMBOL, non-symbol kinds included, gets the wide-symbol limit.
     */
    public int maxSymbols() {
        return this == SYMBOL ? StoreLayout.MAX_SYMBOLS : StoreLayout.MAX_WIDE_SYMBOLS;
    }

    /**
     * Tries 0 to 9 decimal places and returns the first rounding that converts back to the same
     * float. For 0.1f, widened to 0.10000000149011612, one place gives rint(1.0000000149) = 1 and
     * candidate 0.1, which casts back to 0.1f, so 0.1 is returned. Non-finite values and zero pass
     * through widened.
     */
    public static double decimal(float value) {
        double wide = value;
        if (!Float.isFinite(value) || value == 0) {
            return wide;
        }
        // At 2^24 and above every float is a whole number, so the search is skipped and
        // Float.toString supplies the decimal.
        if (Math.abs(value) >= 1 << 24) {
            return Double.parseDouble(Float.toString(value));
        }
        double scale = 1;
        for (int decimals = 0; decimals <= 9; decimals++) {
            double scaled = Math.rint(wide * scale);
            // Past 2^53 a double no longer holds every integer, so further scaling cannot give an
            // exact candidate.
            if (Math.abs(scaled) >= 1L << 53) {
                break;
            }
            double candidate = scaled / scale;
            if ((float) candidate == value) {
                return candidate;
            }
            scale *= 10;
        }
        // Reached when no rounding within nine places round-trips.
        return Double.parseDouble(Float.toString(value));
    }
}
