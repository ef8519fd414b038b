/*
 * Drives races in the emulated MIDlet: the tutorial lap race from intro to map, a duel, the pause
 * menu, the nitro offer and a police chase. hold keeps at most one key down across frames,
 * releasing the previous key first. drive is a small autopilot that steers toward the midpoint of
 * the next two tiles' targets and fires nitro when the meter allows. Engine.state tracks race
 * phases, with 7 for driving and 8 for the result.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Vector3;
import unnamed.VectorMath;

public class RaceTest extends Harness {
    /**
     * Key currently held by hold, 0 when none.
     */
    private static int held;

    /**
     * Holding the same key again does nothing, so no second keyPressed is sent; 0 releases the
     * held key.
     */
    private static void hold(int key) {
        if (held == key) return;
        if (held != 0) canvas.keyReleased(held);
        if (key != 0) canvas.keyPressed(key);
        held = key;
    }

    /** Waits for the race's driving state (7) of a new RaceScene. */
    private static RaceScene race() throws InterruptedException {
        while (!(scene() instanceof RaceScene) || Engine.state != 7) frame();
        return (RaceScene) scene();
    }

    /** One frame of a player steering at the road ahead with left/right and firing nitro when the meter allows. */
    private static void drive(RaceScene r) throws InterruptedException {
        frame();
        // Once the race leaves state 7 the autopilot lets go of every key.
        if (Engine.state != 7) { hold(0); return; }
        Vehicle c = r.car;
        // The aim is the midpoint of the targets of previousTile and its own previousTile, taken
        // relative to the car's anchor.
        Tile next = c.getCurrentNode().previousTile;
        Vector3 to = VectorMath.subtract(VectorMath.scale(VectorMath.add(next.getTarget(), next.previousTile.getTarget()), 0.5F), c.getAnchor());
        // The y component of heading × aim tells the side, with negative steering RIGHT. A dot
        // above 0.98 (about 11.5 degrees) holds no key.
        float side = VectorMath.cross(c.getHeading(), to).y;
        to.normalize();
        hold(to.dot(c.getHeading()) > 0.98F ? 0 : side < 0 ? RIGHT : LEFT);
        // A FIRE tap when nitro reaches 60000 and the car's state is not 7.
        if (c.nitro >= 60000 && c.getState() != 7) { canvas.keyPressed(FIRE); canvas.keyReleased(FIRE); }
    }

    @Test
    public void tutorialLapRaceRunsIntroCountdownLapsResultRankAndMap() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // From the main menu FIRE starts the tutorial race: raceMode 0 with five rivals. Within
        // five frames of state 1 the camera moves more than one unit.
        press(FIRE);
        while (!(scene() instanceof RaceScene)) frame();
        RaceScene r = (RaceScene) scene();
        assertEquals(0, r.raceMode);
        assertEquals(5, r.rivals.length);
        frames(3);
        assertEquals(1, Engine.state);
        Vector3 eye = r.camera.position.copy();
        frames(5);
        assertTrue(VectorMath.subtract(eye, r.camera.position).length() > 1);
        while (Engine.state == 1) frame();
        assertEquals(2, Engine.state);
        assertTrue(group("movie").getWidget("st2").isVisible());
        race();
        assertTrue(visible("match") && !visible("movie"));
        assertTrue(group("match").getWidget("st12").isVisible());
        // After 150 autopilot frames the car moves and holds nitro; KEY0 with no key held must not
        // raise progress.
        for (int i = 0; i < 150; i++) drive(r);
        assertTrue(r.car.getDisplaySpeed() > 0 && r.car.progress > 2);
        assertTrue(r.car.nitro > 0);
        hold(0);
        short before = r.car.progress;
        press(KEY0);
        assertTrue(r.car.progress <= before);
        int bannerSeen = 0, rank = -1;
        // Drives to the end while counting frames with banner st12 shown. raceResult is 1 when the
        // car finished first (rank 0), else 2, and st15 shows only on a win.
        while (Engine.state == 7) {
            drive(r);
            if (group("match").getWidget("st12").isVisible()) bannerSeen++;
        }
        assertTrue(bannerSeen > 0);
        assertEquals(8, Engine.state);
        assertTrue(group("match").getWidget("st10").isVisible());
        assertEquals(r.car.rank == 0 ? 1 : 2, r.raceResult);
        assertEquals(r.raceResult == 1, group("match").getWidget("st15").isVisible());
        assertTrue(r.car.progress >= 54);
        while (Engine.state == 8) frame();
        assertEquals(9, Engine.state);
        assertTrue(visible("rank"));
        while (scene() == r) frame();
        frames(3);
        assertEquals(6, Engine.state);
    }

    @Test
    public void duelIsWonByLeadingTenSecondsAndUnlocksTheNextTrack() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // tutorialStep 24 sets up a duel against one rival.
        SaveData.getInstance().tutorialStep = 24;
        frames(3);
        press(FIRE);
        while (!(scene() instanceof RaceScene) || Engine.state != 3) frame();
        // In state 3 the rival's speed rises by 66 × 36 / 1000 = 2.376 per 66 ms frame.
        RacingCar rival = ((RaceScene) scene()).rivals[0];
        float start = rival.speed;
        frame();
        assertEquals(start + 66 * 36 / 1000F, rival.speed, 0.001F);
        RaceScene r = race();
        assertEquals(1, r.raceMode);
        assertEquals(1, r.rivals.length);
        int gold = SaveData.getInstance().gold;
        while (Engine.state == 7) drive(r);
        assertEquals(1, r.raceResult);
        assertTrue(group("match").getWidget("st15").isVisible());
        assertTrue(SaveData.getInstance().gold > gold);
        while (scene() == r) frame();
        frames(3);
        assertEquals(1, SaveData.getInstance().unlockedLevel);
    }

    @Test
    public void pauseMenuResumesSetsHelpsRestartsAndAsksBeforeTheMap() throws Throwable {
        if (outside()) return;
        toMainMenu();
        press(FIRE);
        RaceScene r = race();
        // SOFT_LEFT pauses (state 10) and FIRE resumes. Pause item 2 opens settings (state 11);
        // its FIRE changes the music setting, and SOFT_RIGHT returns with selectedIndex still 2.
        press(SOFT_LEFT);
        assertEquals(10, Engine.state);
        assertTrue(visible("pause") && !visible("match"));
        press(FIRE);
        assertEquals(7, Engine.state);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(11, Engine.state);
        assertTrue(visible("config"));
        byte music = GameScreen.getInstance().settings[0];
        press(FIRE);
        assertTrue(music != GameScreen.getInstance().settings[0]);
        press(SOFT_RIGHT);
        assertEquals(10, Engine.state);
        assertEquals(2, r.selectedIndex);
        // Item 3 opens help, which pages like the menu's; item 4 asks first, and choosing no keeps
        // the pause. Three UP taps then reach item 1, whose FIRE builds a new RaceScene.
        press(DOWN);
        press(FIRE);
        assertTrue(visible("help"));
        press(RIGHT);
        assertEquals("< 2/3 >", group("help").getWidget("st4").getText());
        press(SOFT_RIGHT);
        assertEquals(3, r.selectedIndex);
        press(DOWN);
        press(FIRE);
        assertTrue(r.isDialogActive());
        press(RIGHT);
        press(FIRE);
        assertEquals(10, Engine.state);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        RaceScene again = race();
        assertTrue(again != r);
        // Four DOWN taps from the top reach the map item; two FIRE taps open its box and confirm,
        // so the scene becomes a GameController.
        press(SOFT_LEFT);
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE);
        press(FIRE);
        while (scene() == again) frame();
        frames(3);
        assertTrue(scene() instanceof GameController);
    }

    @Test
    public void nitroOfferFailsUnpaidAndFillsNitroWhenPaid() throws Throwable {
        if (outside()) return;
        toMainMenu();
        press(FIRE);
        RaceScene r = race();
        // SOFT_RIGHT while driving opens the nitro offer (state 12). Unpaid, it fails and leaves
        // the car unslowed.
        press(SOFT_RIGHT);
        assertEquals(12, Engine.state);
        assertTrue(r.isDialogActive());
        press(FIRE);
        PurchaseTest.waitSms();
        assertEquals("Ошибка отправки!", PurchaseTest.dialog());
        press(FIRE);
        assertEquals(7, Engine.state);
        assertFalse(r.car.slowed);
        // Paid, the offer is waited on until slowed is set. Two frames later nitro is 180000, and
        // SOFT_RIGHT no longer opens the offer.
        compat.Connector.setPaid(true);
        press(SOFT_RIGHT);
        press(FIRE);
        while (Engine.state == 12 && !r.car.slowed) frame();
        press(FIRE);
        assertEquals(7, Engine.state);
        assertTrue(r.car.slowed);
        frames(2);
        assertEquals(180000, r.car.nitro);
        press(SOFT_RIGHT);
        assertEquals(7, Engine.state);
    }

    @Test
    public void policeChaseNeedsAPlainCarAndItsParkedPoliceComesOutAndCatchesABrakingPlayer() throws Throwable {
        if (outside()) return;
        toMainMenu();
        SaveData save = SaveData.getInstance();
        // tutorialStep 26 sets up the chase, with cars 5 and 6 owned and car 6 current. The first
        // LEFT and FIRE give a box in the garage; FIRE, RIGHT, FIRE then start the race with
        // raceMode 2.
        save.tutorialStep = 26;
        save.currentCar = 6;
        save.stats[5][0] = save.stats[6][0] = 1;
        frames(3);
        press(FIRE);
        PurchaseTest.activate();
        assertEquals(1, game.musicMode);
        press(LEFT);
        press(FIRE);
        assertTrue(scene().isDialogActive() && scene() instanceof GameController && Engine.state == 7);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        while (!(scene() instanceof RaceScene)) frame();
        RaceScene r = (RaceScene) scene();
        assertEquals(2, r.raceMode);
        RacingCar police = r.rivals[0];
        Vector3 parked = police.getAnchor().copy();
        // The police car waits 20 units from its node's target, facing across the road (heading ·
        // direction ≈ 0).
        assertEquals(20, VectorMath.subtract(parked, police.getCurrentNode().getTarget()).length(), 0.1F);
        assertEquals(0, police.getHeading().dot(police.getCurrentNode().getDirection()), 0.01F);
        short start = police.progress;
        boolean countdown = false;
        // Until the result, the parked police either has not moved or is behind the player before
        // driving starts. DOWN is held while driving, and the loop records a countdown shown while
        // the player is second.
        while (Engine.state != 8) {
            frame();
            if (Engine.state < 7) assertTrue(r.car.progress > police.progress || VectorMath.subtract(parked, police.getAnchor()).length() == 0);
            hold(Engine.state == 7 ? DOWN : 0);
            countdown |= r.car.rank == 1 && group("match").getWidget("st9").isVisible();
        }
        hold(0);
        // The police must have advanced more than five steps, and braking must lose: raceResult 2
        // with st10 shown and st15 hidden.
        assertTrue(police.progress > start + 5);
        assertTrue(countdown);
        assertEquals(2, r.raceResult);
        assertTrue(group("match").getWidget("st10").isVisible() && !group("match").getWidget("st15").isVisible());
    }
}
