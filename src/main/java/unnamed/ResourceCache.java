/*
 * Process-wide cache of UI images, keyed by the decimal text of their id, and of widget groups,
 * keyed by name. getInstance creates the cache lazily, and clear drops it so the next call starts
 * empty. A missing image returns null and is tried again on each request, since null is never
 * stored. A group is made once and shared, so visibility set by one scene is seen by every other.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Images /data/ui/<id>.png and the shared UI groups /data/ui/<name>.2d, loaded once.
public final class ResourceCache {
    private static ResourceCache instance = null;
    private Hashtable images;
    private Hashtable groups;

    private ResourceCache() {
        this.images = new Hashtable();
        this.groups = new Hashtable();
    }

    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    public final Image getImage(int id) {
        String key = String.valueOf(id);
        Image image = (Image)this.images.get(key);
        if (image == null) {
            image = GameUtil.loadImage("/data/ui/", key);
            if (image != null) {
                this.images.put(key, image);
            }
        }
        return image;
    }

    // preloads the images 0..count-1 that exist
    public final void loadGroup(int count) {
        for (int id = 0; id < count; id++) {
            // Opening the stream only tests whether the file exists, so absent ids are skipped
            // without a load attempt.
            InputStream in = this.getClass().getResourceAsStream("/data/ui/" + id + ".png");
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                this.getImage(id);
            }
        }
    }

    // the one shared group of this name, laid out at screen size
    public final WidgetGroup getGroup(String name) {
        WidgetGroup group = (WidgetGroup)this.groups.get(name);
        if (group == null) {
            group = new WidgetGroup();
            // The group is stored before its script loads, so a missing or failed script leaves an
            // empty group that is never reloaded.
            this.groups.put(name, group);
            ScriptLoader sl = ScriptLoader.getInstance();
            if (sl.load("/data/ui/" + name, "2d")) {
                short[][] table = sl.get2DData();
                sl.clear();
                group.load(table, GameUtil.screenWidth, GameUtil.screenHeight);
            }
        }
        return group;
    }
}
