/*
 * MIDlet entry point that creates the game canvas once and shows it; on later starts it only calls
 * showNotify on the existing canvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet3D extends MIDlet
{
	private GameCanvas canvas;
	public static Display display;

	public void startApp()
	{
		if (canvas == null)
		{
			canvas = GameCanvas.create(this);

			display = Display.getDisplay(this);
			display.setCurrent(canvas);
		}
		else
		{
			canvas.showNotify();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		canvas = null;
		System.gc();
		if (unconditional)
		{
			notifyDestroyed();
		}
	}
}
