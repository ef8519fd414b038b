// Stand-in for JSR-184 javax.microedition.m3g.Node (parent link and rendering flag); not the real thing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    private boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }
}
