/*
 * Runs the front-end screens of a racing game: a cover screen, the main menu, settings, help and
 * credits, a track map, a garage, an upgrade shop, notice screens and an online ranking screen,
 * all drawn over a 3D scene with a turning car preview. load sets up the menu camera and the
 * preview, then picks the first screen, either from save data or from the bytes passed back after
 * a race. updateFrame runs once per frame: it first moves a scripted tutorial forward, keyed on
 * the saved tutorialStep, then draws the frame and handles input for the current state. Every
 * screen change goes through exitState, which hides the group of the screen being left, and then
 * enterState, which prepares the new group and stores the new state only at its very end.
 * selectedIndex is shared as the cursor for whichever screen is active, so each enterState case
 * resets it.
 */
package game;

import com.tencent.mbox.MBoxClient;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.Model3D;
import unnamed.Paddle;
import unnamed.ScrollingText;
import unnamed.ScriptLoader;
import unnamed.WidgetGroup;

public final class GameController extends Engine {
    /**
     * Loaded only when state 1 is entered, and dropped on a key press or when leaving state 1, so
     * the cover image is held only while that screen shows.
     */
    private Image coverImage;
    /**
     * Camera that looks at the car preview; its z position always equals cameraDistance after each
     * change, set through position.set followed by syncTransform.
     */
    private FlyController menuCamera;
    /**
     * First model of the shared GameScreen model list; reset on load and turned a little each
     * frame while the 3D scene is drawn.
     */
    private Model3D car;
    private Vehicle carRenderer;
    /**
     * Car index shown in the garage preview; it is written to the saved currentCar only when a car
     * is confirmed or opened for upgrades.
     */
    private byte selectedCar;
    /**
     * Menu camera z offset: load sets 12, the garage eases it down to 8 and the main menu eases it
     * back up to 12, in steps of 0.5 per frame, so a full move takes 8 frames.
     */
    private float cameraDistance;
    /**
     * Number of main-menu entries to label; enterState raises it to 7 when musicMode is 1, and
     * nothing in this class sets it back.
     */
    private byte menuItemCount = 6;
    /**
     * Scratch buffer used by splitString; it is emptied before splitString returns, so it holds
     * nothing between calls.
     */
    private Vector parts = new Vector();
    /**
     * Count of ranking fields drawn, capped at 10, which gives at most 5 rows of two fields each.
     */
    private int rankCount;
    /**
     * One race mode per unlocked track, indexed by track number; every value comes from
     * GameUtil.randomInt(3) or from a tutorial step that sets 0, 1 or 2. refreshWorld uses a value
     * as an index into a three-entry color table, so values must stay in 0..2.
     */
    private byte[] levelModes;
    /**
     * Cost table for the current car, one row per upgrade slot (0..2) and one column per upgrade
     * level; showUpgrade fills it only when the shop is entered from the garage.
     */
    private short[][] upgradeCosts;
    /**
     * Tutorial latch, set once a tutorial dialog is on screen; while it is true the tutorial
     * switch in updateFrame is skipped. nextTutorialStep clears it.
     */
    private boolean dialogShown;

    /**
     * Frees what load created: the camera is removed from the scene before its reference is
     * dropped, and the preview's resources are freed before the engine's own release runs.
     * carRenderer is dereferenced here, so this must follow a successful load.
     */
    public final void release() {
        this.releaseObject(this.menuCamera);
        this.menuCamera = null;
        this.coverImage = null;
        this.carRenderer.releaseResources();
        this.carRenderer = null;
        super.release();
    }

    /**
     * Prepares the menu scene and chooses the first screen. When data is null (first entry) it
     * opens the cover; otherwise data holds the finished race's subState at [0], race mode at [1],
     * track at [2] and result at [3], and it opens the track map. Returns true on both paths.
     */
    public final boolean load(byte[] data) {
        this.resetScene();
        this.cameraDistance = 12.0F;
        this.menuCamera = new FlyController((byte)0);
        // A 90-degree field of view with the screen's aspect ratio, e.g. 240 by 320 gives 0.75;
        // near and far planes are at 1 and 500.
        this.menuCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 500.0F);
        this.menuCamera.position.set(0.0F, 2.0F, this.cameraDistance);
        this.menuCamera.syncTransform();
        this.addChild(this.menuCamera);
        this.setCamera(this.menuCamera);
        this.car = GameScreen.getInstance().models[0];
        this.car.reset();
        // The preview starts on the car saved as current, so the garage opens on it.
        this.selectedCar = getSaveData().currentCar;
        this.carRenderer = new Vehicle();
        this.carRenderer.initStage(this.selectedCar);
        this.carRenderer.setAiMode((byte)2);
        // Shows the saved gold amount on the "st3" widget of group "g0" as a number display.
        this.getGroup("g0").getWidget("st3").setNumberDisplay(12, getSaveData().gold + "", 6, 8);
        // The view covers the whole screen starting at the top-left corner.
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = (short)GameUtil.screenWidth;
        this.viewHeight = (short)GameUtil.screenHeight;
        if (data == null) {
            // The array is one longer than unlockedLevel so that every unlocked track, the highest
            // one included, has a mode; e.g. unlockedLevel 3 gives indices 0..3.
            this.levelModes = new byte[getSaveData().unlockedLevel + 1];

            for(int i = 0; i < this.levelModes.length; ++i) {
                this.levelModes[i] = (byte)GameUtil.randomInt(3);
            }

            // On first entry the cursor track is the highest unlocked one.
            this.currentLevel = getSaveData().unlockedLevel;
            this.listener = this;
            // The platform client is created on this path only, with this controller as its
            // listener, so ranking answers come back here.
            this.platform = new MBoxClient(GameCanvas.getInstance().getMidlet(), Midlet3D.display, GameCanvas.getInstance(), this.listener, GameUtil.screenWidth, GameUtil.screenHeight, -6, -7, 58, 110, "");
            // First entry begins on the cover screen.
            this.exitState((byte)1);
        } else {
            this.raceResult = data[3];
            this.subState = data[0];
            this.raceMode = data[1];
            // Result 1 takes the win branch, and only a race with subState 0 can move progress.
            // Tracks run 0..11, so any track below 11 leads on to the next; e.g. a win on track 4
            // gives 5. Once tutorialStep is past 17, a track already unlocked jumps straight to
            // the highest unlocked, while a new one shows the unlock message built from text 121
            // and the track's name.
            if (this.raceResult == 1) {
                if (this.subState == 0) {
                    if (getSaveData().tutorialStep > 1) {
                        if (data[2] < 11) {
                            this.currentLevel = (byte)(data[2] + 1);
                            if (getSaveData().tutorialStep > 17) {
                                if (this.currentLevel <= getSaveData().unlockedLevel) {
                                    this.currentLevel = getSaveData().unlockedLevel;
                                } else {
                                    this.showMessage(GameUtil.formatText(121, GameUtil.getText(GameScreen.getInstance().trackData[this.currentLevel][13])), (byte)0);
                                }
                            }
                        } else {
                            // A win on the last track keeps the cursor there and shows text 123
                            // once, the first time allTracksWon is set.
                            this.currentLevel = data[2];
                            if (!getSaveData().allTracksWon) {
                                getSaveData().allTracksWon = true;
                                this.showMessage(GameUtil.getText(123), (byte)0);
                            }
                        }
                    }

                    // Progress only grows: unlockedLevel is raised to the new track and is never
                    // lowered here.
                    if (this.currentLevel > getSaveData().unlockedLevel) {
                        getSaveData().unlockedLevel = this.currentLevel;
                    }
                }
            } else {
                // A loss during the tutorial at step 9 or 15 jumps to step 23 or 25. Those steps
                // show a retry dialog and then rewind to step 7 or 14, so the same tutorial race
                // can be run again.
                if (!getSaveData().tutorialDone) {
                    switch(getSaveData().tutorialStep) {
                    case 9:
                        getSaveData().tutorialStep = 23;
                        break;
                    case 15:
                        getSaveData().tutorialStep = 25;
                    }
                }

                // When every track is unlocked the cursor stays on the track just raced; otherwise
                // it moves to the highest unlocked track.
                if (getSaveData().unlockedLevel == 11) {
                    this.currentLevel = data[2];
                } else {
                    this.currentLevel = getSaveData().unlockedLevel;
                }
            }

            // Modes are drawn again after the unlock above, so the array also covers a track that
            // has just been unlocked.
            this.levelModes = new byte[getSaveData().unlockedLevel + 1];

            for(int i = 0; i < this.levelModes.length; ++i) {
                this.levelModes[i] = (byte)GameUtil.randomInt(3);
            }

            // After a race the track map opens directly, skipping the cover and the main menu.
            this.exitState((byte)6);
        }

        // Music is picked at random, passing the number from randomInt(4) as a string name.
        GameScreen.getInstance().playMusic(GameUtil.randomInt(4) + "");
        this.endLoad();
        return true;
    }

    /**
     * Advances the tutorial first, then, only when GameScreen is in state 9, draws the frame and
     * handles input for the current state. The tutorial part runs only while no modal dialog is
     * open and no tutorial dialog is waiting. Most steps wait for a given state, put a text into
     * the "dialog" group and set dialogShown; confirming that dialog in states 6, 7 or 8 hides it
     * and calls nextTutorialStep, which lets the following step run on the next frame.
     */
    public final void updateFrame(int elapsed, Graphics g) {
        this.tick();
        if (!this.isDialogActive() && !this.dialogShown) {
            if (!getSaveData().tutorialDone) {
                switch(getSaveData().tutorialStep) {
                // Step 0 sets up a scripted first race on track 2 with car 17 (stat [1] set to 7),
                // hides the map and hands control to GameScreen state 12.
                case 0:
                    if (this.state == 6) {
                        this.setGroupVisible("world", false);
                        this.subState = 0;
                        this.raceMode = 0;
                        this.currentLevel = 2;
                        getSaveData().currentCar = 17;
                        getSaveData().stats[17][1] = 7;
                        GameScreen.getInstance().setState((byte)12);
                        this.nextTutorialStep();
                    }
                    break;
                case 1:
                    if (this.state == 6) {
                        // Step 1 runs on return to the map: it forces track 0 with mode 1, shows
                        // that track's text and advances at once, without a dialog.
                        this.currentLevel = 0;
                        this.selectedIndex = this.currentLevel;
                        this.levelModes[this.currentLevel] = 1;
                        this.getGroup("world").getWidget("ta0").setText(GameUtil.getText(GameScreen.getInstance().trackData[this.selectedIndex][13] + 12));
                        this.refreshWorld();
                        this.nextTutorialStep();
                    }
                    break;
                case 2:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(85));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 3:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(86));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 4:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(87));
                        this.setGroupVisible("dialog", true);
                        // Besides showing text 87, step 4 adds 1500000 gold; step 6 then waits
                        // until car 5 is owned, so this gold is what the tutorial purchase is paid
                        // from.
                        getSaveData().addGold(1500000);
                        this.dialogShown = true;
                    }
                    break;
                case 5:
                    // Step 5 moves to the garage with car 5 selected and the mode of the current
                    // track. It advances at once, so no dialog latch is set.
                    if (this.state != 7) {
                        this.subState = 0;
                        this.raceMode = this.levelModes[this.currentLevel];
                        getSaveData().currentCar = 5;
                        this.selectedCar = getSaveData().currentCar;
                        this.carRenderer.setCarIndex(this.selectedCar);
                        this.exitState((byte)7);
                        this.nextTutorialStep();
                    }
                    break;
                case 6:
                    // Step 6 fires only after car 5 has been bought, that is, once its owned flag
                    // stats[5][0] is 1.
                    if (this.state == 7 && getSaveData().stats[5][0] == 1 && !this.isDialogActive()) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(88));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 7:
                    if (this.state == 7) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(89));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 8:
                    // Step 8 runs in any state: it hides the garage and starts the race through
                    // GameScreen state 12.
                    this.setGroupVisible("garage", false);
                    GameScreen.getInstance().setState((byte)12);
                    this.nextTutorialStep();
                    break;
                case 9:
                    if (this.state == 6) {
                        // Step 9 prepares the second tutorial race: track 1 with mode 2. It clears
                        // car 17's stat [1], grants car 6 and makes it current.
                        this.currentLevel = 1;
                        this.selectedIndex = this.currentLevel;
                        this.levelModes[this.currentLevel] = 2;
                        this.refreshWorld();
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(90));
                        this.setGroupVisible("dialog", true);
                        getSaveData().stats[17][1] = 0;
                        getSaveData().stats[6][0] = 1;
                        getSaveData().currentCar = 6;
                        this.dialogShown = true;
                    }
                    break;
                case 10:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(91));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 11:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(92));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 12:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(93));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 13:
                    // Step 13 opens the garage on the current car with the current track's mode,
                    // advancing at once like step 5.
                    if (this.state != 7) {
                        this.subState = 0;
                        this.raceMode = this.levelModes[this.currentLevel];
                        this.selectedCar = getSaveData().currentCar;
                        this.carRenderer.setCarIndex(this.selectedCar);
                        this.exitState((byte)7);
                        this.nextTutorialStep();
                    }
                    break;
                case 14:
                    if (this.state == 7) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(94));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 15:
                    if (this.state == 6) {
                        // Step 15 sets mode 0 on the current track. Track and car browsing with
                        // the left and right keys is allowed only from step 15 on.
                        this.levelModes[this.currentLevel] = 0;
                        this.refreshWorld();
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(108));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 16:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(109));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 17:
                    if (this.state == 7) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(110));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 18:
                    if (this.state == 7) {
                        this.getGroup("dialog").getWidget("ta0").setText(GameUtil.getText(111));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 19:
                    // Steps 19 and 20 run in the upgrade shop; step 20 waits until the current
                    // car's first upgrade slot has reached level 1.
                    if (this.state == 8) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(112));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 20:
                    if (this.state == 8 && getSaveData().stats[getSaveData().currentCar][1] == 1) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(113));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 21:
                    if (this.state == 7) {
                        this.getGroup("dialog").getWidget("ta0").setColor(65535);
                        this.getGroup("dialog").getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        this.getGroup("dialog").getWidget("ta0").setText(GameUtil.getText(114));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 22:
                    // Marking the tutorial done disables this whole switch from the next frame on.
                    getSaveData().tutorialDone = true;
                    break;
                case 23:
                    // Reached only from load after a tutorial loss; confirming the dialog moves on
                    // to step 24.
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        dialog.getWidget("ta0").setText(GameUtil.getText(117));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 24:
                    // Step 24 rewinds the tutorial to step 7 and reopens the garage with car 5 on
                    // track 0 in mode 1. The latch is cleared by hand because the step is set
                    // directly rather than through nextTutorialStep.
                    if (this.state != 7) {
                        this.subState = 0;
                        this.raceMode = 1;
                        this.currentLevel = 0;
                        getSaveData().currentCar = 5;
                        this.selectedCar = getSaveData().currentCar;
                        this.carRenderer.setCarIndex(this.selectedCar);
                        getSaveData().tutorialStep = 7;
                        this.exitState((byte)7);
                        this.dialogShown = false;
                    }
                    break;
                case 25:
                    if (this.state == 6) {
                        WidgetGroup dialog;
                        (dialog = this.getGroup("dialog")).getWidget("ta0").setColor(65535);
                        dialog.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                        // Same retry dialog as step 23, for a loss at step 15; confirming it moves
                        // on to step 26.
                        dialog.getWidget("ta0").setText(GameUtil.getText(117));
                        this.setGroupVisible("dialog", true);
                        this.dialogShown = true;
                    }
                    break;
                case 26:
                    // Step 26 rewinds to step 14 and reopens the garage on track 1 in mode 2 with
                    // the current car.
                    if (this.state != 7) {
                        this.subState = 0;
                        this.raceMode = 2;
                        this.currentLevel = 1;
                        this.selectedCar = getSaveData().currentCar;
                        this.carRenderer.setCarIndex(this.selectedCar);
                        getSaveData().tutorialStep = 14;
                        this.exitState((byte)7);
                        this.dialogShown = false;
                    }
                }
            }
        }

        // Outside GameScreen state 9 nothing is drawn or handled here, although the tutorial step
        // above has already run for this frame.
        if (GameScreen.getInstance().getState() == 9) {
            this.drawBackground(g);
            // The 3D scene and preview are drawn on every screen except the cover. The car turns
            // by 10 times the elapsed seconds; e.g. 50 ms elapsed turns it by 0.5.
            if (this.state > 1) {
                this.drawScene(g);
                this.updateCamera();
                this.car.rotate(10.0F * elapsed / 1000.0F);
                this.car.draw(graphics3D);
                this.carRenderer.update(elapsed);
                this.carRenderer.draw(graphics3D);
                // Ends 3D drawing for this frame before the 2D widgets and text below are drawn on
                // g.
                graphics3D.releaseTarget();
            }

            switch(this.state) {
            case 1:
                // Any press matched by mask 1 leaves the cover. The prompt text 8 blinks: timer
                // counts up to 1000 ms, the text shows during the first 500 ms of each cycle, then
                // timer goes back to 0. The text is centered with (screenWidth minus text width)
                // >> 1 and sits 30 px above the bottom.
                GameUtil.drawImage(g, this.coverImage, 0, 0);
                if (this.isPressed(1)) {
                    this.coverImage = null;
                    this.exitState((byte)2);
                }

                if (this.timer < 1000) {
                    this.timer += elapsed;
                    if (this.timer < 500) {
                        GameUtil.drawText(g, GameUtil.getText(8), GameUtil.screenWidth - GameUtil.getTextWidthById(8) >> 1, GameUtil.screenHeight - GameUtil.getFontHeight() - 30, 16777215, null);
                    }
                } else {
                    this.timer = 0;
                }
                break;
            case 2:
                // The first frame in state 2 only shows the menu, gives its "gl0" list the input
                // and resets the dialog choice; input is handled from the next frame on.
                if (!this.getGroup("mainmenu").isVisible()) {
                    this.resetDialogChoice();
                    this.setInputListener(this.getGroup("mainmenu").getWidget("gl0"));
                    this.setGroupVisible("mainmenu", true);
                    break;
                }

                // Eases the camera back out after the garage has pulled it in to 8.
                if (this.cameraDistance < 12.0F) {
                    this.cameraDistance += 0.5F;
                    this.menuCamera.position.set(0.0F, 2.0F, this.cameraDistance);
                    this.menuCamera.syncTransform();
                }

                // While the exit dialog is open the list gets no input, so the cursor cannot move;
                // both answers give it back. A yes answer returns to GameScreen's own menu.
                if (this.isDialogActive()) {
                    this.setInputListener(null);
                    if (this.isPressed(196640)) {
                        this.setInputListener(this.getGroup("mainmenu").getWidget("gl0"));
                        if (this.isConfirmed()) {
                            this.closeDialog();
                            GameScreen.getInstance().returnToMenu();
                        } else {
                            this.closeDialog();
                        }
                    } else if (this.isPressed(262144)) {
                        this.setInputListener(this.getGroup("mainmenu").getWidget("gl0"));
                        this.closeDialog();
                    }
                } else if (this.isPressed(196640)) {
                    // With musicMode 1 the menu has an extra entry at position 1 that requests the
                    // ranking, so every later entry moves down by one; the switch below uses the
                    // seven-entry layout and the other switch the six-entry one.
                    if (GameScreen.getInstance().musicMode == 1) {
                        switch(((Paddle)this.getGroup("mainmenu").getWidget("gl0")).getPosition()) {
                        case 0:
                            this.exitState((byte)6);
                            break;
                        case 1:
                            // The answer flag and frame counter are cleared before request 2002 is
                            // sent, because state 15 reads both to decide when to stop waiting.
                            this.answerReceived = false;
                            this.loadCounter = 0;
                            this.platform.requestData(2002);
                            this.showWaitBox();
                            this.exitState((byte)15);
                            break;
                        case 2:
                            this.exitState((byte)3);
                            break;
                        case 3:
                            this.exitState((byte)4);
                            break;
                        case 4:
                            this.exitState((byte)5);
                            break;
                        case 5:
                            GameCanvas.getInstance().openUrl();
                            break;
                        case 6:
                            this.showMessage(GameUtil.getText(6), (byte)1);
                        }
                    } else {
                        switch(((Paddle)this.getGroup("mainmenu").getWidget("gl0")).getPosition()) {
                        case 0:
                            this.exitState((byte)6);
                            break;
                        case 1:
                            this.exitState((byte)3);
                            break;
                        case 2:
                            this.exitState((byte)4);
                            break;
                        case 3:
                            this.exitState((byte)5);
                            break;
                        case 4:
                            GameCanvas.getInstance().openUrl();
                            break;
                        case 5:
                            this.showMessage(GameUtil.getText(6), (byte)1);
                        }
                    }
                }
                break;
            case 3:
                // Two rows: row 0 toggles sound and row 1 toggles the other option. Each label is
                // redrawn from the new setting, at text 79 + settings[0] and text 78 +
                // settings[1].
                if (this.isPressed(196640)) {
                    if (this.selectedIndex == 0) {
                        GameScreen.getInstance().toggleSound();
                        this.getGroup("config").getWidget("st4").setText(GameUtil.getText(79 + GameScreen.getInstance().settings[0]));
                    } else if (this.selectedIndex == 1) {
                        GameScreen.getInstance().toggleOption();
                        this.getGroup("config").getWidget("st5").setText(GameUtil.getText(78 + GameScreen.getInstance().settings[1]));
                    }
                } else if (this.isPressed(4100)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }

                    this.setGroupIndex("config", this.selectedIndex);
                } else if (this.isPressed(8448)) {
                    // The down key only moves from row 0, so the cursor stays in 0..1.
                    if (this.selectedIndex <= 0) {
                        ++this.selectedIndex;
                    }

                    this.setGroupIndex("config", this.selectedIndex);
                } else if (this.isPressed(262144)) {
                    this.exitState((byte)2);
                }
                break;
            case 4:
                // Help has three pages, 0..2; left shows text 83 + page. Right shows text 122 on
                // page 2 and 83 + page before it. The indicator shows the page number from 1, e.g.
                // "< 2/3 >".
                if (this.isPressed(16400)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }

                    this.getGroup("help").getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                    this.getGroup("help").getWidget("ta0").setText(GameUtil.getText(83 + this.selectedIndex));
                    this.getGroup("help").getWidget("st4").setText("< " + (this.selectedIndex + 1) + "/3 >");
                } else if (this.isPressed(32832)) {
                    if (this.selectedIndex < 2) {
                        ++this.selectedIndex;
                    }

                    this.getGroup("help").getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
                    if (this.selectedIndex == 2) {
                        this.getGroup("help").getWidget("ta0").setText(GameUtil.getText(122));
                    } else {
                        this.getGroup("help").getWidget("ta0").setText(GameUtil.getText(83 + this.selectedIndex));
                    }

                    this.getGroup("help").getWidget("st4").setText("< " + (this.selectedIndex + 1) + "/3 >");
                } else if (this.isPressed(262144)) {
                    // Makes "st4" visible again, undoing the hide done on entering help or
                    // credits.
                    this.getGroup("mainmenu").getWidget("st0").getChild(0).getWidget("st4").setVisible(true);
                    this.exitState((byte)2);
                }
                break;
            case 5:
                if (this.isPressed(262144)) {
                    this.getGroup("mainmenu").getWidget("st0").getChild(0).getWidget("st4").setVisible(true);
                    this.exitState((byte)2);
                }
                break;
            case 6:
                // Checks run in a fixed order: the exit dialog, then a waiting tutorial dialog,
                // then map input. Confirm starts the garage for the track under the cursor, using
                // that track's mode as raceMode. The cursor moves only within 0..unlockedLevel,
                // and only from tutorial step 15 on.
                if (this.isDialogActive()) {
                    if (this.isPressed(196640)) {
                        if (this.isConfirmed()) {
                            this.closeDialog();
                            this.exitState((byte)2);
                        } else {
                            this.closeDialog();
                        }
                    }
                } else if (this.getGroup("dialog").isVisible()) {
                    if (this.isPressed(196640)) {
                        this.setGroupVisible("dialog", false);
                        this.nextTutorialStep();
                    }
                } else if (this.isPressed(196640)) {
                    this.currentLevel = this.selectedIndex;
                    this.raceMode = this.levelModes[this.currentLevel];
                    this.exitState((byte)7);
                } else if (this.isPressed(16400) && getSaveData().tutorialStep >= 15) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        this.refreshWorld();
                    }
                } else if (this.isPressed(32832) && getSaveData().tutorialStep >= 15) {
                    if (this.selectedIndex < getSaveData().unlockedLevel) {
                        ++this.selectedIndex;
                        this.refreshWorld();
                    }
                } else if (this.isPressed(262144)) {
                    this.resetDialogChoice();
                    // Back asks for confirmation; a yes answer in the dialog branch above returns
                    // to the main menu.
                    this.showMessage("Вернуться в главное меню?", (byte)1);
                }
                break;
            case 7:
                // Pulls the camera in from 12 to 8 for a closer view of the car.
                if (this.cameraDistance > 8.0F) {
                    this.cameraDistance -= 0.5F;
                    this.menuCamera.position.set(0.0F, 2.0F, this.cameraDistance);
                    this.menuCamera.syncTransform();
                }

                if (this.isDialogActive()) {
                    if (this.isPressed(196640)) {
                        if (this.isConfirmed()) {
                            this.closeDialog();
                            // The price is worked out again and checked against gold before
                            // buying, e.g. a carData price value of 3 costs 30000. On success the
                            // car is marked owned, gold goes down, the panel switches to owned and
                            // the save is written; when gold is short nothing happens.
                            int price = GameScreen.getInstance().carData[this.selectedIndex][2] * 10000;
                            if (getSaveData().gold >= price) {
                                getSaveData().stats[this.selectedIndex][0] = 1;
                                getSaveData().addGold(-price);
                                this.getGroup("garage").getWidget("st2").setVisible(false);
                                this.getGroup("garage").getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex));
                                this.setCommandBarImage(62);
                                this.showMessage(GameUtil.formatText(74, GameUtil.getText(39 + this.selectedIndex)), (byte)0);
                                getSaveData().save();
                            }
                        } else {
                            this.closeDialog();
                            // pendingPurchase is set only after a "not enough gold" message with
                            // musicMode 1; dismissing that message then opens the notice of state
                            // 10.
                            if (this.pendingPurchase) {
                                this.pendingPurchase = false;
                                if (GameScreen.getInstance().musicMode == 1) {
                                    this.exitState((byte)10);
                                }
                            }
                        }
                    }
                } else if (this.getGroup("dialog").isVisible()) {
                    if (this.isPressed(196640)) {
                        this.setGroupVisible("dialog", false);
                        this.nextTutorialStep();
                    }
                } else if (this.isPressed(196640)) {
                    // A car not yet owned: indices below 26 are sold for gold and ask for
                    // confirmation with the price. Indices 26 and above are not sold for gold and
                    // open state 11 only when musicMode is 1.
                    if (getSaveData().stats[this.selectedIndex][0] == 0) {
                        if (this.selectedIndex < 26) {
                            int price;
                            GameUtil.printValue(price = GameScreen.getInstance().carData[this.selectedIndex][2] * 10000);
                            if (getSaveData().gold < price) {
                                this.showMessage(GameUtil.getText(75), (byte)0);
                                if (GameScreen.getInstance().musicMode == 1) {
                                    this.pendingPurchase = true;
                                }
                            } else {
                                this.showMessage(GameUtil.formatText(73, price), (byte)1);
                            }
                        } else if (GameScreen.getInstance().musicMode == 1) {
                            this.exitState((byte)11);
                        } else {
                            this.showMessage("Не вкл.", (byte)0);
                        }
                    } else if (GameScreen.getInstance().musicMode != 0) {
                        // An owned car must suit the race mode: mode 2 rejects cars whose carData
                        // column 13 is 1, and mode 1 rejects those where it is 0. Otherwise the
                        // car becomes current and the race starts through GameScreen state 12.
                        // With musicMode 0 the notice of state 9 is shown instead.
                        if (this.raceMode == 2 && GameScreen.getInstance().carData[this.selectedIndex][13] == 1) {
                            this.showMessage(GameUtil.getText(115), (byte)0);
                        } else if (this.raceMode == 1 && GameScreen.getInstance().carData[this.selectedIndex][13] == 0) {
                            this.showMessage(GameUtil.getText(116), (byte)0);
                        } else {
                            getSaveData().currentCar = this.selectedCar;
                            this.setGroupVisible("garage", false);
                            GameScreen.getInstance().setState((byte)12);
                        }
                    } else {
                        this.exitState((byte)9);
                    }
                } else if (this.isPressed(1) && getSaveData().tutorialStep > 17) {
                    if (getSaveData().stats[this.selectedIndex][0] == 1) {
                        getSaveData().currentCar = this.selectedCar;
                        this.exitState((byte)8);
                    } else {
                        this.showMessage(GameUtil.getText(72), (byte)0);
                    }
                } else if (this.isPressed(32832) && getSaveData().tutorialStep >= 15) {
                    // Moving right wraps from the last car, at index stats.length - 1, to 0;
                    // moving left wraps the other way. Both then redraw the preview and the same
                    // info panel that enterState(7) builds.
                    ++this.selectedIndex;
                    if (this.selectedIndex == getSaveData().stats.length) {
                        this.selectedIndex = 0;
                    }

                    WidgetGroup garage = this.getGroup("garage");
                    this.selectedCar = this.selectedIndex;
                    this.carRenderer.setCarIndex(this.selectedCar);
                    if (getSaveData().stats[this.selectedIndex][0] == 0) {
                        garage.getWidget("st2").setVisible(true);
                        garage.getWidget("st4").setVisible(false);
                        if (this.selectedIndex < 26) {
                            garage.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex) + "\\" + GameUtil.formatText(71, GameScreen.getInstance().carData[this.selectedIndex][2] * 10000));
                        } else {
                            garage.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex) + "\\" + GameUtil.getText(118));
                        }

                        this.setCommandBarImage(60);
                    } else {
                        garage.getWidget("st2").setVisible(false);
                        if (getSaveData().tutorialStep > 17) {
                            garage.getWidget("st4").setVisible(true);
                            garage.getWidget("st4").setColor(65535);
                            garage.getWidget("st4").setText(GameUtil.formatText(120, getSaveData().getProgress(this.selectedIndex)));
                        }

                        garage.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex));
                        this.setCommandBarImage(62);
                    }
                } else if (this.isPressed(16400) && getSaveData().tutorialStep >= 15) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = (byte)(getSaveData().stats.length - 1);
                    }

                    WidgetGroup garage = this.getGroup("garage");
                    this.selectedCar = this.selectedIndex;
                    this.carRenderer.setCarIndex(this.selectedCar);
                    if (getSaveData().stats[this.selectedIndex][0] == 0) {
                        garage.getWidget("st2").setVisible(true);
                        garage.getWidget("st4").setVisible(false);
                        if (this.selectedIndex < 26) {
                            garage.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex) + "\\" + GameUtil.formatText(71, GameScreen.getInstance().carData[this.selectedIndex][2] * 10000));
                        } else {
                            garage.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex) + "\\" + GameUtil.getText(118));
                        }

                        this.setCommandBarImage(60);
                    } else {
                        garage.getWidget("st2").setVisible(false);
                        if (getSaveData().tutorialStep > 17) {
                            garage.getWidget("st4").setVisible(true);
                            garage.getWidget("st4").setColor(65535);
                            garage.getWidget("st4").setText(GameUtil.formatText(120, getSaveData().getProgress(this.selectedIndex)));
                        }

                        garage.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex));
                        this.setCommandBarImage(62);
                    }
                } else if (this.isPressed(262144)) {
                    // Before tutorial step 17, going back from the garage wipes tutorial progress,
                    // gold and the ownership of cars 5 and 6, then returns to the main menu so the
                    // tutorial starts over. From step 17 on, back returns to the map.
                    if (getSaveData().tutorialStep >= 17) {
                        this.exitState((byte)6);
                    } else {
                        getSaveData().tutorialStep = 0;
                        getSaveData().gold = 0;
                        getSaveData().stats[5][0] = 0;
                        getSaveData().stats[6][0] = 0;
                        this.exitState((byte)2);
                    }
                }
                break;
            case 8:
                // Any answer just closes the dialog; a dismissed "not enough gold" message with
                // pendingPurchase set opens the notice of state 10, as in the garage.
                if (this.isDialogActive()) {
                    if (this.isPressed(196640)) {
                        if (this.isConfirmed()) {
                            this.closeDialog();
                        } else {
                            this.closeDialog();
                            if (this.pendingPurchase) {
                                this.pendingPurchase = false;
                                if (GameScreen.getInstance().musicMode == 1) {
                                    this.exitState((byte)10);
                                }
                            }
                        }
                    }
                } else if (this.getGroup("dialog").isVisible()) {
                    if (this.isPressed(196640)) {
                        this.setGroupVisible("dialog", false);
                        this.nextTutorialStep();
                    }
                } else if (this.isPressed(196640)) {
                    // Each slot has levels 0..10. Levels 0..6 cost the table value times 100 and
                    // levels 7..9 times 1000; e.g. a table value of 5 costs 500 at level 2 and
                    // 5000 at level 8. Level 10 shows text 70.
                    if (getSaveData().stats[getSaveData().currentCar][this.selectedIndex + 1] < 10) {
                        byte upgradeLevel;
                        int cost;
                        if ((upgradeLevel = getSaveData().stats[getSaveData().currentCar][this.selectedIndex + 1]) < 7) {
                            cost = this.upgradeCosts[this.selectedIndex][upgradeLevel] * 100;
                        } else {
                            cost = this.upgradeCosts[this.selectedIndex][upgradeLevel] * 1000;
                        }

                        if (getSaveData().gold < cost) {
                            this.showMessage(GameUtil.getText(75), (byte)0);
                            if (GameScreen.getInstance().musicMode == 1) {
                                this.pendingPurchase = true;
                            }
                        } else {
                            // The level is raised before the bar and cost label are redrawn,
                            // because both read the new level from save data.
                            getSaveData().stats[getSaveData().currentCar][this.selectedIndex + 1]++;
                            getSaveData().addGold(-cost);
                            this.refreshUpgradeSlot(this.selectedIndex);
                            this.updateUpgradeCost();
                        }
                    } else {
                        this.showMessage(GameUtil.getText(70), (byte)0);
                    }
                } else if (this.isPressed(262144)) {
                    // Upgrades are written to the save only when leaving the shop, not after each
                    // purchase.
                    getSaveData().save();
                    this.exitState((byte)7);
                } else if (this.isPressed(4100)) {
                    // Three slots, so the cursor stays in 0..2; the cost label follows the cursor.
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }

                    this.setGroupIndex("upgrade", this.selectedIndex);
                    this.updateUpgradeCost();
                } else if (this.isPressed(8448)) {
                    if (this.selectedIndex < 2) {
                        ++this.selectedIndex;
                    }

                    this.setGroupIndex("upgrade", this.selectedIndex);
                    this.updateUpgradeCost();
                }
                break;
            case 9:
            case 10:
            case 11:
                // The three notice states share one handler, showNotice.
                this.showNotice();
                break;
            case 15:
                if (this.getGroup("loading").isVisible()) {
                    // Keep waiting until the request times out or an answer has arrived
                    if (++this.loadCounter < 500 || this.answerReceived) {
                        break;
                    }

                    // After 500 frames with no answer, the loading text changes to an error
                    // message; the screen stays until the back key.
                    this.getGroup("loading").getWidget("ta0").setColor(65535);
                    this.getGroup("loading").getWidget("ta0").setText("Ошибка!");
                } else if (this.answerReceived) {
                    this.answerReceived = false;
                }

                // rankData is split into field pairs. Each row i prints its number, centers field
                // 2i + 1 and right-aligns field 2i 35 px from the right edge. Rows start at y 88
                // and step by font height plus 4; e.g. a 16 px font puts rows at 88, 108, 128.
                if (this.rankData != null) {
                    String ranking = this.rankData;

                    if (ranking != null) {
                        String[] fields = this.splitString(ranking, "|#|", "|");
                        g.setColor(65535);
                        g.setFont(GameUtil.getFont());
                        g.drawString("Рейтинг", 20, 60, Graphics.TOP | Graphics.LEFT);
                        g.drawString("Имя", 100, 60, Graphics.TOP | Graphics.LEFT);
                        g.drawString("Очки", 180, 60, Graphics.TOP | Graphics.LEFT);
                        this.rankCount = fields.length;
                        if (this.rankCount > 10) {
                            this.rankCount = 10;
                        }

                        for(int i = 0; i < this.rankCount / 2; ++i) {
                            g.setColor(7779513);
                            g.drawString("" + (i + 1), 23, 88 + i * (4 + GameUtil.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
                            g.drawString("" + fields[i * 2 + 1], GameUtil.screenWidth - GameUtil.getFont().stringWidth("" + fields[i * 2 + 1]) >> 1, 88 + i * (4 + GameUtil.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
                            g.drawString("" + fields[i * 2], GameUtil.screenWidth - 35, 88 + i * (4 + GameUtil.getFont().getHeight()), Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }

                if (this.isPressed(196640)) {
                    // Confirm hands over to the platform client's own screen through startMBox(1,
                    // 10).
                    this.platform.startMBox(1, 10);
                } else if (this.isPressed(262144)) {
                    this.setGroupVisible("loading", false);
                    this.exitState((byte)2);
                }
                break;
            }

            // Runs for every state, after the state handling, so overlays are drawn over the
            // screen content.
            this.flushFrame();
            this.drawOverlay(g, elapsed);
        }

    }

    /**
     * Hides the widget group of the screen being left, then enters the next one. States 4 and 5
     * share the "help" group. Leaving the main menu also sets background image 6 and detaches the
     * menu list's input.
     */
    protected final void exitState(byte next) {
        switch(this.state) {
        case 1:
            this.coverImage = null;
            break;
        case 2:
            this.setBackgroundImage(6);
            this.setInputListener(null);
            this.setGroupVisible("mainmenu", false);
            break;
        case 3:
            this.setGroupVisible("config", false);
            break;
        case 4:
        case 5:
            this.setGroupVisible("help", false);
            break;
        case 6:
            this.setGroupVisible("world", false);
            break;
        case 7:
            this.setGroupVisible("garage", false);
            break;
        case 8:
            this.setGroupVisible("upgrade", false);
            break;
        case 15:
            this.setGroupVisible("scorerank", false);
        }

        this.enterState(next);
    }

    /**
     * Prepares the screen for newState. state is assigned only at the end, so every case still
     * sees the screen being left; case 2 and showUpgrade depend on this.
     */
    public final void enterState(byte newState) {
        WidgetGroup group;
        switch(newState) {
        case 1:
            this.coverImage = GameUtil.loadImage("/data/gfx/", "cover");
            break;
        case 2:
            // Returning to the main menu puts the cursor back on the entry that opened the
            // previous screen: settings gives 1, help 2, credits 3, anything else 0.
            switch(this.state) {
            case 3:
                this.selectedIndex = 1;
                break;
            case 4:
                this.selectedIndex = 2;
                break;
            case 5:
                this.selectedIndex = 3;
                break;
            default:
                this.selectedIndex = 0;
            }

            this.setTitleImage(8);
            this.setCommandBarImage(5);
            this.setBackgroundImage(-1);
            ((Paddle)(group = this.getGroup("mainmenu")).getWidget("gl0")).setState((byte)0);
            ((Paddle)group.getWidget("gl0")).setSpeed(155);
            ((Paddle)group.getWidget("gl0")).getChild(0).getWidget("st5").setVisible(false);
            ((Paddle)group.getWidget("gl0")).getChild(0).getWidget("st6").setVisible(false);
            // Sets each menu entry's two image frames. In the seven-entry layout, entry 0 uses
            // 20/30, entry 1 uses 26/36, entries 5 and 6 use 25/35 and 24/34, and entries 2..4 use
            // i + 19 / i + 29, e.g. entry 3 gives 22/32.
            if (GameScreen.getInstance().musicMode == 1) {
                this.menuItemCount = 7;

                for(int i = 0; i < this.menuItemCount; ++i) {
                    WidgetGroup item = this.getGroup("mainmenu").getWidget("gl0").getChild(0).getWidget("st" + i).getChild(0);
                    if (i == 5) {
                        ((Paddle)this.getGroup("mainmenu").getWidget("gl0")).getChild(0).getWidget("st5").setVisible(true);
                        item.getWidget("st1").setValueAt(0, 25);
                        item.getWidget("st2").setValueAt(0, 35);
                    } else if (i == 6) {
                        ((Paddle)this.getGroup("mainmenu").getWidget("gl0")).getChild(0).getWidget("st6").setVisible(true);
                        item.getWidget("st1").setValueAt(0, 24);
                        item.getWidget("st2").setValueAt(0, 34);
                    } else if (i == 1) {
                        item.getWidget("st1").setValueAt(0, 26);
                        item.getWidget("st2").setValueAt(0, 36);
                    } else if (i == 0) {
                        item.getWidget("st1").setValueAt(0, i + 20);
                        item.getWidget("st2").setValueAt(0, i + 30);
                    } else {
                        item.getWidget("st1").setValueAt(0, i + 20 - 1);
                        item.getWidget("st2").setValueAt(0, i + 30 - 1);
                    }
                }
            } else {
                // Six-entry layout: entries 0..3 use i + 20 / i + 30, entry 4 uses 25/35 and entry
                // 5 uses 24/34; "st5" is shown again for entry 5.
                for(int i = 0; i < this.menuItemCount; ++i) {
                    WidgetGroup item = this.getGroup("mainmenu").getWidget("gl0").getChild(0).getWidget("st" + i).getChild(0);
                    if (i == 4) {
                        item.getWidget("st1").setValueAt(0, 25);
                        item.getWidget("st2").setValueAt(0, 35);
                    } else if (i == 5) {
                        ((Paddle)this.getGroup("mainmenu").getWidget("gl0")).getChild(0).getWidget("st5").setVisible(true);
                        item.getWidget("st1").setValueAt(0, 24);
                        item.getWidget("st2").setValueAt(0, 34);
                    } else {
                        item.getWidget("st1").setValueAt(0, i + 20);
                        item.getWidget("st2").setValueAt(0, i + 30);
                    }
                }
            }
            break;
        case 3:
            (group = this.getGroup("config")).getWidget("st2").setColor(65535);
            group.getWidget("st3").setColor(65535);
            group.getWidget("st4").setColor(65535);
            group.getWidget("st5").setColor(65535);
            group.getWidget("st4").setText(GameUtil.getText(79 + GameScreen.getInstance().settings[0]));
            group.getWidget("st5").setText(GameUtil.getText(78 + GameScreen.getInstance().settings[1]));
            this.selectedIndex = 0;
            this.setGroupIndex("config", this.selectedIndex);
            this.setGroupVisible("config", true);
            break;
        case 4:
            // Help hides the main menu's "st4" widget, which is restored when help is left with
            // the back key, and opens on page 1 of 3.
            this.getGroup("mainmenu").getWidget("st0").getChild(0).getWidget("st4").setVisible(false);
            this.selectedIndex = 0;
            (group = this.getGroup("help")).getWidget("st4").setVisible(true);
            group.getWidget("st2").setVisible(false);
            group.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
            group.getWidget("ta0").setColor(65535);
            group.getWidget("st4").setColor(65535);
            group.getWidget("ta0").setText(GameUtil.getText(83));
            group.getWidget("st4").setText("< " + (this.selectedIndex + 1) + "/3 >");
            this.setGroupVisible("help", true);
            break;
        case 5:
            // Credits reuse the help group with the page indicator hidden and show a fixed
            // multi-line text, where "\\" marks a line break for the widget.
            this.getGroup("mainmenu").getWidget("st0").getChild(0).getWidget("st4").setVisible(false);
            this.selectedIndex = 0;
            (group = this.getGroup("help")).getWidget("st4").setVisible(false);
            group.getWidget("st2").setVisible(false);
            group.getWidget("ta0").setColor(65535);
            group.getWidget("ta0").setText("Игра: Speed Heaven \\Издатель: Northwind Media \\Разработчик: Bluefield Studio\\Перевод на русский:\\Lingua Crew\\(Falcon, Ember)");
            this.setGroupVisible("help", true);
            break;
        case 6:
            // The map cursor starts on currentLevel, which load or the tutorial set.
            this.selectedIndex = this.currentLevel;
            this.setTitleImage(9);
            this.setCommandBarImage(5);
            this.refreshWorld();
            this.setGroupVisible("world", true);
            break;
        case 7:
            // The garage opens on the previewed car. Unowned cars show the price line from text
            // 71, or text 118 for index 26 and above; owned cars show the progress line only after
            // tutorial step 17. "st3" stays hidden before step 17.
            this.selectedIndex = this.selectedCar;
            (group = this.getGroup("garage")).getWidget("ta0").setColor(65535);
            if (getSaveData().stats[this.selectedIndex][0] == 0) {
                group.getWidget("st2").setVisible(true);
                group.getWidget("st4").setVisible(false);
                if (this.selectedIndex < 26) {
                    this.getGroup("garage").getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex) + "\\" + GameUtil.formatText(71, GameScreen.getInstance().carData[this.selectedIndex][2] * 10000));
                } else {
                    this.getGroup("garage").getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex) + "\\" + GameUtil.getText(118));
                }

                this.setCommandBarImage(60);
            } else {
                group.getWidget("st2").setVisible(false);
                if (getSaveData().tutorialStep > 17) {
                    group.getWidget("st4").setVisible(true);
                    group.getWidget("st4").setColor(65535);
                    group.getWidget("st4").setText(GameUtil.formatText(120, getSaveData().getProgress(this.selectedIndex)));
                }

                group.getWidget("ta0").setText(GameUtil.getText(39 + this.selectedIndex));
                this.setCommandBarImage(62);
            }

            if (getSaveData().tutorialStep < 17) {
                group.getWidget("st3").setVisible(false);
            } else {
                group.getWidget("st3").setVisible(true);
            }

            this.setBackgroundImage(6);
            this.setTitleImage(10);
            this.setGroupVisible("garage", true);
            break;
        case 8:
            this.showUpgrade();
            break;
        case 9:
            this.setupMenu(0, 2, 1, 95, 0);
            break;
        case 10:
            this.setupMenu(1, 2, 1, 96, 0);
            break;
        case 11:
            // The state 11 notice uses a different layout when Engine.cooldown is non-zero.
            if (Engine.cooldown == 0) {
                this.setupMenu(2, 2, 2, 97, 26);
            } else {
                this.setupMenu(2, 4, 1, 97, 26);
            }
            break;
        case 15:
            (group = this.getGroup("scorerank")).getWidget("st3").setColor(65535);
            // Fills the two command labels of the ranking screen before showing it.
            group.getWidget("st3").setText("qq社区");
            group.getWidget("st4").setColor(65535);
            group.getWidget("st4").setText("Назад");
            this.setGroupVisible("scorerank", true);
        }

        this.state = newState;
    }

    // Splits text into records at recordSeparator and each record into two fields at fieldSeparator
    private String[] splitString(String text, String recordSeparator, String fieldSeparator) {
        // Any text after the last record separator is dropped. Fields keep their order; e.g.
        // "a|b|#|c|d|#|" gives a, b, c, d. The shared parts vector is copied out and emptied
        // before returning.
        int recordEnd;
        while((recordEnd = text.indexOf(recordSeparator)) != -1) {
            String record = text.substring(0, recordEnd);
            int fieldEnd = record.indexOf(fieldSeparator);
            this.parts.addElement(record.substring(0, fieldEnd));
            this.parts.addElement(record.substring(fieldEnd + fieldSeparator.length()));
            text = text.substring(recordEnd + recordSeparator.length());
        }

        String[] result = new String[this.parts.size()];
        this.parts.copyInto(result);
        this.parts.removeAllElements();
        return result;
    }

    /**
     * Redraws the track map from selectedIndex and levelModes. There are 12 track markers, "st2"
     * to "st13"; markers above unlockedLevel are hidden, and only the selected marker shows its
     * "st1" and "st2" children, with frames 43 + 2 * mode and 44 + 2 * mode (mode 2 gives 47 and
     * 48).
     */
    private void refreshWorld() {
        WidgetGroup world = this.getGroup("world");

        for(int i = 0; i < 12; ++i) {
            if (i <= getSaveData().unlockedLevel) {
                world.getWidget("st" + (i + 2)).setVisible(true);
                if (this.selectedIndex == i) {
                    world.getWidget("st" + (i + 2)).getChild(0).getWidget("st1").setVisible(true);
                    world.getWidget("st" + (i + 2)).getChild(0).getWidget("st2").setVisible(true);
                    world.getWidget("st" + (i + 2)).getChild(0).getWidget("st2").setValueAt(0, 43 + (this.levelModes[i] << 1));
                    world.getWidget("st" + (i + 2)).getChild(0).getWidget("st2").setValueAt(1, 44 + (this.levelModes[i] << 1));
                } else {
                    world.getWidget("st" + (i + 2)).getChild(0).getWidget("st1").setVisible(false);
                    world.getWidget("st" + (i + 2)).getChild(0).getWidget("st2").setVisible(false);
                }
            } else {
                world.getWidget("st" + (i + 2)).setVisible(false);
            }
        }

        // Three colors, one per race mode, so levelModes values index this array directly.
        int[] modeColors = new int[]{65535, 255, 16711680};
        world.getWidget("st14").setColor(16766720);
        world.getWidget("st14").setText(GameUtil.getText(GameScreen.getInstance().trackData[this.selectedIndex][13]));
        world.getWidget("st15").setColor(modeColors[this.levelModes[this.selectedIndex]]);
        world.getWidget("st15").setText(GameUtil.getText(12 + this.levelModes[this.selectedIndex]));
        world.getWidget("ta0").setColor(16777215);
        world.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
        // The reward text uses the track's trackData column 10 + mode. Tracks below the highest
        // unlocked one pay 5000 per unit and the highest pays 10000; e.g. a value of 3 shows 15000
        // or 30000.
        if (this.selectedIndex < SaveData.getInstance().unlockedLevel) {
            String[] args = new String[]{GameUtil.getText(9 + this.levelModes[this.selectedIndex]), GameScreen.getInstance().trackData[this.selectedIndex][10 + this.levelModes[this.selectedIndex]] * 5000 + ""};
            world.getWidget("ta0").setText(GameUtil.formatText(27, args));
        } else {
            String[] args = new String[]{GameUtil.getText(9 + this.levelModes[this.selectedIndex]), GameScreen.getInstance().trackData[this.selectedIndex][10 + this.levelModes[this.selectedIndex]] * 10000 + ""};
            world.getWidget("ta0").setText(GameUtil.formatText(27, args));
        }

        // Moves the group's highlight to the selected marker.
        this.setGroupIndex("world", this.selectedIndex);
    }

    /**
     * Called from enterState(8) while state still holds the screen being left. Only when it is the
     * garage (7) does it reset the cursor and load the cost table for the current car's type,
     * which is carData column 10 minus 1. If the script fails to load, upgradeCosts keeps its
     * previous table.
     */
    private void showUpgrade() {
        if (this.state == 7) {
            this.selectedIndex = 0;
        }

        if (this.state == 7) {
            int carType = GameScreen.getInstance().carData[getSaveData().currentCar][10] - 1;
            ScriptLoader loader;
            if ((loader = ScriptLoader.getInstance()).load("/data/script/plus", "3d")) {
                this.upgradeCosts = loader.get3DData()[carType];
            }
        }

        this.setTitleImage(11);
        this.setCommandBarImage(61);
        this.setGroupIndex("upgrade", this.selectedIndex);
        WidgetGroup upgrade = this.getGroup("upgrade");

        // Draws all three slot bars and sets the frame delay of each slot's "bt" widget to 500.
        for(int i = 0; i < 3; ++i) {
            upgrade.getWidget("st" + (i + 3)).setColor(16777215);
            upgrade.getWidget("bt" + i).setFrameDelay(500);
            this.refreshUpgradeSlot(i);
        }

        upgrade.getWidget("st1").setColor(65535);
        // The cost label depends on upgradeCosts, so it is drawn only after the table above is in
        // place.
        this.updateUpgradeCost();
        upgrade.getWidget("st9").setColor(65535);
        upgrade.getWidget("st9").setText(GameUtil.getText(39 + getSaveData().currentCar));
        this.setGroupVisible("upgrade", true);
    }

    /**
     * Sets the cost label for the slot under the cursor, using the same tiers as a purchase: table
     * value times 100 below level 7, times 1000 for levels 7..9, and text 70 at level 10.
     */
    private void updateUpgradeCost() {
        WidgetGroup upgrade = this.getGroup("upgrade");
        byte upgradeLevel;
        if ((upgradeLevel = getSaveData().stats[getSaveData().currentCar][this.selectedIndex + 1]) < 7) {
            int cost = this.upgradeCosts[this.selectedIndex][upgradeLevel] * 100;
            upgrade.getWidget("st1").setText(GameUtil.formatText(69, cost));
        } else if (upgradeLevel < 10) {
            int cost = this.upgradeCosts[this.selectedIndex][upgradeLevel] * 1000;
            upgrade.getWidget("st1").setText(GameUtil.formatText(69, cost));
        } else {
            upgrade.getWidget("st1").setText(GameUtil.getText(70));
        }

    }

    /**
     * Draws slot's ten-cell level bar in group "st" + (slot + 6); cells below the slot's level use
     * frame 15 and the rest frame 14. For example, level 3 fills cells 0..2.
     */
    private void refreshUpgradeSlot(int slot) {
        WidgetGroup bar = this.getGroup("upgrade").getWidget("st" + (slot + 6)).getChild(0);
        byte upgradeLevel = getSaveData().stats[getSaveData().currentCar][slot + 1];

        for(int i = 0; i < 10; ++i) {
            if (i < upgradeLevel) {
                bar.getWidget("st" + i).setValueAt(0, 15);
            } else {
                bar.getWidget("st" + i).setValueAt(0, 14);
            }
        }

    }

    /**
     * Moves the saved tutorial step forward by one and clears the dialog latch, so the next step
     * can run on the following frame.
     */
    private void nextTutorialStep() {
        ++getSaveData().tutorialStep;
        this.dialogShown = false;
    }
}
