/*
 * Static helpers for degree-based trigonometry and Vector3 arithmetic. add, subtract and scale
 * build new vectors from their arguments' components, while cross and scaleNormalized also
 * normalize.
 */
package unnamed;

public abstract class VectorMath {

    /**
     * Both branches give the sine through cosine identities: below 90 it uses cos(90 - a),
     * elsewhere cos(a + 270), which equals cos(a - 90). Example: 30 gives cos(60) = 0.5.
     */
    public static float sinDegrees(float angle){

        if(angle < 90.0f || (angle > 180 && angle < 270)){
            return (float)Math.cos(Math.toRadians(90 - angle));
        }

        return (float)Math.cos(Math.toRadians(angle + 270));
    }

    public static float cosDegrees(float angle){
        return (float)Math.cos(Math.toRadians(angle));
    }

    public static float tanDegrees(float angle){
        return (float)Math.tan(Math.toRadians(angle));
    }

    public static Vector3 add(Vector3 v1, Vector3 v2){
        return new Vector3(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    public static Vector3 subtract(Vector3 v1, Vector3 v2){
        return new Vector3(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }

    public static Vector3 scale(Vector3 v1, float s){
        return new Vector3(v1.x * s, v1.y * s, v1.z * s);
    }

    /**
     * Returns the unit normal of v1 and v2 because the result is normalized, so its length no
     * longer gives the area.
     */
    public static Vector3 cross(Vector3 v1, Vector3 v2){
        float x1 = v1.y * v2.z - v1.z * v2.y;
        float y1 = v1.z * v2.x - v1.x * v2.z;
        float z1 = v1.x * v2.y - v1.y * v2.x;

        Vector3 vec = new Vector3();
        vec.x = x1;
        vec.y = y1;
        vec.z = z1;
        vec.normalize();

        return vec;
    }

    public static Vector3 scaleNormalized(Vector3 v1, float s){
        // normalize is called on the caller's v1 itself, before scale builds a new vector.
        v1.normalize();
        return scale(v1, s);
    }
}
