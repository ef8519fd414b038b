// Stand-in for JSR-184 javax.microedition.m3g.Transformable (T, R, S and M, composite T R S M); not the real thing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    /**
     * Unlike JSR-184, this stub has no getters or incremental changes for these parts, such as
     * translate, scale or postRotate. They can only be replaced, and read back only through
     * getCompositeTransform.
     */
    private float tx, ty, tz;
    private float angle, ax, ay, az = 1.0F;
    private float sx = 1.0F, sy = 1.0F, sz = 1.0F;
    private final Transform matrix = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    // angle in degrees about the axis (x, y, z)
    public void setOrientation(float angle, float ax, float ay, float az) {
        if (angle != 0.0F && ax == 0.0F && ay == 0.0F && az == 0.0F) {
            throw new IllegalArgumentException("rotation axis is zero and angle is not");
        }
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    // the generic matrix M
    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
            return;
        }
        if (this instanceof Node) {
            float[] m = new float[16];
            transform.get(m);
            if (m[12] != 0.0F || m[13] != 0.0F || m[14] != 0.0F || m[15] != 1.0F) {
                throw new IllegalArgumentException("bottom row of a Node transform is not (0 0 0 1)");
            }
        }
        matrix.set(transform);
    }

    // transform = T R S M
    public void getCompositeTransform(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postRotate(angle, ax, ay, az);
        transform.postScale(sx, sy, sz);
        transform.postMultiply(matrix);
    }
}
