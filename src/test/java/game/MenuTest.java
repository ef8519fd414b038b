/*
 * Tests the main menu inside the emulated MIDlet: sliding the carousel and the screens behind its
 * items. These cover settings (music level cycle and a second toggle), three help pages, about,
 * the more-games request, the exit box, and pausing through hideNotify. The helpers slide the
 * carousel by taps, read widget text, and read GameScreen's private player field by reflection to
 * check playback.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Paddle;

public class MenuTest extends Harness {
    static Paddle menu() {
        return (Paddle) group("mainmenu").getWidget("gl0");
    }

    /** Slides the main menu to item pos (each step is one tap and the slide's frames). */
    static void slideTo(int pos) throws Exception {
        // Each pass taps one item toward pos, then gives eight frames so the slide settles before
        // the next getPosition.
        while (menu().getPosition() != pos) {
            press(menu().getPosition() < pos ? RIGHT : LEFT);
            frames(8);
        }
    }

    static String text(String group, String widget) {
        return group(group).getWidget(widget).getText();
    }

    /** The state of the music player (Player.STARTED etc.), null when there is none. */
    static Integer music() throws Exception {
        // Reads the private player field by reflection; a null field yields null, which the
        // settings test expects once music is off.
        Field f = GameScreen.class.getDeclaredField("player");
        f.setAccessible(true);
        Player p = (Player) f.get(game);
        return p == null ? null : Integer.valueOf(p.getState());
    }

    @Test
    public void mainMenuSlidesThroughSixItemsAndLeftSoftOpensTheOneShown() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // Six RIGHT taps: the position stops at 5 on the sixth, and child 0 shifts 155 pixels left
        // per item, so item 3 is at -465.
        for (int i = 1; i <= 6; i++) {
            press(RIGHT);
            frames(8);
            assertEquals(Math.min(i, 5), menu().getPosition());
            assertEquals(-155 * Math.min(i, 5), menu().getChild(0).getPosX());
        }
        slideTo(3);
        assertEquals(-465, menu().getChild(0).getPosX());
        // SOFT_LEFT opens the item in view; at item 3 that is the about screen (state 5), and the
        // main menu group is hidden.
        press(SOFT_LEFT);
        assertEquals("about", 5, Engine.state);
        assertFalse(visible("mainmenu"));
    }

    @Test
    public void settingsCycleMusicOffToLoudAndToggleTheOption() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // Item 1 opens settings, Engine.state 3, with the music row selected.
        slideTo(1);
        press(FIRE);
        assertEquals(3, Engine.state);
        assertTrue(visible("config"));
        assertEquals("Музыка", text("config", "st2"));
        assertEquals("Выкл.", text("config", "st4"));
        String[] levels = {"Тихо", "Средне", "Громко"};
        // Each FIRE raises settings[0] from 0 to 1, 2, then 3, with the matching label and a
        // started player. The fourth FIRE wraps it to 0 and leaves no player.
        for (int i = 0; i < 3; i++) {
            press(FIRE);
            assertEquals(i + 1, game.settings[0]);
            assertEquals(levels[i], text("config", "st4"));
            assertEquals(Player.STARTED, music().intValue());
        }
        press(FIRE);
        assertEquals(0, game.settings[0]);
        assertEquals("Выкл.", text("config", "st4"));
        assertNull(music());
        // DOWN selects the second row (st5); FIRE sets settings[1] to 1 without touching
        // settings[0].
        press(DOWN);
        assertEquals("Вкл.", text("config", "st5"));
        press(FIRE);
        assertEquals(1, game.settings[1]);
        assertEquals("Выкл.", text("config", "st5"));
        assertEquals("music untouched", 0, game.settings[0]);
        // SOFT_RIGHT returns to state 2 at once, but the main menu shows only after one more
        // frame, still at the item it left from.
        press(SOFT_RIGHT);
        assertEquals(2, Engine.state);
        assertFalse(visible("config"));
        frame();
        assertTrue(visible("mainmenu"));
        assertEquals(1, menu().getPosition());
    }

    @Test
    public void helpTurnsThreePagesAndAboutShowsTheCredits() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // Item 2 opens help (state 4), whose page counter reads "< n/3 >".
        slideTo(2);
        press(FIRE);
        assertEquals(4, Engine.state);
        assertEquals("< 1/3 >", text("help", "st4"));
        assertTrue(text("help", "ta0").startsWith("Управление:"));
        press(RIGHT);
        assertEquals("< 2/3 >", text("help", "st4"));
        assertTrue(text("help", "ta0").startsWith("Режимы:"));
        // Two RIGHT taps from page 2 both end on page 3, so paging stops at the last page instead
        // of wrapping.
        press(RIGHT);
        press(RIGHT);
        assertEquals("< 3/3 >", text("help", "st4"));
        assertTrue(text("help", "ta0").startsWith("Деньги"));
        press(LEFT);
        assertEquals("< 2/3 >", text("help", "st4"));
        press(SOFT_RIGHT);
        frame();
        assertEquals(2, Engine.state);
        assertFalse(visible("help"));
        assertEquals(2, menu().getPosition());
        // Item 3 reuses the help group with the page counter hidden.
        slideTo(3);
        press(FIRE);
        assertEquals(5, Engine.state);
        assertTrue(visible("help"));
        assertFalse("no page counter", group("help").getWidget("st4").isVisible());
        assertTrue(text("help", "ta0").startsWith("Игра: Speed Heaven"));
        press(SOFT_RIGHT);
        frame();
        assertEquals(2, Engine.state);
        assertEquals(3, menu().getPosition());
    }

    @Test
    public void moreGamesOpensTheInfoUrlOfTheJad() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // Item 4 makes a platformRequest, which Harness records in requestedUrls; the URL comes
        // from the JAD properties and the menu stays in state 2.
        slideTo(4);
        press(FIRE);
        assertEquals("[http://localhost/]", requestedUrls.toString());
        assertEquals(2, Engine.state);
    }

    @Test
    public void exitBoxNoReturnsToMenuAndYesEndsTheMidlet() throws Throwable {
        if (outside()) return;
        toMainMenu();
        slideTo(5);
        press(FIRE);
        assertTrue(scene().isDialogActive());
        assertTrue("cursor starts on yes", scene().isConfirmed());
        press(LEFT);
        frames(8);
        assertEquals("the menu stays put under the box", 5, menu().getPosition());
        press(RIGHT);
        assertFalse(scene().isConfirmed());
        press(FIRE);
        assertFalse(scene().isDialogActive());
        assertEquals(9, game.getState());
        assertEquals(2, Engine.state);
        // FIRE reopens the box, LEFT moves to yes, and FIRE ends the game (state 1).
        // notifyDestroyed is logged from another thread, so the log is polled up to 100 times at
        // 10 ms.
        press(FIRE);
        press(LEFT);
        assertTrue(scene().isConfirmed());
        press(FIRE);
        assertEquals(1, game.getState());
        for (int i = 0; i < 100 && !log.contains("notifyDestroyed"); i++) Thread.sleep(10);
        assertTrue(log.contains("notifyDestroyed"));
    }

    @Test
    public void hidingTheCanvasPausesAndRightSoftResumesWithoutReachingTheMenu() throws Throwable {
        if (outside()) return;
        toMainMenu();
        slideTo(1);
        press(FIRE);
        // Pauses while settings are open; the FIRE pressed in the pause changes neither the state
        // nor settings[0].
        canvas.hideNotify();
        frame();
        assertEquals(2, game.getState());
        press(FIRE);
        assertEquals("still paused", 2, game.getState());
        press(SOFT_RIGHT);
        assertEquals(9, game.getState());
        frames(2);
        assertEquals("still in settings", 3, Engine.state);
        assertTrue(visible("config"));
        assertEquals("the fire pressed in the pause did nothing", 0, game.settings[0]);
    }
}
