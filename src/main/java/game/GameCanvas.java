/*
 * Hosts the game on a full-screen MIDP canvas and drives it from one background thread. The
 * constructor registers the GameScreen singleton as the key target, which moves it out of state 0
 * into state 3 before the thread starts. The loop calls step each pass, asks for a repaint only
 * when step returns false, and sleeps 66 ms; paint hands the measured frame time to render. Once
 * the state drops to 1 or below, the loop detaches the screen and ends the MIDlet.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;
import unnamed.InputListener;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private Thread thread;
  private MIDlet midlet;
  private static GameCanvas instance = null;
  private InputListener currentScreen;
  private GameScreen game;
  private long lastTime;
  private short frameDelta;
  private short frameDelay;
  
  /**
   * Only the first call builds the canvas and starts its thread; later calls return that instance
   * and ignore their argument.
   */
  public static GameCanvas create(MIDlet midlet)
  {
    if (instance == null) {
      instance = new GameCanvas(midlet);
    }
    return instance;
  }
  
  public static GameCanvas getInstance()
  {
    return instance;
  }
  
  private GameCanvas(MIDlet midlet)
  {
    setFullScreenMode(true);
    
    this.midlet = midlet;
    
    this.frameDelay = 66;
    
    // setScreen must run before the thread starts, so the loop's first check sees state 3 and not
    // the initial 0.
    this.game = GameScreen.getInstance();
    GameUtil.screenWidth = getWidth();
    GameUtil.screenHeight = getHeight();
    setScreen(this.game);
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  public final MIDlet getMidlet()
  {
    return this.midlet;
  }
  
  // Main loop: runs until the game falls back to state 1 or below, then closes the MIDlet.
  public final void run()
  {
    this.lastTime = GameUtil.getTimeMillis();
    while (this.game.getState() > 1)
    {
      // Time since the previous pass, including the last sleep, e.g. about 70 ms with a 66 ms
      // sleep; paint passes it to render.
      this.frameDelta = ((short)(GameUtil.getTimeMillis() - this.lastTime));
      this.lastTime = GameUtil.getTimeMillis();
      if (!this.game.step()) {
        repaint();
      }
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception e) {}
    }
    // Passing null deactivates the game screen, which runs its returnToMenu, before the MIDlet is
    // destroyed.
    setScreen(null);
    this.midlet.notifyDestroyed();
  }
  
  protected final void paint(Graphics g)
  {
    if (this.game.getState() > 1) {
      this.game.render(this.frameDelta, g);
    }
  }
  
  private void setScreen(InputListener screen)
  {
    if (this.currentScreen != null)
    {
      this.currentScreen.setActive(false);
      this.currentScreen = null;
    }
    if (screen != null)
    {
      screen.setActive(true);
      this.currentScreen = screen;
    }
  }
  
  public final void showNotify()
  {
    super.showNotify();
  }
  
  protected final void hideNotify()
  {
    // Pauses on hide unless the game is already in state 1 or Engine.paused is set.
    if ((this.game.getState() != 1) && (!Engine.paused)) {
      this.game.pauseGame();
    }
  }
  
  protected final void keyPressed(int keyCode)
  {
    if (this.currentScreen != null) {
      this.currentScreen.keyPressed(keyCode);
    }
  }
  
  protected final void keyReleased(int keyCode)
  {
    if (this.currentScreen != null) {
      this.currentScreen.keyReleased(keyCode);
    }
  }
  
  protected final void pointerPressed(int x, int y) {}
  
  protected final void pointerReleased(int x, int y) {}
  
  protected final void pointerDragged(int x, int y) {}
  
  public final void openUrl()
  {
    try
    {
      this.midlet.platformRequest(Engine.storeUrl);
    }
    catch (ConnectionNotFoundException e)
    {
      e.printStackTrace();
    }
  }
}
