/*
 * Holds a widget's position, size, parent link and enabled and visible flags. Sizes of zero or
 * less resolve against the parent, and enabling takes effect only after init.
 */
package unnamed;

public abstract class Widget extends BaseScreen {
	protected short posX;
	protected short posY;
	private Widget parent = null;
	private boolean ready;
	private boolean enabled;
	private boolean visible;
	private short width;
	private short height;

	public void reset() {
		this.parent = null;
	}
	
	public final void setParent(Widget parent)
	{
		this.parent = parent;
	}
	
	public final Widget getParent()
	{
		return this.parent;
	}
	
	public final boolean isVisible()
	{
		return this.visible; 
	}
	
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public final void init(boolean isScreen)
	{
		this.ready = true;
	}
	
	public void setEnabled(boolean enabled)
	{
		// Ignored until init has run.
		if (!this.ready)
		{
			return;
		}
		this.enabled = enabled;
	}
	
	public final boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * Re-applies the stored size through the overridable setters, so subclasses can react to it.
	 */
	public final void applySize() {
			this.setWidth(this.width);
			this.setHeight(this.height);
	}
	
	public void setWidth(int width)
	{
		this.width = (short)width;
	}
	
	public void setHeight(int height)
	{
		this.height = (short)height;
	}

	// a size of zero or less is relative to the parent's size
	public final short getWidth() {
		if (this.width > 0)
		{
			return this.width;
		}
		
		// Needs a parent: a width of -10 under a 240-wide parent resolves to 230, and 0 takes the
		// parent's full width.
		return (short)(this.parent.getWidth() + this.width);
	}

	public final short getHeight() {
		if (this.height > 0)
		{
			return this.height;
		}
		
		return (short)(this.parent.getHeight() + this.height);		
	}

	public void setPosX(int posX)
	{
		this.posX = (short)posX;
	}
	
	public void setPosY(int posY)
	{
		this.posY = (short)posY;
	}	
	
	public final short getPosX()
	{
		return this.posX;
	}
	
	public final short getPosY()
	{
		return this.posY;
	}
}
