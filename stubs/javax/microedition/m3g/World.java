// Stand-in for JSR-184 javax.microedition.m3g.World (the root Group a .m3g file holds); not the real thing.
package javax.microedition.m3g;

public class World extends Group {
}
