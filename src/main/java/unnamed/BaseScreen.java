/*
 * Turns key codes into bits and latches them once per frame, so game code can ask whether a key
 * was pressed, held or released in that frame. keyPressed and keyReleased collect bits into
 * pending fields under the object's lock, then pass the raw code to an optional listener outside
 * the lock. tick() moves the pending bits into the frame fields. A screen ignores keys while
 * inactive; setInputListener activates the new listener and deactivates the old one, and each
 * activation change or resume clears all key state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import game.GameCanvas;

// Key bits: digit d -> 1 << d, '*' 1 << 10, '#' 1 << 11, UP 1 << 12, DOWN 1 << 13,
// LEFT 1 << 14, RIGHT 1 << 15, FIRE 1 << 16, left soft 1 << 17, right soft 1 << 18.
public abstract class BaseScreen implements InputListener {
    protected boolean active;
    private InputListener inputListener;
    // keys down now, and the edges seen since the last tick()
    private int keysDown;
    private int pendingPressed;
    private int pendingReleased;
    // the state latched by tick() for this frame
    private int held;
    private int pressed;
    private int released;

    /**
     * Fixed codes are checked first and then the canvas's game action; any other key yields 0 and
     * so changes no state. KEY_NUM7 gives 1 << 7.
     */
    private static int getKeyBit(int code) {
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return 1 << (code - Canvas.KEY_NUM0);
        }
        switch (code) {
        case Canvas.KEY_STAR:
            return 1 << 10;
        case Canvas.KEY_POUND:
            return 1 << 11;
        case -1:
            return 1 << 12;
        case -2:
            return 1 << 13;
        case -3:
            return 1 << 14;
        case -4:
            return 1 << 15;
        case -5:
            return 1 << 16;
        case -6:
            return 1 << 17;
        case -7:
            return 1 << 18;
        }
        int action;
        try {
            // MIDP's getGameAction throws IllegalArgumentException for a code that is not a key,
            // and that code is ignored.
            action = GameCanvas.getInstance().getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case Canvas.UP:
            return 1 << 12;
        case Canvas.DOWN:
            return 1 << 13;
        case Canvas.LEFT:
            return 1 << 14;
        case Canvas.RIGHT:
            return 1 << 15;
        case Canvas.FIRE:
            return 1 << 16;
        }
        return 0;
    }

    public void keyPressed(int code) {
        int bit = getKeyBit(code);
        InputListener listener;
        synchronized (this) {
            if (this.active) {
                this.keysDown |= bit;
                this.pendingPressed |= bit;
            }
            listener = this.inputListener;
        }
        // The call is made outside the lock, so the listener's own locking never nests inside this
        // screen's lock.
        if (listener != null) {
            listener.keyPressed(code);
        }
    }

    public void keyReleased(int code) {
        int bit = getKeyBit(code);
        InputListener listener;
        synchronized (this) {
            if (this.active) {
                // only a key whose press was seen can be released
                this.pendingReleased |= this.keysDown & bit;
                this.keysDown &= ~bit;
            }
            listener = this.inputListener;
        }
        if (listener != null) {
            listener.keyReleased(code);
        }
    }

    // latches the key events since the last call; call once per frame before the queries
    public synchronized void tick() {
        this.pressed = this.pendingPressed;
        this.released = this.pendingReleased;
        // A key pressed and released between two ticks still counts as held for that frame, along
        // with pressed and released.
        this.held = this.keysDown | this.pendingPressed;
        this.pendingPressed = 0;
        this.pendingReleased = 0;
    }

    // pressed this frame
    public final boolean isPressed(int mask) {
        return (this.pressed & mask) != 0;
    }

    // held this frame
    public final boolean isKeyDown(int mask) {
        return (this.held & mask) != 0;
    }

    // released this frame
    public final boolean isReleased(int mask) {
        return (this.released & mask) != 0;
    }

    private synchronized void clearKeys() {
        this.keysDown = 0;
        this.pendingPressed = 0;
        this.pendingReleased = 0;
        this.held = 0;
        this.pressed = 0;
        this.released = 0;
    }

    /**
     * Clearing here stops a key held across a screen switch from showing up later as pressed or
     * released.
     */
    public void setActive(boolean active) {
        synchronized (this) {
            this.active = active;
            this.clearKeys();
        }
    }

    // key events are handed on to this listener
    public final void setInputListener(InputListener listener) {
        InputListener old;
        synchronized (this) {
            old = this.inputListener;
            this.inputListener = listener;
        }
        // Setting the same listener again does not deactivate it; it is only activated again,
        // which clears its keys.
        if (old != null && old != listener) {
            old.setActive(false);
        }
        if (listener != null) {
            listener.setActive(true);
        }
    }

    public void onResume() {
        InputListener listener;
        synchronized (this) {
            this.clearKeys();
            listener = this.inputListener;
        }
        // A resume passes down the chain of nested screens.
        if (listener instanceof BaseScreen) {
            ((BaseScreen)listener).onResume();
        }
    }
}
