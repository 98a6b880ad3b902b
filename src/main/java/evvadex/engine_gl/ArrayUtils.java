/*
 * Small array helpers: copyOf returns a new float array of the same length filled through
 * System.arraycopy, and indexOfString returns the first index whose element equals the needle, or
 * -1.
 */
package evvadex.engine_gl;

public class ArrayUtils {
    public static float[] copyOf(float[] in) {
        float[] coords = new float[in.length];
        copyRange(in, 0, coords, 0, in.length);
        return coords;
    }

    public static void copyRange(float[] src, int sstart, float[] dst, int dstart, int len) {
        System.arraycopy(src, sstart, dst, dstart, len);
    }

    public static int indexOfString(String[] haystack, String needle) {
        for (int i = 0, hl = haystack.length; i < hl; i++) {
            if (haystack[i].equals(needle)) {
                return i;
            }
        }
        return -1;
    }
}
