/*
 * Tests BaseScreen key handling through an empty anonymous subclass. Raw key codes go in through
 * keyPressed and keyReleased, tick() latches them, and the test reads isPressed, isKeyDown and
 * isReleased with bit masks. It expects pressed and released to last one tick, down to last while
 * the key is held, and an inactive screen to ignore keys.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputTest {
    /**
     * FIRE is bit 16, the bit for code -5. 16400 is (1 << 4) | (1 << 14), the bits for code 52 and
     * code -3 in the mapping below, and a press of 52 alone must satisfy it.
     */
    private static final int FIRE = 1 << 16, LEFT_KEYS = 16400;

    private static BaseScreen screen() {
        BaseScreen s = new BaseScreen() {
        };
        // Without setActive(true) no key would register; the end of the first test checks that an
        // inactive screen drops a press.
        s.setActive(true);
        return s;
    }

    @Test
    public void tapCountsOnceAndHeldPressedReleasedAreSeparate() {
        BaseScreen s = screen();
        // A press and release within a single tick must still show as pressed, down and released
        // on that tick, and all three must clear on the next tick.
        s.keyPressed(-5);
        s.keyReleased(-5);
        s.tick();
        assertTrue(s.isPressed(FIRE) && s.isKeyDown(FIRE) && s.isReleased(FIRE));
        s.tick();
        assertFalse(s.isPressed(FIRE) || s.isKeyDown(FIRE) || s.isReleased(FIRE));
        s.keyPressed(52); // '4' is one of LEFT's keys
        s.tick();
        assertTrue(s.isPressed(LEFT_KEYS) && s.isKeyDown(LEFT_KEYS) && !s.isReleased(LEFT_KEYS));
        s.tick();
        assertTrue(!s.isPressed(LEFT_KEYS) && s.isKeyDown(LEFT_KEYS) && !s.isReleased(LEFT_KEYS));
        s.keyReleased(52);
        s.tick();
        assertTrue(!s.isPressed(LEFT_KEYS) && !s.isKeyDown(LEFT_KEYS) && s.isReleased(LEFT_KEYS));
        s.tick();
        assertFalse(s.isReleased(LEFT_KEYS));
        // Once the screen is inactive, a press of -5 followed by a tick must set neither pressed
        // nor down.
        s.setActive(false);
        s.keyPressed(-5);
        s.tick();
        assertFalse(s.isPressed(FIRE) || s.isKeyDown(FIRE));
    }

    @Test
    public void digitsStarPoundArrowsAndSoftKeysMapToTheirBits() {
        int[] others = {42, 35, -1, -2, -3, -4, -5, -6, -7};
        BaseScreen s = screen();
        // Bits 0 to 9 are codes 48 to 57, and bits 10 to 18 come from others, so bit 16 is -5.
        // Each key is released and ticked before the next one, so no bit carries over.
        for (int bit = 0; bit <= 18; bit++) {
            int code = bit < 10 ? 48 + bit : others[bit - 10];
            s.keyPressed(code);
            s.tick();
            // 0x7FFFF covers all 19 bits, so each code must set its own bit and no other.
            assertTrue("code " + code, s.isPressed(1 << bit) && !s.isPressed(0x7FFFF & ~(1 << bit)));
            s.keyReleased(code);
            s.tick();
        }
    }
}
