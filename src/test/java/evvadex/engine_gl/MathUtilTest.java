/*
 * Checks MathUtil's power-of-two helpers: 100 rounds up to 128, 128 stays 128, 512 is accepted and
 * 480 rejected.
 */
package evvadex.engine_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void textureSizesRoundUpToPowersOfTwo() {
        assertEquals(128, MathUtil.nextPowerOfTwo(100));
        assertEquals(128, MathUtil.nextPowerOfTwo(128));
        assertTrue(MathUtil.isPowerOfTwo(512));
        assertFalse(MathUtil.isPowerOfTwo(480));
    }
}
