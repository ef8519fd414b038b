/*
 * Describes one configurable on-screen element that draws text, a tiled or digit-strip image, a
 * filled or outlined shape, or one of several widget groups, chosen by its type. configure reads a
 * short array in a fixed layout, sets alignment and size, and fills in the content for that type.
 * The overridden size setters then place the element relative to its parent using the alignment
 * flags and offsets. update advances a frame index over image ids or child groups on a timer, and
 * render dispatches to the matching draw method. The position setters keep the cached text
 * coordinates, and the widgets of child groups, in step with the element.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement extends Widget{

    public static byte LOOP_NONE = 0;
    public static byte TEXT_SCROLL = 1;
    public static byte TEXT_COLOURED = 3;
    /**
     * Compared with loopMode in update: with this mode the frame index stops on the last frame
     * instead of wrapping to 0.
     */
    private static byte LOOP_HOLD_LAST = 2;

    private int color = 0;
    /**
     * Opacity passed to the tiled image draw; configure sets it to 255.
     */
    private short alpha;
    /**
     * Selects what render and update do: 0 text, 1 image frames, 2 a shape coloured from values, 3
     * frames made of child groups.
     */
    private byte type;
    private String text;
    private Image image;
    /**
     * Cached text draw position, recomputed by setText, setPosX and setPosY so drawText does not
     * have to measure on every draw.
     */
    private short textX;
    private short textY;
    /**
     * Time between frame advances, in the units of update's delta; configure defaults it to 300
     * (0x12C).
     */
    protected int frameDelay;
    /**
     * Time accumulated since the last frame advance; it is reset to 0 on each advance, so any
     * overshoot is dropped.
     */
    protected int elapsed;

    /**
     * Top-left corner of the region taken from the image in tiled mode; set by setSourceOffset.
     */
    private short srcX;
    private short srcY;
    /**
     * Image ids for type 1 frames, or the red, green and blue parts for a type 2 shape.
     */
    protected short[] values;
    /**
     * Current index into values for type 1, or into children for type 3.
     */
    protected byte frameIndex;
    /**
     * 0 draws the image tiled, 1 draws digits from a single-row strip, 2 draws them from a grid;
     * see drawImage.
     */
    private byte imageMode;
    /**
     * Meaning depends on type: text alignment for type 0, the draw transform for type 1 tiles, the
     * figure for type 2, and for type 3 whether groups come from the resource cache (0) or are
     * loaded from a script.
     */
    private byte shape;
    /**
     * -1 means no outline; any other value makes drawText draw a one-pixel outline in this colour.
     */
    private int borderColor;

    /**
     * Frames of a type 3 element; slots configured with id -1 stay null and are skipped when
     * drawing, updating and moving.
     */
    protected WidgetGroup children[];
    /**
     * Characters drawn by the number display modes, each read as its char code minus '0'.
     */
    private String digits;
    protected byte scrollStep;
    /**
     * One horizontal and one vertical Graphics anchor flag, combined in configure and used by
     * setWidth, setHeight and the number display.
     */
    private int alignFlags;
    /**
     * 0 lets update advance frames on its own timer; any other value leaves frameIndex to callers.
     */
    private byte kind;
    private byte loopMode;
    /**
     * Added to the aligned position computed from the parent in setWidth and setHeight.
     */
    private short offsetX;
    private short offsetY;

    /**
     * Invisible elements draw nothing; a type 3 element draws only the child group at frameIndex.
     */
    public final void render(Graphics graphics) {

        if(!isVisible()) {
            return;
        }

        switch(this.type) {
            case 0:
                drawText(graphics);
                return;
            case 1:
                drawImage(graphics);
                return;
            case 2:
                drawShape(graphics);
                return;
            case 3:
                if(children[frameIndex] != null) {
                    children[frameIndex].paint(graphics);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Frames advance only when kind is 0 and there is more than one frame. Example: with
     * frameDelay 300 and delta 100, every third call moves frameIndex on; with three frames it
     * goes 0, 1, 2, then back to 0, or with LOOP_HOLD_LAST it steps to 3 and is pulled back to 2,
     * so the last frame is shown again.
     */
    public void update(int delta) {

        if(!isVisible()) {
            return;
        }

        switch(type) {
            case 0: {
                break;
            }
            case 1: {
                if((kind == 0) && (values.length > 1)) {
                    elapsed += delta;
                    if(elapsed >= frameDelay) {
                        elapsed = 0;
                        ++frameIndex;
                        if(frameIndex >= values.length) {
                            if(loopMode == LOOP_HOLD_LAST) {
                                --frameIndex;
                            } else {
                                frameIndex = 0;
                            }
                        }
                        // Type 1 frames are image ids, so the new frame's image is fetched here;
                        // type 3 needs no such step because render picks the child by index.
                        showFrame(values[frameIndex]);
                    }
                }
                return;
            }
            case 3: {
                // The shown child group is updated before the index may move on.
                if(children[frameIndex] != null) {
                    children[frameIndex].update(delta);
                }
                if((kind == 0) && (children.length > 1)) {
                    elapsed += delta;
                    if(elapsed >= frameDelay) {
                        elapsed = 0;
                        ++frameIndex;
                        if(frameIndex >= children.length) {
                            if(loopMode == LOOP_HOLD_LAST) {
                                --frameIndex;
                            } else {
                                frameIndex = 0;
                            }
                        }
                        return;
                    }
                    else {
                        return;
                    }
                }else{
                    return;
                }
            }
        }
    }

    /**
     * Drops the content references while type, size and the children array are kept, so a text or
     * shape element then draws nothing.
     */
    public void reset() {
        text = null;
        image = null;
        values = null;
    }

    /**
     * Reads src as: [1] kind, [2] type, [3] horizontal and [4] vertical alignment (0, 1, 2;
     * anything else gives LEFT or TOP), [5] and [6] offsets, [7] width, [8] height, [9] shape, and
     * from [10] on the payload for the type; src[0] is not read here. The method returns true in
     * every case.
     */
    public boolean configure(short[] src) {

        // Defaults are set first, so each configure starts from full opacity, a delay of 300 and
        // no outline.
        setVisible(true);
        alpha = 255;
        frameDelay = 0x12C;
        borderColor = -1;

        int hAlignLookup = 0;
        kind = (byte)src[1];
        type = (byte)src[2];

        switch(src[3]){
            case 0:
                hAlignLookup = Graphics.LEFT;
                break;
            case 1:
                hAlignLookup = Graphics.HCENTER;
                break;
            case 2:
                hAlignLookup = Graphics.RIGHT;
                break;
            default:
                hAlignLookup = Graphics.LEFT;
                break;
        }

        int vAlignLookup = 0;

        switch(src[4]){
            case 0:
                vAlignLookup = Graphics.TOP;
                break;
            case 1:
                vAlignLookup = Graphics.VCENTER;
                break;
            case 2:
                vAlignLookup = Graphics.BOTTOM;
                break;
            default:
                vAlignLookup = Graphics.TOP;
                break;
        }

        alignFlags = (hAlignLookup | vAlignLookup);

        offsetX = src[5];
        offsetY = src[6];

        // The overridden size setters position the element against its parent using alignFlags and
        // the offsets set just above, so this order matters and a parent must already be set.
        setWidth(src[7]);
        setHeight(src[8]);

        shape = (byte)src[9];

        switch(type) {
            case 0: {

                // The text id in src[10] is resolved through GameUtil.getText; setText then places
                // the text using the type and shape already read.
                setText(GameUtil.getText(src[10]));
                break;

            }
            case 1: {

                // Each entry from index 10 on is an image id and the first is shown at once, so at
                // least one id is needed.
                values = new short[src.length - 10];
                for(int i = 0; i < values.length; i++) {
                    values[i] = src[i + 10];
                }

                frameIndex = 0;
                showFrame(values[frameIndex]);
                break;

            }
            case 2: {

                // Exactly three entries are read: red, green and blue for drawShape.
                values = new short[3];
                values[0] = src[10];
                values[1] = src[11];
                values[2] = src[12];

                break;

            }
            case 3: {

                // One slot per entry from index 10; an entry of -1 leaves its slot null.
                children = new WidgetGroup[src.length - 10];
                for(int i = 0; i < children.length; i++) {
                    if((src[i + 10]) != -1) {

                        // Group ids become names such as g7 for id 7.
                        String name = "g" + (src[i + 10]);
                        if(shape == 0) {
                            children[i] = ResourceCache.getInstance().getGroup(name);
                        }
                        else {
                            children[i] = new WidgetGroup();
                            ScriptLoader sl = ScriptLoader.getInstance();
                            // Loads 2D data from /data/ui/ plus the name; the loader is cleared
                            // once its data is taken, and the group is loaded with this element's
                            // width and height. If loading fails, the slot keeps the new unloaded
                            // group, which is still made visible.
                            if(sl.load(("/data/ui/" + name), "2d")) {

                                short[][] s = sl.get2DData();

                                sl.clear();
                                children[i].setParent(this);
                                children[i].load(s, getWidth(), getHeight());
                            }

                        }

                        children[i].setVisible(true);
                    }
                }

                break;

            }
            default: {
                break;
            }
        }

        return true;
    }

    /**
     * Restarts the animation at frame 0 with no time accumulated; for type 1 the shown image is
     * not refetched until the next advance.
     */
    public void rewind() {
        elapsed = 0;
        frameIndex = 0;
    }

    /**
     * Returns null for an index outside the array and also for slots configured with -1; children
     * must exist, so the element must be type 3.
     */
    public final WidgetGroup getChild(int index) {
        if((index >= children.length) || (index < 0)) {
            return null;
        }
        return children[index];
    }

    public final byte getType() {
        return type;
    }

    public final void setLoopMode(byte loopMode) {
        this.loopMode = loopMode;
    }

    public final byte getLoopMode(){
        return loopMode;
    }

    public final void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public final int getAlpha() {
        return alpha;
    }

    public final byte getShape() {
        return shape;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * Centres the text vertically: height 20 with a 12-pixel font gives posY + 4. Horizontally, a
     * type 0 element with shape 0 starts at posX, shape 1 is centred and other shapes are
     * right-aligned; other types centre. Example: posX 10, width 100 and text 40 wide give 40 when
     * centred and 70 when right-aligned.
     */
    public void setText(String text) {

        this.text = text;

        textY = (short)(posY + ((getHeight() - GameUtil.getFontHeight()) >> 1));

        if(type == 0 && shape != 1) {
            if(shape == 0) {
                textX = posX;
            }
            else {
                textX = (short)(posX + getWidth() - GameUtil.getTextWidth(this.text));
            }
        }
        else {
            textX = (short)(posX + ((getWidth() - GameUtil.getTextWidth(this.text)) >> 1));
        }
    }

    /**
     * Switches back to tiled drawing, so showing a frame ends any number display.
     */
    protected final void showFrame(int imageId) {
        imageMode = 0;
        image = ResourceCache.getInstance().getImage(imageId);
    }

    /**
     * Re-shows values[frameIndex], not values[index], so a change to another frame appears only
     * when that frame comes up.
     */
    public void setValueAt(int index, int value) {
        values[index] = (short)value;
        showFrame(values[frameIndex]);
    }

    /**
     * An image exactly one digit high is treated as a single strip (mode 1), any other height as a
     * grid of rows (mode 2). Width and height become one digit cell, which also re-runs the
     * alignment against the parent.
     */
    public final void setNumberDisplay(int imageId, String number, int digitWidth, int digitHeight) {
        image = null;
        image = ResourceCache.getInstance().getImage(imageId);
        if(image.getHeight() == digitHeight) {
            imageMode = 1;
        }
        else {
            imageMode = 2;
        }

        digits = number;
        setWidth(((short)digitWidth));
        setHeight(((short)digitHeight));
    }

    public final int getColor() {
        return color;
    }

    public final int getBorderColor() {
        return borderColor;
    }

    public final String getText() {
        return text;
    }

    public final short getTextX() {
        return textX;
    }

    public final short getTextY() {
        return textY;
    }

    public final Image getImage() {
        return image;
    }

    public final short[] getValues() {
        return values;
    }

    public final byte getZero() {
        return 0;
    }

    /**
     * Also selects tiled mode, so setting an offset ends a number display.
     */
    public final void setSourceOffset(int x, int y) {
        srcX = (short)x;
        srcY = (short)y;
        imageMode = 0;
    }

    public final short getSrcX() {
        return srcX;
    }

    public final short getSrcY() {
        return srcY;
    }

    /**
     * After storing the width, moves posX relative to the parent: LEFT gives parent x + offsetX,
     * HCENTER centres, RIGHT lines up the right edges. Example: a parent at 0 that is 240 wide,
     * width 100 and offsetX 5 give 75 centred and 145 right-aligned. With no horizontal flag, as
     * before configure sets one, posX is left unchanged.
     */
    public final void setWidth(int width) {

        super.setWidth(width);

        if((alignFlags & Graphics.LEFT) != 0) {
            setPosX(getParent().getPosX() + offsetX);
        }
        else {
            if((alignFlags & Graphics.HCENTER) != 0) {
                setPosX(getParent().getPosX() + ((getParent().getWidth() - getWidth()) >> 1) + offsetX);
            }
            else if((alignFlags & Graphics.RIGHT) != 0) {
                setPosX(getParent().getPosX() + getParent().getWidth() - getWidth() + offsetX);
            }
        }
    }

    /**
     * Vertical counterpart of setWidth, using TOP, VCENTER and BOTTOM with offsetY.
     */
    public final void setHeight(int height) {

        super.setHeight(height);

        if((alignFlags & Graphics.TOP) != 0) {
            setPosY(getParent().getPosY() + offsetY);
        }
        else {
            if((alignFlags & Graphics.VCENTER) != 0) {
                setPosY(getParent().getPosY() + ((getParent().getHeight() - getHeight()) >> 1) + offsetY);
            }
            else if((alignFlags & Graphics.BOTTOM) != 0) {
                setPosY(getParent().getPosY() + getParent().getHeight() - getHeight() + offsetY);
            }
        }
    }

    /**
     * For type 3, dx is taken before posX changes; each child group is set to x and each of its
     * widgets is moved by dx, so their relative layout is kept. Example: moving from 20 to 50
     * moves a widget at 30 to 60.
     */
    public final void setPosX(int x) {

        if(type == 3 && children != null) {

            int dx = x - this.posX;

            for(int i = 0; i < children.length; i++) {
                if(children[i] != null) {

                    children[i].setPosX(x);

                    Enumeration widgets = children[i].enumerateWidgets();
                    while(widgets.hasMoreElements()) {

                        UiElement widget = (UiElement)widgets.nextElement();
                        widget.setPosX(widget.posX + dx);

                    }
                }
            }
        }

        posX = (short)x;
        // textX is recomputed with the same rules as setText, but only once text exists.
        if(text != null) {

            if(type != 0 || shape == 1) {
                textX = (short)(posX + ((getWidth() - GameUtil.getTextWidth(text)) >> 1));
            }
            else {
                if(shape == 0) {
                    textX = posX;
                }
                else {
                    textX = (short)(posX + this.getWidth() - GameUtil.getTextWidth(text));
                }
            }
        }
    }

    /**
     * Vertical counterpart of setPosX; textY is recomputed every time with the same centring as
     * setText.
     */
    public final void setPosY(int y) {
        if(type == 3 && children != null) {
            int dy = y - posY;
            for(int i = 0; i < children.length; i++) {
                if(children[i] != null) {
                    children[i].setPosY(y);

                    Enumeration widgets = children[i].enumerateWidgets();
                    while(widgets.hasMoreElements()) {

                        UiElement widget = (UiElement)widgets.nextElement();
                        widget.setPosY(widget.posY + dy);
                    }
                }
            }
        }

        posY = (short)y;
        textY = (short)(posY + ((getHeight() - GameUtil.getFontHeight()) >> 1));
    }

    protected void drawText(Graphics graphics) {

        if(text == null) {
            return;
        }

        // The outline is four copies shifted one pixel left, right, down and up, drawn first so
        // the main text stays on top.
        if(borderColor != -1) {

            GameUtil.drawText(graphics, text, textX - 1, textY, borderColor, null);
            GameUtil.drawText(graphics, text, textX + 1, textY, borderColor, null);
            GameUtil.drawText(graphics, text, textX, textY + 1, borderColor, null);
            GameUtil.drawText(graphics, text, textX, textY - 1, borderColor, null);
        }

        GameUtil.drawText(graphics, text, textX, textY, color, null);
    }

    protected void drawImage(Graphics graphics) {

        // Tiled mode: the tile is the smaller of the element and image size, and only whole tiles
        // are repeated. Example: a 50x20 element with a 16x16 image gives one row of three tiles
        // covering 48x16, since integer division drops the remainder.
        if(this.imageMode == 0) {

            if(this.image != null) {

                int tileWidth = 0;
                int tileHeight = 0;
                int rows = 0;
                int columns = 0;

                // shapes from 4 on are drawn rotated, so the image's width and height swap roles
                if(shape < 4) {
                    tileWidth = (getWidth() > this.image.getWidth() ? this.image.getWidth() : getWidth());
                    tileHeight = (getHeight() > this.image.getHeight() ? this.image.getHeight() : getHeight());
                    rows = getHeight() / tileHeight;
                    columns = getWidth() / tileWidth;
                }
                else {

                    tileHeight = (getWidth() > this.image.getHeight() ? this.image.getHeight() : getWidth());
                    tileWidth = (getHeight() > this.image.getWidth() ? this.image.getWidth() : getHeight());
                    rows = getHeight() / tileWidth;
                    columns = getWidth() / tileHeight;
                }

                // Shrinks the tile so that a source offset never reads past the image's right or
                // bottom edge.
                if(this.srcX + tileWidth > this.image.getWidth()) {
                    tileWidth = this.image.getWidth() - this.srcX;
                }

                if(this.srcY + tileHeight > this.image.getHeight()) {
                    tileHeight = this.image.getHeight() - this.srcY;
                }

                int row = 0;
                while(true) {
                    if(row >= rows) {
                        break;
                    }
                    else {

                        // Tiles step by their drawn size, which for shapes 4 and up is tileHeight
                        // across and tileWidth down.
                        int column = 0;
                        while(column < columns) {
                            GameUtil.drawImageRegionAlpha(graphics, this.image, this.srcX, this.srcY, tileWidth, tileHeight, this.shape, this.getPosX() + column * (shape < 4 ? tileWidth : tileHeight), this.getPosY() + row * (shape < 4 ? tileHeight : tileWidth), this.alpha);
                            ++column;
                        }

                        ++row;
                    }
                }
            }

            return;
        }

        // number display: each character of digits selects a cell of the digit strip
        if(this.imageMode == 1) {

            if((this.alignFlags & Graphics.LEFT) != 0) {
                for(int i = 0; i < this.digits.length(); i++) {
                    int digit = this.digits.charAt(i) - 48;
                    GameUtil.drawImageRegion(graphics, this.image, digit * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getPosX() + i * this.getWidth(), this.getPosY());
                }
            }
            else if((this.alignFlags & Graphics.RIGHT) != 0) {
                // Right-aligned: the last character is drawn at posX and earlier ones step left.
                // Example: "123" with width 10 and posX 100 puts 3 at 100, 2 at 90 and 1 at 80.
                for(int i = this.digits.length() - 1; i >= 0; i += -1) {
                    int digit = this.digits.charAt(i) - 48;
                    GameUtil.drawImageRegion(graphics, this.image, digit * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getPosX() - (this.digits.length() - 1 - i) * this.getWidth(), this.getPosY());
                }

            }
            else if((this.alignFlags & Graphics.HCENTER) != 0){

                // Centred: the offset is (length - 1 - 2i) times the width, halved, so the middle
                // cell lands at posX. Example: three digits of width 10 go to posX - 10, posX and
                // posX + 10.
                for(int i = 0; i < this.digits.length(); i++) {
                    int digit = this.digits.charAt(i) - 48;
                    int offset = (this.digits.length() - 1 - (i << 1)) * this.getWidth();
                    GameUtil.drawImageRegion(graphics, this.image, digit * this.getWidth(), 0, this.getWidth(), this.getHeight(), 0, this.getPosX() - (offset >> 1), this.getPosY());
                }
            }
        }
        // two characters per cell: the first picks the row, the second the column of the grid
        else if(this.imageMode == 2) {
            if((this.alignFlags & Graphics.LEFT) != 0) {

                // i moves twice per pass, so after the ++i it is odd and i >> 1 is the pair's
                // index; the string is expected to have an even length.
                for(int i = 0; i < this.digits.length(); i++) {
                    int digitRow = this.digits.charAt(i) - 48;
                    ++i;
                    int digitColumn = this.digits.charAt(i) - 48;
                    GameUtil.drawImageRegion(graphics, this.image, digitColumn * this.getWidth(), digitRow * this.getHeight(), this.getWidth(), this.getHeight(), 0, this.getPosX() + (i >> 1) * this.getWidth(), this.getPosY());
                }
            }
            else if((this.alignFlags & Graphics.RIGHT) != 0) {

                // Right-aligned pairs: the last pair lands at posX. Example: with length 4 and
                // width 10, the pair ending at i = 1 goes to posX - 10 and the pair ending at i =
                // 3 goes to posX.
                for(int i = 0; i < this.digits.length(); i++) {
                    int digitRow = this.digits.charAt(i) - 48;
                    ++i;
                    int digitColumn = this.digits.charAt(i) - 48;
                    GameUtil.drawImageRegion(graphics, this.image, digitColumn * this.getWidth(), digitRow * this.getHeight(), this.getWidth(), this.getHeight(), 0, this.getPosX() - (((this.digits.length() - 1) - i) * this.getWidth() >> 1), this.getPosY());
                }
            }
            else if((this.alignFlags & Graphics.HCENTER) != 0){

                // Centred pairs, where length >> 1 is the pair count. Example: two pairs of width
                // 10 go to posX - 5 and posX + 5.
                for(int i = 0; i < this.digits.length(); i++) {
                    int digitRow = this.digits.charAt(i) - 48;
                    ++i;
                    int digitColumn = this.digits.charAt(i) - 48;
                    GameUtil.drawImageRegion(graphics, this.image, digitColumn * this.getWidth(), digitRow * this.getHeight(), this.getWidth(), this.getHeight(), 0, this.getPosX() - (((this.digits.length() >> 1) - 1 - ((i >> 1) << 1)) * this.getWidth() >> 1), this.getPosY());
                }
            }
        }

    }

    /**
     * The colour comes from values as red, green and blue. Shapes 0 and 2 fill the rectangle, 1
     * fills it with zero-radius corners, 3 outlines it, and 4 to 7 fill a triangle whose tip
     * points right, left, up and down; other values draw nothing.
     */
    protected void drawShape(Graphics graphics) {

        if(values == null) {
            return;
        }

        graphics.setColor(values[0], values[1], values[2]);

        switch(shape) {
            case 0: {
                graphics.fillRect(posX, posY, getWidth(), getHeight());
                return;
            }
            case 1: {
                graphics.fillRoundRect(posX, posY, getWidth(), getHeight(), 0, 0);
                return;
            }
            case 2: {
                graphics.fillRect(posX, posY, getWidth(), getHeight());
                return;
            }
            case 3: {
                graphics.drawRoundRect(posX, posY, getWidth(), getHeight(), 0, 0);
                return;
            }
            case 4: {

                graphics.fillTriangle(posX, posY, posX + getWidth(), posY + (getHeight() >> 1), posX,
                        posY + getHeight());

                return;
            }
            case 5: {

                graphics.fillTriangle(posX, posY + (getHeight() >> 1), posX + getWidth(), posY,
                        posX + getWidth(), posY + getHeight());

                return;
            }
            case 6: {

                graphics.fillTriangle(posX + (getWidth() >> 1), posY, posX, posY + getHeight(), posX
                        + getWidth(), posY + getHeight());

                return;
            }
            case 7: {

                graphics.fillTriangle(posX, posY, posX + getWidth(), posY, posX + (getWidth() >> 1),
                        posY + getHeight());

                break;
            }
        }
    }

    /**
     * Returns how many leading characters fit in maxWidth as measured by measureText, stopping
     * just after a backslash or a %c marker so that these end a piece. Example: if the first 5
     * characters are too wide it returns 4; if all fit, the full length; an empty string gives 0.
     */
    protected final int fitLength(String text, short maxWidth) {

        int i;
        for(i = 1; i <= text.length(); i++) {

            String substr = text.substring(0, i);
            if(substr.endsWith("\\")) {
                return i;
            }

            if(substr.endsWith("%c")) {
                return i;
            }

            if(measureText(substr) > maxWidth) {
                return i - 1;
            }
        }

        return i - 1;
    }

    /**
     * Displayed width of text. For each %c marker, the next six characters are subtracted when
     * they parse as hex, and otherwise only the next one character is. The search resumes after
     * the closing marker. Example: %c12AB34hi%c measures as the width of hi.
     */
    protected static short measureText(String text) {

        int len = GameUtil.getTextWidth(text);

        // markup is not drawn: subtract backslashes and "%c" markers with their argument
        for(int i = text.indexOf(92, 0); i != -1; i = text.indexOf(92, i + 1)) {
            len -= GameUtil.getTextWidth("\\");
        }

        int end;
        for(int i = text.indexOf("%c", 0); i != -1; i = text.indexOf("%c", end + 2)){

            len -= GameUtil.getTextWidth("%c");

            String s = text.substring(i + 2, i + 8);

            try {
                Integer.parseInt(s, 16);
                len -= GameUtil.getTextWidth(s);
            }
            catch(NumberFormatException e) {
                len -= GameUtil.getTextWidth(text.substring(i + 2, i + 3));
            }

            // Without a closing marker an error is logged and the loop stops, so no closing width
            // is subtracted.
            if((end = text.indexOf("%c", i + 2)) == -1) {
                GameUtil.logError(null, "Can not find the \'%c\' to close the script!!");
                break;
            }

            len -= GameUtil.getTextWidth("%c");
        }

        return ((short)len);
    }
}
