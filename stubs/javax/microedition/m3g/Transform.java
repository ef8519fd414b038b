// Stand-in for JSR-184 javax.microedition.m3g.Transform (a real 4x4 matrix, row-major); not the real thing.
package javax.microedition.m3g;

public class Transform {

    /**
     * Unlike the JSR-184 Transform, this stub has no invert, transpose, postRotateQuat or
     * VertexArray transform method; only the row-major matrix operations shown here exist.
     */
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    // this = this * transform
    public void postMultiply(Transform transform) {
        if (transform == null) {
            throw new NullPointerException();
        }
        mul(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        mul(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        mul(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    // angle in degrees, counter-clockwise about the axis
    public void postRotate(float angle, float ax, float ay, float az) {
        mul(rotation(angle, ax, ay, az));
    }

    // each 4-element vector v of the array becomes this * v
    public void transform(float[] vectors) {
        if (vectors == null) {
            throw new NullPointerException();
        }
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("vectors.length % 4 != 0");
        }
        for (int v = 0; v < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int r = 0; r < 4; r++) {
                vectors[v + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    static float[] rotation(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F) {
            throw new IllegalArgumentException("rotation axis is zero and angle is not");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0F - c;
        return new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1};
    }

    private void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
