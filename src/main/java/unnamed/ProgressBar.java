/*
 * Draws a bar proportional to value / max, either as a cropped part of the element's image
 * revealed from one side, or as a filled or outlined rectangle whose width scales with value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends UiElement {

	private int value = 0;
	private int max = 1;
	private byte fillMode = 0;
	
	public final void setValue(int i) {
		if (i > this.max) {
			i = this.max;
		}
		else if (i < 0) {
			i = 0;
		}
		
		this.value = i;
	}
	
	public final void setMax(int i) {
		this.max = i;
	}
	
	public final void setFillMode(byte fillMode) {
		this.fillMode = fillMode;
	}

	@Override
	public final void drawImage(Graphics g) {
		if (this.getImage() != null) {
			// Clamped again here because setMax leaves value alone, so lowering max after setValue
			// could otherwise leave value above it.
			if (this.value < 0) {
				this.value = 0;
			}
			if (this.value > this.max) {
				this.value = this.max;
			}
			
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;
			
			// Source and destination share the x and y offset, so the shown part stays where it
			// sits in the full image. Mode 0 reveals from the left, 1 from the right, 2 from the
			// bottom and any other from the top; width 100, value 30, max 100 in mode 1 gives x
			// 70, w 30.
			if (this.fillMode == 0) {
				w = this.getImage().getWidth() * this.value / this.max;
				h = this.getHeight();
			}
			else if (this.fillMode == 1) {
				x = this.getImage().getWidth() - this.getImage().getWidth() * this.value / this.max;
				w = this.getImage().getWidth() * this.value / this.max;
				h = this.getHeight();				
			}			
			else if (this.fillMode == 2) {
				y = this.getImage().getHeight() - this.getImage().getHeight() * this.value / this.max;
				w = this.getWidth();
				h = this.getImage().getHeight() * this.value / this.max;
			}
			else {
				w = this.getWidth();
				h = this.getImage().getHeight() * this.value / this.max;
			}
			
			GameUtil.drawImageRegionAlpha(g, this.getImage(), x, y, w, h, this.getShape(), this.getPosX() + x, this.getPosY() + y, this.getAlpha());
		}
	}
	
	@Override
	public final void drawShape(Graphics g) {
		short[] color;
		
		// The first three values are the bar's red, green and blue. Shapes 0 to 3 fill, fill
		// rounded, outline and outline rounded, and other shapes draw nothing. Multiplying before
		// dividing keeps precision: width 80 at 1 of 3 gives 26.
		if ((color = this.getValues()) != null) {
			g.setColor(color[0], color[1], color[2]);
			
			if (this.getShape() == 0) {
				g.fillRect(this.getPosX(), this.getPosY(), this.getWidth() * this.value / this.max, this.getHeight());
			}
			else if (this.getShape() == 1) {
				g.fillRoundRect(this.getPosX(), this.getPosY(), this.getWidth() * this.value / this.max, this.getHeight(), this.getZero(), this.getZero());
			}
			else if (this.getShape() == 2) {
				g.drawRect(this.getPosX(), this.getPosY(), this.getWidth() * this.value / this.max, this.getHeight());
			}
			else if (this.getShape() == 3) {
				g.drawRoundRect(this.getPosX(), this.getPosY(), this.getWidth() * this.value / this.max, this.getHeight(), this.getZero(), this.getZero());
			}
		}
	}
	
}
