/*
 * Base for 3D scenes that keep a perspective camera as the first child of the root group, with
 * update left to subclasses.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public abstract class Scene3D extends SceneObject {
	
	protected byte cameraIndex;
	
	public Scene3D() {
		// 90 degree vertical field of view at the screen aspect ratio, clipping from 1 to 500; it
		// is added first so getCamera can fetch it as child 0.
		Camera camera = new Camera();
		camera.setPerspective(90f, (float)GameUtil.screenWidth / GameUtil.screenHeight, 1, 500);
		this.addChild(camera);
	}
	
	public abstract void update();

	public final void setPerspective(float verticalFieldOfView, float aspectRatio, float near, float far) {
		this.getCamera().setPerspective(verticalFieldOfView, aspectRatio, near, far);
	}
	
	protected final void normalizeDirection() {
		this.direction.normalize();
	}

	public final Camera getCamera() {		
		return (Camera)this.root.getChild(0);
	}
}
