/*
 * JUnit tests that play the game end to end through Harness key presses and frames. They check
 * save data, the scene and its state, and the text shown in the UI groups. Each test returns early
 * when outside() holds, then starts at the main menu and walks one career flow: the tutorial, the
 * world map, garage purchases or upgrades. The expected prices and gold values are worked out in
 * the asserts from the purchases made.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.GameUtil;

public class CareerTest extends Harness {
    private static final SaveData save() {
        return SaveData.getInstance();
    }

    /** The gold counter g0.st3 as drawn (its digits). */
    private static String goldShown() throws Exception {
        // The private digits field is read so the test checks what the counter draws, not just the
        // saved gold; this catches a counter that was not refreshed.
        Field f = unnamed.UiElement.class.getDeclaredField("digits");
        f.setAccessible(true);
        return (String) f.get(group("g0").getWidget("st3"));
    }

    private static void assertDialog(int textId) {
        // The dialog must be visible and its ta0 must hold exactly text entry textId.
        assertTrue(visible("dialog"));
        assertEquals(GameUtil.getText(textId), MenuTest.text("dialog", "ta0"));
    }

    /** The map shows track index (name, its tier, the reward for that tier) with its marker alone. */
    private static void assertTrack(int index, String name, int rewardFactor) {
        assertEquals(name, MenuTest.text("world", "st14"));
        // The tier is the index at which texts 12, 13, ... match the shown st15. The reward is
        // track[10 + tier] times rewardFactor, which the callers give as 10000 for PINE HILLS and
        // 5000 for the others.
        int tier = 0;
        while (!GameUtil.getText(12 + tier).equals(MenuTest.text("world", "st15"))) tier++;
        short[] track = GameScreen.getInstance().trackData[index];
        assertEquals(GameUtil.getText(9 + tier) + "\\Награда: " + track[10 + tier] * rewardFactor + "$", MenuTest.text("world", "ta0"));
        // Among the unlocked tracks 0..unlockedLevel, only the marker of the chosen one is
        // visible.
        for (int i = 0; i <= save().unlockedLevel; i++) assertEquals(i == index, group("world").getWidget("st" + (i + 2)).getChild(0).getWidget("st1").isVisible());
    }

    /** In a race: pause (left soft), item 4 "back to the map", yes; waits for the map. */
    private static void leaveRace() throws Exception {
        while (Engine.state != 7) frame();
        // Left soft opens the pause menu, four DOWN presses reach item 4, FIRE picks it, and a
        // second FIRE accepts the preselected yes.
        press(SOFT_LEFT);
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE);
        press(FIRE);
        while (!(scene() instanceof GameController)) frame();
        // One more frame so the controller has drawn its first screen.
        frame();
    }

    @Test
    public void tutorialRunsFromFirstRaceThroughGiftPurchaseSecondRaceAndUpgradeStep() throws Throwable {
        if (outside()) return;
        toMainMenu();
        press(FIRE);
        while (!(scene() instanceof RaceScene)) frame();
        // A new career starts at tutorial step 1 in race mode 0 with car 17.
        assertEquals(1, save().tutorialStep);
        assertEquals(0, scene().raceMode);
        assertEquals(17, save().currentCar);
        // Up to 3000 frames; FIRE is pressed whenever the race state reaches 8 or more, which
        // moves the race's end screens along.
        for (int i = 0; i < 3000 && scene() instanceof RaceScene; i++) {
            frame();
            if (scene() instanceof RaceScene && Engine.state >= 8) press(FIRE);
        }
        frame();
        assertEquals(6, Engine.state);
        assertDialog(85);
        press(FIRE);
        assertDialog(86);
        press(FIRE);
        assertDialog(87);
        assertEquals(1500000, save().gold);
        assertEquals("1500000", goldShown());
        press(FIRE);
        assertEquals(7, Engine.state);
        assertEquals("PATROL V6\\Цена: 700000$", MenuTest.text("garage", "ta0"));
        press(FIRE);
        assertEquals("Купить за 700000$?", PurchaseTest.dialog());
        press(FIRE);
        assertEquals("Куплено: PATROL V6!", PurchaseTest.dialog());
        // 1500000 - 700000 = 800000, and stats[5][0] marks car 5 as owned.
        assertEquals("800000", goldShown());
        assertEquals(1, save().stats[5][0]);
        press(FIRE);
        assertDialog(88);
        press(FIRE);
        assertDialog(89);
        press(FIRE);
        while (!(scene() instanceof RaceScene)) frame();
        assertEquals(1, scene().raceMode);
        assertEquals(5, save().currentCar);
        leaveRace();
        assertDialog(117);
        // Setting step 16 directly skips races that this test does not play.
        save().tutorialStep = 16; // stands for the won chase and escape races (steps 9..16)
        press(FIRE);
        press(FIRE);
        assertEquals(7, Engine.state);
        assertDialog(110);
        press(FIRE);
        assertDialog(111);
        press(FIRE);
        // KEY0 opens the upgrade screen (state 8) from the garage.
        press(KEY0);
        assertEquals(8, Engine.state);
        assertDialog(112);
        press(FIRE);
        press(FIRE);
        assertEquals(1, save().stats[5][1]);
        // 800000 - 10000 = 790000, since the first upgrade level costs 100 * 100, as in the price
        // table of the upgrade test.
        assertEquals("790000", goldShown());
        assertDialog(113);
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals(7, Engine.state);
        assertDialog(114);
        assertFalse(save().tutorialDone);
        press(FIRE);
        frame();
        assertTrue(save().tutorialDone);
    }

    @Test
    public void worldMapChoosesUnlockedTracksAndAsksBeforeMainMenu() throws Throwable {
        if (outside()) return;
        toMainMenu();
        press(FIRE);
        while (!(scene() instanceof RaceScene)) frame();
        save().tutorialDone = true;
        save().tutorialStep = 22;
        save().unlockedLevel = 3;
        leaveRace();
        assertEquals(6, Engine.state);
        assertTrue(visible("world"));
        // Buttons st2..st13 stand for the 12 tracks; with unlockedLevel 3, only the first four are
        // visible.
        for (int i = 0; i < 12; i++) assertEquals(i <= 3, group("world").getWidget("st" + (i + 2)).isVisible());
        assertTrack(3, "PINE HILLS", 10000);
        // RIGHT on the last unlocked track stays put, and LEFT past track 0 stays on track 0.
        press(RIGHT);
        assertTrack(3, "PINE HILLS", 10000);
        press(LEFT);
        assertTrack(2, "RED CANYON", 5000);
        for (int i = 0; i < 3; i++) press(LEFT);
        assertTrack(0, "CITY CENTER", 5000);
        // The String and String[] overloads of formatText must give the same text.
        assertEquals(GameUtil.formatText(73, "7"), GameUtil.formatText(73, new String[] {"7"}));
        press(RIGHT);
        // From track 0, RIGHT then FIRE opens the garage for level 1.
        press(FIRE);
        assertEquals(7, Engine.state);
        assertEquals(1, scene().currentLevel);
        press(SOFT_RIGHT);
        assertEquals(6, Engine.state);
        press(SOFT_RIGHT);
        assertEquals("Вернуться в главное меню?", PurchaseTest.dialog());
        // RIGHT moves the choice to no, so FIRE closes the question and stays on the map; next
        // time the preselected yes leads to state 2 and the main menu.
        press(RIGHT);
        press(FIRE);
        assertNull(PurchaseTest.dialog());
        assertEquals(6, Engine.state);
        press(SOFT_RIGHT);
        press(FIRE);
        assertEquals(2, Engine.state);
        frame();
        assertTrue(visible("mainmenu"));
    }

    @Test
    public void garageBrowsesBuysRefusesTooDearAndOffersActivationForOwnedCar() throws Throwable {
        if (outside()) return;
        toMainMenu();
        save().tutorialDone = true;
        save().tutorialStep = 22;
        save().addGold(500000);
        press(FIRE);
        press(FIRE);
        assertEquals(7, Engine.state);
        assertEquals("STREETA 1.6\\Цена: 100000$", MenuTest.text("garage", "ta0"));
        assertTrue(group("garage").getWidget("st2").isVisible());
        press(LEFT);
        // LEFT from the first car wraps to the last one, which can only be bought by SMS.
        assertEquals("HEAVEN X\\Только через SMS", MenuTest.text("garage", "ta0"));
        press(FIRE);
        assertEquals("Не вкл.", PurchaseTest.dialog());
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        assertEquals("MIRA SPORT\\Цена: 220000$", MenuTest.text("garage", "ta0"));
        press(FIRE);
        assertEquals("Купить за 220000$?", PurchaseTest.dialog());
        press(FIRE);
        assertEquals("Куплено: MIRA SPORT!", PurchaseTest.dialog());
        // 500000 - 220000 = 280000, and the owned-car marker st2 is hidden.
        assertEquals(280000, save().gold);
        assertEquals("280000", goldShown());
        assertEquals(1, save().stats[1][0]);
        assertFalse(group("garage").getWidget("st2").isVisible());
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // The next car costs more than 280000, so gold and ownership stay the same.
        assertEquals("Не хватает денег!", PurchaseTest.dialog());
        press(FIRE);
        assertNull(PurchaseTest.dialog());
        assertEquals(280000, save().gold);
        assertEquals(0, save().stats[2][0]);
        press(LEFT);
        assertEquals("MIRA SPORT", MenuTest.text("garage", "ta0"));
        assertEquals("Тюнинг: 0%", MenuTest.text("garage", "st4"));
        // FIRE on an owned car opens the SMS offer in state 9. The harness's sender refuses it, so
        // the failure box is shown, FIRE returns to the garage, and musicMode stays 0.
        press(FIRE);
        assertEquals(9, Engine.state);
        assertEquals(GameUtil.getText(95), PurchaseTest.dialog());
        press(FIRE);
        // Up to 100 frames for the send attempt and its answer.
        for (int i = 0; i < 100 && Engine.state == 9 && !"Ошибка отправки!".equals(PurchaseTest.dialog()); i++) frame();
        assertEquals("Ошибка отправки!", PurchaseTest.dialog());
        assertTrue(log.toString().contains("not sent: unpaid"));
        press(FIRE);
        assertEquals(7, Engine.state);
        assertTrue(visible("garage"));
        assertEquals(0, GameScreen.getInstance().musicMode);
    }

    @Test
    public void upgradesBuyLevelsAtTablePricesUntilMaximumPerCarType() throws Throwable {
        if (outside()) return;
        toMainMenu();
        save().tutorialDone = true;
        save().tutorialStep = 22;
        save().stats[0][0] = 1;
        save().stats[1][0] = 1;
        save().addGold(2000000);
        press(FIRE);
        press(FIRE);
        press(KEY0);
        assertEquals(8, Engine.state);
        assertTrue(visible("upgrade"));
        assertEquals("STREETA 1.6", MenuTest.text("upgrade", "st9"));
        int gold = 2000000;
        short[] costs = {100, 150, 200, 300, 400, 500, 600, 80, 100, 150};
        for (int level = 0; level < 10; level++) {
            // The first seven prices are in hundreds and the last three in thousands: level 0
            // costs 10000 and level 7 costs 80000, 555000 for all ten.
            int cost = costs[level] * (level < 7 ? 100 : 1000);
            assertEquals("Цена: " + cost + "$", MenuTest.text("upgrade", "st1"));
            press(FIRE);
            gold -= cost;
            assertEquals(level + 1, save().stats[0][1]);
            // After each purchase, the bar segment for that level shows the value 15.
            assertEquals(15, group("upgrade").getWidget("st6").getChild(0).getWidget("st" + level).getValues()[0]);
        }
        assertEquals("" + gold, goldShown());
        assertEquals("Достигнут максимум!", MenuTest.text("upgrade", "st1"));
        press(FIRE);
        assertEquals("Достигнут максимум!", PurchaseTest.dialog());
        press(FIRE);
        // DOWN and FIRE buy one level of stat 2, and two more DOWN presses and FIRE buy one of
        // stat 3, for 20000 together.
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(1, save().stats[0][2]);
        assertEquals(1, save().stats[0][3]);
        assertEquals("" + (gold - 20000), goldShown());
        press(SOFT_RIGHT);
        assertEquals(7, Engine.state);
        assertEquals("Тюнинг: 40%", MenuTest.text("garage", "st4"));
        press(RIGHT);
        press(KEY0);
        assertEquals("MIRA SPORT", MenuTest.text("upgrade", "st9"));
        // The other car's first level costs 12000, so prices depend on the car.
        assertEquals("Цена: 12000$", MenuTest.text("upgrade", "st1"));
        press(SOFT_RIGHT);
        press(RIGHT);
        press(KEY0);
        assertEquals(7, Engine.state);
        // For a car not yet bought, the upgrade screen does not open; a message is shown and the
        // state stays 7.
        assertEquals("Машина ещё не куплена.", PurchaseTest.dialog());
    }
}
