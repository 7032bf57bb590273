package nl.zalrerio.game.gl;

import java.nio.IntBuffer;
import java.util.Collection;

import javax.media.opengl.GL;
import javax.media.opengl.GL2ES1;

/**
 * A GL_TEXTURE_2D of fixed size holding one or more texture rects. update() creates the GL
 * texture when first needed and, while DIRTY, uploads the pixels through updateRGB().
 */
public abstract class GLTexture {

	private final String id;
	private final int texWidth, texHeight;
	private final int[] texturePtr = new int[1];
	private TextureState state;
	private boolean loadRequested;

	//Functions
	public GLTexture(String id, int tw, int th) {
		this.id = id;
		texWidth = tw;
		texHeight = th;
		state = TextureState.UNLOADED;
	}

	/**
	 * Drops the pixel data; the texture may be loaded again later.
	 */
	public void dispose() {
		setState(TextureState.UNLOADED);
	}

	/**
	 * Must be called with a current GL context. The texture bound before is bound again
	 * afterwards, so GLManager's current texture stays in step.
	 */
	public void update(GL2ES1 gl) {
		boolean create = (texturePtr[0] == 0);
		if (!create && getState() != TextureState.DIRTY) {
			return;
		}

		int[] oldPtr = new int[1];
		gl.glGetIntegerv(GL.GL_TEXTURE_BINDING_2D, oldPtr, 0);
		if (create) {
			gl.glGenTextures(1, texturePtr, 0);
		}
		gl.glBindTexture(GL.GL_TEXTURE_2D, texturePtr[0]);
		if (create) {
			// No mipmaps; clamping keeps a scaled image's edge from blending with the opposite one.
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			// Null data only allocates the storage; updateRGB fills it with glTexSubImage2D.
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, texWidth, texHeight, 0,
					GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, null);
		}
		if (getState() == TextureState.DIRTY) {
			updateRGB(gl);
		}
		gl.glBindTexture(GL.GL_TEXTURE_2D, oldPtr[0]);
	}

	/**
	 * Deletes the GL texture. The next update() creates it again and uploads the pixels anew.
	 */
	public void cleanup(GL2ES1 gl) {
		if (texturePtr[0] != 0) {
			gl.glDeleteTextures(1, texturePtr, 0);
			texturePtr[0] = 0;
		}
		if (getState() == TextureState.ACTIVE) {
			setState(TextureState.DIRTY);
		}
	}

	/**
	 * Asks the image store to load this texture's pixels again in its next update.
	 */
	public void requestLoad() {
		loadRequested = true;
	}

	/** Uploads the pixels into the bound GL texture. */
	protected abstract void updateRGB(GL2ES1 gl);

	/**
	 * @return false when the rect stays with this texture (or was never part of it).
	 */
	protected abstract boolean removeTexRect(String id);

	//Getters
	public String getId() {
		return id;
	}

	public int getTexWidth() {
		return texWidth;
	}

	public int getTexHeight() {
		return texHeight;
	}

	/**
	 * @return The GL texture name, 0 before the first update().
	 */
	public int getTexturePtr() {
		return texturePtr[0];
	}

	public TextureState getState() {
		return state;
	}

	public boolean isLoadRequested() {
		return loadRequested;
	}

	/**
	 * A texture whose pixels are being loaded is kept.
	 */
	public boolean isGarbageCollectible() {
		return state != TextureState.LOADING;
	}

	/**
	 * @param id The rect's id, null for the whole image of a texture loaded from a file.
	 */
	protected abstract GLTexRect getTexRect(String id);

	public abstract Collection<GLTexRect> getRects();

	/** Bytes of pixel data held in memory. */
	public abstract int getMemoryUsage();

	/** ARGB pixels, texWidth * texHeight of them. */
	public abstract IntBuffer getARGB();

	//Setters
	/**
	 * Any state but UNLOADED ends a pending load request.
	 */
	public void setState(TextureState s) {
		state = s;
		if (s != TextureState.UNLOADED) {
			loadRequested = false;
		}
	}

}
