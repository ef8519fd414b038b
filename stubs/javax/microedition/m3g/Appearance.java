// Stand-in for JSR-184 javax.microedition.m3g.Appearance (compositing mode and textures); not the real thing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    /**
     * Two texture units are fixed here; real devices report their own maxTextureUnits.
     */
    private final Texture2D[] textures = new Texture2D[2];

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    Object3D[] references() {
        return new Object3D[] {compositingMode, textures[0], textures[1]};
    }
}
