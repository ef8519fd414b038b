/*
 * Static helpers shared across the game: logging, random choices, loading length-prefixed PNG
 * resources, drawing images and text on an MIDP Graphics, and a text table looked up by id.
 * loadScript fills that table through the ScriptLoader singleton, and getText and the formatText
 * overloads read it, so loadScript must succeed before any lookup with a nonzero id. randomTip and
 * loadScript both copy what they need out of the shared loader and then clear it. The font is
 * created lazily by getFont, and the width and height helpers read that cached field directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameUtil {

	public static int screenWidth;
	public static int screenHeight;

	private static Font font;
	private static String[] textTable;

	/**
	 * 送出debug訊息
	 * 
	 * @param value
	 */
	public static void printValue(int value) {
		System.out.println(value + "");
	}

	/**
	 * 顯示錯誤訊息
	 * 
	 * @param t
	 * @param msg
	 */
	private static String[] errorMessages = { "", "" };

	/**
	 * Keeps the latest message in slot 0 and the throwable's text in slot 1, writing an empty
	 * string when either argument is null, so both slots always describe the most recent call
	 * only.
	 */
	public static void logError(Throwable t, String msg) {
		if (msg != null) {
			errorMessages[0] = msg;
			System.out.println(errorMessages[0]);
		} else {
			errorMessages[0] = "";
			System.out.println(errorMessages[0]);
		}
		if (t != null) {
			t.printStackTrace();
			errorMessages[1] = t.toString();
		} else {
			errorMessages[1] = "";
		}
	}

	/**
	 * TIP
	 */
	private static Random random;
	private static String[] tips;

	/**
	 * Loads row 0 of the tips script on first use and caches it; when the load fails it returns an
	 * empty string and leaves tips null, so the next call tries the load again.
	 */
	public static String randomTip() {
		if (tips == null) {
			ScriptLoader scriptLoader = ScriptLoader.getInstance();
			if (scriptLoader.load("/data/script/" + "tips", "cwa")) {
				tips = scriptLoader.getStringTable()[0];
				// Clearing is safe here because tips holds the separate array built by
				// getStringTable, not the loader's cells.
				scriptLoader.clear();
			} else {
				return "";
			}
		}
		return tips[randomInt(tips.length)];
	}

	/**
	 * 讀取單一圖片
	 * 
	 * @param path
	 * @param filename
	 * @return
	 */
	public static Image loadImage(String path, String filename) {
		// The resource is not a bare PNG: a 4-byte big-endian length comes first, e.g. bytes 00 00
		// 01 00 give 256 image bytes. If the resource is missing, in is null, the first read
		// throws a NullPointerException that the generic catch logs, and the method returns null.
		InputStream in = "".getClass().getResourceAsStream(path + filename + ".png");
		try {
			// 前 4 位元組為圖片資料長度
			byte[] d = new byte[(in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8
					| (in.read() & 0xFF)];
			// readFully waits for exactly d.length bytes and throws EOFException if the stream
			// ends first, which is logged and turns into a null result.
			new DataInputStream(in).readFully(d);
			Image img = Image.createImage(d, 0, d.length);
			System.gc();
			return img;
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error rather than an Exception, so it needs its own catch
			// ahead of the generic one.
			logError(e, path + filename + ".png OutOfMemoryError!!");
		} catch (Exception e) {
			logError(e, path + filename + ".png error!!");
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Reads two length-prefixed images back to back from one resource, whatever cnt is. The index
	 * is declared outside the loop so the log can name the image that failed. An OutOfMemoryError
	 * returns null, while any other exception returns the partly filled array with null in the
	 * slots not reached.
	 */
	public static Image[] loadImages(String path, String filename, int cnt) {
		Image[] imgs = null;
		InputStream in = "".getClass().getResourceAsStream(path + filename + ".png");
		int i = 0;
		try {
			// 檔案內含兩張圖片, 各自以 4 位元組長度開頭
			imgs = new Image[2];
			for (; i < imgs.length; i++) {
				byte[] d = new byte[(in.read() & 0xFF) << 24 | (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8
						| (in.read() & 0xFF)];
				new DataInputStream(in).readFully(d);
				imgs[i] = Image.createImage(d, 0, d.length);
			}
			System.gc();
		} catch (OutOfMemoryError e) {
			logError(e, "/data/ui/" + filename + ".png OutOfMemoryError at index " + i);
			return null;
		} catch (Exception e) {
			logError(e, "/data/ui/" + filename + ".png error at index " + i);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return imgs;
	}

	/**
	 * 繪製圖片
	 * 
	 * @param g
	 * @param img
	 */

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y) {
		// The plain drawImage path is taken only for a full-size region with no transform;
		// anything else goes through drawRegion.
		if (srcW == img.getWidth() && srcH == img.getHeight() && transform == 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(img, srcX, srcY, srcW, srcH, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Alpha below 0 or at least 255 draws the image unchanged. Otherwise the pixels are copied as
	 * ARGB, every nonzero pixel keeps its RGB but gets alpha as its top byte, and a new image with
	 * alpha processing is drawn. Example: 0xFF336699 with alpha 128 becomes 0x80336699; a pixel of
	 * exactly 0 stays fully transparent.
	 */
	public static void drawImageAlpha(Graphics g, Image img, int x, int y, int alpha) {
		if (alpha >= 255 || alpha < 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			int[] colors = new int[img.getWidth() + img.getHeight() * img.getWidth()];
			img.getRGB(colors, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			for (int i = 0; i < colors.length; i++) {
				if (colors[i] != 0) {
					colors[i] = (alpha << 24) | ((colors[i] >> 16 & 0xFF) << 16) | ((colors[i] >> 8 & 0xFF) << 8)
							| ((colors[i] & 0xFF));
				}
			}
			g.drawImage(Image.createRGBImage(colors, img.getWidth(), img.getHeight(), true), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Same alpha rewrite as drawImageAlpha but only the source region is copied; the temporary
	 * image is exactly srcW by srcH, so drawing it from 0,0 with transform 0 takes the plain
	 * drawImage path.
	 */
	public static void drawImageRegionAlpha(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y,
			int alpha) {
		if (alpha >= 255 || alpha < 0) {
			drawImageRegion(g, img, srcX, srcY, srcW, srcH, transform, x, y);
		} else {
			int[] colors = new int[srcW + srcH * srcW];
			img.getRGB(colors, 0, srcW, srcX, srcY, srcW, srcH);
			for (int i = 0; i < colors.length; i++) {
				if (colors[i] != 0) {
					colors[i] = (alpha << 24) | ((colors[i] >> 16 & 0xFF) << 16) | ((colors[i] >> 8 & 0xFF) << 8)
							| ((colors[i] & 0xFF));
				}
			}
			drawImageRegion(g, Image.createRGBImage(colors, srcW, srcH, true), 0, 0, srcW, srcH, transform, x, y);
		}
	}

	/**
	 * 繪製文字
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param color
	 */
	public static void drawText(Graphics g, String text, int x, int y, int color, Font f) {
		// setColor is called only when the requested color differs from the current one.
		if (g.getColor() != color) {
			g.setColor(color);
		}
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color, int n) {
		if (g.getColor() != color) {
			g.setColor(color);
		}
		g.fillRect(x, y, w, h);
	}

	/**
	 * Creates the small plain system font once; getFontHeight, getTextWidth and getTextWidthById
	 * use the field directly, so this must have run before them.
	 */
	public static Font getFont() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	/**
	 * 取得字型高度
	 * 
	 * @return
	 */
	public static int getFontHeight() {
		return font.getHeight();
	}

	/**
	 * 取得字型寬度
	 * 
	 * @return
	 */
	public static int getTextWidth(String s) {
		return font.stringWidth(s);
	}

	public static int getTextWidthById(int id) {
		return font.stringWidth(getText(id));
	}

	/**
	 * 取得時間
	 * 
	 * @return
	 */
	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	public static int randomInt(int max) {
		if (random == null) {
			// Seeded from the clock on first use; nextInt(max) yields 0 to max - 1.
			random = new Random(System.currentTimeMillis());
		}
		return random.nextInt(max);
	}

	/**
	 * Row index becomes the text id and column 1 of each row becomes its text. Every row needs at
	 * least two cells, and column 1 must not look like a number, since ScriptLoader stores numeric
	 * cells as Integer and the String cast would fail.
	 */
	public static boolean loadScript(String scriptName) {
		ScriptLoader scriptLoader = ScriptLoader.getInstance();
		if (scriptLoader.load("/data/script/" + scriptName, "cwa")) {
			Object[][] scripts = scriptLoader.getObjectTable();
			scriptLoader.clear();
			textTable = new String[scripts.length];
			for (int i = 0; i < scripts.length; i++) {
				textTable[i] = (String) scripts[i][1];
			}
			return true;
		}
		return false;
	}

	public static String getText(int id) {
		// Id 0 always yields an empty string, so row 0 of the table is never returned; other ids
		// index textTable directly.
		if (id == 0) {
			return "";
		}
		return textTable[id];

	}

	/**
	 * Replaces only the first "%s" with the decimal value, e.g. "Gold %s" with 50 gives "Gold 50";
	 * text without "%s" comes back as is.
	 */
	public static String formatText(int id, int value) {
		int idx;
		String text;
		if (id == 0) {
			return "";
		}
		idx = getText(id).indexOf("%s");
		if (idx == -1) {
			return getText(id);
		} else {
			text = getText(id).substring(0, idx) + value + getText(id).substring(idx + 2);
		}
		return text;
	}

	public static String formatText(int id, String value) {
		int idx;
		String text;
		if (id == 0) {
			return "";
		}
		idx = getText(id).indexOf("%s");
		if (idx == -1) {
			return getText(id);
		} else {
			text = getText(id).substring(0, idx) + value + getText(id).substring(idx + 2);
		}
		return text;
	}

	/**
	 * Fills each "%s" in order with the next array entry, moving start past every marker, e.g.
	 * "%s/%s" with {3, 9} gives "3/9". The array needs at least as many entries as there are
	 * markers.
	 */
	public static String formatText(int id, int[] value) {
		if (id == 0) {
			return "";
		}
	
		int idx = 0;
		int start = 0;
		int argIndex = 0;
		String text = "";
		idx = getText(id).indexOf("%s", start);
		if (idx == -1) {
			return getText(id);
		}else{
			while(idx != -1){
				text += getText(id).substring(start, idx) ;
				text += value[argIndex];
				argIndex++;
				start = idx + 2;
				idx = getText(id).indexOf("%s", start);
			}
			text += getText(id).substring(start);
		}
		return text;
	}

	/**
	 * Same as the int[] version for strings; there is no id 0 test, but getText(0) is an empty
	 * string, so indexOf gives -1 and an empty string is returned anyway.
	 */
	public static String formatText(int id, String[] value) {
		int idx = 0;
		int start = 0;
		int argIndex = 0;
		String text = "";
		idx = getText(id).indexOf("%s", start);
		if (idx == -1) {
			return getText(id);
		}else{
			while(idx != -1){
				text += getText(id).substring(start, idx) ;
				text += value[argIndex];
				argIndex++;
				start = idx + 2;
				idx = getText(id).indexOf("%s", start);
			}
			text += getText(id).substring(start);
		}
		return text;
		
	}
}
