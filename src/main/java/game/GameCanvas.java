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
  
  public static GameCanvas create(MIDlet paramMIDlet)
  {
    if (instance == null) {
      instance = new GameCanvas(paramMIDlet);
    }
    return instance;
  }
  
  public static GameCanvas getInstance()
  {
    return instance;
  }
  
  private GameCanvas(MIDlet paramMIDlet)
  {
    setFullScreenMode(true);
    
    this.midlet = paramMIDlet;
    
    this.frameDelay = 66;
    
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
      this.frameDelta = ((short)(int)(GameUtil.getTimeMillis() - this.lastTime));
      this.lastTime = GameUtil.getTimeMillis();
      if (!this.game.step()) {
        repaint();
      }
      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (Exception localException) {}
    }
    setScreen(null);
    this.midlet.notifyDestroyed();
  }
  
  protected final void paint(Graphics paramGraphics)
  {
    if (this.game.getState() > 1) {
      this.game.render(this.frameDelta, paramGraphics);
    }
  }
  
  private void setScreen(InputListener paramInputListener)
  {
    if (this.currentScreen != null)
    {
      this.currentScreen.setActive(false);
      this.currentScreen = null;
    }
    if (paramInputListener != null)
    {
      paramInputListener.setActive(true);
      this.currentScreen = paramInputListener;
    }
  }
  
  public final void showNotify()
  {
    super.showNotify();
  }
  
  protected final void hideNotify()
  {
    if ((this.game.getState() != 1) && (!Engine.paused)) {
      this.game.pauseGame();
    }
  }
  
  protected final void keyPressed(int paramInt)
  {
    if (this.currentScreen != null) {
      this.currentScreen.keyPressed(paramInt);
    }
  }
  
  protected final void keyReleased(int paramInt)
  {
    if (this.currentScreen != null) {
      this.currentScreen.keyReleased(paramInt);
    }
  }
  
  protected final void pointerPressed(int paramInt1, int paramInt2) {}
  
  protected final void pointerReleased(int paramInt1, int paramInt2) {}
  
  protected final void pointerDragged(int paramInt1, int paramInt2) {}
  
  public final void openUrl()
  {
    try
    {
      this.midlet.platformRequest(Engine.storeUrl);
    }
    catch (ConnectionNotFoundException localConnectionNotFoundException)
    {
      localConnectionNotFoundException.printStackTrace();
    }
  }
}
