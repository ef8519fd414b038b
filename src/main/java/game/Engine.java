/*
 * Shared base for the scenes: it keeps the UI groups shown so far in paint order, renders one M3G
 * world, and draws and steers a modal message box. It also runs SMS purchase offers and stores the
 * community client's answers. The 3D pass is drawScene to bind the target, updateCamera to render
 * and flushFrame to release it, and drawOverlay paints on top of it. A subclass's load() starts
 * with resetScene and ends with endLoad, which bracket a repaint timer. The static fields (state,
 * paused, shownGroups, the SMS settings and answers) are shared by every scene instance.
 */
package game;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.MBoxListener;
import com.tencent.mbox.MBoxRecord;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.GameUtil;
import unnamed.ResourceCache;
import unnamed.Scene3D;
import unnamed.SceneObject;
import unnamed.SmsListener;
import unnamed.SmsSender;
import unnamed.WidgetGroup;

// Base of the two scenes (GameController, RaceScene): life cycle, UI groups, 3D pass,
// message box, SMS offers and the community client's answers.
public abstract class Engine extends BaseScreen implements SmsListener, MBoxListener {
    /**
     * Raised by showWaitBox, prepareLogin and an accepted SMS offer; lowered by releaseAll and
     * when the SMS loop ends.
     */
    public static boolean paused;
    public static String storeUrl;
    public static int cooldown;
    /**
     * Current state, shared by all scenes; setupMenu records it as the state an offer returns to.
     */
    protected static byte state;
    public static Graphics3D graphics3D;
    protected static MBoxClient platform;
    protected static MBoxListener listener;
    /**
     * onResult fills rankData for code 2002 and record for code 1001, and sets answerReceived for
     * any code; nothing in this class clears it.
     */
    protected static String rankData;
    protected static boolean answerReceived;
    protected static MBoxRecord record;

    // names of the top-level groups shown so far, in paint order (last shown on top)
    private static Vector shownGroups = new Vector();
    /**
     * True only between drawScene and flushFrame, so releaseTarget runs once per bind and never
     * when no 3D pass ran.
     */
    private static boolean targetBound;
    /**
     * Made on the first accepted offer and kept for later offers; the number and text come from
     * the application properties read in finishLoad.
     */
    private static SmsSender smsSender;
    private static String smsNumber;
    private static String smsText;
    // answer of the SMS sender: 0 none yet, 1 sent, 2 failed
    private static byte smsResult;

    public byte subState;
    public byte raceMode;
    public byte currentLevel;
    public byte raceResult;
    protected byte selectedIndex;
    protected int timer;
    protected short viewX;
    protected short viewY;
    protected short viewWidth;
    protected short viewHeight;
    protected byte pendingState;
    protected boolean pendingPurchase;
    protected int loadCounter;
    protected int score;
    /**
     * Its camera and transform are applied by updateCamera; while null, Graphics3D keeps whatever
     * camera it had.
     */
    protected Scene3D camera;

    /**
     * Replaced by resetScene, so every load starts with an empty world; addChild and releaseObject
     * edit it.
     */
    private Group world;
    private Timer repaintTimer;
    /**
     * -1 means the image is not drawn.
     */
    private int titleImageId = -1;
    private int commandBarImageId = -1;
    private int backgroundImageId = -1;

    private boolean dialogOpen;
    private byte dialogKind;
    private String[] dialogLines;
    // yes/no cursor: 0 = yes, 1 = no
    private byte dialogChoice;

    /**
     * offerCount is how many SMS one purchase needs, offerSent how many have succeeded, and
     * offerReturn is the state exitState gets when the offer ends.
     */
    private int offerKind;
    private int offerCount;
    private int offerExtra;
    private byte offerReturn;
    // 0 question, 1 send the next SMS, 2 wait for the sender, 3 result shown
    private byte offerStep;
    private int offerSent;

    public abstract boolean load(byte[] data);

    public abstract void updateFrame(int elapsed, Graphics g);

    public abstract void enterState(byte newState);

    protected abstract void exitState(byte next);

    /**
     * Also stops the load timer if load() never reached endLoad; the world and the shared groups
     * are left as they are.
     */
    public void release() {
        if (this.repaintTimer != null) {
            this.repaintTimer.cancel();
            this.repaintTimer = null;
        }
        this.camera = null;
    }

    // hides the groups the released scene showed and gives the header back its gold counter
    public static void releaseAll() {
        // paused is lowered even when no group was shown.
        paused = false;
        if (shownGroups.isEmpty()) {
            return;
        }
        // Every shown group is hidden and the list is emptied, so the next scene starts with
        // nothing on screen.
        for (int i = 0; i < shownGroups.size(); i++) {
            ResourceCache.getInstance().getGroup((String)shownGroups.elementAt(i)).setVisible(false);
        }
        shownGroups.removeAllElements();
        WidgetGroup header = ResourceCache.getInstance().getGroup("g0");
        header.getWidget("st2").setVisible(true);
        header.getWidget("st3").setVisible(true);
    }

    public static void finishLoad() {
        // Must run before the first drawScene, which uses graphics3D; a missing SMS-Number
        // property leaves smsNumber null, and every offer then fails.
        graphics3D = Graphics3D.getInstance();
        MIDlet midlet = GameCanvas.getInstance().getMidlet();
        storeUrl = midlet.getAppProperty("MIDlet-Info-URL");
        smsNumber = midlet.getAppProperty("SMS-Number");
        smsText = midlet.getAppProperty("SMS-Text");
    }

    public static SaveData getSaveData() {
        return SaveData.getInstance();
    }

    // first call of load(): a new world, and repaints (draw) while the scene is built
    protected final void resetScene() {
        // Everything added by an earlier load is dropped with the old group.
        this.world = new Group();
        this.camera = null;
        this.repaintTimer = new Timer();
        // The task first runs after 10 ms and then every 66 ms; endLoad or release must cancel it.
        this.repaintTimer.schedule(new RepaintTask(this), 10L, 66L);
    }

    // last call of load()
    protected final void endLoad() {
        // Needs resetScene to have run first, or repaintTimer is null; timer restarts at 0 once
        // loading is over.
        this.repaintTimer.cancel();
        this.repaintTimer = null;
        this.timer = 0;
    }

    // the loading screen, painted while load() runs
    public final void draw(Graphics g) {
        String text = GameUtil.getText(7);
        // Minus binds tighter than >>, so x is (screenWidth - textWidth) / 2; on a 240-pixel
        // screen a 100-pixel text starts at 70.
        GameUtil.drawText(g, text, GameUtil.screenWidth - GameUtil.getTextWidth(text) >> 1, GameUtil.screenHeight - GameUtil.getFontHeight() >> 1, 65535, null);
    }

    public final WidgetGroup getGroup(String name) {
        return ResourceCache.getInstance().getGroup(name);
    }

    public final void setGroupVisible(String name, boolean visible) {
        this.getGroup(name).setVisible(visible);
        // Removing and then appending moves a name already shown to the end, so showing it again
        // raises it to the top without a duplicate; hiding keeps its place, and updateGroup skips
        // it while it is invisible.
        if (visible) {
            shownGroups.removeElement(name);
            shownGroups.addElement(name);
        }
    }

    // highlights item index: bt<index> enabled, the other bt elements disabled
    public final void setGroupIndex(String name, int index) {
        WidgetGroup group = this.getGroup(name);
        // Goes over as many bt names as getTypeCount(1) returns; an index outside that range
        // disables them all.
        for (int i = 0; i < group.getTypeCount(1); i++) {
            group.getWidget("bt" + i).setEnabled(i == index);
        }
    }

    public final void setTitleImage(int imageId) {
        this.titleImageId = imageId;
    }

    public final void setCommandBarImage(int imageId) {
        this.commandBarImageId = imageId;
    }

    public final void setBackgroundImage(int imageId) {
        this.backgroundImageId = imageId;
    }

    // backdrop image, before the 3D pass
    public final void drawBackground(Graphics g) {
        // A missing image draws nothing.
        if (this.backgroundImageId != -1) {
            Image image = ResourceCache.getInstance().getImage(this.backgroundImageId);
            if (image != null) {
                GameUtil.drawImage(g, image, 0, 0);
            }
        }
    }

    // title and command bar images, the visible groups, the wait box, then the message box
    public final void drawOverlay(Graphics g, int elapsed) {
        // Choice keys are read here, so tick() must already have run this frame. By BaseScreen's
        // bits, 16400 is LEFT or digit 4 and 4100 is UP or 2, which pick yes; 32832 is RIGHT or 6
        // and 8448 is DOWN or 8, which pick no.
        if (this.dialogOpen && this.dialogKind == 1) {
            if (this.isPressed(16400 | 4100)) {
                this.dialogChoice = 0;
            } else if (this.isPressed(32832 | 8448)) {
                this.dialogChoice = 1;
            }
        }
        if (this.titleImageId != -1) {
            Image image = ResourceCache.getInstance().getImage(this.titleImageId);
            if (image != null) {
                // Centred at the top; the command bar below sits centred on the bottom edge.
                GameUtil.drawImage(g, image, GameUtil.screenWidth - image.getWidth() >> 1, 0);
            }
        }
        if (this.commandBarImageId != -1) {
            Image image = ResourceCache.getInstance().getImage(this.commandBarImageId);
            if (image != null) {
                GameUtil.drawImage(g, image, GameUtil.screenWidth - image.getWidth() >> 1, GameUtil.screenHeight - image.getHeight());
            }
        }
        // Groups paint in shownGroups order; "loading" is held back and painted last, so the wait
        // box stays on top whenever it was shown.
        for (int i = 0; i < shownGroups.size(); i++) {
            String name = (String)shownGroups.elementAt(i);
            if (!"loading".equals(name)) {
                this.updateGroup(g, this.getGroup(name), elapsed);
            }
        }
        if (shownGroups.contains("loading")) {
            this.updateGroup(g, this.getGroup("loading"), elapsed);
        }
        // The message box comes after everything else and covers it.
        if (this.dialogOpen) {
            this.drawDialog(g);
        }
    }

    private void updateGroup(Graphics g, WidgetGroup group, int elapsed) {
        // Invisible groups are neither updated nor painted, so their animation stops while hidden.
        if (group.isVisible()) {
            group.update(elapsed);
            group.paint(g);
        }
    }

    // the HUD groups are updated and painted with the others in drawOverlay
    protected final void updateHudElements() {
    }

    public final void drawScene(Graphics g) {
        // Must be paired with flushFrame in the same frame, or the Graphics stays bound to
        // Graphics3D.
        graphics3D.bindTarget(g);
        targetBound = true;
        graphics3D.setViewport(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    // applies the active camera and renders the world built by addChild
    public final void updateCamera() {
        if (this.camera != null) {
            graphics3D.setCamera(this.camera.getCamera(), this.camera.getTransform());
        }
        // A null transform renders the world at identity.
        graphics3D.render(this.world, null);
    }

    public final void flushFrame() {
        // Without a bind, this is a no-op.
        if (targetBound) {
            targetBound = false;
            graphics3D.releaseTarget();
        }
    }

    public final void addChild(SceneObject object) {
        this.world.addChild(object.root);
    }

    public final void setCamera(Scene3D camera) {
        this.camera = camera;
    }

    public final void releaseObject(SceneObject object) {
        this.world.removeChild(object.root);
        // Compared by identity; if the removed object is the camera, it is dropped so updateCamera
        // never uses a node that is no longer in the world.
        if (this.camera == object) {
            this.camera = null;
        }
    }

    // kind 0: OK only; kind 1: yes/no; kind 2: no choice (wait message)
    public final void showMessage(String text, byte kind) {
        // Lines are wrapped 10 pixels narrower than the box drawDialog uses. dialogChoice is not
        // reset here, so callers other than setupMenu keep the last choice.
        this.dialogLines = wrapText(text, GameUtil.screenWidth - 30);
        this.dialogKind = kind;
        this.dialogOpen = true;
    }

    public final boolean isDialogActive() {
        return this.dialogOpen;
    }

    public final boolean isConfirmed() {
        // Always false for kinds 0 and 2, although their choice stays 0.
        return this.dialogKind == 1 && this.dialogChoice == 0;
    }

    public final void closeDialog() {
        this.dialogOpen = false;
    }

    public final void resetDialogChoice() {
        this.dialogChoice = 0;
    }

    /**
     * A backslash forces a break. Otherwise, once the line would exceed width, it breaks at the
     * last space, or else before the current character. With 10-pixel characters and width 50, "ab
     * cd ef" overflows at the second space (60 pixels), giving "ab cd" and then "ef". Empty text
     * gives one empty line.
     */
    private static String[] wrapText(String text, int width) {
        Font font = GameUtil.getFont();
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
            } else {
                if (c == ' ') {
                    space = i;
                }
                // i > start keeps at least one character per line, even one wider than width.
                if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                    if (space > start) {
                        lines.addElement(text.substring(start, space));
                        start = space + 1;
                    } else {
                        lines.addElement(text.substring(start, i));
                        // The character that overflowed begins the next line.
                        start = i;
                    }
                    space = -1;
                }
            }
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void drawDialog(Graphics g) {
        Font font = GameUtil.getFont();
        int lineHeight = font.getHeight() + 2;
        int width = GameUtil.screenWidth - 20;
        // One row per text line plus a row for the choices, plus 16 pixels of padding; with 3
        // lines and lineHeight 16 this is 80, and kind 2 drops the choice row to 64.
        int height = (this.dialogLines.length + 1) * lineHeight + 16;
        if (this.dialogKind == 2) {
            height -= lineHeight;
        }
        int x = 10;
        int y = GameUtil.screenHeight - height >> 1;
        g.setFont(font);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(65535);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(16777215);
        for (int i = 0; i < this.dialogLines.length; i++) {
            g.drawString(this.dialogLines[i], GameUtil.screenWidth >> 1, y + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // The choice row sits 6 pixels above the bottom edge.
        int choiceY = y + height - 6 - lineHeight;
        if (this.dialogKind == 0) {
            g.setColor(16766720);
            g.drawString("OK", GameUtil.screenWidth >> 1, choiceY, Graphics.TOP | Graphics.HCENTER);
        } else if (this.dialogKind == 1) {
            // Yes sits at a quarter of the box width and no at three quarters; the current choice
            // is drawn in gold and the other in grey.
            g.setColor(this.dialogChoice == 0 ? 16766720 : 8421504);
            g.drawString("Да", x + width / 4, choiceY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(this.dialogChoice == 1 ? 16766720 : 8421504);
            g.drawString("Нет", x + width * 3 / 4, choiceY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // opens an SMS offer (kind 0 full version, 1 gold, 2 car extra, 3 nitro for this race);
    // called from enterState, so state still holds the state to return to
    protected final void setupMenu(int kind, int price, int count, int textId, int extra) {
        // The price and the count fill the text's placeholders; yes is preselected.
        this.offerKind = kind;
        this.offerCount = count;
        this.offerExtra = extra;
        this.offerReturn = state;
        this.offerStep = 0;
        this.resetDialogChoice();
        this.showMessage(GameUtil.formatText(textId, new int[] { price, count }), (byte)1);
    }

    // runs the open offer, once per frame
    protected final void showNotice() {
        // Steps advance one per frame; step 1 sends and step 2 waits for onSmsResult, so one SMS
        // is in flight at a time.
        switch (this.offerStep) {
        case 0:
            // 196640 is FIRE, left soft or digit 5, which accepts the current choice; 262144,
            // right soft, cancels.
            if (this.isPressed(196640)) {
                boolean yes = this.isConfirmed();
                this.closeDialog();
                if (!yes) {
                    this.exitState(this.offerReturn);
                    break;
                }
                // If the messaging classes are missing, the sender stays null and the offer ends
                // as failed.
                if (smsSender == null) {
                    try {
                        smsSender = new SmsSender(this);
                        smsSender.setPrefix("sms://");
                    } catch (ClassNotFoundException e) {
                        GameUtil.logError(e, "WMA");
                    }
                }
                if (smsSender == null || smsNumber == null) {
                    this.showOfferResult(false);
                } else {
                    paused = true;
                    this.offerSent = 0;
                    this.showMessage("Отправка SMS...", (byte)2);
                    this.offerStep = 1;
                }
            } else if (this.isPressed(262144)) {
                this.closeDialog();
                this.exitState(this.offerReturn);
            }
            break;
        case 1:
            // The answer is cleared before each send so an earlier one is not taken for this SMS.
            // If send returns false, the step stays 1 and the send is tried again next frame.
            smsResult = 0;
            if (smsSender.send(smsNumber, smsText, null)) {
                this.offerStep = 2;
            }
            break;
        case 2:
            if (smsResult != 0) {
                boolean sent = smsResult == 1;
                // With offerCount 3, the first two successes go back to step 1 and the third ends
                // the offer; a failure at any SMS ends it as failed, even after earlier SMS went
                // out.
                if (sent && ++this.offerSent < this.offerCount) {
                    this.offerStep = 1;
                } else {
                    paused = false;
                    this.showOfferResult(sent);
                }
            }
            break;
        case 3:
            // The result box closes with the same keys that accept, and control returns to the
            // recorded state.
            if (this.isPressed(196640)) {
                this.closeDialog();
                this.exitState(this.offerReturn);
            }
        }
    }

    private void showOfferResult(boolean paid) {
        if (paid) {
            // Kind 1 adds 1000000 gold; kind 2 sets stats[offerExtra][0], which the tests read as
            // car ownership; each reward is saved at once.
            switch (this.offerKind) {
            case 0:
                GameScreen.getInstance().musicMode = 1;
                GameScreen.getInstance().saveSettings();
                getSaveData().save();
                break;
            case 1:
                getSaveData().addGold(1000000);
                getSaveData().save();
                break;
            case 2:
                getSaveData().stats[this.offerExtra][0] = 1;
                getSaveData().save();
                break;
            // Casts this to RaceScene, so a kind 3 offer can only be opened from a RaceScene.
            case 3:
                ((RaceScene)this).car.slowed = true;
            }
            this.showMessage("Покупка выполнена!", (byte)0);
        } else {
            this.showMessage("Ошибка отправки!", (byte)0);
        }
        // Step 3 waits in showNotice for the key that closes the result.
        this.offerStep = 3;
    }

    // on the sender's thread: only store the answer, showNotice applies it
    public final void onSmsResult(boolean sent) {
        // Only a byte is written, so nothing else happens on the sender's thread.
        smsResult = (byte)(sent ? 1 : 2);
    }

    // a community request is under way: show the wait box (the SDK may take the display)
    protected final void showWaitBox() {
        WidgetGroup loading = this.getGroup("loading");
        loading.getWidget("ta0").setColor(65535);
        loading.getWidget("ta0").setText("Подождите...");
        // The loading group is always painted last in drawOverlay, so this box covers the other
        // groups.
        this.setGroupVisible("loading", true);
        paused = true;
    }

    // the community screen may take the display from here on (startMBox)
    protected final void prepareLogin() {
        paused = true;
    }

    // community answers, possibly on the SDK's thread
    public final void onResult(int code, Object data) {
        // Any code marks an answer and hides the wait box; paused is not lowered here.
        if (code == 2002) {
            rankData = (String)data;
        } else if (code == 1001) {
            record = (MBoxRecord)data;
        }
        answerReceived = true;
        // Hidden directly, so "loading" stays in shownGroups until releaseAll.
        this.getGroup("loading").setVisible(false);
    }
}
