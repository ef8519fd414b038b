// Stand-in for JSR-184 javax.microedition.m3g.Camera (keeps its perspective, projects nothing); not the real thing.
package javax.microedition.m3g;

public class Camera extends Node {

    private float fovy, aspectRatio, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F) {
            throw new IllegalArgumentException("bad perspective " + fovy + ", " + aspectRatio + ", " + near + ", " + far);
        }
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
