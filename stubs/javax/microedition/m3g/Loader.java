// Stand-in for JSR-184 javax.microedition.m3g.Loader (PNG -> Image2D of its size; placeholder .m3g text -> World, see /data/m3g); not the real thing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class Loader {

    private static final String PLACEHOLDER = "M3G-STANDIN";

    private Loader() {
    }

    // A placeholder .m3g is ASCII text: "M3G-STANDIN", then one line "mesh <userId> <submeshes> <vertices>" per Mesh.
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        byte[] data = read(name);
        // A PNG gives an Image2D with only its size and format here, whereas the real Loader
        // decodes the pixels into it.
        if (data.length >= 24 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return new Object3D[] {png(data)};
        }
        String text = new String(data, "ISO-8859-1");
        // Binary .m3g files fall through to the IOException below, whereas the real Loader parses
        // them into their stored objects.
        if (text.startsWith(PLACEHOLDER)) {
            return new Object3D[] {world(name, text)};
        }
        throw new IOException(name + ": neither a PNG nor a " + PLACEHOLDER + " placeholder");
    }

    // The MIDlet's resources are in its jar, which MicroEmulator's MIDlet class loader serves; elsewhere (tests) the class path.
    private static byte[] read(String name) throws IOException {
        InputStream in = null;
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            in = midlet.getClass().getResourceAsStream(name);
        }
        if (in == null) {
            in = Loader.class.getResourceAsStream(name);
        }
        if (in == null) {
            throw new IOException(name + " not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // size from the IHDR chunk; colour types 4 and 6 (or a tRNS chunk) carry alpha
    private static Image2D png(byte[] d) {
        int width = int32(d, 16);
        int height = int32(d, 20);
        boolean alpha = d.length > 25 && (d[25] == 4 || d[25] == 6);
        for (int i = 8; !alpha && i + 8 <= d.length; ) {
            int len = int32(d, i);
            alpha = d[i + 4] == 't' && d[i + 5] == 'R' && d[i + 6] == 'N' && d[i + 7] == 'S';
            if (len < 0) {
                break;
            }
            i += 12 + len;
        }
        return new Image2D(alpha ? Image2D.RGBA : Image2D.RGB, width, height);
    }

    private static World world(String name, String text) throws IOException {
        World world = new World();
        Image2D image = new Image2D(Image2D.RGB, 8, 8);
        String[] lines = text.split("\r?\n");
        if (!lines[0].trim().equals(PLACEHOLDER)) {
            throw new IOException(name + ": first line is not " + PLACEHOLDER);
        }
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            try {
                if (f.length != 4 || !f[0].equals("mesh")) {
                    throw new NumberFormatException();
                }
                int id = Integer.parseInt(f[1]);
                int submeshes = Integer.parseInt(f[2]);
                // The vertex buffer holds only the count from the placeholder line, not the vertex
                // arrays a real .m3g file supplies.
                VertexBuffer vertices = new VertexBuffer();
                vertices.vertexCount = Integer.parseInt(f[3]);
                if (id == 0 || submeshes < 1 || vertices.vertexCount < 0) {
                    throw new NumberFormatException();
                }
                Appearance[] appearances = new Appearance[submeshes];
                for (int j = 0; j < submeshes; j++) {
                    appearances[j] = new Appearance();
                    appearances[j].setCompositingMode(new CompositingMode());
                    appearances[j].setTexture(0, new Texture2D(image));
                }
                Mesh mesh = new Mesh(vertices, appearances);
                mesh.setUserID(id);
                world.addChild(mesh);
            } catch (NumberFormatException e) {
                throw new IOException(name + " line " + (i + 1) + ": expected \"mesh <userId> <submeshes> <vertices>\": " + line);
            }
        }
        return world;
    }

    private static int int32(byte[] d, int i) {
        return ((d[i] & 0xFF) << 24) | ((d[i + 1] & 0xFF) << 16) | ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
    }
}
