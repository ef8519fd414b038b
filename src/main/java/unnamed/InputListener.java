/*
 * Contract for receiving ticks, key presses and releases, and active-state changes.
 */
package unnamed;

public interface InputListener {


    public abstract void tick();

    public abstract void keyPressed(int key);

    public abstract void setActive(boolean focused);

    public abstract void keyReleased(int key);
}
