/*
 * Runs the game as a state machine held in one byte: setActive(true) enters state 3, which loads
 * the text script and mesh table, then splash (8), fading intro (7), caution (5) and sound choice
 * (6) screens lead to the blocking load in state 10. step does the heavy work of states 10, 11 and
 * 12 on the canvas loop thread, building a GameController or RaceScene. render draws each state
 * and advances the timed ones by the elapsed milliseconds. A loaded scene runs in state 9, states
 * 2 and 4 return through previousState, and returnToMenu drops to state 1, which stops the canvas
 * loop.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.BaseScreen;
import unnamed.GameUtil;
import unnamed.Model3D;
import unnamed.ResourceCache;
import unnamed.ScriptLoader;

public final class GameScreen
  extends BaseScreen
{
  /**
   * Current state code; setState only accepts values below 13, and the canvas loop keeps running
   * only while it is above 1.
   */
  private byte state;
  /**
   * State before the last setState call, put back by restoreState when leaving state 2 or 4.
   */
  private byte previousState;
  /**
   * Index 0 is the music level 0 to 3 used for playback and volume; index 1 is a two-valued option
   * flipped by toggleOption and saved in the record.
   */
  public byte[] settings;
  private static GameScreen instance = null;
  private int stateTimer;
  private Image splashImage;
  private Image introImage;
  private Image cautionImage;
  private Image soundImage;
  private Object[][] meshTable;
  public short[][] trackData;
  public short[][] carData;
  /**
   * Count of finished load steps, compared with loadTotal (mesh rows plus 3) to draw the loading
   * percentage.
   */
  private byte loadProgress;
  private int loadTotal;
  public Model3D[] models;
  public byte musicMode;
  public Engine activeScene;
  /**
   * Four bytes kept in the settings record after musicMode and settings[1].
   */
  public byte[] savedBytes;
  public boolean soundPending;
  private Player player;
  private VolumeControl volumeControl;
  private String loadingText;
  
  public static GameScreen getInstance()
  {
    if (instance == null) {
      instance = new GameScreen();
    }
    return instance;
  }
  
  private GameScreen()
  {
    this.state = 0;
    this.settings = new byte[] { 0, 0 };
    this.musicMode = 0;
  }
  
  /**
   * Releases the current scene, then everything Engine holds, and requests garbage collection so
   * the next scene loads with free memory.
   */
  private void releaseScene()
  {
    if (this.activeScene != null)
    {
      this.activeScene.release();
      this.activeScene = null;
    }
    Engine.releaseAll();
    System.gc();
  }
  
  // Does the blocking work of the loading states; returns false when the frame should be repainted instead.
  public final boolean step()
  {
    switch (this.state)
    {
    case 10: 
    {
      // step blocks here until loading ends, so the canvas loop does not repaint meanwhile; a task
      // on the timer's own thread runs every 66 ms from 10 ms on, and both are cancelled once
      // loadGameData and Engine.finishLoad return.
      Timer timer = new Timer();
      TimerTask task = new RepaintTask2(this);
      timer.schedule(task, 10L, 66L);
      loadGameData();
      Engine.finishLoad();
      task.cancel();
      timer.cancel();
      setState((byte)11);
      return true;
    }
    case 11: 
    {
      // The outgoing scene's subState, raceMode, currentLevel and raceResult are copied before
      // releaseScene discards it and handed to the new scene's load; with no previous scene load
      // receives null.
      byte[] sceneData = null;
      if (this.activeScene != null)
      {
        (sceneData = new byte[4])[0] = this.activeScene.subState;
        sceneData[1] = this.activeScene.raceMode;
        sceneData[2] = this.activeScene.currentLevel;
        sceneData[3] = this.activeScene.raceResult;
      }
      releaseScene();
      this.activeScene = new GameController();
      // A failed load drops to state 1, which ends the canvas loop; on success the scene takes the
      // keys and runs in state 9.
      if (this.activeScene.load(sceneData))
      {
        // SaveData saves and soundPending clears only when soundPending is set and musicMode is 1;
        // otherwise the flag stays set.
        if ((this.soundPending) && (this.musicMode == 1))
        {
          SaveData.getInstance().save();
          this.soundPending = false;
        }
        setInputListener(this.activeScene);
        setState((byte)9);
      }
      else
      {
        returnToMenu();
      }
      System.gc();
      return true;
    }
    case 12: 
    {
      byte[] sceneData = null;
      if (this.activeScene != null)
      {
        (sceneData = new byte[4])[0] = this.activeScene.subState;
        sceneData[1] = this.activeScene.raceMode;
        sceneData[2] = this.activeScene.currentLevel;
        sceneData[3] = this.activeScene.raceResult;
      }
      releaseScene();
      this.activeScene = new RaceScene();
      if (this.activeScene.load(sceneData))
      {
        setInputListener(this.activeScene);
        setState((byte)9);
      }
      else
      {
        returnToMenu();
      }
      System.gc();
      return true;
    }
    }
    return false;
  }
  
  public final void render(int elapsed, Graphics g)
  {
    if (!this.active) {
      return;
    }
    // Each frame first runs tick and clears the whole screen to black, so every state redraws from
    // scratch.
    tick();
    g.setFont(GameUtil.getFont());
    GameUtil.fillRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0, 0);
    switch (this.state)
    {
    case 8: 
      // The splash shows for just over 1.5 s; leaving frees it and loads the intro image.
      this.stateTimer += elapsed;
      if (this.stateTimer > 1500)
      {
        this.splashImage = null;
        this.introImage = GameUtil.loadImage("/data/gfx/", "cwa");
        setState((byte)7);
      }
      if (this.splashImage != null) {
        GameUtil.drawImage(g, this.splashImage, 0, 0);
      }
      break;
    case 7: 
      this.stateTimer += elapsed;
      if (this.stateTimer > 3000)
      {
        this.introImage = null;
        this.cautionImage = GameUtil.loadImage("/data/gfx/", "caution");
        setState((byte)5);
      }
      else if (this.stateTimer < 2500)
      {
        if (this.introImage != null) {
          // For the first 2.5 s the intro fades in with alpha stateTimer*255/2500, e.g. 127 at
          // 1250 ms, then stays opaque until 3 s; the x is (screenWidth - width) >> 1 since shift
          // binds looser than minus, e.g. (240-200)>>1 = 20.
          GameUtil.drawImageAlpha(g, this.introImage, GameUtil.screenWidth - this.introImage.getWidth() >> 1, 120, this.stateTimer * 255 / 2500);
        }
      }
      else if (this.introImage != null) {
        GameUtil.drawImage(g, this.introImage, GameUtil.screenWidth - this.introImage.getWidth() >> 1, 120);
      }
      break;
    case 5: 
      // The timer wraps every 1000 ms; a black box at 82,260 covers the image during the first 500
      // ms of each cycle, so that area blinks until key 1 is seen.
      this.stateTimer = ((this.stateTimer + elapsed) % 1000);
      if (isKeyDown(1))
      {
        this.cautionImage = null;
        this.soundImage = GameUtil.loadImage("/data/gfx/", "sound");
        setState((byte)6);
      }
      if (this.cautionImage != null) {
        GameUtil.drawImage(g, this.cautionImage, 0, 0);
      }
      if (this.stateTimer < 500) {
        GameUtil.fillRect(g, 82, 260, 80, 13, 0, 0);
      }
      break;
    case 6: 
    {
      // Drops the caution image if it is still set on entry, then collects memory.
      if (this.cautionImage != null)
      {
        this.cautionImage = null;
        System.gc();
      }
      // One key sets music level 1, the other 0, and both pick a loading tip before moving to the
      // load state.
      if (isKeyDown(131072))
      {
        this.soundImage = null;
        this.settings[0] = 1;
        this.loadingText = GameUtil.randomTip();
        setState((byte)10);
      }
      else if (isKeyDown(262144))
      {
        this.soundImage = null;
        this.settings[0] = 0;
        this.loadingText = GameUtil.randomTip();
        setState((byte)10);
      }
      if (this.soundImage != null) {
        GameUtil.drawImage(g, this.soundImage, 0, 110);
      }
      GameUtil.drawText(g, GameUtil.getText(4), 10, GameUtil.screenHeight - 10 - GameUtil.getFontHeight(), 16777215, null);
      GameUtil.drawText(g, GameUtil.getText(5), GameUtil.screenWidth - 10 - GameUtil.getTextWidthById(5), GameUtil.screenHeight - 10 - GameUtil.getFontHeight(), 16777215, null);
      break;
    }
    case 10: 
    {
      // Loading screen: the tip is wrapped every ten characters, below it a percentage and a progress bar.
      int percent = this.loadProgress * 100 / this.loadTotal;
      String str = this.loadingText;
      GameUtil.drawText(g, GameUtil.getText(7), (short)GameUtil.screenWidth - GameUtil.getTextWidthById(7) >> 1, 120, 65535, null);
      // A 25-character tip is drawn as lines of 10, 10 and 5 characters at y 150, 180 and 210; the
      // last piece is drawn after the loop.
      int i = 0;
      while (str.length() > 10)
      {
        String line = str.substring(0, 10);
        GameUtil.drawText(g, line, GameUtil.screenWidth - GameUtil.getTextWidth(line) >> 1, 150 + i * 30, 16777215, null);
        str = str.substring(10);
        i++;
      }
      GameUtil.drawText(g, str, GameUtil.screenWidth - GameUtil.getTextWidth(str) >> 1, 150 + i * 30, 16777215, null);
      str = percent + "%";
      GameUtil.drawText(g, str, GameUtil.screenWidth - GameUtil.getTextWidth(str) >> 1, GameUtil.screenHeight - 10 - GameUtil.getFontHeight(), 65535, null);
      // The bar width scales with percent, e.g. 50% of a 240-pixel screen is 120 pixels;
      // loadGameData advances loadProgress exactly rows plus 3 times, matching loadTotal, so it
      // ends at 100%.
      GameUtil.fillRect(g, 0, GameUtil.screenHeight - 8, percent * GameUtil.screenWidth / 100, 3, 65535, 0);
      break;
    }
    case 11: 
    case 12: 
      if (this.activeScene != null) {
        this.activeScene.draw(g);
      }
      break;
    case 2: 
    {
      // Resuming restarts the player only when music is on, then restoreState returns to the state
      // held before the pause.
      if (isKeyDown(262144)) {
        if (this.player != null)
        {
          try
          {
            if (this.settings[0] > 0) {
              this.player.start();
            }
          }
          catch (MediaException e)
          {
            e.printStackTrace();
          }
        }
        restoreState();
      }
      GameUtil.drawText(g, GameUtil.getText(1), GameUtil.screenWidth - GameUtil.getTextWidthById(1) >> 1, 150, 65535, null);
      GameUtil.drawText(g, GameUtil.getText(3), GameUtil.screenWidth - 10 - GameUtil.getTextWidthById(3), GameUtil.screenHeight - 10 - GameUtil.getFontHeight(), 65535, null);
      break;
    }
    case 3: 
    {
      ScriptLoader loader = ScriptLoader.getInstance();
      int loaded;
      // Runs once, since both branches leave the state: a failed script load sends the game to
      // state 1, otherwise the mesh table sets loadTotal and the splash starts.
      if (!GameUtil.loadScript("chs")) {
        loaded = 0;
      } else {
        if (loader.load("/data/script/mesh", "cwa"))
        {
          this.meshTable = loader.getObjectTable();
          loader.clear();
        }
        this.loadTotal = (this.meshTable.length + 3);
        loaded = 1;
      }
      if (loaded != 0)
      {
        this.splashImage = GameUtil.loadImage("/data/gfx/", "qq");
        setState((byte)8);
      }
      else
      {
        returnToMenu();
      }
      break;
    }
    case 4: 
      // One key leaves to state 1, the other returns to the previous state.
      if (isKeyDown(131072)) {
        returnToMenu();
      } else if (isKeyDown(262144)) {
        restoreState();
      }
      GameUtil.drawText(g, GameUtil.getText(6), GameUtil.screenWidth - GameUtil.getTextWidthById(6) >> 1, 150, 65535, null);
      GameUtil.drawText(g, GameUtil.getText(4), 10, GameUtil.screenHeight - 10 - GameUtil.getFontHeight(), 65535, null);
      GameUtil.drawText(g, GameUtil.getText(5), GameUtil.screenWidth - 10 - GameUtil.getTextWidthById(5), GameUtil.screenHeight - 10 - GameUtil.getFontHeight(), 65535, null);
      break;
    case 9: 
      this.activeScene.updateFrame(elapsed, g);
    }
  }
  
  public final void setState(byte newState)
  {
    // Codes of 13 and above are ignored, leaving state, previousState and stateTimer unchanged.
    if (newState >= 13) {
      return;
    }
    this.stateTimer = 0;
    this.previousState = this.state;
    this.state = newState;
  }
  
  public final byte getState()
  {
    return this.state;
  }
  
  public final void setActive(boolean active)
  {
    // Activation restarts the whole flow from state 3; deactivation, as when the canvas passes
    // null to setScreen at exit, goes through returnToMenu.
    if (active)
    {
      setState((byte)3);
      super.setActive(true);
    }
    else
    {
      returnToMenu();
    }
  }
  
  public final void returnToMenu()
  {
    // Frees the scene and cached resources, marks the screen inactive and sets state 1, which ends
    // the canvas loop.
    releaseScene();
    ResourceCache.clear();
    super.setActive(false);
    setState((byte)1);
  }
  
  public final void pauseGame()
  {
    // Skipping when already in state 2 keeps previousState from being overwritten with 2, so
    // resume still returns to the right state.
    if (this.state != 2)
    {
      if (this.player != null) {
        try
        {
          if (this.settings[0] > 0) {
            this.player.stop();
          }
        }
        catch (MediaException e)
        {
          e.printStackTrace();
        }
      }
      setState((byte)2);
    }
  }
  
  private void restoreState()
  {
    // Sets the field directly instead of calling setState, so stateTimer keeps its value and
    // previousState is unchanged.
    this.state = this.previousState;
    onResume();
  }
  
  // Cycles the music setting: 0 is off, 1 starts a random track, 2 and 3 raise the volume.
  public final void toggleSound()
  {
    // Cycles 0, 1, 2, 3, 0; levels 2 and 3 set volume 60 and 90 on the current player, while 1
    // builds a new player at volume 30.
    this.settings[0] = ((byte)((this.settings[0] + 1) % 4));
    if (this.settings[0] == 0) {
      stopMusic();
    } else if (this.settings[0] == 1) {
      playMusic("" + GameUtil.randomInt(4));
    } else if (this.volumeControl != null) {
      this.volumeControl.setLevel(this.settings[0] * 30);
    }
  }
  
  public final void toggleOption()
  {
    this.settings[1] = ((byte)((this.settings[1] + 1) % 2));
  }
  
  public final void playMusic(String track)
  {
    if (this.player != null) {
      stopMusic();
    }
    // Any running player is stopped first, so with music off the call only leaves silence.
    if (this.settings[0] == 0) {
      return;
    }
    try
    {
      InputStream in = getInstance().getClass().getResourceAsStream("/data/snd/" + track + ".mid");
      this.player = Manager.createPlayer(in, "audio/midi");
      // The player is realized before VolumeControl is requested, then prefetched, set to loop
      // without end (-1) and started; media errors and other failures such as a missing resource
      // are logged, not thrown.
      this.player.realize();
      this.volumeControl = ((VolumeControl)this.player.getControl("VolumeControl"));
      this.volumeControl.setLevel(this.settings[0] * 30);
      this.player.prefetch();
      this.player.setLoopCount(-1);
      in.close();
      this.player.start();
    }
    catch (MediaException e)
    {
      GameUtil.logError(e, "startMusic");
    }
    catch (Exception e)
    {
      GameUtil.logError(e, "/data/snd/" + track + ".mid");
    }
  }
  
  private void stopMusic()
  {
    try
    {
      if (this.player == null) {
        return;
      }
      // stop and close run only on a player not yet closed; the field is cleared unless one of
      // them throws.
      if (this.player.getState() != Player.CLOSED)
      {
        this.player.stop();
        this.player.close();
      }
      this.player = null;
    }
    catch (MediaException e)
    {
      GameUtil.logError(e, "stopMusic");
    }
  }
  
  public final void saveSettings()
  {
    RecordStore localRecordStore = null;
    byte[] arrayOfByte = null;
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream;
      (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeByte(this.musicMode);
      localDataOutputStream.writeByte(this.settings[1]);
      for (int i = 0; i < this.savedBytes.length; i++) {
        localDataOutputStream.writeByte(this.savedBytes[i]);
      }
      localDataOutputStream.close();
      arrayOfByte = localByteArrayOutputStream.toByteArray();
      (localRecordStore = RecordStore.openRecordStore("pfs2_config", true)).setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    }
    catch (InvalidRecordIDException localInvalidRecordIDException)
    {
      // The store is new and has no first record yet.
      try
      {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException)
      {
        GameUtil.logError(localException, "");
      }
    }
    catch (Exception localException)
    {
      GameUtil.logError(localException, "");
    }
  }
  
  public static DataInputStream openSettingsStream(RecordStore paramRecordStore, int paramInt)
  {
    if (paramRecordStore == null) {
      return null;
    }
    try
    {
      // Reads record 1 whatever the second argument is; any record store error is logged and null
      // returned.
      return new DataInputStream(new ByteArrayInputStream(paramRecordStore.getRecord(1)));
    }
    catch (RecordStoreNotOpenException localRecordStoreNotOpenException)
    {
      GameUtil.logError(localRecordStoreNotOpenException, "");
    }
    catch (InvalidRecordIDException localInvalidRecordIDException)
    {
      GameUtil.logError(null, "Пусто! Упс...");
    }
    catch (RecordStoreException localRecordStoreException)
    {
      GameUtil.logError(localRecordStoreException, "");
    }
    return null;
  }
  
  private boolean loadGameData()
  {
    System.gc();
    ResourceCache.getInstance().loadGroup(108);
    ScriptLoader loader;
    if ((loader = ScriptLoader.getInstance()).load("/data/script/cars", "2d"))
    {
      this.carData = loader.get2DData();
      loader.clear();
    }
    // Each step advances loadProgress even when its script fails to load, so the percentage still
    // reaches 100.
    this.loadProgress = ((byte)(this.loadProgress + 1));
    if (loader.load("/data/script/tracks", "2d"))
    {
      this.trackData = loader.get2DData();
      loader.clear();
    }
    this.loadProgress = ((byte)(this.loadProgress + 1));
    this.models = new Model3D[this.meshTable.length];
    for (int i = 0; i < this.meshTable.length; i++)
    {
      String modelName;
      // A row whose model name is the text "null" leaves its models slot null but still counts as
      // a load step.
      if ("null".equals(modelName = (String)this.meshTable[i][1])) {
        this.loadProgress = ((byte)(this.loadProgress + 1));
      } else {
        // Columns 2 and 3 hold the first and last mesh index of the set.
        short firstMesh = ((Integer)this.meshTable[i][2]).shortValue();
        short lastMesh = ((Integer)this.meshTable[i][3]).shortValue();
        // Mesh ids are the inclusive range from first to last index, e.g. 4 to 7 gives 4, 5, 6, 7.
        short[] meshIds = new short[lastMesh - firstMesh + 1];
        for (int m = 0; m < meshIds.length; m++) {
          meshIds[m] = ((short)(firstMesh + m));
        }
        this.models[i] = new Model3D(modelName, meshIds);
        this.models[i].loadModel(modelName);
        this.models[i].loadMeshes();
        this.loadProgress = ((byte)(this.loadProgress + 1));
      }
    }
    GameScreen localGameScreen = this;
    RecordStore localRecordStore;
    DataInputStream localDataInputStream;
    try
    {
      // Reads the record in the layout saveSettings writes: musicMode, settings[1], then four
      // bytes.
      localDataInputStream = openSettingsStream(localRecordStore = RecordStore.openRecordStore("pfs2_config", false), 1);
      localGameScreen.musicMode = localDataInputStream.readByte();
      
      localGameScreen.settings[1] = localDataInputStream.readByte();
      
      localGameScreen.savedBytes = new byte[4];
      for (int i1 = 0; i1 < localGameScreen.savedBytes.length; i1++) {
        localGameScreen.savedBytes[i1] = localDataInputStream.readByte();
      }
      localDataInputStream.close();
      localRecordStore.closeRecordStore();
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      // With no store yet, defaults are set and saved at once, creating the store and its record
      // 1.
      localGameScreen.musicMode = 0;
      
      localGameScreen.savedBytes = new byte[4];
      
      localGameScreen.saveSettings();
    }
    catch (Exception localException)
    {
      GameUtil.logError(localException, "");
    }
    // Final step, counted whether the settings loaded or not; the method always returns true.
    this.loadProgress = ((byte)(this.loadProgress + 1));
    return true;
  }
}
