// Stand-in for JSR-184 javax.microedition.m3g.Object3D (user ids and find); not the real thing.
package javax.microedition.m3g;

public abstract class Object3D {

    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    // this object or the first object reachable from it with the given user id, or null
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            if (refs[i] != null) {
                Object3D found = refs[i].find(userID);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the objects this one refers to directly (children, buffers, appearances, textures...)
    Object3D[] references() {
        return new Object3D[0];
    }
}
