/*
 * Tests paid offers and online features: activation, gold top-up, an SMS car, saving only in the
 * full version, ranking download and score upload. compat.Connector.setPaid decides whether an SMS
 * send succeeds, and Engine.platform.deliver and setLogin feed platform answers by hand. Each
 * method named with AfterRestart has no @Test; Harness runs it in a second MIDlet on the same
 * record store to check what the first run saved.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.tencent.mbox.MBoxRecord;

import unnamed.Paddle;

public class PurchaseTest extends Harness {

    /** The text of the open message box, null when none is open. */
    static String dialog() throws Exception {
        // Joins the private dialogLines by reflection with single spaces and trims the result;
        // returns null when no box is open.
        if (!scene().isDialogActive()) return null;
        Field lines = Engine.class.getDeclaredField("dialogLines");
        lines.setAccessible(true);
        StringBuilder text = new StringBuilder();
        for (String line : (String[]) lines.get(scene())) text.append(line).append(' ');
        return text.toString().trim();
    }

    /** Frames until the SMS sender's thread has answered. */
    static void waitSms() throws Exception {
        // Gives up to 400 rounds of 5 ms plus a frame, and returns as soon as the box no longer
        // shows the sending text.
        for (int i = 0; i < 400 && "Отправка SMS...".equals(dialog()); i++) {
            Thread.sleep(5);
            frame();
        }
    }

    /** Confirms the open offer (yes) and waits for the answer. */
    static String confirmOffer() throws Exception {
        press(FIRE);
        waitSms();
        return dialog();
    }

    /** A finished tutorial with car 0 owned, from the main menu through the world map into the garage. */
    static void toGarage(int gold) throws Exception {
        // The save fields are set before the two FIRE taps, which lead from the main menu through
        // the world map into the garage (state 7).
        SaveData save = SaveData.getInstance();
        save.tutorialDone = true;
        save.tutorialStep = 22;
        save.stats[0][0] = 1;
        save.gold = gold;
        press(FIRE);
        press(FIRE);
        assertEquals(7, Engine.state);
    }

    /** In the garage on car 0: the race choice opens the activation offer, paid by the test. */
    static void activate() throws Exception {
        // Payment is allowed only while confirming and switched off afterwards, so later offers
        // fail unless the test enables it again; the last FIRE closes the success box.
        press(FIRE);
        compat.Connector.setPaid(true);
        assertEquals("Покупка выполнена!", confirmOffer());
        compat.Connector.setPaid(false);
        press(FIRE);
    }

    static void selectCar(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    /**
     * True when st6 in the carousel's first child is visible; it is false before activation and
     * true after the restart that follows it.
     */
    static boolean sevenItemMenu() {
        return ((Paddle) group("mainmenu").getWidget("gl0")).getChild(0).getWidget("st6").isVisible();
    }

    /**
     * listRecordStores may return null when no record store exists, which counts as not stored.
     */
    static boolean stored(String name) {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    public void activationRefusedUnpaidAndGrantedWhenPaid() throws Throwable {
        if (outside()) return;
        toMainMenu();
        assertFalse(sevenItemMenu());
        toGarage(0);
        // Unpaid, the offer fails with a send error and a logged "not sent: unpaid". Closing the
        // box returns to the garage with musicMode still 0; only a paid activate sets it to 1.
        press(FIRE);
        assertEquals(9, Engine.state);
        assertTrue(dialog().startsWith("Открыть полную версию игры?"));
        assertEquals("Ошибка отправки!", confirmOffer());
        assertTrue(log.toString().contains("not sent: unpaid"));
        press(FIRE);
        assertEquals(7, Engine.state);
        assertEquals(0, game.musicMode);
        assertEquals(9, game.getState());
        activate();
        assertEquals(7, Engine.state);
        assertEquals(1, game.musicMode);
    }

    /**
     * Runs in the second MIDlet: musicMode 1 and the seven-item menu show that the activation was
     * saved.
     */
    void activationRefusedUnpaidAndGrantedWhenPaidAfterRestart() throws Throwable {
        if (outside()) return;
        toMainMenu();
        assertEquals(1, game.musicMode);
        assertTrue(sevenItemMenu());
    }

    @Test
    public void careerSavedOnlyInFullVersionAndSurvivesRestart() throws Throwable {
        if (outside()) return;
        toMainMenu();
        // RIGHT, then FIRE into settings, then DOWN and FIRE, turn the second option on
        // (settings[1] 1). SOFT_RIGHT and LEFT return to item 0.
        press(RIGHT);
        frames(10);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(1, game.settings[1]);
        press(SOFT_RIGHT);
        press(LEFT);
        frames(10);
        SaveData.getInstance().unlockedLevel = 3;
        toGarage(300000);
        // Buying car 1 sets stats[1][0] to 1, but before activation no "pfs2_driver" store is
        // written; it appears right after activate.
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(1, SaveData.getInstance().stats[1][0]);
        press(FIRE);
        assertFalse(stored("pfs2_driver"));
        activate();
        assertTrue(stored("pfs2_driver"));
        // KEY0 opens state 8, where FIRE sets stats[1][1] to 1 before SOFT_RIGHT returns to the
        // garage.
        press(KEY0);
        assertEquals(8, Engine.state);
        press(FIRE);
        assertEquals(1, SaveData.getInstance().stats[1][1]);
        press(SOFT_RIGHT);
        assertEquals(7, Engine.state);
    }

    /**
     * Everything set or bought before the restart must come back from the record store, and gold
     * must lie strictly between 0 and 80000.
     */
    void careerSavedOnlyInFullVersionAndSurvivesRestartAfterRestart() throws Throwable {
        if (outside()) return;
        toMainMenu();
        SaveData save = SaveData.getInstance();
        assertEquals(1, game.musicMode);
        assertEquals(1, game.settings[1]);
        assertEquals(1, save.stats[1][0]);
        assertEquals(1, save.stats[1][1]);
        assertTrue(save.gold > 0 && save.gold < 80000);
        assertEquals(3, save.unlockedLevel);
        assertEquals(22, save.tutorialStep);
        assertTrue(save.tutorialDone);
    }

    @Test
    public void goldAndSmsCarOffersRefusedUnpaidAndGrantedWhenPaid() throws Throwable {
        if (outside()) return;
        toMainMenu();
        toGarage(0);
        SaveData save = SaveData.getInstance();
        // LEFT selects a car that answers FIRE with a box; RIGHT moves back to car 0 and
        // activates.
        press(LEFT);
        press(FIRE);
        assertEquals("Не вкл.", dialog());
        press(FIRE);
        press(RIGHT);
        activate();
        // With 0 gold the next car reports a lack of money, then offers a top-up (state 10).
        // Unpaid leaves gold at 0; paid sets it to exactly 1000000.
        press(RIGHT);
        press(FIRE);
        assertEquals("Не хватает денег!", dialog());
        press(FIRE);
        assertEquals(10, Engine.state);
        assertTrue(dialog().startsWith("Пополнить счёт"));
        assertEquals("Ошибка отправки!", confirmOffer());
        press(FIRE);
        assertEquals(7, Engine.state);
        assertEquals(0, save.gold);
        press(FIRE);
        press(FIRE);
        compat.Connector.setPaid(true);
        assertEquals("Покупка выполнена!", confirmOffer());
        compat.Connector.setPaid(false);
        press(FIRE);
        assertEquals(1000000, save.gold);
        // Two LEFT taps select the SMS car, state 11. Unpaid leaves stats[26][0] at 0; paid sets
        // it to 1 and puts its name in the garage text.
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(11, Engine.state);
        assertEquals("Ошибка отправки!", confirmOffer());
        press(FIRE);
        assertEquals(0, save.stats[26][0]);
        press(FIRE);
        compat.Connector.setPaid(true);
        assertEquals("Покупка выполнена!", confirmOffer());
        press(FIRE);
        assertEquals(7, Engine.state);
        assertEquals(1, save.stats[26][0]);
        assertEquals("HEAVEN X", group("garage").getWidget("ta0").getText());
    }

    void goldAndSmsCarOffersRefusedUnpaidAndGrantedWhenPaidAfterRestart() throws Throwable {
        if (outside()) return;
        toMainMenu();
        assertEquals(1000000, SaveData.getInstance().gold);
        assertEquals(1, SaveData.getInstance().stats[26][0]);
    }

    @Test
    public void rankingWaitsFailsThenDrawsDeliveredAnswer() throws Throwable {
        if (outside()) return;
        toMainMenu();
        toGarage(0);
        activate();
        // Two SOFT_RIGHT taps leave the garage, and FIRE, RIGHT, FIRE reach the ranking (state
        // 15). Its loading box shows a wait text, then an error text after 500 frames without an
        // answer.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(FIRE);
        press(RIGHT);
        frames(10);
        press(FIRE);
        assertEquals(15, Engine.state);
        assertTrue(visible("scorerank"));
        assertTrue(visible("loading"));
        assertEquals("Подождите...", group("loading").getWidget("ta0").getText());
        frames(500);
        assertEquals("Ошибка!", group("loading").getWidget("ta0").getText());
        // A late answer with code 2002 is still accepted: the string is stored unchanged in
        // Engine.rankData, the loading box hides, and after a frame rankCount reads 4.
        Engine.platform.deliver(2002, "900|Ann|#|700|Bob|#|");
        assertEquals("900|Ann|#|700|Bob|#|", Engine.rankData);
        assertFalse(visible("loading"));
        frame();
        Field rows = GameController.class.getDeclaredField("rankCount");
        rows.setAccessible(true);
        assertEquals(4, rows.get(scene()));
        press(SOFT_LEFT);
        assertTrue(log.get(log.size() - 1).contains("community screen 1,10"));
    }

    @Test
    public void wonRaceUploadsScoreAfterSignInAndPaysBonus() throws Throwable {
        if (outside()) return;
        toMainMenu();
        toGarage(0);
        activate();
        // Forces raceMode 0 and waits up to 1000 frames for a RaceScene in state 7, then ends it
        // as won through raceResult 1 and exitState 8. The upload screen (state 14) follows.
        scene().raceMode = 0; // the map's random tier: a lap race, which every car may drive
        press(FIRE);
        for (int i = 0; i < 1000 && !(scene() instanceof RaceScene && Engine.state == 7); i++) frame();
        assertTrue(scene() instanceof RaceScene);
        scene().raceResult = 1;
        scene().exitState((byte) 8);
        for (int i = 0; i < 100 && Engine.state == 8; i++) frame();
        assertEquals(14, Engine.state);
        assertTrue(visible("upload"));
        int gold = SaveData.getInstance().gold;
        // Without a login FIRE shows a sign-in prompt; RIGHT and FIRE close it, and only after
        // setLogin does FIRE start loading.
        press(FIRE);
        assertTrue(dialog().startsWith("Вы не вошли в систему"));
        press(RIGHT);
        press(FIRE);
        Engine.platform.setLogin(true);
        press(FIRE);
        assertTrue(visible("loading"));
        MBoxRecord record = new MBoxRecord();
        record.score = 50;
        // The record delivered under 1001 holds score 50, yet the upload text shows 60. After
        // FIRE, the 1002 answer pays a 10000 bonus, and the log holds exactly one upload line.
        Engine.platform.deliver(1001, record);
        frame();
        assertEquals(15, Engine.state);
        assertEquals("Очки: 60\\Загрузить рекорды?", group("upload").getWidget("ta0").getText());
        press(FIRE);
        Engine.platform.deliver(1002, null);
        frame();
        assertEquals("Премия 10.000 $ !", dialog());
        assertEquals(gold + 10000, SaveData.getInstance().gold);
        press(FIRE);
        int uploads = 0;
        for (String line : log) if (line.contains("upload of score 60")) uploads++;
        assertEquals(1, uploads);
    }
}
