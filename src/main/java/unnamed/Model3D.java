/*
 * Scene object that renders meshes picked by user id out of an M3G world file and swaps their
 * per-submesh textures by name. loadModel reads the file and keeps its World; loadMeshes must
 * follow, passing each mesh whose id was given to the constructor to addChild and then dropping
 * the World. applyTextures, setSubmeshTextures, reset and setMeshEnabled then act on those meshes,
 * and every instance shares one static texture cache keyed by file name. Only the two-argument
 * constructor allocates the arrays these methods use.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * Scene object built from meshes taken out of an M3G world.
 */
public final class Model3D extends SceneObject {

	private static short instanceCount = 1;
	private World world;
	private String modelName;
	private short[] meshIds;
	private Mesh[] meshes;
	private short vertexTotal;
	/**
	 * Texture name arrays last applied to each mesh, letting applyTextures skip meshes whose names
	 * have not changed.
	 */
	private String[][] lastTextures;

	/**
	 * Private and only ever added to, so each loaded texture stays reachable for the lifetime of
	 * the class.
	 */
	private static Hashtable textureCache = new Hashtable();

	/**
	 * A null name or the string "null" means no texture. The first request for a name loads the
	 * PNG into a Texture2D with replace blending, repeat wrapping, base-level-only nearest
	 * filtering, and caches it; a failed load is logged, returns null and is not cached, so it is
	 * tried again next time.
	 */
	private static Texture2D loadTexture(String filename) {
		if (filename == null || filename.equals("null")) {
			return null;
		}
		Object tex = textureCache.get(filename);
		if (tex == null) {
			try {
				Image2D img = (Image2D) Loader.load("/data/m3g/" + filename + ".png")[0];
				tex = new Texture2D(img);
				((Texture2D) tex).setBlending(Texture2D.FUNC_REPLACE);
				((Texture2D) tex).setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
				((Texture2D) tex).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
				textureCache.put(filename, tex);
				return (Texture2D) tex;
			} catch (Exception e) {
					GameUtil.logError(e, "/data/m3g/" + filename + ".png load faild!!");
					return null;
			}
		}
		return (Texture2D) tex;
	}

	public Model3D() {
		instanceCount++;
	}

	public Model3D(String name, short[] ids) {
		super();
		modelName = name;
		meshIds = new short[ids.length];
		meshes = new Mesh[ids.length];
		lastTextures = new String[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			meshIds[i] = ids[i];
		}
		instanceCount++;
	}

	/**
	 * Returns true as soon as a World is found among the file's root objects, and false when
	 * reading fails or no root is a World.
	 */
	public final boolean loadModel(String name) {
		modelName = name;
		Object3D[] trees;
		try {
			trees = Loader.load("/data/m3g/" + modelName + ".m3g");
		} catch (IOException e) {
			GameUtil.logError(e, "/data/m3g/" + modelName + ".m3g load failed!!");
			return false;
		}
		for (int i = 0; i < trees.length; i++) {
			if (trees[i] instanceof World) {
				world = (World) trees[i];
				System.gc();
				return true;
			}
		}
		return false;
	}

	public final void draw(Graphics3D g3d) {
		if (isReady()) {
			g3d.render(root, getTransform());
		}
	}

	/**
	 * textures[i] holds one name per submesh of mesh i. A mesh is redone when it has no stored
	 * names, or any stored name is null or differs from the new name at the same index. A null or
	 * "null" name hides the whole mesh and skips its later submeshes; otherwise each submesh gets
	 * the cached texture, alpha blending when the name ends in "RGBA" and replace otherwise, with
	 * color, alpha, depth test and depth write all on.
	 */
	public final void applyTextures(String[][] textures) {
		for (int i = 0; i < meshIds.length; i++) {
			boolean isDiff = false;
			if (lastTextures[i] != null) {
				for (int j = 0; j < lastTextures[i].length; j++) {
					if (lastTextures[i][j] == null || !lastTextures[i][j].equals(textures[i][j])) {
						isDiff = true;
						break;
					}
				}
			} else {
				isDiff = true;
			}
			if (isDiff) {
				Mesh mesh = meshes[i];
				int sm = mesh.getSubmeshCount();
				for (int j = 0; j < sm; j++) {
					if (textures[i][j] == null || textures[i][j].equals("null")) {
						if (mesh.isRenderingEnabled()) {
							mesh.setRenderingEnable(false);
						}
						break;
					} else {
						if (!mesh.isRenderingEnabled()) {
							mesh.setRenderingEnable(true);
						}
						Appearance appr = mesh.getAppearance(j);
						appr.setTexture(0, loadTexture(textures[i][j]));
						CompositingMode cm = appr.getCompositingMode();
						if (textures[i][j].endsWith("RGBA")) {
							cm.setBlending(CompositingMode.ALPHA);
						} else {
							cm.setBlending(CompositingMode.REPLACE);
						}
						cm.setColorWriteEnable(true);
						cm.setAlphaWriteEnable(true);
						cm.setDepthTestEnable(true);
						cm.setDepthWriteEnable(true);
						appr.setCompositingMode(cm);
						mesh.setAppearance(j, appr);
					}
				}
				// The caller's array is stored by reference, so changing it in place afterwards
				// makes the next call see no difference.
				lastTextures[i] = textures[i];
			}
		}
	}

	/**
	 * Shows every mesh again and restores the texture parameters and compositing write and depth
	 * flags, but keeps each submesh's current texture and blending mode and leaves lastTextures as
	 * it is.
	 */
	public final void reset() {
		for (int i = 0; i < meshIds.length; i++) {
			Mesh mesh = meshes[i];
			if (!mesh.isRenderingEnabled()) {
				mesh.setRenderingEnable(true);
			}
			int sm = mesh.getSubmeshCount();
			for (int j = 0; j < sm; j++) {
				Appearance appr = mesh.getAppearance(j);
				Texture2D tex = appr.getTexture(0);
				if (tex != null) {
					tex.setBlending(Texture2D.FUNC_REPLACE);
					tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
					tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
					appr.setTexture(0, tex);
				}
				CompositingMode cm = appr.getCompositingMode();
				cm.setColorWriteEnable(true);
				cm.setAlphaWriteEnable(true);
				cm.setDepthTestEnable(true);
				cm.setDepthWriteEnable(true);
				appr.setCompositingMode(cm);
				mesh.setAppearance(j, appr);
			}
		}
	}

	/**
	 * Works like one mesh of applyTextures without the comparison against lastTextures and without
	 * touching compositing; setAppearance is called only when the texture object actually changes.
	 * lastTextures is not updated, so a later applyTextures still compares against the older
	 * names.
	 */
	public final void setSubmeshTextures(int index, String[] textures) {
		Mesh mesh = meshes[index];
		int sm = mesh.getSubmeshCount();
		for (int j = 0; j < sm; j++) {
			if (textures[j] == null || textures[j].equals("null")) {
				if (mesh.isRenderingEnabled()) {
					mesh.setRenderingEnable(false);
				}
				break;
			} else {
				if (!mesh.isRenderingEnabled()) {
					mesh.setRenderingEnable(true);
				}
				Appearance appearance = mesh.getAppearance(j);
				Texture2D texture = loadTexture(textures[j]);
				if (appearance.getTexture(0) != texture) {
					appearance.setTexture(0, texture);
					mesh.setAppearance(j, appearance);
				}
			}
		}
	}

	/**
	 * Needs a successful loadModel first. Each mesh is found by user id, added, kept and its
	 * vertex count added to vertexTotal; the World is then released, so this runs once per
	 * loadModel.
	 */
	public final boolean loadMeshes() {
		for (int i = 0; i < meshIds.length; i++) {
			Mesh mesh = (Mesh) world.find(meshIds[i]);
			addChild(mesh);
			meshes[i] = mesh;
			vertexTotal += mesh.getVertexBuffer().getVertexCount();
		}
		world = null;
		System.gc();
		return true;
	}

	public final void setMeshEnabled(int i, boolean visible) {
		if (meshes[i].isRenderingEnabled() != visible) {
			meshes[i].setRenderingEnable(visible);
		}
	}
}
