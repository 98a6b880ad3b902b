/*
 * Float wrappers around java.lang.Math plus small int helpers for rounding, limits and
 * power-of-two sizing.
 */
package evvadex.engine_gl;

public class MathUtil {
    public static float cos(float f) {
        return (float) Math.cos(f);
    }

    // 1.442695 is 1 / ln(2).
    public static int nextPowerOfTwo(float f) {
        // Takes log2 of f, rounds up and shifts: f = 100 gives log2 of about 6.64, ceil 7, result
        // 128.
        return 1 << ((int) Math.ceil(Math.log(f) * 1.442695));
    }

    public static float round(float f) {
        // Halves round upward: 2.5 gives 3.0 and -2.5 gives -2.0.
        return (float) Math.floor(f + 0.5f);
    }

    public static float sin(float f) {
        return (float) Math.sin(f);
    }

    public static float abs(float f) {
        return f < 0.0f ? -f : f;
    }

    public static int max(int i, int i2) {
        return i > i2 ? i : i2;
    }

    // Only the low 13 bits are counted.
    public static boolean isPowerOfTwo(int i) {
        // 8 has one set bit and passes; 0 and 6 do not.
        return ((i >> 0) & 1) + ((i >> 1) & 1) + ((i >> 2) & 1) + ((i >> 3) & 1) + ((i >> 4) & 1) + ((i >> 5) & 1) + ((i >> 6) & 1) + ((i >> 7) & 1) + ((i >> 8) & 1) + ((i >> 9) & 1) + ((i >> 10) & 1) + ((i >> 11) & 1) + ((i >> 12) & 1) == 1;
    }

    public static int min(int i, int i2) {
        return i < i2 ? i : i2;
    }
}
