// Stand-in for JSR-184 javax.microedition.m3g.CompositingMode (keeps its settings); not the real thing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    /**
     * Unlike JSR-184, which has getBlending and similar getters, this stub stores settings that
     * nothing reads back.
     */
    private int blending = REPLACE;
    private boolean colorWrite = true, alphaWrite = true, depthTest = true, depthWrite = true;

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending " + mode);
        }
        blending = mode;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
