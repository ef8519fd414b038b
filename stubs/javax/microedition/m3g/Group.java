// Stand-in for JSR-184 javax.microedition.m3g.Group (keeps its children); not the real thing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    /**
     * Unlike the JSR-184 Group, this stub offers no getChildCount or pick, so children are reached
     * only through getChild and find.
     */
    private final Vector<Node> children = new Vector<Node>();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child == this || child instanceof World) {
            throw new IllegalArgumentException("child is this Group or a World");
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is an ancestor of this Group");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    // a node that is not a child of this Group is ignored
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException("child " + index + " of " + children.size());
        }
        return children.elementAt(index);
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[children.size()];
        children.copyInto(refs);
        return refs;
    }
}
