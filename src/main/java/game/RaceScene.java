/*
 * Runs one race session on a 3D track and drives it as a numbered state machine, one step per
 * frame. load reads the mode, sub-state and level bytes. It then builds the track, the player
 * Vehicle, the rivals, two cameras, the HUD images and the glyph width tables. updateFrame draws
 * the sky panorama and the 3D scene, advances the current state, then draws the HUD, race clock,
 * minimap and rank table on top. Every state change passes through exitState, which tidies the
 * widgets of the state being left, and then enterState, which sets the timer, camera and input for
 * the new state and stores it in the shared static state. The static running flag gates the
 * per-frame HUD and minimap and is cleared just before control is handed to GameScreen.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.ProgressBar;
import unnamed.Model3D;
import unnamed.ResourceCache;
import unnamed.ScriptLoader;
import unnamed.ScrollingText;
import unnamed.Vector3;
import unnamed.VectorMath;
import unnamed.Widget;
import unnamed.WidgetGroup;

public final class RaceScene extends Engine {
   /**
    * Follows the player car; it becomes the active camera when live racing starts in
    * enterState(7).
    */
   private ChaseCamera chaseCamera;
   /**
    * Free camera moved by the intro states. Its pose is often copied from chaseCamera, so the
    * later switch to the chase view starts from the same spot.
    */
   private FlyController overviewCamera;
   public Vehicle car;
   /**
    * Five rivals in mode 0, one rival in modes 1 and 2. In rankOrder the index rivals.length
    * stands for the player.
    */
   public RacingCar[] rivals;
   private LevelLoader track;
   private Model3D frontSprite;
   private Model3D rearSprite;
   private Model3D hudSprite;
   private Image mapImage;
   private Image digitsImage;
   private Image playerFont;
   private Image rivalFont;
   /**
    * Minimap marker offset inside the 44x44 map window, recomputed every frame in updateFrame.
    */
   private short markerX;
   private short markerY;
   /**
    * Milliseconds. It counts up in mode 0; in modes 1 and 2 it starts at a track value times 1000,
    * counts down and is clamped to 0.
    */
   private int raceTime;
   /**
    * Taken from trackData column 7. The race ends in state 7 once lapIndex reaches this value.
    */
   private byte lapCount;
   /**
    * Completed laps, derived as car progress divided by the track's tile count.
    */
   private byte lapIndex;
   /**
    * One {index, progress} row per rival plus one for the player, kept in descending order by
    * sortRanks.
    */
   private short[][] rankOrder;
   /**
    * Scratch vector for camera glides in states 2 and 6.
    */
   private Vector3 cameraMove;
   /**
    * Width of the two intro letterbox bars (movie st0/st1). It starts at 50 and shrinks by 5 per
    * frame to a floor of 5 as an intro ends.
    */
   private int barWidth;
   /**
    * Mesh indices of hudSprite that load disables, one row per level; currentLevel must be within
    * 0..11 to index it.
    */
   private int[][] spriteFrames = {{1, 2}, {0, 1}, {0, 1}, {0, 2}, {0, 2}, {1, 2}, {0, 2}, {1, 2}, {0, 1}, {2, 3}, {1, 2}, {0, 1}};
   /**
    * Row 0 holds glyph widths and row 1 holds source x offsets in the font strip, indexed by
    * character minus 45.
    */
   private short[][] letterWidths;
   /**
    * Same layout as letterWidths but for the clock strip, indexed by character minus 34.
    */
   private short[][] digitWidths;
   /**
    * Two halves of the sky panorama, stitched side by side in updateFrame.
    */
   private Image[] backgrounds;
   private static boolean running = true;
   public static boolean inGame = true;
   /**
    * dt of the previous frame, used by state 0 to wait for a steady frame time before the intro
    * begins.
    */
   private int lastDt;

   /**
    * Detaches both cameras and the front sprite from the scene, resets the car, drops the scene's
    * references, flags GameScreen to restart sound, then runs the base release last.
    */
   public final void release() {
      releaseObject(this.chaseCamera);
      releaseObject(this.overviewCamera);
      releaseObject(this.frontSprite);
      this.chaseCamera = null;
      this.overviewCamera = null;
      // The car is reset while the reference is still held; the next line drops it.
      this.car.reset();
      this.car = null;
      this.track = null;
      this.frontSprite = null;
      this.mapImage = null;
      if(this.backgrounds != null) {
         for(int i = 0; i < this.backgrounds.length; ++i) {
            this.backgrounds[i] = null;
         }

         this.backgrounds = null;
      }

      GameScreen.getInstance().soundPending = true;
      super.release();
   }

   /**
    * data[0] becomes subState, data[1] the race mode (0 laps, 1 and 2 the two timed modes) and
    * data[2] the level. An unknown mode returns false after resetScene has already run.
    */
   public final boolean load(byte[] data) {
      this.resetScene();
      this.subState = data[0];
      this.raceMode = data[1];
      this.currentLevel = data[2];
      this.getGroup("g0").getWidget("st2").setVisible(false);
      this.getGroup("g0").getWidget("st3").setVisible(false);
      switch(this.raceMode) {
      case 0:
         // Track row for the level. s[0] is the model base index (front, +4 rear, +8 HUD), s[2]
         // and s[3] go to loadLevel, s[4 + mode] feeds initRival, s[7] is the lap count, and
         // s[8]/s[9] are the timed-mode limits in seconds.
         short[] s = GameScreen.getInstance().trackData[this.currentLevel];
         this.track = new LevelLoader();
         this.track.loadLevel(this.currentLevel, s[2], s[3], (byte) 0);
         this.car = new Vehicle();
         // The player car follows the same setup order in all three modes: stage, track link,
         // attach to the level, steer mode, state 1, AI mode 1, then prepare. AI mode 1 lets it
         // drive itself until enterState(7) hands control to the player.
         this.car.initStage(SaveData.getInstance().currentCar);
         this.car.setTrack(this.track);
         this.track.attachPlayer(this.car);
         this.car.setSteerMode((byte) 0);
         this.car.setState((byte) 1);
         this.car.setAiMode((byte) 1);
         this.car.prepare();
         this.rivals = new RacingCar[5];
         Tile tile = this.track.startTile;

         for(int i = 0; i < 5; ++i) {
            this.rivals[i] = new RacingCar();
            // Each rival takes a random car index and s[4] shifted by -10 plus randomInt(20), so
            // the rivals spread around the track's base value.
            this.rivals[i].initRival(GameUtil.randomInt(26), s[4 + this.raceMode] + (-10 + GameUtil.randomInt(20)));
            this.rivals[i].setTrack(this.track);
            // Rivals fill two lanes per tile, walking back from the start. i=0 and 1 sit on
            // start.previous in lanes 0 and 1, i=2 and 3 one tile further back, and i=4 in lane 0
            // of the third tile back.
            this.rivals[i].placeOnNode(tile.previousTile, i % 2);
            if(i % 2 == 1) {
               tile = tile.previousTile;
            }
         }

         this.lapCount = (byte)s[7];
         this.lapIndex = 0;
         this.frontSprite = GameScreen.getInstance().models[s[0]];
         this.frontSprite.reset();
         this.rearSprite = GameScreen.getInstance().models[s[0] + 4];
         this.rearSprite.reset();
         this.hudSprite = GameScreen.getInstance().models[s[0] + 8];
         this.hudSprite.reset();

         // Hides the HUD sprite meshes listed for this level before the model is drawn.
         for(int i = 0; i < this.spriteFrames[this.currentLevel].length; ++i) {
            this.hudSprite.setMeshEnabled(this.spriteFrames[this.currentLevel][i], false);
         }

         this.chaseCamera = new ChaseCamera(this.car);
         // 90-degree field of view, screen aspect ratio, near plane 1 and far plane 1000; the
         // overview camera uses the same projection.
         this.chaseCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
         this.overviewCamera = new FlyController((byte) 0);
         this.overviewCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
         // The overview camera starts 8 units ahead of the car along its heading. Its direction is
         // stored as camera minus car, the same convention states 1, 2 and 6 use. Direction is
         // computed before the eye is raised by 4.5.
         Vector3 eye = VectorMath.add(this.car.anchor, VectorMath.scale(this.car.getHeading(), 8.0F));
         Vector3 look;
         (look = VectorMath.subtract(eye, this.car.anchor)).normalize();
         this.overviewCamera.direction = look;
         eye.y += 4.5F;
         this.overviewCamera.position = eye;
         this.overviewCamera.update();
         // The minimap image is named "t" plus the level number.
         this.mapImage = GameUtil.loadImage("/data/gfx/", new StringBuffer().append("t").append(this.currentLevel).toString());
         this.digitsImage = ResourceCache.getInstance().getImage(58);
         this.playerFont = ResourceCache.getInstance().getImage(57);
         this.rivalFont = ResourceCache.getInstance().getImage(56);
         this.addChild(this.chaseCamera);
         this.addChild(this.overviewCamera);
         this.addChild(this.frontSprite);
         // Mode 0 opens on the overview camera for the fly-around in state 1.
         this.setCamera(this.overviewCamera);
         break;
      case 1:
         this.setupRace();
         break;
      case 2:
         this.setupTimeTrial();
         break;
      default:
         return false;
      }

      ScriptLoader loader;
      // Each width table is replaced only when its script loads. drawTime and drawText index these
      // tables directly.
      if((loader = ScriptLoader.getInstance()).load("/data/script/charWidth", "2d")) {
         this.letterWidths = loader.get2DData();
         loader.clear();
      }

      if(loader.load("/data/script/numWidth", "2d")) {
         this.digitWidths = loader.get2DData();
         loader.clear();
      }

      // The sky set is chosen by level modulo 4, two images per set.
      this.backgrounds = GameUtil.loadImages("/data/gfx/", new StringBuffer().append("bg").append(this.currentLevel % 4).toString(), 2);
      // Sized after the rivals exist, so mode 0 gets 6 rows and modes 1 and 2 get 2.
      this.rankOrder = new short[this.rivals.length + 1][2];
      this.sortRanks();
      this.barWidth = 50;
      this.viewX = 0;
      this.viewY = 0;
      this.viewWidth = (short) GameUtil.screenWidth;
      this.viewHeight = (short) GameUtil.screenHeight;
      inGame = true;
      running = true;
      // init=true configures the HUD widgets once; updateFrame later calls updateHud(false) every
      // frame while running.
      this.updateHud(true);
      this.setGroupVisible("movie", true);
      // The music track name is the level modulo 4 as text.
      GameScreen.getInstance().playMusic(new StringBuffer().append("").append(this.currentLevel % 4).toString());
      // Enters state 0, which zeroes the timer and waits for steady frame times before the intro
      // starts.
      this.exitState((byte) 0);
      this.endLoad();
      return true;
   }

   // picks a random car whose type column matches
   private static int findSpawnIndex(int type) {
      // Re-rolls randomInt(26) until column 13 of carData equals type. carData must have at least
      // one such row for the loop to end.
      int index;
      for(index = GameUtil.randomInt(26); GameScreen.getInstance().carData[index][13] != type; index = GameUtil.randomInt(26)) {
         ;
      }

      return index;
   }

   /**
    * Mode 1 setup: a single rival of car type 0 starts one tile ahead of the start tile, and the
    * player keeps the chase camera.
    */
   private void setupRace() {
      short[] s = GameScreen.getInstance().trackData[this.currentLevel];
      this.track = new LevelLoader();
      this.track.loadLevel(this.currentLevel, s[2], s[3], (byte) 0);
      this.car = new Vehicle();
      this.car.initStage(SaveData.getInstance().currentCar);
      this.car.setTrack(this.track);
      this.track.attachPlayer(this.car);
      this.car.setSteerMode((byte) 0);
      this.car.setState((byte) 1);
      this.car.setAiMode((byte) 1);
      this.car.prepare();
      this.rivals = new RacingCar[1];
      Tile tile = this.track.startTile;
      this.rivals[0] = new RacingCar();
      int spawnIndex = findSpawnIndex(0);
      this.rivals[0].initRival(spawnIndex, s[4 + this.raceMode] + (-10 + GameUtil.randomInt(20)));
      this.rivals[0].setTrack(this.track);
      this.rivals[0].placeOnNode(tile.nextTile, 0);
      // States 4 and 6 compare this rival's progress with the player's, so this starting value
      // sets when the rival counts as ahead.
      this.rivals[0].progress = -1;
      this.frontSprite = GameScreen.getInstance().models[s[0]];
      this.frontSprite.reset();
      this.rearSprite = GameScreen.getInstance().models[s[0] + 4];
      this.rearSprite.reset();
      this.hudSprite = GameScreen.getInstance().models[s[0] + 8];
      this.hudSprite.reset();

      for(int i = 0; i < this.spriteFrames[this.currentLevel].length; ++i) {
         this.hudSprite.setMeshEnabled(this.spriteFrames[this.currentLevel][i], false);
      }

      this.chaseCamera = new ChaseCamera(this.car);
      this.chaseCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
      this.overviewCamera = new FlyController((byte) 0);
      this.overviewCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
      // The overview camera starts on the chase camera's spot but faces the opposite way, matching
      // what state 3 sets every frame.
      this.overviewCamera.position = this.chaseCamera.position.copy();
      this.overviewCamera.direction = VectorMath.scale(this.chaseCamera.direction, -1.0F);
      this.overviewCamera.update();
      // Countdown limit: s[8] seconds converted to milliseconds.
      this.raceTime = s[8] * 1000;
      this.mapImage = GameUtil.loadImage("/data/gfx/", new StringBuffer().append("t").append(this.currentLevel).toString());
      this.digitsImage = ResourceCache.getInstance().getImage(58);
      this.playerFont = ResourceCache.getInstance().getImage(57);
      this.rivalFont = ResourceCache.getInstance().getImage(56);
      this.addChild(this.chaseCamera);
      this.addChild(this.overviewCamera);
      this.addChild(this.frontSprite);
      this.setCamera(this.chaseCamera);
   }

   /**
    * Mode 2 setup: a single rival of car type 1 is parked beside the track two tiles behind the
    * start, and the player starts with one full nitro gauge.
    */
   private void setupTimeTrial() {
      short[] s = GameScreen.getInstance().trackData[this.currentLevel];
      this.track = new LevelLoader();
      this.track.loadLevel(this.currentLevel, s[2], s[3], (byte) 0);
      this.car = new Vehicle();
      this.car.initStage(SaveData.getInstance().currentCar);
      this.car.setTrack(this.track);
      this.track.attachPlayer(this.car);
      this.car.setSteerMode((byte) 0);
      this.car.setState((byte) 1);
      this.car.setAiMode((byte) 1);
      this.car.prepare();
      this.rivals = new RacingCar[1];
      Tile tile = this.track.startTile.previousTile;
      this.rivals[0] = new RacingCar();
      int spawnIndex = findSpawnIndex(1);
      this.rivals[0].initRival(spawnIndex, s[4 + this.raceMode] + (-10 + GameUtil.randomInt(20)));
      this.rivals[0].setTrack(this.track);
      this.rivals[0].placeOnNode(tile.previousTile, 0);
      // side is perpendicular to the tile's direction in the ground plane. The rival sits 20 units
      // along it from the tile's centre, with its heading set to -side so it faces back toward the
      // track.
      Vector3 side = VectorMath.cross(tile.previousTile.getDirection(), Vector3.UNIT_Y);
      this.rivals[0].anchor = VectorMath.add(tile.previousTile.getPosition(), VectorMath.scale(side, 20.0F));
      this.rivals[0].heading = VectorMath.scale(side, -1.0F);
      this.frontSprite = GameScreen.getInstance().models[s[0]];
      this.frontSprite.reset();
      this.rearSprite = GameScreen.getInstance().models[s[0] + 4];
      this.rearSprite.reset();
      this.hudSprite = GameScreen.getInstance().models[s[0] + 8];
      this.hudSprite.reset();

      for(int i = 0; i < this.spriteFrames[this.currentLevel].length; ++i) {
         this.hudSprite.setMeshEnabled(this.spriteFrames[this.currentLevel][i], false);
      }

      this.chaseCamera = new ChaseCamera(this.car);
      this.chaseCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
      this.overviewCamera = new FlyController((byte) 0);
      this.overviewCamera.setPerspective(90.0F, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1.0F, 1000.0F);
      this.overviewCamera.position = this.chaseCamera.position.copy();
      this.overviewCamera.direction = this.chaseCamera.direction.copy();
      this.overviewCamera.update();
      // Countdown limit: s[9] seconds converted to milliseconds.
      this.raceTime = s[9] * 1000;
      this.mapImage = GameUtil.loadImage("/data/gfx/", new StringBuffer().append("t").append(this.currentLevel).toString());
      this.digitsImage = ResourceCache.getInstance().getImage(58);
      this.playerFont = ResourceCache.getInstance().getImage(57);
      this.rivalFont = ResourceCache.getInstance().getImage(56);
      // 60000 fills exactly the first nitro gauge (gu0, max 60000); gu1 and gu2 start empty.
      this.car.nitro = 60000;
      this.addChild(this.chaseCamera);
      this.addChild(this.overviewCamera);
      this.addChild(this.frontSprite);
      this.setCamera(this.overviewCamera);
   }

   /**
    * With init true, sets static widget content for the mode. Every frame, it either sizes the
    * intro bars (states below 7) or updates the nitro gauges, speed, rank and hold timer (states 7
    * and up).
    */
   private void updateHud(boolean init) {
      if(init) {
         WidgetGroup movie = this.getGroup("movie");
         if(this.raceMode == 0) {
            movie.getWidget("st3").setVisible(false);
            movie.getWidget("st2").setVisible(false);
            movie.getWidget("st2").setValueAt(0, 48 + 7);
            movie.getWidget("st2").setValueAt(0, 48 + 35);
            movie.getWidget("st2").setSourceOffset(58, 0);
         } else {
            movie.getWidget("st3").setVisible(true);
            // Modes 1 and 2 show text value 101 or 102 on st3.
            movie.getWidget("st3").setValueAt(0, (48 + 53) + this.raceMode);
            movie.getWidget("st2").setVisible(false);
         }

         // Gauges gu0 to gu2 each cover 60000 nitro, so nitro 0..180000 fills them in sequence;
         // gu3 is the speedometer, scaled to the car's top display speed.
         WidgetGroup match;
         ((ProgressBar) (match = this.getGroup("match")).getWidget("gu0")).setFillMode((byte) 0);
         ((ProgressBar) match.getWidget("gu0")).setMax(60000);
         ((ProgressBar) match.getWidget("gu1")).setFillMode((byte) 0);
         ((ProgressBar) match.getWidget("gu1")).setMax(60000);
         ((ProgressBar) match.getWidget("gu2")).setFillMode((byte) 0);
         ((ProgressBar) match.getWidget("gu2")).setMax(60000);
         ((ProgressBar) match.getWidget("gu3")).setFillMode((byte) 0);
         ((ProgressBar) match.getWidget("gu3")).setMax(this.car.getMaxDisplaySpeed());
         // The rank widgets st0 and st1 are shown only in the lap race.
         if(this.raceMode == 0) {
            match.getWidget("st0").setVisible(true);
            match.getWidget("st1").setVisible(true);
         } else {
            match.getWidget("st0").setVisible(false);
            match.getWidget("st1").setVisible(false);
         }

         match.getWidget("st9").setVisible(false);
         match.getWidget("st10").setVisible(false);
         match.getWidget("st12").setVisible(false);
         match.getWidget("st12").setValueAt(0, 48 + 52);
         match.getWidget("st12").setValueAt(0, 48 + 51);
         match.getWidget("st12").setValueAt(0, 48 + 50);
         match.getWidget("st14").setVisible(false);
         // st14 is white and st15 (the bonus text set in enterState 8) is gold.
         match.getWidget("st14").setColor(16777215);
         match.getWidget("st15").setVisible(false);
         match.getWidget("st15").setColor(16766720);
      }

      // The static state decides which HUD part is live: intro bars before racing, gauges from
      // state 7 on.
      if(state < 7) {
         WidgetGroup movie;
         (movie = this.getGroup("movie")).getWidget("st0").setWidth(this.barWidth);
         movie.getWidget("st1").setWidth(this.barWidth);
      } else {
         // Each gauge receives nitro minus what the earlier gauges cover. For example, nitro
         // 150000 gives gu0 150000, gu1 90000 and gu2 30000; out-of-range values are passed as
         // they are.
         WidgetGroup match;
         ((ProgressBar) (match = this.getGroup("match")).getWidget("gu0")).setValue(this.car.nitro);
         ((ProgressBar) match.getWidget("gu1")).setValue(this.car.nitro - 60000);
         ((ProgressBar) match.getWidget("gu2")).setValue(this.car.nitro - 120000);
         // Rank digits are 29-pixel frames in a strip, so rank 2 shows the frame at x=58.
         match.getWidget("st1").setSourceOffset(29 * this.car.rank, 0);
         match.getWidget("st8").setNumberDisplay(78, new StringBuffer().append("").append(this.car.getDisplaySpeed()).toString(), 18, 20);
         ((ProgressBar) match.getWidget("gu3")).setValue(this.car.getDisplaySpeed());
         // st14 appears only while racing with all three gauges full (nitro at least 180000).
         if(state == 7 && this.car.nitro >= 180000) {
            match.getWidget("st14").setVisible(true);
         } else {
            match.getWidget("st14").setVisible(false);
         }

         if(this.raceMode != 0 && state == 7) {
            // In modes 1 and 2, timer holds how long the win or lose condition has lasted, and it
            // is zero when no hold is running.
            if(this.timer == 0) {
               match.getWidget("st9").setVisible(false);
               return;
            }

            match.getWidget("st9").setVisible(true);
            // Shows whole seconds left of the 10000 ms hold as 40-pixel frames. For example, timer
            // 3500 gives (6500 / 1000) * 40 = 240.
            match.getWidget("st9").setSourceOffset((10000 - this.timer) / 1000 * 40, 0);
         }
      }

   }

   /**
    * Draws time as minutes, a quote, two-digit seconds, a double quote and three-digit
    * milliseconds. For example, 83456 becomes 1'23"456. A negative time draws "000000" with no
    * separators.
    */
   private void drawTime(Graphics g, int time, int x, int y) {
      String min = "0", sec = "00", ms = "000", out;
      if(time >= 0) {
         int millis = time % 1000;
         time /= 1000;
         int s = time % 60;
         time /= 60;
         ms = millis < 10?new StringBuffer().append("\"00").append(millis).toString():(millis < 100?new StringBuffer().append("\"0").append(millis).toString():new StringBuffer().append("\"").append(millis).toString());
         sec = s < 10?new StringBuffer().append("'0").append(s).toString():new StringBuffer().append("'").append(s).toString();
         min = new StringBuffer().append("").append(time).toString();
      }

      out = new StringBuffer().append(min).append(sec).append(ms).toString();

      for(int i = 0; i < out.length(); ++i) {
         char ch = out.charAt(i);
         // Glyph index is the character minus 34. The double quote maps to 0, the single quote to
         // 5 and '0' to 14, each looked up in digitWidths.
         int idx = ch - 34;
         short srcX = this.digitWidths[1][idx];
         short width = this.digitWidths[0][idx];
         // Each glyph is drawn at full strip height, and x advances by its own width, so the
         // digits are proportionally spaced.
         GameUtil.drawImageRegion(g, this.digitsImage, srcX, 0, width, this.digitsImage.getHeight(), 0, x, y);
         x += width;
      }

   }

   /**
    * Draws text in a bitmap font strip. Text is uppercased first, a space advances x by 2 pixels,
    * and any other character must be at or above '-' and within letterWidths.
    */
   private void drawText(Graphics canvas, String text, int x, int y, Image font) {
      String out = text.toUpperCase();

      for(int i = 0; i < out.length(); ++i) {
         char ch;
         if((ch = out.charAt(i)) == 32) {
            x += 2;
         } else {
            // Index is the character minus 45, so '-' is 0 and 'A' is 20.
            short srcX = this.letterWidths[1][ch - 45];
            short width = this.letterWidths[0][ch - 45];
            GameUtil.drawImageRegion(canvas, font, srcX, 0, width, font.getHeight(), 0, x, y);
            x += width;
         }
      }

   }

   /**
    * One frame: tick, sky panorama, 3D scene, state step, frame flush, then the 2D HUD, clock,
    * minimap and rank table, in that order so the overlays sit on top.
    */
   public final void updateFrame(int dt, Graphics canvas) {
      this.tick();
      float cosYaw;
      // Dot with +Z is the cosine of the angle between the view and the Z axis (the direction
      // vectors here are normalised). tan below has a non-negative numerator, so its sign follows
      // this cosine.
      double cos = cosYaw = Vector3.UNIT_Z.dot(this.camera.direction);
      double tan;
      double yaw;
      // fast arctangent approximation of the camera yaw
      if(Math.abs(tan = Math.sqrt(1.0D - cos * cos) / cos) <= 1.0D) {
         // For |tan| <= 1. For example, cos 0.8 gives tan 0.75, and 0.75 / (1 + 0.28 * 0.5625) =
         // 0.649, against a true atan of 0.644.
         yaw = tan / (1.0D + 0.28D * (tan * tan));
      } else {
         // For |tan| > 1 the code uses ±π/2 - 1/tan-style terms. For example, cos 0.5 gives tan
         // 1.732, so -1.732 / 3.28 + π/2 = 1.043, against a true 1.047.
         double approx = -tan / (tan * tan + 0.28D);
         if(tan < -1.0D) {
            yaw = approx - Math.PI / 2;
         } else {
            yaw = approx + Math.PI / 2;
         }
      }

      // yaw lies in [0, π/2) when facing the +Z half and in (-π/2, 0] otherwise. Halving and
      // adding π/2 to negatives maps the first case to [0, π/4) and the second to (π/4, π/2].
      double halfYaw = yaw / 2.0D;
      double sky = halfYaw;
      if(halfYaw < 0.0D) {
         sky += Math.PI / 2;
      }

      // Maps sky into a 240-pixel span. sky π/4 gives 120; cos 0.5 gives sky 0.521 and an offset
      // of 79.
      int skyOffset = (int)(sky * 240.0D * 2.0D / Math.PI);
      // The sign of the X component picks the mirrored layout. For example, looking straight down
      // +Z (X dot 0, cos 1) takes the third branch: offset 0, left 120, right 120, with each image
      // contributing half the screen.
      if(this.camera.direction.dot(Vector3.UNIT_X) > 0.0F) {
         if(cosYaw > 0.0F) {
            int left = skyOffset + 120;
            int right = 240 - left;
            GameUtil.drawImageRegion(canvas, this.backgrounds[0], right, 0, left, this.backgrounds[0].getHeight(), 0, 0, 0);
            GameUtil.drawImageRegion(canvas, this.backgrounds[1], 0, 0, right, this.backgrounds[1].getHeight(), 0, left, 0);
         } else {
            int left;
            // Wraps the split point back into 0..240 when the raw value overshoots.
            if((left = 240 - skyOffset + 120) > 240) {
               left -= 240;
            }

            int right = 240 - left;
            GameUtil.drawImageRegion(canvas, this.backgrounds[1], left, 0, right, this.backgrounds[0].getHeight(), 0, 0, 0);
            GameUtil.drawImageRegion(canvas, this.backgrounds[0], 0, 0, left, this.backgrounds[1].getHeight(), 0, right, 0);
         }
      } else if(cosYaw > 0.0F) {
         int left = skyOffset + 120;
         int right = 240 - left;
         GameUtil.drawImageRegion(canvas, this.backgrounds[0], left, 0, right, this.backgrounds[0].getHeight(), 0, 0, 0);
         GameUtil.drawImageRegion(canvas, this.backgrounds[1], 0, 0, left, this.backgrounds[1].getHeight(), 0, right, 0);
      } else {
         int left;
         if((left = 240 - skyOffset + 120) > 240) {
            left -= 240;
         }

         int right = 240 - left;
         GameUtil.drawImageRegion(canvas, this.backgrounds[1], right, 0, left, this.backgrounds[0].getHeight(), 0, 0, 0);
         GameUtil.drawImageRegion(canvas, this.backgrounds[0], 0, 0, right, this.backgrounds[1].getHeight(), 0, left, 0);
      }

      this.drawScene(canvas);
      int i;
      WidgetGroup group;
      Vector3 target;
      Vector3 look;
      switch(state) {
      case 0:
         // The first frame only records dt. The intro starts once two consecutive dt values differ
         // by 50 ms or less, so a slow first frame does not jump the animation.
         if(Math.abs(dt - this.lastDt) > 50) {
            this.lastDt = dt;
            break;
         } else {
            this.chaseCamera.update();
            this.updateCamera();
            if(this.rearSprite != null) {
               this.rearSprite.draw(RaceScene.graphics3D);
            }

            this.track.update();
            this.car.animateLights();
            this.car.syncModel();
            this.car.draw(RaceScene.graphics3D);

            for(i = 0; i < this.rivals.length; ++i) {
               this.rivals[i].animateLights();
               this.rivals[i].syncModel();
               this.rivals[i].draw(RaceScene.graphics3D);
            }

            // Picks each mode's first intro state: 1 is the fly-around, 3 is the rival showcase
            // and 5 is the time-trial reveal.
            switch(this.raceMode) {
            case 0:
               this.exitState((byte) 1);
               break;
            case 1:
               this.exitState((byte) 3);
               break;
            case 2:
               this.exitState((byte) 5);
            }
            break;
         }
      case 1:
         this.chaseCamera.update();
         // The overview camera strafes sideways 1 unit per frame while re-aiming at a point 4.5
         // above the car, which circles it. After 2000 ms the intro moves to the countdown.
         this.overviewCamera.strafe(-1.0F);
         target = this.car.anchor.copy();
         target.y += 4.5F;
         (look = VectorMath.subtract(this.overviewCamera.position, target)).normalize();
         this.overviewCamera.direction = look;
         this.overviewCamera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.animateLights();
         this.car.syncModel();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         this.timer += dt;
         if(this.timer > 2000) {
            this.exitState((byte) 2);
         }
         break;
      case 2:
         this.chaseCamera.update();
         // Glides the overview camera 0.3 units per frame toward the chase camera, still aimed at
         // the car. Within 0.3 it snaps to the chase pose, so the two cameras match when state 7
         // switches to the chase view.
         this.cameraMove = VectorMath.subtract(this.chaseCamera.position, this.overviewCamera.position);
         if(this.cameraMove.length() > 0.3F) {
            this.cameraMove.normalize();
            this.overviewCamera.position = VectorMath.add(this.overviewCamera.position, VectorMath.scale(this.cameraMove, 0.3F));
            target = this.car.anchor.copy();
            target.y += 4.5F;
            (look = VectorMath.subtract(this.overviewCamera.position, target)).normalize();
            this.overviewCamera.direction = look;
            this.overviewCamera.update();
         } else {
            this.overviewCamera.position = this.chaseCamera.position.copy();
            this.overviewCamera.direction = this.chaseCamera.direction.copy();
            this.overviewCamera.update();
         }

         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.animateLights();
         this.car.syncModel();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         // timer starts at 3000 in enterState(2) and counts down; the bars start shrinking in the
         // last second.
         this.timer -= dt;
         if(this.timer < 1000 && this.barWidth > 5) {
            this.barWidth -= 5;
         }

         group = this.getGroup("movie");
         // For the first 900 ms of each second the countdown digit uses 29-pixel frames, and for
         // the last 100 ms 22-pixel frames. For example, timer 2500 gives offset 58 and timer 2050
         // gives offset 44. A negative timer fails both tests because Java's % keeps the sign.
         if(this.timer % 1000 > 100) {
            group.getWidget("st2").setValueAt(0, 48 + 35);
            group.getWidget("st2").setWidth(29);
            group.getWidget("st2").setSourceOffset(this.timer / 1000 * 29, 0);
         } else if(this.timer % 1000 >= 0) {
            group.getWidget("st2").setValueAt(0, 48 + 7);
            group.getWidget("st2").setWidth(22);
            group.getWidget("st2").setSourceOffset(this.timer / 1000 * 22, 0);
         }

         // Past zero, the countdown hides, the start banner (st12 value 98) shows, and live racing
         // begins.
         if(this.timer < 0) {
            group.getWidget("st2").setVisible(false);
            this.getGroup("match").getWidget("st12").setVisible(true);
            this.getGroup("match").getWidget("st12").setValueAt(0, 48 + 50);
            this.exitState((byte) 7);
         }
         break;
      case 3:
         // Mode 1 showcase: the player car keeps driving under AI. The overview camera sits at the
         // chase camera facing backward, and the rival is forced into boost state each frame for
         // 2000 ms.
         this.car.update(dt);
         this.chaseCamera.update();
         this.overviewCamera.position = this.chaseCamera.position.copy();
         this.overviewCamera.direction = VectorMath.scale(this.chaseCamera.direction, -1.0F);
         this.overviewCamera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].nitro = 180000;
            this.rivals[i].setState((byte) 7);
            this.rivals[i].update(dt);
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         this.timer += dt;
         if(this.timer >= 2000) {
            this.exitState((byte) 4);
         }
         break;
      case 4:
         this.car.update(dt);
         this.chaseCamera.update();
         // Keeps the overview camera on the chase camera's spot but turns it toward the rival.
         this.overviewCamera.position = this.chaseCamera.position.copy();
         (target = this.rivals[0].anchor.copy()).y += 4.5F;
         this.overviewCamera.direction = VectorMath.subtract(this.overviewCamera.position, target);
         this.overviewCamera.direction.normalize();
         this.overviewCamera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].nitro = 180000;
            this.rivals[i].setState((byte) 7);
            this.rivals[i].update(dt);
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         // Once the rival's progress passes the player's, the bars close 5 pixels per frame, and
         // racing starts when they reach 5.
         this.sortRanks();
         if(this.rivals[0].progress > this.car.progress) {
            if(this.barWidth > 5) {
               this.barWidth -= 5;
            } else {
               this.exitState((byte) 7);
            }
         }
         break;
      case 5:
         // Time-trial reveal: the rival is only drawn, not updated, while the player's car drives.
         // The exact progress gap of 1 moves to state 6; a gap that jumps past 1 does not.
         this.car.update(dt);
         this.chaseCamera.update();
         this.overviewCamera.position = this.chaseCamera.position.copy();
         this.overviewCamera.direction = this.chaseCamera.direction.copy();
         this.overviewCamera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         this.sortRanks();
         if(this.rivals[0].progress - this.car.progress == 1) {
            this.exitState((byte) 6);
         }
         break;
      case 6:
         this.car.update(dt);
         this.chaseCamera.update();
         target = this.rivals[0].anchor.copy();
         target.y += 4.5F;
         // While the camera is farther than 0.4*dt from the rival and the player has not passed
         // it, the camera flies straight at the rival. For example, dt 50 moves it 20 units.
         if(!(VectorMath.subtract(target, this.overviewCamera.position).length() <= 0.4F * dt) && this.car.progress <= this.rivals[0].progress) {
            this.overviewCamera.direction = VectorMath.subtract(this.overviewCamera.position, target);
            this.overviewCamera.direction.normalize();
            this.overviewCamera.position.add(VectorMath.scale(this.overviewCamera.direction, -0.4F * dt));
            this.overviewCamera.update();
         } else {
            // Close enough: the camera slides 0.3 per frame toward a point 8 units behind the
            // rival's heading and keeps aiming at the rival.
            if(this.car.progress <= this.rivals[0].progress) {
               this.cameraMove = VectorMath.subtract(VectorMath.add(target, VectorMath.scale(this.rivals[0].heading, -8.0F)), this.overviewCamera.position);
               float distance = this.cameraMove.length();
               this.cameraMove.normalize();
               if(distance > 0.3F) {
                  this.overviewCamera.position = VectorMath.add(this.overviewCamera.position, VectorMath.scale(this.cameraMove, 0.3F));
               }
            }

            (look = VectorMath.subtract(this.overviewCamera.position, target)).normalize();
            this.overviewCamera.direction = look;
            this.overviewCamera.update();
         }

         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            // The rival only starts moving, with full nitro, after the player's progress exceeds
            // its own; enterState(6) prepared it and set state 1.
            if(this.car.progress > this.rivals[0].progress) {
               this.rivals[0].nitro = 180000;
               this.rivals[i].update(dt);
            }

            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         this.sortRanks();
         // After the player passes the rival, the bars close and racing starts once 2000 ms have
         // accumulated.
         if(this.car.progress > this.rivals[0].progress) {
            this.timer += dt;
            if(this.barWidth > 5) {
               this.barWidth -= 5;
            }

            if(this.timer > 2000) {
               this.exitState((byte) 7);
            }
         }
         break;
      case 7:
         // The banner st12 stays visible for the first 1000 ms of timer, and lap changes reset
         // timer to 0 so it reappears. In modes 1 and 2 the same timer also serves as the hold
         // counter below.
         if(this.timer < 1000) {
            this.timer += dt;
         } else {
            this.getGroup("match").getWidget("st12").setVisible(false);
         }

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].update(dt);
         }

         this.car.update(dt);
         this.camera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         if(this.hudSprite != null) {
            this.hudSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         // Only rivals 0 to 2 progress units ahead of the player are drawn; rivals behind or
         // farther ahead still update but are skipped.
         for(i = 0; i < this.rivals.length; ++i) {
            if(this.rivals[i].progress >= this.car.progress && this.rivals[i].progress - this.car.progress <= 2) {
               this.rivals[i].animateLights();
               this.rivals[i].syncModel();
               this.rivals[i].draw(RaceScene.graphics3D);
            }
         }

         this.sortRanks();
         switch(this.raceMode) {
         case 0:
            // Laps are whole tile-count multiples of progress. For example, 40 tiles and progress
            // 85 give lap 2. The final-lap banner (100) is checked before the second-lap banner
            // (99), so with 2 laps lap 1 shows 100.
            if(this.car.progress / this.track.getTileCount() > this.lapIndex) {
               this.lapIndex = (byte)(this.car.progress / this.track.getTileCount());
               group = this.getGroup("match");
               if(this.lapIndex == this.lapCount - 1) {
                  group.getWidget("st12").setVisible(true);
                  group.getWidget("st12").setValueAt(0, 48 + 52);
               } else if(this.lapIndex == 1) {
                  group.getWidget("st12").setVisible(true);
                  group.getWidget("st12").setValueAt(0, 48 + 51);
               }

               this.timer = 0;
            }

            this.raceTime += dt;
            // Finishing first gives result 1, anything else gives 2. Input is cut so the car stops
            // taking player keys.
            if(this.lapIndex == this.lapCount) {
               if(this.car.rank == 0) {
                  this.raceResult = 1;
               } else {
                  this.raceResult = 2;
               }

               this.setInputListener(null);
               this.car.finishTime = this.raceTime;

               for(i = 0; i < this.rivals.length; ++i) {
                  if(this.rivals[i].finishTime == 0) {
                     // Unfinished rivals get an estimated time of the clock plus the progress gap
                     // times 86000 divided by maxSpeed. For example, a gap of 3 and maxSpeed 200
                     // add 1290 ms.
                     this.rivals[i].finishTime = (int)(this.raceTime + (this.car.progress - this.rivals[i].progress) * 86000 / this.rivals[i].maxSpeed);
                  }
               }

               this.exitState((byte) 8);
            }
            break;
         case 1:
            // Mode 1: leading for 10000 ms in a row wins, and any frame out of first place resets
            // the hold; the clock reaching zero loses.
            this.raceTime -= dt;
            if(this.car.rank != 0) {
               this.timer = 0;
            } else {
               this.timer += dt;
            }

            if(this.timer >= 10000) {
               this.raceResult = 1;
               this.exitState((byte) 8);
            } else if(this.raceTime <= 0) {
               this.raceTime = 0;
               this.raceResult = 2;
               this.exitState((byte) 8);
            }
            break;
         case 2:
            // Mode 2 inverts mode 1: trailing for 10000 ms in a row loses, and surviving until the
            // clock reaches zero wins.
            this.raceTime -= dt;
            if(this.car.rank == 0) {
               this.timer = 0;
            } else {
               this.timer += dt;
            }

            if(this.timer >= 10000) {
               this.raceResult = 2;
               this.exitState((byte) 8);
            } else if(this.raceTime <= 0) {
               this.raceTime = 0;
               this.raceResult = 1;
               this.exitState((byte) 8);
            }
         }

         // Menu keys are ignored on the frame the race ends. The 262144 mask opens the notice
         // state 12 unless the car is slowed, and 131072 opens pause.
         if(state != 8) {
            if(this.isPressed(262144) && !this.car.slowed) {
               this.exitState((byte) 12);
            } else if(this.isPressed(131072)) {
               this.exitState((byte) 10);
            }
         }
         break;
      case 8:
         this.car.update(dt);
         this.camera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].update(dt);
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         // The result shows for about 3000 ms or until a 65568-mask key. A win with musicMode 1
         // goes to the online screen 14, mode 0 goes to the rank table, and other modes hand
         // control to GameScreen state 11.
         if(this.timer <= 3000 && !this.isPressed(65568)) {
            this.timer += dt;
         } else if(GameScreen.getInstance().musicMode == 1 && this.raceResult == 1) {
            this.exitState((byte) 14);
         } else if(this.raceMode == 0) {
            this.exitState((byte) 9);
         } else {
            running = false;
            GameScreen.getInstance().setState((byte) 11);
         }
         break;
      case 9:
         this.car.update(dt);
         this.camera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].update(dt);
            this.rivals[i].animateLights();
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         // Rank table: same wait as state 8, then the race hands control to GameScreen state 11.
         if(this.timer <= 3000 && !this.isPressed(65568)) {
            this.timer += dt;
         } else {
            running = false;
            GameScreen.getInstance().setState((byte) 11);
         }
         break;
      case 10:
         this.camera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         if(this.hudSprite != null) {
            this.hudSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.syncModel();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         // An open dialog takes the keys first. Confirming the leave dialog counts the race as
         // lost (result 2) before exiting.
         if(this.isDialogActive()) {
            if(this.isPressed(196640)) {
               if(this.isConfirmed()) {
                  this.closeDialog();
                  this.raceResult = 2;
                  running = false;
                  GameScreen.getInstance().setState((byte) 11);
               } else {
                  this.closeDialog();
               }
            }
         } else if(this.isPressed(196640)) {
            // Pause items: 0 resume, 1 GameScreen state 12, 2 settings, 3 help, 4 confirm-leave
            // dialog.
            switch(this.selectedIndex) {
            case 0:
               inGame = true;
               this.exitState((byte) 7);
               break;
            case 1:
               running = false;
               GameScreen.getInstance().setState((byte) 12);
               break;
            case 2:
               this.exitState((byte) 11);
               break;
            case 3:
               this.exitState((byte) 13);
               break;
            case 4:
               this.showMessage("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043a \u043a\u0430\u0440\u0442\u0435?", (byte) 1);
            }
         } else if(this.isPressed(4100)) {
            // Up and down move the selection within 0..4 and refresh the highlight.
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
            }

            this.setGroupIndex("pause", this.selectedIndex);
         } else if(this.isPressed(8448)) {
            if(this.selectedIndex < 4) {
               ++this.selectedIndex;
            }

            this.setGroupIndex("pause", this.selectedIndex);
         } else if(this.isPressed(262144)) {
            inGame = true;
            this.exitState((byte) 7);
         }
         break;
      case 11:
         this.updateConfig(dt);
         break;
      case 12:
         this.camera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         if(this.hudSprite != null) {
            this.hudSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.syncModel();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         this.showNotice();
         break;
      case 13:
         this.camera.update();
         this.updateCamera();
         if(this.rearSprite != null) {
            this.rearSprite.draw(RaceScene.graphics3D);
         }

         if(this.hudSprite != null) {
            this.hudSprite.draw(RaceScene.graphics3D);
         }

         this.track.update();
         this.car.syncModel();
         this.car.draw(RaceScene.graphics3D);

         for(i = 0; i < this.rivals.length; ++i) {
            this.rivals[i].syncModel();
            this.rivals[i].draw(RaceScene.graphics3D);
         }

         // Help has three pages, moved left and right within 0..2. Page 3 uses text 122, and the
         // other pages use 83 plus the page index.
         if(this.isPressed(16400)) {
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
            }

            this.getGroup("help").getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
            this.getGroup("help").getWidget("ta0").setText(GameUtil.getText(48 + 35 + this.selectedIndex));
            this.getGroup("help").getWidget("st4").setText(new StringBuffer().append("< ").append(this.selectedIndex + 1).append("/3 >").toString());
         } else if(this.isPressed(32832)) {
            if(this.selectedIndex < 2) {
               ++this.selectedIndex;
            }

            this.getGroup("help").getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
            if(this.selectedIndex == 2) {
               this.getGroup("help").getWidget("ta0").setText(GameUtil.getText(53 + 35 + 34));
            } else {
               this.getGroup("help").getWidget("ta0").setText(GameUtil.getText(48 + 35 + this.selectedIndex));
            }

            this.getGroup("help").getWidget("st4").setText(new StringBuffer().append("< ").append(this.selectedIndex + 1).append("/3 >").toString());
         } else if(this.isPressed(262144)) {
            // Back restores the main-menu widget hidden in enterState(13) and returns to pause,
            // where pendingState preselects Help.
            this.getGroup("mainmenu").getWidget("st0").getChild(0).getWidget("st4").setVisible(true);
            this.exitState((byte) 10);
         }
         break;
      case 14:
         this.updateLoading(dt);
         break;
      case 15:
         this.updateUpload(dt);
      }

      this.flushFrame();
      if(running) {
         this.updateHud(false);
      }

      this.updateHudElements();
      // The clock is drawn from racing onward, including results and menus.
      if(state >= 7) {
         this.drawTime(canvas, this.raceTime, 4, 4);
         if(running) {
            // minimap window around the car
            this.markerX = (short)(this.car.getAnchor().x / 16.7F);
            this.markerY = (short)(this.car.getAnchor().z / 16.7F);
            // A 44x44 window is centred on the car and clamped at the map's top-left. For x 1000
            // the window starts at 37 and the marker sits at 22; for x 200 it starts at 0 and the
            // marker stays at 11.
            int left = this.markerX - 22;
            int top = this.markerY - 22;
            if(left < 0) {
               left = 0;
            }

            if(top < 0) {
               top = 0;
            }

            if(this.markerX - left > 22) {
               this.markerX = 22;
            } else {
               this.markerX -= left;
            }

            if(this.markerY - top > 22) {
               this.markerY = 22;
            } else {
               this.markerY -= top;
            }

            // Clips the window to the image so it never reads past the right or bottom edge.
            int w = 44 > this.mapImage.getWidth() ? this.mapImage.getWidth() : 44;
            int h = 44 > this.mapImage.getHeight() ? this.mapImage.getHeight() : 44;
            if(w + left > this.mapImage.getWidth()) {
               w = this.mapImage.getWidth() - left;
            }

            if(h + top > this.mapImage.getHeight()) {
               h = this.mapImage.getHeight() - top;
            }

            // The map is drawn at (4, 20) with a 4x4 gold marker over the car's spot.
            GameUtil.drawImageRegion(canvas, this.mapImage, left, top, w, h, 0, 4, 20);
            GameUtil.fillRect(canvas, 4 + this.markerX, 20 + this.markerY, 4, 4, 16766720, 0);
         }
      }

      this.drawOverlay(canvas, dt);
      if(running && state == 9) {
         // Rows are 28 pixels apart from y 73 in rank order. The row whose index equals
         // rivals.length is the player, drawn in the player font.
         for(i = 0; i < this.rankOrder.length; ++i) {
            if(this.rankOrder[i][0] == this.rivals.length) {
               this.drawText(canvas, this.car.getName(), 40, 73 + i * 28, this.playerFont);
               this.drawTime(canvas, this.car.finishTime, 133, 73 + i * 28);
            } else {
               this.drawText(canvas, this.rivals[this.rankOrder[i][0]].getName(), 40, 73 + i * 28, this.rivalFont);
               this.drawTime(canvas, this.rivals[this.rankOrder[i][0]].finishTime, 133, 73 + i * 28);
            }
         }
      }

   }

   /**
    * Runs cleanup for the state being left, then enters the new one. pendingState records that
    * settings or help was left, so pause can reselect that item.
    */
   protected final void exitState(byte newState) {
      switch(state) {
      case 8:
         this.getGroup("match").getWidget("st10").setVisible(false);
         break;
      case 10:
         this.setGroupVisible("pause", false);
         break;
      case 11:
         this.pendingState = 11;
         this.setGroupVisible("match", true);
         this.setGroupVisible("config", false);
         break;
      case 12:
         this.setGroupVisible("match", true);
         break;
      case 13:
         this.pendingState = 13;
         this.setGroupVisible("match", true);
         this.setGroupVisible("help", false);
         break;
      case 14:
         this.setGroupVisible("match", true);
         break;
      case 15:
         this.setGroupVisible("match", true);
      }

      this.enterState(newState);
   }

   public final void enterState(byte newState) {
      switch(newState) {
      case 0:
         this.timer = 0;
         break;
      case 1:
         this.timer = 0;
         break;
      // The countdown in state 2 runs down from 3000 ms.
      case 2:
         this.timer = 3000;
         this.getGroup("movie").getWidget("st2").setVisible(true);
         break;
      case 3:
         this.timer = 0;
         break;
      case 4:
         this.timer = 0;
         // The rival switches to state 7 and the view moves to the overview camera for the mode 1
         // showcase.
         this.rivals[0].setState((byte) 7);
         this.setCamera(this.overviewCamera);
         break;
      case 5:
         this.timer = 0;
         break;
      case 6:
         this.timer = 0;
         this.rivals[0].prepare();
         this.rivals[0].setState((byte) 1);
         break;
      case 7:
         // Returning from pause (10) or the notice (12) keeps timer, so the hold count and banner
         // timing continue where they were.
         if(state != 10 && state != 12) {
            this.timer = 0;
         }

         this.setCamera(this.chaseCamera);
         // AI mode 0 plus the car as input listener hands steering to the player.
         this.car.setAiMode((byte) 0);
         this.setInputListener(this.car);
         this.setGroupVisible("movie", false);
         this.setGroupVisible("match", true);
         break;
      case 8:
         WidgetGroup match;
         (match = this.getGroup("match")).getWidget("st10").setVisible(true);
         if(this.raceResult == 1) {
            // Win bonus is trackData column 10+mode times 10000, halved for a level below the
            // unlocked one. For example, 3 gives 30000, or 15000 on a replay.
            int bonus = GameScreen.getInstance().trackData[this.currentLevel][10 + this.raceMode] * 10000;
            if(this.currentLevel < SaveData.getInstance().unlockedLevel) {
               bonus /= 2;
            }

            SaveData.getInstance().addGold(bonus);
            match.getWidget("st15").setText(new StringBuffer().append("\u0411\u043e\u043d\u0443\u0441: ").append(bonus).append("$").toString());
            match.getWidget("st15").setVisible(true);
            // Result text ids are 92 + 2*mode for a win and 93 + 2*mode for a loss.
            match.getWidget("st10").setValueAt(0, 48 + 44 + (this.raceMode << 1));
         } else {
            match.getWidget("st10").setValueAt(0, 48 + 45 + (this.raceMode << 1));
         }

         this.timer = 0;
         this.setInputListener(null);
         // After the finish the car is prepared and put back under AI so it keeps driving during
         // the results.
         this.car.prepare();
         this.car.setAiMode((byte) 1);
         break;
      case 9:
         this.showRank();
         break;
      case 10:
         inGame = false;
         this.selectedIndex = 0;
         // Reopening pause after settings or help selects that entry (2 or 3); otherwise item 0.
         if(this.pendingState == 11) {
            this.selectedIndex = 2;
         } else if(this.pendingState == 13) {
            this.selectedIndex = 3;
         }

         this.setGroupVisible("match", false);
         this.setGroupIndex("pause", this.selectedIndex);
         this.setGroupVisible("pause", true);
         break;
      case 11:
         inGame = false;
         this.setGroupVisible("match", false);
         this.setTitleImage(106);
         WidgetGroup config;
         (config = this.getGroup("config")).getWidget("st2").setColor(65535);
         config.getWidget("st3").setColor(65535);
         config.getWidget("st4").setColor(65535);
         config.getWidget("st5").setColor(65535);
         // Setting labels are text 79 plus the sound setting and 78 plus the option setting.
         config.getWidget("st4").setText(GameUtil.getText(48 + 31 + GameScreen.getInstance().settings[0]));
         config.getWidget("st5").setText(GameUtil.getText(48 + 30 + GameScreen.getInstance().settings[1]));
         this.selectedIndex = 0;
         this.setGroupIndex("config", this.selectedIndex);
         this.setGroupVisible("config", true);
         break;
      case 12:
         inGame = false;
         this.setGroupVisible("match", false);
         this.setupMenu(3, 1, 1, 48 + 50, 0);
         break;
      case 13:
         inGame = false;
         this.setGroupVisible("match", false);
         this.setTitleImage(107);
         // The main-menu widget hidden here is restored when help exits with back in state 13.
         this.getGroup("mainmenu").getWidget("st0").getChild(0).getWidget("st4").setVisible(false);
         this.selectedIndex = 0;
         WidgetGroup help;
         (help = this.getGroup("help")).getWidget("st4").setVisible(true);
         help.getWidget("st2").setVisible(false);
         help.getWidget("ta0").setLoopMode(ScrollingText.LOOP_NONE);
         help.getWidget("ta0").setColor(65535);
         help.getWidget("st4").setColor(65535);
         help.getWidget("ta0").setText(GameUtil.getText(48 + 35));
         help.getWidget("st4").setText(new StringBuffer().append("< ").append(this.selectedIndex + 1).append("/3 >").toString());
         this.setGroupVisible("help", true);
         break;
      case 14:
         this.setGroupVisible("match", false);
         inGame = false;
         WidgetGroup upload;
         (upload = this.getGroup("upload")).getWidget("ta0").setColor(65535);
         // Confirming here in updateLoading starts the platform box and re-enters state 14.
         upload.getWidget("ta0").setText("Очки доступа: 10\\Продолжить?");
         upload.getWidget("st1").setColor(65535);
         upload.getWidget("st1").setText("Да");
         upload.getWidget("st2").setColor(65535);
         this.setGroupVisible("match", false);
         this.setGroupVisible("upload", true);
         break;
      case 15:
         this.setGroupVisible("match", false);
         inGame = false;
         WidgetGroup scoreUpload;
         (scoreUpload = this.getGroup("upload")).getWidget("ta0").setColor(65535);
         // The score shown is the one updateLoading set from the fetched record plus 10.
         scoreUpload.getWidget("ta0").setText(new StringBuffer().append("Очки: ").append(this.score).append("\\Загрузить рекорды?").toString());
         scoreUpload.getWidget("st1").setColor(65535);
         scoreUpload.getWidget("st1").setText("Свободно");
         scoreUpload.getWidget("st2").setColor(65535);
         this.setGroupVisible("match", false);
         this.setGroupVisible("upload", true);
      }

      RaceScene.state = newState;
   }

   /**
    * Settings screen (state 11): redraws the frozen scene, and the confirm key toggles the
    * selected setting and refreshes its label.
    */
   private void updateConfig(int dt) {
      this.camera.update();
      this.updateCamera();
      if(this.rearSprite != null) {
         this.rearSprite.draw(RaceScene.graphics3D);
      }

      if(this.hudSprite != null) {
         this.hudSprite.draw(RaceScene.graphics3D);
      }

      this.track.update();
      this.car.syncModel();
      this.car.draw(RaceScene.graphics3D);

      for(int i = 0; i < this.rivals.length; ++i) {
         this.rivals[i].syncModel();
         this.rivals[i].draw(RaceScene.graphics3D);
      }

      if(this.isPressed(196640)) {
         if(this.selectedIndex == 0) {
            GameScreen.getInstance().toggleSound();
            this.getGroup("config").getWidget("st4").setText(GameUtil.getText(48 + 31 + GameScreen.getInstance().settings[0]));
         } else if(this.selectedIndex == 1) {
            GameScreen.getInstance().toggleOption();
            this.getGroup("config").getWidget("st5").setText(GameUtil.getText(48 + 30 + GameScreen.getInstance().settings[1]));
         }
      } else if(this.isPressed(4100)) {
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         this.setGroupIndex("config", this.selectedIndex);
      } else if(this.isPressed(8448)) {
         // Down only steps from item 0, so the selection stays within 0..1.
         if(this.selectedIndex <= 0) {
            ++this.selectedIndex;
         }

         this.setGroupIndex("config", this.selectedIndex);
      } else if(this.isPressed(262144)) {
         // Back returns to pause, where enterState(10) preselects item 2 because exitState(11) set
         // pendingState.
         this.exitState((byte) 10);
      }

   }

   // orders rivals and the player by progress, ties broken by distance past the previous node
   private void sortRanks() {
      // Row i holds rival i and the last row holds the player, whose index equals rivals.length.
      for(short i = 0; i < this.rivals.length; ++i) {
         this.rankOrder[i][0] = i;
         this.rankOrder[i][1] = this.rivals[i].getProgress();
      }

      this.rankOrder[this.rivals.length][0] = (short)this.rivals.length;
      this.rankOrder[this.rivals.length][1] = this.car.getProgress();
      boolean playerRanked = false;

      // For each slot i, every later entry with higher progress is swapped in, so slot i is final
      // after its pass. On equal progress the entries swap when slot i's car is farther from its
      // current node's previous tile than slot j's.
      for(byte i = 0; i < this.rivals.length; ++i) {
         for(int j = i + 1; j <= this.rivals.length; ++j) {
            if(this.rankOrder[i][1] < this.rankOrder[j][1]) {
               short index = this.rankOrder[i][0];
               short progress = this.rankOrder[i][1];
               this.rankOrder[i][0] = this.rankOrder[j][0];
               this.rankOrder[i][1] = this.rankOrder[j][1];
               this.rankOrder[j][0] = index;
               this.rankOrder[j][1] = progress;
            } else if(this.rankOrder[i][1] == this.rankOrder[j][1]) {
               RacingCar first;
               if(this.rankOrder[i][0] == this.rivals.length) {
                  first = this.car;
               } else {
                  first = this.rivals[this.rankOrder[i][0]];
               }

               RacingCar second;
               if(this.rankOrder[j][0] == this.rivals.length) {
                  second = this.car;
               } else {
                  second = this.rivals[this.rankOrder[j][0]];
               }

               if(VectorMath.subtract(first.anchor, first.getCurrentNode().previousTile.getPosition()).length() > VectorMath.subtract(second.anchor, second.getCurrentNode().previousTile.getPosition()).length()) {
                  short index = this.rankOrder[i][0];
                  short progress = this.rankOrder[i][1];
                  this.rankOrder[i][0] = this.rankOrder[j][0];
                  this.rankOrder[i][1] = this.rankOrder[j][1];
                  this.rankOrder[j][0] = index;
                  this.rankOrder[j][1] = progress;
               }
            }
         }

         // The outer loop stops one short of the last slot, so a player left there is given rank
         // rivals.length. For example, 5 rivals with the player last gives rank 5.
         if(this.rankOrder[i][0] == this.rivals.length) {
            playerRanked = true;
            this.car.rank = i;
         }
      }

      if(!playerRanked) {
         this.car.rank = (byte)this.rivals.length;
      }

   }

   /**
    * Fills rank rows st4..st9 with 22-pixel frames from a strip, highlights the player's row, and
    * hides the bonus text.
    */
   private void showRank() {
      this.timer = 0;
      WidgetGroup rank = this.getGroup("rank");

      for(int i = 0; i < 6; ++i) {
         rank.getWidget("st" + (i + 4)).setSourceOffset(i * 22, 0);
      }

      this.setGroupIndex("rank", this.car.rank);
      this.getGroup("match").getWidget("st15").setVisible(false);
      this.setGroupVisible("rank", true);
   }

   /**
    * Online start screen (state 14). While the wait box is up it counts frames, not milliseconds,
    * and shows an error after 500 frames without an answer.
    */
   private void updateLoading(int dt) {
      this.camera.update();
      this.updateCamera();
      if(this.rearSprite != null) {
         this.rearSprite.draw(RaceScene.graphics3D);
      }

      if(this.hudSprite != null) {
         this.hudSprite.draw(RaceScene.graphics3D);
      }

      this.track.update();
      this.car.syncModel();
      this.car.draw(RaceScene.graphics3D);

      for(int i = 0; i < this.rivals.length; ++i) {
         this.rivals[i].syncModel();
         this.rivals[i].draw(RaceScene.graphics3D);
      }

      if(this.getGroup("loading").isVisible()) {
         if(++this.loadCounter < 500 || this.answerReceived) {
            return;
         }

         this.getGroup("loading").getWidget("ta0").setColor(65535);
         this.getGroup("loading").getWidget("ta0").setText("Ошибка!");
      } else if(this.answerReceived) {
         // An answer with a record moves straight to the upload screen with score = record score +
         // 10. It calls enterState directly, so no exitState cleanup runs for state 14.
         if(this.record != null) {
            this.score = this.record.score + 10;
            this.enterState((byte) 15);
         }

         this.answerReceived = false;
      }

      if(this.isDialogActive()) {
         if(this.isPressed(196640)) {
            if(this.isConfirmed()) {
               this.closeDialog();
               this.platform.startMBox(1, 10);
               this.enterState((byte) 14);
            } else {
               this.closeDialog();
            }
         }
      } else if(this.isPressed(196640)) {
         // Confirm requests data only when logged in and restarts the frame counter; otherwise it
         // hides the wait box and shows a message.
         this.prepareLogin();
         if(this.platform.isLogin()) {
            this.answerReceived = false;
            this.platform.requestData(1001);
            this.loadCounter = 0;
            this.showWaitBox();
         } else {
            this.setGroupVisible("loading", false);
            this.showMessage("Вы не вошли в систему, пожалуйста, войдите на QQ сообщество!", (byte) 1);
         }
      } else if(this.isPressed(262144)) {
         // Back leaves the online flow: mode 0 goes to the rank table, and other modes hand
         // control to GameScreen state 11.
         this.setGroupVisible("loading", false);
         this.setGroupVisible("upload", false);
         inGame = true;
         if(this.raceMode == 0) {
            this.exitState((byte) 9);
         } else {
            running = false;
            GameScreen.getInstance().setState((byte) 11);
         }
      }

   }

   /**
    * Score upload screen (state 15). It waits for the upload answer with the same 500-frame limit,
    * and a successful answer pays 10000 gold with a message.
    */
   private void updateUpload(int dt) {
      this.camera.update();
      this.updateCamera();
      if(this.rearSprite != null) {
         this.rearSprite.draw(RaceScene.graphics3D);
      }

      if(this.hudSprite != null) {
         this.hudSprite.draw(RaceScene.graphics3D);
      }

      this.track.update();
      this.car.syncModel();
      this.car.draw(RaceScene.graphics3D);

      for(int i = 0; i < this.rivals.length; ++i) {
         this.rivals[i].syncModel();
         this.rivals[i].draw(RaceScene.graphics3D);
      }

      // With a dialog open, the confirm key closes it and leaves the flow, returning right away so
      // the same key press does not also start an upload.
      if(this.isDialogActive()) {
         if(this.isPressed(196640)) {
            this.prepareLogin();
            this.closeDialog();
            if(this.raceMode == 0) {
               this.exitState((byte) 9);
            } else {
               running = false;
               GameScreen.getInstance().setState((byte) 11);
            }
            return;
         }
      } else if(this.getGroup("loading").isVisible()) {
         if(++this.loadCounter < 500 || this.answerReceived) {
            return;
         }

         this.getGroup("loading").getWidget("ta0").setColor(65535);
         this.getGroup("loading").getWidget("ta0").setText("Ошибка!");
      } else if(this.answerReceived) {
         this.setGroupVisible("upload", false);
         this.showMessage("Премия 10.000 $ !", (byte) 0);
         this.getSaveData().gold += 10000;
         this.answerReceived = false;
      }

      // Confirm uploads the current score and restarts the frame counter for the wait box.
      if(this.isPressed(196640)) {
         this.answerReceived = false;
         this.platform.uploadUserData(this.score, "", 0, 1, "", "", "");
         this.loadCounter = 0;
         this.showWaitBox();
      } else if(this.isPressed(262144)) {
         this.setGroupVisible("loading", false);
         this.setGroupVisible("upload", false);
         inGame = true;
         if(this.raceMode == 0) {
            this.exitState((byte) 9);
         } else {
            running = false;
            GameScreen.getInstance().setState((byte) 11);
         }
      }

   }
}
