// Stand-in for JSR-184 javax.microedition.m3g.Mesh (vertex buffer and one Appearance per submesh, no geometry); not the real thing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final Appearance[] appearances;

    // made by Loader from a placeholder .m3g
    Mesh(VertexBuffer vertices, Appearance[] appearances) {
        this.vertices = vertices;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[appearances.length + 1];
        refs[0] = vertices;
        System.arraycopy(appearances, 0, refs, 1, appearances.length);
        return refs;
    }
}
