// Stand-in for JSR-184 javax.microedition.m3g.VertexBuffer (only a vertex count, no arrays); not the real thing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    int vertexCount;

    public int getVertexCount() {
        return vertexCount;
    }
}
