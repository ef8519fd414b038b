/*
 * UiElement whose image and shape drawing simply defer to the parent class.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SliderWidget extends UiElement {
	protected final void drawImage(Graphics g) {
		super.drawImage(g);
	}

	protected final void drawShape(Graphics g) {
		super.drawShape(g);
	}
}
