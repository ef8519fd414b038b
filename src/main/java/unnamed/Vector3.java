/*
 * Mutable three-float vector. set, add, scale, normalize, setLength and rotateY change the
 * receiver, while copy and multiply return new vectors. The public constants are ordinary mutable
 * instances: an in-place call on UP would change it for every user, so copy() one before changing
 * it.
 */
package unnamed;

public final class Vector3 {
    public static final Vector3 UP = new Vector3(0.0F, 1.0F, 0.0F);
    public static final Vector3 ZERO = new Vector3(0.0F, 0.0F, 0.0F);
    public static final Vector3 FORWARD = new Vector3(0.0F, 0.0F, 1.0F);
    public static final Vector3 UNIT_X = new Vector3(1.0F, 0.0F, 0.0F);
    public static final Vector3 UNIT_Y = new Vector3(0.0F, 1.0F, 0.0F);
    public static final Vector3 UNIT_Z = new Vector3(0.0F, 0.0F, 1.0F);
    public static final Vector3 HEADING_AXIS = new Vector3(0.0F, 0.0F, 1.0F);
    public static final Vector3 DEFAULT_DIRECTION = new Vector3(0.0F, 0.0F, 1.0F);
    public static final Vector3 DEFAULT_POSITION = new Vector3(0.0F, 0.0F, 0.0F);

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final Vector3 copy() {
        return new Vector3(this.x, this.y, this.z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void add(Vector3 v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
    }

    public final void scale(float s) {
        this.x *= s;
        this.y *= s;
        this.z *= s;
    }

    public final Vector3 multiply(float s) {
        return new Vector3(this.x * s, this.y * s, this.z * s);
    }

    public final float dot(Vector3 v) {
        return this.x * v.x + this.y * v.y + this.z * v.z;
    }

    public final float length() {
        return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    // a zero vector has no direction and stays as it is
    public final void normalize() {
        float len = this.length();
        if (len > 0.0F) {
            this.x /= len;
            this.y /= len;
            this.z /= len;
        }
    }

    /**
     * A zero vector stays zero, because normalize leaves it unchanged.
     */
    public final void setLength(float len) {
        this.normalize();
        this.scale(len);
    }

    /**
     * The 0.001 tolerance is checked per component, not as a distance; (0,0,0) and
     * (0.0009,0.0009,0.0009) count as the same.
     */
    public final boolean isSameAs(Vector3 v) {
        return Math.abs(this.x - v.x) < 0.001F && Math.abs(this.y - v.y) < 0.001F && Math.abs(this.z - v.z) < 0.001F;
    }

    // x' = x cos - z sin, z' = x sin + z cos (the sense Tile.isInside measures in)
    public final void rotateY(int degrees) {
        // With 90 degrees, cos is 0 and sin is 1, so (1,0,0) becomes (0,0,1): UNIT_X turns into
        // UNIT_Z.
        float cos = VectorMath.cosDegrees(degrees);
        float sin = VectorMath.sinDegrees(degrees);
        float nx = this.x * cos - this.z * sin;
        this.z = this.x * sin + this.z * cos;
        this.x = nx;
    }
}
