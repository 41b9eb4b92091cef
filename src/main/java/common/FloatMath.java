package common;

public final class FloatMath {
    private FloatMath() {
    }

    /** Rounds to the nearest int, ties upward; NaN cannot be rounded. */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }
}
