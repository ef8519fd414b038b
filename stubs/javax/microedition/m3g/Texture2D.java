// Stand-in for JSR-184 javax.microedition.m3g.Texture2D (an Image2D and its settings, samples nothing); not the real thing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private final Image2D image;
    private int blending = FUNC_MODULATE;
    private int wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;
    private int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;

    // as on a phone, the image's width and height must be powers of two
    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        int w = image.getWidth(), h = image.getHeight();
        // There is no check against the device's maxTextureDimension, which the real class
        // enforces.
        if (w <= 0 || h <= 0 || (w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
            throw new IllegalArgumentException("texture size " + w + "x" + h + " is not a power of two");
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        // The value is stored unchecked, as in the setters below, whereas the real methods throw
        // IllegalArgumentException for unknown constants.
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    Object3D[] references() {
        return new Object3D[] {image};
    }
}
