/*
 * Singleton reader for three resource formats chosen by extension: "cwa" text tables and "2d" or
 * "3d" nested tables of big-endian shorts. load fills the instance's state, the caller reads it
 * back through getObjectTable, getStringTable, get2DData or get3DData, and clear releases it,
 * since every caller shares this one instance. For "cwa", parseHead reads the row and column
 * counts, then parseBody fills a rows by cols grid, storing each cell as an Integer when it parses
 * as one and as a trimmed String otherwise.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ScriptLoader {

	private static ScriptLoader instance;

	private byte[] data;
	/**
	 * pos is the scan index and start the first byte of the pending token; getToken returns the
	 * bytes from start up to pos.
	 */
	private int pos;
	private int start;
	private int rows;
	private int cols;
	private Object[][] cells;
	private short[][] table2d;
	private short[][][] table3d;

	private ScriptLoader() {
	}

	public static ScriptLoader getInstance() {
		if (instance == null) {
			instance = new ScriptLoader();
		}
		return instance;
	}

	public final void clear() {
		cols = rows = start = pos = 0;
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				for (int j = 0; j < cells[i].length; j++) {
					cells[i][j] = null;
				}
			}
			cells = null;
		}
		data = null;
		table2d = null;
		table3d = null;
		System.gc();
	}

	/**
	 * Each row stops at its first null cell, so a row holding 1, "a", null, "b" yields only 1 and
	 * "a".
	 */
	public final Object[][] getObjectTable() {
		Object[][] result = new Object[rows][];
		for (int i = 0; i < rows; i++) {
			int length = cols;
			for (int j = 0; j < cols; j++) {
				if (cells[i][j] == null) {
					length = j;
					break;
				}
			}
			result[i] = new Object[length];
			System.arraycopy(cells[i], 0, result[i], 0, length);
		}
		return result;
	}

	/**
	 * Same row truncation as getObjectTable, with every cell converted by toString, so Integer 5
	 * becomes "5".
	 */
	public final String[][] getStringTable() {
		String[][] result = new String[rows][];
		for (int i = 0; i < rows; i++) {
			int length = cols;
			for (int j = 0; j < cols; j++) {
				if (cells[i][j] == null) {
					length = j;
					break;
				}
			}
			result[i] = new String[length];
			for (int j = 0; j < length; j++) {
				result[i][j] = cells[i][j].toString();
			}
		}
		return result;
	}

	public final short[][] get2DData() {
		return table2d;
	}

	public final short[][][] get3DData() {
		return table3d;
	}

	/**
	 * "cwa" reads the whole stream into memory and parses it. "2d" is a row count, then for each
	 * row a length and that many shorts, e.g. 0002 0001 0007 0000 gives {{7}, {}}; "3d" adds one
	 * more level. Any other extension returns true without reading. Missing resources, short files
	 * and malformed tables are logged and return false.
	 */
	public final boolean load(String filename, String ext) {
		if (filename == null) {
			return false;
		}
		String resourceName = filename + "." + ext;
		InputStream in = null;
		try {
			in = this.getClass().getResourceAsStream(resourceName);
			if ("cwa".equals(ext)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					bytes.write(b);
				}
				data = bytes.toByteArray();
				parseHead();
				parseBody();
			} else if ("2d".equals(ext)) {
				DataInputStream dis = new DataInputStream(in);
				short s = dis.readShort();
				if (s >= 0) {
					table2d = new short[s][];
				}
				for (int i = 0; i < table2d.length; i++) {
					s = dis.readShort();
					table2d[i] = new short[s];
					for (int j = 0; j < table2d[i].length; j++) {
						table2d[i][j] = dis.readShort();
					}
				}
				dis.close();
			} else if ("3d".equals(ext)) {
				DataInputStream dis = new DataInputStream(in);
				short s = dis.readShort();
				if (s >= 0) {
					table3d = new short[s][][];
				}
				for (int i = 0; i < table3d.length; i++) {
					s = dis.readShort();
					table3d[i] = new short[s][];
					for (int j = 0; j < table3d[i].length; j++) {
						s = dis.readShort();
						table3d[i][j] = new short[s];
						for (int k = 0; k < table3d[i][j].length; k++) {
							table3d[i][j][k] = dis.readShort();
						}
					}
				}
				dis.close();
			}
			return true;
		} catch (Exception e) {
			GameUtil.logError(e, resourceName + " error!!");
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Returns null rather than an empty array when start has reached pos, so adjacent separators
	 * produce no token.
	 */
	private byte[] getToken() {
		int length;
		if ((length = pos - start) <= 0) {
			return null;
		}
		byte[] content = new byte[length];
		for (int i = 0; i < length; i++) {
			content[i] = data[start + i];
		}
		return content;
	}

	// Header: row count, a comma, then the column count ended by a line break or ';'
	private void parseHead() throws UnsupportedEncodingException {
		start = pos = 0;
		while (pos < data.length) {
			if (data[pos] == ',') {
				byte[] tmp;
				if ((tmp = getToken()) != null) {
					String str = new String(tmp, "UTF-8");
					try {
						rows = Integer.parseInt(str.trim());
					} catch (NumberFormatException e) {
						rows = Integer.parseInt(str.trim().substring(1));
					}
					start = pos + 1;
				} else {
					start = pos + 1;
				}
			} else if (data[pos] == '\r' || data[pos] == '\n' || data[pos] == ';') {
				byte[] tmp;
				if ((tmp = getToken()) != null) {
					cols = Integer.parseInt(new String(tmp, "UTF-8").trim());
					while (data[pos] != '\n' && data[++pos] != '\r' && data[pos] != '\n');
					start = pos + 1;
					break;
				} else {
					System.out.println("script head error!!");
					break;
				}
			}
			pos++;
		}
	}

	// Body: comma-separated cells, a row ends at a line break or at ';' (rest of that line is skipped)
	private void parseBody() throws UnsupportedEncodingException {
		// A line break with no pending token and no cells yet in the row does not advance the row,
		// so blank lines are skipped. A final cell is stored only when a separator follows it, so
		// the last row needs a line break or ';'. More rows or cells than the header declares
		// throw an index exception, which load turns into false. Example: "1,abc\n" stores Integer
		// 1 and "abc" in row 0.
		cells = new Object[rows][cols];
		int i = 0;
		int j = 0;
		while (pos < data.length) {
			if (data[pos] == ',') {
				byte[] tmp;
				if ((tmp = getToken()) != null) {
					String str = new String(tmp, "UTF-8");
					try {
						cells[i][j] = Integer.valueOf(str.trim());
					} catch (NumberFormatException e) {
						cells[i][j] = str.trim();
					}
					j++;
				}
				start = pos + 1;
			} else if (data[pos] == '\r' || data[pos] == '\n') {
				byte[] tmp;
				if ((tmp = getToken()) != null) {
					String str = new String(tmp, "UTF-8");
					try {
						cells[i][j] = Integer.valueOf(str.trim());
					} catch (NumberFormatException e) {
						cells[i][j] = str.trim();
					}
					j = 0;
					i++;
				} else if (j > 0) {
					j = 0;
					i++;
				}
				start = pos + 1;
		 } else if (data[pos] == ';') {
				byte[] tmp;
				if ((tmp = getToken()) != null) {
					String str = new String(tmp, "UTF-8");
					try {
						cells[i][j] = Integer.valueOf(str.trim());
					} catch (NumberFormatException e) {
						cells[i][j] = str.trim();
					}
					j = 0;
					i++;
					while (data[++pos] != '\r' && data[pos] != '\n');
					start = pos + 1;
				} else {
					if (j > 0) {
						j = 0;
						i++;
					}
					while (data[++pos] != '\r' && data[pos] != '\n');
					start = pos + 1;
				}
			}
			pos++;
		}
	}
}
