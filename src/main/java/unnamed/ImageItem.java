/*
 * Draws one image at the element's position with its alpha: loop mode 0 bottom-aligns an image
 * taller than the element, mode 1 draws it as is, and other modes draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends UiElement {

	@Override
	public final void drawImage(Graphics g) {
		if (this.getLoopMode() == 0) {
			// The image moves only when it is taller than the element: posY 100, height 20 and
			// image height 30 give y 90.
			int y = this.getPosY();
			if (y > this.getPosY() + this.getHeight() - this.getImage().getHeight()) {
				y = this.getPosY() + this.getHeight() - this.getImage().getHeight();
			}
			GameUtil.drawImageAlpha(g, this.getImage(), this.getPosX(), y, this.getAlpha());
		}
		else if (this.getLoopMode() == 1) {
			GameUtil.drawImageAlpha(g, this.getImage(), this.getPosX(), this.getPosY(), this.getAlpha());
		}
	}
	
}
