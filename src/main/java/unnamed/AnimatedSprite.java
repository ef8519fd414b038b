/*
 * Animates a UI element either by cycling image ids stored in its values array (type 1) or by
 * switching among up to three child elements (type 3), and draws the current frame as a tiled
 * image with optionally outlined text. update advances frames on accumulated time, while configure
 * and setValueAt load images through ResourceCache. Each draw method falls back to the superclass
 * while the element is disabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends UiElement {

	/**
	 * Current frame image from ResourceCache; null until a type 1 configure or a setValueAt call
	 * loads one, and drawImage draws nothing while it is null.
	 */
	private Image frameImage;
	private int[] pixelBuffer;
	/**
	 * -1 turns off the one-pixel text outline in drawText; any other value is used as the outline
	 * colour.
	 */
	private int outlineColor = -1;

	public AnimatedSprite() {
		this.init(true);
	}

	@Override
	public final void reset() {
		this.frameImage = null;
		this.pixelBuffer = null;
		super.reset();
	}

	@Override
	public final void update(int deltaTime) {
		switch (this.getType()) {
		// values[1..length-1] hold frame image ids, so the index wraps from length back to 1 and
		// skips values[0]; with frameDelay 100 and 40 ms ticks the frame advances on the third
		// tick. With fewer than two frames there is nothing to cycle.
		case 1:
			if (this.isEnabled() && this.values.length > 2) {
				this.elapsed += deltaTime;
				if (this.elapsed >= this.frameDelay) {
					this.elapsed = 0;
					this.frameIndex++;
					if (this.frameIndex >= this.values.length) {
						this.frameIndex = 1;
					}

					this.loadImage(this.values[this.frameIndex]);
				}
			}
			break;
		// Child 0 is updated while disabled. When enabled, children 1 and 2 take turns if child 2
		// exists, each updated when the frame switches to it; otherwise child 1 is updated on
		// every tick.
		case 3:
			if (this.isEnabled()) {
				if (this.getChild(2) != null) {
					this.elapsed += deltaTime;
					if (this.elapsed >= this.frameDelay) {
						this.elapsed = 0;
						this.frameIndex++;
						if (this.frameIndex >= 3) {
							this.frameIndex = 1;
						}

						this.getChild(this.frameIndex).update(deltaTime);
					}
				}
				else {
					this.frameIndex = 1;
					this.getChild(this.frameIndex).update(deltaTime);
				}
			}
			else {
				this.frameIndex = 0;
				if (this.getChild(this.frameIndex) != null) {
					this.getChild(this.frameIndex).update(deltaTime);
				}
			}
			break;
		default:
		}
	}

	@Override
	public final boolean configure(short[] src) {
		if (!super.configure(src)) {
			return false;
		}
		else {
			// Type 1 shows its first frame right after configuration, before any update tick.
			if (this.getType() == 1) {
				this.loadImage(this.values[1]);
			}
			return true;
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (!enabled) {
			this.rewind();
		}
	}

	@Override
	public final void setValueAt(int index, int value) {
		this.values[index] = (short) value;
		if (index > 0) {
			this.loadImage(this.values[index]);
		}
		else {
			this.showFrame(this.values[index]);
		}
	}

	private void loadImage(int id) {

		// Dropping the old reference first leaves frameImage null, rather than the stale frame, if
		// getImage fails.
		this.frameImage = null;
		this.frameImage = ResourceCache.getInstance().getImage(id);

	}

	@Override
	protected final void drawText(Graphics g) {
		if (!this.isEnabled()) {
			super.drawText(g);
		}
		else if (this.getText() != null) {

			// Drawing the text one pixel left, right, down and up in the outline colour, then
			// black text on top, gives a one-pixel border.
			if (this.outlineColor != -1) {
				g.setColor(this.outlineColor);	
				g.drawString(this.getText(), this.getTextX() -1, this.getTextY(), Graphics.TOP | Graphics.LEFT);
				g.drawString(this.getText(), this.getTextX() + 1, this.getTextY(), Graphics.TOP | Graphics.LEFT);
				g.drawString(this.getText(), this.getTextX(), this.getTextY() + 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(this.getText(), this.getTextX(), this.getTextY() - 1, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(0);	

			g.drawString(this.getText(), this.getTextX(), this.getTextY(), Graphics.TOP | Graphics.LEFT);
		}
	}

	@Override
	protected final void drawImage(Graphics g) {
		if (!this.isEnabled()) {
			super.drawImage(g);
		}
		else if (this.frameImage != null) {
			int imageWidth = 0;
			int imageHeight = 0;
			int rows = 0;
			int columns = 0;

			// Each tile is the image clipped to the element size, and integer division drops
			// partial tiles: a 50x20 element with a 16x16 image gives 1 row of 3 tiles covering
			// 48x16.
			if (this.getShape() < 4) {
				if (this.getWidth() > this.frameImage.getWidth()) {
					imageWidth = this.frameImage.getWidth();
				}
				else {
					imageWidth = this.getWidth();
				}

				if (this.getHeight() > this.frameImage.getHeight()) {
					imageHeight = this.frameImage.getHeight();
				}
				else {
					imageHeight = this.getHeight();
				}
				rows = this.getHeight() / imageHeight;
				columns = this.getWidth() / imageWidth;
			}
			else {
				// rotated shapes: the image's height spans the element's width
				if (this.getWidth() > this.frameImage.getHeight()) {
					imageHeight = this.frameImage.getHeight();
				}
				else {
					imageHeight = this.getWidth();
				}

				if (this.getHeight() > this.frameImage.getWidth()) {
					imageWidth = this.frameImage.getWidth();
				}
				else {
					imageWidth = this.getHeight();
				}
				rows = this.getHeight() / imageWidth;
				columns = this.getWidth() / imageHeight;
			}

			int i = 0;
			int j = 0;
			while (i < rows) {
				for (j = 0; j < columns; ++j) {
					GameUtil.drawImageRegionAlpha(g, this.frameImage, this
							.getSrcX(), this.getSrcY(), imageWidth,
							imageHeight, this.getShape(), this.getPosX()
									+ j * imageWidth, this.getPosY() + i
									* imageHeight, this.getAlpha());
				}
				++i;
			}
		}
	}

	/**
	 * Shape outlines are drawn only in the disabled state; while enabled only image and text are
	 * drawn.
	 */
	@Override
	protected final void drawShape(Graphics g) {
		if (!this.isEnabled()) {
			super.drawShape(g);
		}
	}

}
