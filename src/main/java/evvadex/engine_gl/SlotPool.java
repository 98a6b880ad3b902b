/*
 * Hands out indexes into fixed tables of 18432 slots, each holding a float value and a mark flag.
 * allocate takes the lowest free slot and resets its value and mark; free returns a slot and
 * zeroes its value.
 */
package evvadex.engine_gl;

public class SlotPool {
    private static boolean[] marked = new boolean[18432];
    private static boolean[] inUse = new boolean[18432];
    private static float[] values = new float[18432];
    private static int highWaterMark = 0;
    private static int activeCount = 0;

    public static int allocate() {
        int slot = 0;
        while (slot < 18432 && inUse[slot]) {
            slot++;
        }
        // highWaterMark becomes one past the highest slot allocated: slot 4 when it was 3 makes it
        // 5. free lowers it by one only when the top slot is freed.
        int distinctValues = slot + 1;
        if (distinctValues > highWaterMark) {
            highWaterMark = distinctValues;
        }
        activeCount++;
        values[slot] = 0.0f;
        marked[slot] = false;
        inUse[slot] = true;
        return slot;
    }

    public static void releaseAll() {
        for (int i = 0; i < 18432; i++) {
            inUse[i] = false;
        }
    }

    public static void free(int index) {
        if (inUse[index]) {
            inUse[index] = false;
            if (highWaterMark == index + 1) {
                highWaterMark--;
            }
            activeCount--;
            values[index] = 0.0f;
        }
    }

    public static void clearMark(int index) {
        marked[index] = false;
    }
}
