// Stand-in for JSR-184 javax.microedition.m3g.Image2D (format and size, no pixels); not the real thing.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format, width, height;

    /**
     * Only this form exists here; the real class also builds images from pixel arrays.
     */
    public Image2D(int format, int width, int height) {
        if (format < ALPHA || format > RGBA || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Image2D " + format + " " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
