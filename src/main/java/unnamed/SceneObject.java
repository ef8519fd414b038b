/*
 * Keeps an M3G group in step with a position, a heading direction, an up vector and a scale, and
 * caches the group's composite transform. Movement methods change position and then call
 * syncTransform. Heading changes rebuild the group's rotation in updateOrientation, and
 * updateTransform refreshes orientation, scale and translation together.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public abstract class SceneObject extends BaseScreen
{ 
	public Group root = null;
	public Vector3 scale;
	public Vector3 position; 
	public Vector3 direction; 
	public Vector3 up; 

	private boolean ready;
	/**
	 * Composite transform of root, refreshed by syncTransform and updateOrientation.
	 */
	private Transform transform;

	public SceneObject()
	{
		this.root = new Group();
		this.position = new Vector3(0,0,0); 
		this.direction = new Vector3(0,0,1);
		this.up = new Vector3(0,1,0);
		this.scale = new Vector3(1,1,1);
		this.transform = new Transform();
		
		this.ready = true;
	}
 
	public final boolean isReady()
	{
		return this.ready;
	}
	
	public final Transform getTransform() {return transform;}

	public final void updateTransform()
	{
		this.updateOrientation();
		this.root.setScale(this.scale.x, this.scale.y, this.scale.z); 
		this.root.getCompositeTransform(this.transform);
		this.syncTransform();
	}
	
	public final void strafe(float f)
	{
		// Moves along direction × up, sideways to the heading.
		Vector3 right = VectorMath.cross(this.direction, this.up);
		this.position.add( right.multiply(f) );
		this.syncTransform();
	}

	public final void moveVertical(float f)
	{
		this.position.add(VectorMath.scale(this.up, f));
		this.syncTransform();
	}

	public final void moveForward(float f)
	{
		this.position.add(VectorMath.scale(this.direction, f));
		this.syncTransform();
	}
	
	/**
	 * Adds tan(f) times the sideways vector and renormalizes. When direction and up are
	 * perpendicular unit vectors this turns the heading by f degrees about up: f 45 adds a
	 * sideways vector of equal length.
	 */
	public final void rotate(float f)
	{
		float tan = VectorMath.tanDegrees(f); 
		Vector3 q = VectorMath.cross(this.direction, this.up);
		q.scale(tan); 
		this.direction.add(q);
		this.direction.normalize();
		this.updateOrientation();
	}
	
	public final void setHeading(int degrees)
	{		
		// Heading 0 points along +z and 90 along +x, with y kept at zero; the rotation is rebuilt
		// only when the direction changes.
		Vector3 d = new Vector3(
				VectorMath.sinDegrees(degrees), 
				0, // no altitude change
				VectorMath.cosDegrees(degrees)
		); 

		d.normalize();
		if (!this.direction.isSameAs(d)) {
			this.direction = d; 
			this.updateOrientation();
		}
	}

	public final void syncTransform()
	{
		this.root.setTranslation(this.position.x, this.position.y, this.position.z);
		this.root.getCompositeTransform(this.transform);
	}
	
	public final void updateOrientation()
	{		
		// cos comes from the dot product with HEADING_AXIS and the sign of sin from direction.x,
		// since the square root alone cannot tell left from right; direction must have unit
		// length.
		float cosa = Vector3.HEADING_AXIS.dot(this.direction);

		float sina = (float)Math.sqrt(1-cosa*cosa);
		if (this.direction.x < 0.0F) sina = -sina;

		Transform rotationTransform = new Transform();
		Matrix4 m = new Matrix4();

		this.root.getTransform(rotationTransform);
		m.loadFrom(rotationTransform);

		// All four rows are overwritten with a pure rotation about the y axis; position stays in
		// the node's separate translation component.
		m.setRow(0, cosa, 0.0F, sina, 0.0F);
		m.setRow(1, 0.0F, 1.0F, 0.0F, 0.0F);
		m.setRow(2, -sina, 0.0F, cosa, 0.0F);
		m.setRow(3, 0.0F, 0.0F, 0.0F, 1.0F);
		m.storeTo(rotationTransform);

		this.root.setTransform(rotationTransform);
		m.clear();
		this.root.getCompositeTransform(this.transform); 
	}

	public final void addChild(Node child)
	{
		// An M3G node may have only one parent, so it is detached first; that parent is assumed to
		// be a Group.
		if (child.getParent() != null)
		{
			((Group)child.getParent()).removeChild(child);
		}		
		
		this.root.addChild(child);
	}
}
