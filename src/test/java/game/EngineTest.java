/*
 * Runs inside the emulated MIDlet through Harness: each test first calls outside(), which boots
 * the MIDlet and runs the same method again there, and then drives the game with key taps and
 * rendered frames. The tests cover several behaviours: a right key held across a pause is cleared
 * on resume, message boxes react to LEFT, RIGHT and FIRE, and menu layouts share one cached header
 * group. The last test builds Tile objects directly and never calls outside().
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Paddle;
import unnamed.ResourceCache;
import unnamed.Vector3;
import unnamed.VectorMath;
import unnamed.WidgetGroup;

public class EngineTest extends Harness {
    /**
     * Mask passed to isKeyDown on both the carousel and the scene; the first test expects it set
     * while RIGHT is held and cleared after resuming.
     */
    private static final int RIGHT_KEYS = 32832;

    private static Paddle carousel() {
        return (Paddle) group("mainmenu").getWidget("gl0");
    }

    /**
     * A tap followed by ten frames, so the carousel slide has finished before its position is
     * read.
     */
    private static void step(int key) throws InterruptedException {
        press(key);
        frames(10);
    }

    @Test
    public void heldKeyStepsMenuOnceAndResumeAfterCallDropsIt() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // Pressed but not released, so the key stays held through the twenty frames, yet the
        // carousel moves only one item.
        canvas.keyPressed(RIGHT);
        frames(20);
        assertEquals(1, carousel().getPosition());
        assertTrue(carousel().isKeyDown(RIGHT_KEYS));
        // After one frame the game state is 2 (paused). SOFT_RIGHT brings it back to 9 with the
        // held-key flag cleared in both scene and carousel, so the release and the new tap move
        // exactly one item further, to 2.
        canvas.hideNotify();
        frame();
        assertEquals(2, game.getState());
        press(SOFT_RIGHT);
        assertEquals(9, game.getState());
        assertFalse(scene().isKeyDown(RIGHT_KEYS) || carousel().isKeyDown(RIGHT_KEYS));
        canvas.keyReleased(RIGHT);
        step(RIGHT);
        assertEquals(2, carousel().getPosition());
    }

    @Test
    public void okBoxNeverConfirmsAndYesNoCursorFollowsLeftRight() throws Throwable {
        if (outside()) return;
        toMainMenu();
        Engine menu = scene();
        // A box of type 0 has no yes/no choice: LEFT does not set isConfirmed, and FIRE only
        // closes it, leaving game state 9.
        menu.showMessage("OK", (byte) 0);
        press(LEFT);
        assertFalse(menu.isConfirmed());
        press(FIRE);
        assertFalse(menu.isDialogActive());
        assertEquals(9, game.getState());
        // Item 5 opens a yes/no box with the cursor on yes; while it is open LEFT and RIGHT move
        // the cursor, not the carousel.
        for (int i = 0; i < 5; i++) step(RIGHT);
        assertEquals(5, carousel().getPosition());
        press(FIRE);
        assertTrue(menu.isDialogActive());
        assertTrue(menu.isConfirmed());
        press(RIGHT);
        assertFalse(menu.isConfirmed());
        assertEquals(5, carousel().getPosition());
        press(LEFT);
        assertTrue(menu.isConfirmed());
        // Choosing no closes the box with Engine.state still 2, and the carousel takes keys again:
        // LEFT moves it from 5 to 4.
        press(RIGHT);
        press(FIRE);
        assertFalse(menu.isDialogActive());
        assertEquals(9, game.getState());
        assertEquals(2, Engine.state);
        step(LEFT);
        assertEquals(4, carousel().getPosition());
    }

    @Test
    public void menuLayoutsShareTheCachedGoldHeader() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // The cache, the scene's group lookup and child 0 of "st30" in both the mainmenu and world
        // layouts must be one instance, hence assertSame.
        WidgetGroup header = ResourceCache.getInstance().getGroup("g0");
        assertSame(header, group("g0"));
        assertSame(header, group("mainmenu").getWidget("st30").getChild(0));
        assertSame(header, group("world").getWidget("st30").getChild(0));
    }

    @Test
    public void straightTilesHoldTheirRoadAxisInEveryDirection() {
        // Heading in degrees for tile types 1 to 6, 60 apart. Points 30 units along the axis (sin,
        // cos) from the centre must be inside, and points 40 units across it (cos, -sin) must be
        // outside; for type 4, heading 0 gives (c.x, c.z±30) inside and (c.x±40, c.z) outside.
        int[] heading = {180, 120, 60, 0, 300, 240};
        for (int type = 1; type <= 6; type++) {
            Tile tile = new Tile(type);
            tile.place(2, 1);
            Vector3 c = tile.node.position;
            float dx = VectorMath.sinDegrees(heading[type - 1]), dz = VectorMath.cosDegrees(heading[type - 1]);
            for (int s = -1; s <= 1; s += 2) {
                assertTrue("type " + type, tile.isInside(new Vector3(c.x + s * 30 * dx, 0, c.z + s * 30 * dz)));
                assertFalse("type " + type, tile.isInside(new Vector3(c.x + s * 40 * dz, 0, c.z - s * 40 * dx)));
            }
        }
    }
}
