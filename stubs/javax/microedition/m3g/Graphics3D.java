// Stand-in for JSR-184 javax.microedition.m3g.Graphics3D (records target, viewport and camera, draws nothing); not the real thing.
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("Graphics3D already has a rendering target");
        }
        // Any Image2D binds here, whereas the real Graphics3D rejects immutable images and formats
        // other than RGB or RGBA.
        if (!(target instanceof javax.microedition.lcdui.Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target is not a Graphics or an Image2D");
        }
        this.target = target;
    }

    // without a target, ignored
    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        // Unlike the real Graphics3D, sizes above the device's maximum viewport width or height
        // are not rejected here.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport " + width + "x" + height);
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    // draws nothing
    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException("Graphics3D has no rendering target");
        }
        if (camera == null) {
            throw new IllegalStateException("Graphics3D has no current camera");
        }
    }
}
