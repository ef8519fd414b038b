/*
 * Timer task that asks the shared game canvas to repaint each time it runs.
 */
package game;

import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
	RepaintTask(Engine engine)
	{
	}

	public final void run()
	{
		GameCanvas.getInstance().repaint();
	}
}
