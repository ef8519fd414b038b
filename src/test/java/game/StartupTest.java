/*
 * Drives a full boot through the Harness helpers (frame, press, frames, visible) and checks the
 * game states in order: 8 splash, 7 intro, 5 caution, 6 sound prompt, 10 loading and 9, then
 * Engine.state 1 for the cover and 2 for the main menu. Along the way it renders the loading
 * screen into an off-screen image and uses pixels() to check that text is drawn. At the end it
 * scans every log line written since the boot began.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest extends Harness {
    /** Counts the lit (not black) pixels in rows y0..y1 of the image. */
    static int pixels(Image img, int y0, int y1) {
        // Row width is fixed at 240, so the image must be at least 240 wide, like the 240x320 one
        // used below; rows y0 to y1 are both included.
        int[] row = new int[240];
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            img.getRGB(row, 0, 240, 0, y, 240, 1);
            // The alpha byte is masked off, so only the RGB part decides whether a pixel counts as
            // lit.
            for (int i = 0; i < 240; i++) if ((row[i] & 0xffffff) != 0) n++;
        }
        return n;
    }

    @Test
    public void bootGoesFromSplashThroughSoundPromptAndLoadingToMainMenu() throws Throwable {
        // When outside() holds, the test returns at once and passes without checking anything.
        if (outside()) return;
        // The current log size marks where this boot's lines start, so the final check only reads
        // lines added after this point.
        int from = log.size();
        frame();
        assertEquals("splash", 8, game.getState());
        while (game.getState() == 8) frame();
        assertEquals("intro", 7, game.getState());
        // KEY0 during the intro must leave it unchanged; the intro ends only by running out of
        // frames.
        press(KEY0);
        assertEquals("the intro ignores keys", 7, game.getState());
        while (game.getState() == 7) frame();
        assertEquals("caution", 5, game.getState());
        press(SOFT_LEFT);
        assertEquals("only key 0 leaves the caution screen", 5, game.getState());
        press(KEY0);
        assertEquals("sound prompt", 6, game.getState());
        // Keys go straight to the canvas instead of through press(), and they take effect on the
        // next render(66, ...), which leaves the prompt for loading with settings[0] set to 1.
        canvas.keyPressed(SOFT_LEFT);
        canvas.keyReleased(SOFT_LEFT);
        Image img = Image.createImage(240, 320);
        game.render(66, img.getGraphics());
        assertEquals("left soft = music on, loading starts", 10, game.getState());
        assertEquals(1, game.settings[0]);
        // A second render draws the loading screen onto the image, so the tip must light pixels in
        // rows 150 to 175 and the percentage in rows 290 to 309.
        game.render(66, img.getGraphics());
        assertTrue("the tip is written", pixels(img, 150, 175) > 0);
        assertTrue("the percentage is written", pixels(img, 290, 309) > 0);
        frame();
        assertEquals(9, game.getState());
        assertEquals("cover", 1, Engine.state);
        // FIRE must not leave the cover; KEY0 followed by two frames must reach Engine.state 2
        // with the main menu shown and its music playing.
        press(FIRE);
        assertEquals("the cover waits for key 0", 1, Engine.state);
        press(KEY0);
        frames(2);
        assertEquals(2, Engine.state);
        assertTrue(visible("mainmenu"));
        assertNotNull("the menu music plays", MenuTest.music());
        // Each line is used as the failure message, so a "MIDlet caught" line logged during the
        // boot is shown when it fails the test.
        for (String line : log.subList(from, log.size())) assertFalse(line, line.indexOf("MIDlet caught") >= 0);
    }
}
