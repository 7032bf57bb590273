package nl.zalrerio.game.gl;

import com.sun.opengl.util.BufferUtil;

import java.awt.Rectangle;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;

/**
 * A dynamic texture that can have its contents updated using
 * {@link #setRGB(GLManager, IntBuffer, boolean)}. Uploads go through pixel buffer
 * objects when those are supported.
 */
public class GLDynamicTexture extends GLPackedTexture {

	/**
	 * Two PBOs used in turn: one is filled by streamTexture while the other is copied into the
	 * texture.
	 */
	private int[] pbos; //Pixel buffer objects
	private int pboIndex;
	private boolean pbosSupported;
	private long lastUpdateTime;
	/**
	 * Number of filled PBOs not yet copied into the texture.
	 */
	private int buffered;
	/**
	 * True right after a write. The next updateTextureFromPBO only clears it, so the copy happens
	 * one update after the write.
	 */
	private boolean streaming;

	//Functions
	public GLDynamicTexture(String id, int tw, int th) {
		super(id, tw, th);
	}

	public GLDynamicTexture(String id, GLTexture t) {
		super(id, t);
	}

	@Override
	public void cleanup(GL2ES1 gl) {
		cleanupPBOs(gl);
		super.cleanup(gl);
	}

	@Override
	protected IntBuffer allocateBuffer(int size) {
    	// Direct buffer, as the GL upload calls take.
    	return BufferUtil.newIntBuffer(size);
	}

	protected void cleanupPBOs(GL2ES1 gl) {
		if (pbos != null) {
        	gl.glDeleteBuffers(2, pbos, 0);
        	pbos = null;
    	}
	}

	@Override
	public void update(GL2ES1 gl) {
		long time = System.currentTimeMillis();

		//Init PBOs
		if (pbosSupported && pbos == null && streaming) {
	    	pbos = new int[2];
	    	GL2 gl2 = GLManager.getGL2(gl);
        	gl2.glGenBuffers(2, pbos, 0);
        	// Binding each generated name once makes GL create the buffer objects.
        	gl2.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbos[0]);
        	gl2.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbos[1]);
        	gl2.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
		}

		if (buffered > 0) {
			if (pbos != null && gl.isGL2()) {
				GL2 gl2 = GLManager.getGL2(gl);
				// The copy goes into the bound texture, so this one is bound for it.
				gl2.glBindTexture(GL.GL_TEXTURE_2D, getTexturePtr());
				updateTextureFromPBO(gl2);
				gl2.glBindTexture(GL.GL_TEXTURE_2D, 0);
			}
		} else {
			//Release the PBOs after a second without updates
			if (time - lastUpdateTime > 1000L) {
				cleanupPBOs(gl);
			}
		}

		super.update(gl);
	}

	protected void updateTextureFromPBO(GL2 gl) {
		int tw = getTexWidth();
		int th = getTexHeight();

		if (streaming) {
			streaming = false;
		} else {
			if (buffered > 0) {
				gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbos[pboIndex]);
				// With an unpack buffer bound, the final 0L is an offset into that PBO, not a
				// client pointer.
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, tw, th, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, 0L);
				gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);

				buffered--;
				pboIndex = (pboIndex+1) % pbos.length;
			}
		}
		setState(TextureState.ACTIVE);
	}

	protected void streamTexture(GL2ES1 gl) {
		int tw = getTexWidth();
		int th = getTexHeight();

		// Without PBOs or GL2, the pixels are uploaded directly to the bound texture.
		if (pbos == null || !gl.isGL2()) {
			updateRGBRect(gl, new Rectangle(0, 0, tw, th), argb);
			setState(TextureState.ACTIVE);
			streaming = true;
			lastUpdateTime = System.currentTimeMillis();
		} else {
			//Upload data to GPU
			GL2 gl2 = GLManager.getGL2(gl);
			// A pending buffer is copied first, then the next PBO in turn is the one rewritten.
			if (buffered > 0) {
				streaming = false;
				updateTextureFromPBO(gl2);
			} else {
				pboIndex = (pboIndex+1) % pbos.length;
			}

			if (argb != null) {
				gl2.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbos[pboIndex]);
				// Allocating with null first discards the old storage, so GL need not wait for a
				// pending read of it.
				gl2.glBufferData(GL2.GL_PIXEL_UNPACK_BUFFER, 0, null, GL2.GL_STREAM_DRAW);
				// Size is in bytes, 4 per ARGB int. For example, 256x256 takes 262144 bytes.
				gl2.glBufferData(GL2.GL_PIXEL_UNPACK_BUFFER, tw*th*4, argb, GL2.GL_STREAM_DRAW);
				gl2.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
			}

			streaming = true;
			buffered++;
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	protected void updatePBOSupported(GLManager glm) {
		this.pbosSupported = glm.getGLInfo().pboSupported;
	}

	// === Getters =============================================================

	public boolean isStreaming() {
		if (buffered > 0) return true;
		return false;
	}

	@Override
	public int getMemoryUsage() {
		int mem = super.getMemoryUsage();
		if (pbos != null) {
			// Two PBOs, each the size of the texture at 4 bytes per pixel.
			mem += 2 * getTexWidth() * getTexHeight() * 4;
		}
		return mem;
	}

	// === Setters =============================================================

	/**
	 * Sets the complete ARGB rectangle of the texture to the contents of the
	 * specified array.
	 * @param pixels An ARGB array, must be exactly as big as the texture
	 * @param pixelsPrivateCopy If true, the texture may store a reference to
	 *        the pixels array rather than a copy.
	 */
	public void setRGB(GLManager glm, int[] pixels, boolean pixelsPrivateCopy) {
		setRGB(glm, IntBuffer.wrap(pixels), pixelsPrivateCopy);
	}

	/**
	 * Sets the complete ARGB rectangle of the texture to the contents of the
	 * specified buffer. The positions of the source and target buffers are left
	 * unchanged.
	 * @param pixels An ARGB buffer, must be exactly as big as the texture
	 * @param pixelsPrivateCopy If true, the implementation may store a reference to
	 *        the pixels buffer rather than a copy.
	 */
	public void setRGB(GLManager glm, IntBuffer pixels, boolean pixelsPrivateCopy) {
		GL2ES1 gl = glm.getGL();

		updatePBOSupported(glm);

		int size = getTexWidth() * getTexHeight();
		// The caller's buffer is kept only when it is exactly texture-sized and the caller allows
		// it. Otherwise it is copied into an owned buffer, and put() needs that buffer to have
		// room for all remaining pixels.
		if (size == pixels.remaining() && pixelsPrivateCopy) {
			this.argb = pixels;
		} else {
			if (argb == null) {
				this.argb = allocateBuffer(getTexWidth() * getTexHeight());
			}
			int oldArgbPos = argb.position();
			int oldPixelsPos = pixels.position();

			argb.put(pixels);

			// put() advances both positions, so they are restored as documented.
			argb.position(oldArgbPos);
			pixels.position(oldPixelsPos);
		}

		// The texture must be bound before streamTexture, which uploads into the bound texture.
		glm.setTexture(this);
		streamTexture(gl);
	}

}
