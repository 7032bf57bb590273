package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.IntBuffer;

import nl.zalrerio.game.ResourceManager;

/**
 * Draws a region of a texture via its GLTexRect and caches the UV range.
 */
public class GLImage {

	private final ResourceManager resourceManager;
	private final String id;
	private final GLTexRect texRect;

	private float[] tilingU, tilingV;
	private float[] uv;

	public GLImage(ResourceManager rm, GLTexRect tr) {
		resourceManager = rm;
		// The id is the rect's path; hashCode depends on it.
		id = tr.getPath();
		texRect = tr;
	}

	public void dispose() {
		texRect.dispose();
	}

	/**
	 * If this {@link GLImage} references a private texture rect, create a copy that lives
	 * in the image store of its {@link ResourceManager}.
	 * If this {@link GLImage} is not private, returns itself instead of a copy.
	 */
	public GLImage copy() {
		if (isPrivate()) {
			GLImageStore store = resourceManager.getImageStore();
	        return store.createCopy(this, null, null, false, false);
		}
		return this;
	}

	public GLImage derive(GLImageStore store, String id, int x, int y, int w, int h) {
		GLTexture t = getTexture();
		// Returns null when the texture is gone. Only GLImageTexture supports deriving sub-rects.
		if (t == null) {
			return null;
		}
		if (!(t instanceof GLImageTexture)) {
			throw new IllegalArgumentException("Can only derive from GLImageTexture");
		}

		GLImageTexture tex = (GLImageTexture)t;
		GLTexRect tr = tex.derive(id, x, y, w, h);
		return store.getImage(tr.getPath(), false);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public void draw(GLManager glm) {
		draw(glm, 0, 0);
	}

	public void draw(GLManager glm, float x, float y) {
		draw(glm, x, y, getWidth(), getHeight());
	}

	public void draw(GLManager glm, float x, float y, float w, float h) {
		GLTexture texture = texRect.getTexture();
		if (texture == null) return;

		glm.setTexture(texture);
		// The texture is bound even when it is not ACTIVE, but nothing is drawn until it becomes
		// ACTIVE.
		if (texture.getState() != TextureState.ACTIVE) return;

		// UVs are computed once and cached. The tiling setters clear the cache.
		if (uv == null) {
			updateUV(texture);
		}
		glm.fillRect(x, y, w, h, uv);
	}

	protected void updateUV(GLTexture texture) {
		if (uv == null) {
			uv = new float[4];
		}

		// uv holds {u1, u2, v1, v2}. With no texture it covers the full 0..1 range.
		if (texture == null) {
			uv[0] = uv[2] = 0f;
			uv[1] = uv[3] = 1f;
		} else {
			GLTexUtil.getUV(uv, texture.getTexWidth(), texture.getTexHeight(), texRect.getRect());
	 		if (tilingU != null) {
	 			// Each tiling value places its edge from the left or upper edge, in units of the
	 			// subimage span. For example, U 0.25..0.75 with tilingU {0.5, 1.0} becomes 0.5..0.75.
	 			float span = uv[1]-uv[0];
	 			uv[1] = uv[0] + span*tilingU[1];
	 			uv[0] += span*tilingU[0];
	 		}
	 		if (tilingV != null) {
	 			float span = uv[3]-uv[2];
	 			uv[3] = uv[2] + span*tilingV[1];
	 			uv[2] += span*tilingV[0];
	 		}
		}
	}

	/** Forces the underlying texture to load its pixel data. */
	public void forceLoad() {
		if (getTexture() instanceof GLImageTexture) {
			((GLImageTexture)getTexture()).forceLoad();
		}
	}

	//Getters
	public String getId() {
		return id;
	}

	public GLTexture getTexture() {
		// Null as well when the rect has been disposed.
		if (texRect == null || texRect.isDisposed()) {
			return null;
		}
		return texRect.getTexture();
	}

	public GLTexRect getTexRect() {
		return texRect;
	}

	public int getWidth() {
		return texRect.getOrigSize().width;
	}

	public int getHeight() {
		return texRect.getOrigSize().height;
	}

	public float[] getUV() {
		if (uv == null) {
			updateUV(getTexture());
		}
		return uv;
	}

	public boolean isPrivate() {
		GLTexRect tr = getTexRect();
		// Without a rect the image counts as not private.
		return (tr != null ? tr.isPrivate() : false);
	}

	public int[] getARGB(Dimension outSize) {
		GLTexRect tr = getTexRect();

		final int w = tr.getWidth(), h = tr.getHeight();
		outSize.setSize(w, h);

		// Rows are packed with stride w.
		int pixels[] = new int[w*h];
		getARGB(IntBuffer.wrap(pixels), 0, w, tr.getRect());
		return pixels;
	}

	public void getARGB(IntBuffer dst, int dstOffset, int dstScanSize, Rectangle src) {
		GLTexRect tr = getTexRect();
		GLTexture tex = tr.getTexture();
		IntBuffer argb = tex.getARGB();
        // The source stride is the full texture width, and src is in texture pixel coordinates.
        GLTexUtil.copyImageIntoData(argb, 0, tex.getTexWidth(), dst, dstOffset, dstScanSize, src.x, src.y, src.width, src.height);
	}

	public int getMemoryUsage() {
		GLTexRect tr = getTexRect();
		if (tr == null) return 0;
		return tr.getMemoryUsage();
	}

	//Setters

	/**
	 * Sets the range of the U and V texture coordinates.
	 * @param tu1 - Between 0 and 1, specifying position of the left side of the subimage
	 * @param tu2 - Between 0 and 1, specifying position of the right side of the subimage
	 * @param tv1 - Between 0 and 1, specifying position of the upper side of the subimage
	 * @param tv2 - Between 0 and 1, specifying position of the lower side of the subimage
	 */
	public void setTiling(float tu1, float tu2, float tv1, float tv2) {
		setTilingU(tu1, tu2);
		setTilingV(tv1, tv2);
	}

	/**
	 * Sets the range of the U texture coordinates.
	 * @param tu1 - Between 0 and 1, specifying position of the left side of the subimage
	 * @param tu2 - Between 0 and 1, specifying position of the right side of the subimage
	 */
	public void setTilingU(float tu1, float tu2) {
		this.tilingU = new float[] {tu1, tu2};
		// Clears the cache so the next draw or getUV recomputes with this tiling.
		uv = null;
	}

	/**
	 * Sets the range of the V texture coordinates.
	 * @param tv1 - Between 0 and 1, specifying position of the upper side of the subimage
	 * @param tv2 - Between 0 and 1, specifying position of the lower side of the subimage
	 */
	public void setTilingV(float tv1, float tv2) {
		this.tilingV = new float[] {tv1, tv2};
		uv = null;
	}

}
