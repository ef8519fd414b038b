/*
 * Each timer run asks the shared GameCanvas to repaint.
 */
package game;

import java.util.TimerTask;

final class RepaintTask2 extends TimerTask {
   RepaintTask2(GameScreen screen) {
   }

   public final void run() {
      GameCanvas.getInstance().repaint();
   }
}
