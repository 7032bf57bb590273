package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A rectangle of a texture holding one image. The rect is in texture pixels; origSize is the
 * image's size before it was scaled to fit the texture.
 */
public class GLTexRect {

	private final String id;
	private final GLTexture texture;
	private final Rectangle rect;
	private final Dimension origSize;
	private final boolean isPrivate;
	private boolean disposed;

	//Functions
	public GLTexRect(String id, GLTexture texture, Rectangle rect, Dimension origSize,
			boolean isPrivate)
	{
		this.id = id;
		this.texture = texture;
		this.rect = rect;
		this.origSize = origSize;
		this.isPrivate = isPrivate;
	}

	/**
	 * A copy of this rect with another id, belonging to the given texture.
	 */
	public GLTexRect clone(String id, GLTexture texture) {
		return new GLTexRect(id, texture, new Rectangle(rect), new Dimension(origSize), isPrivate);
	}

	/**
	 * Removes this rect from its texture. A rect that its texture keeps (the rects of an image
	 * file) stays usable; one the texture no longer holds is disposed.
	 */
	public void dispose() {
		if (disposed) return;

		if (texture.removeTexRect(id) || texture.getTexRect(id) != this) {
			disposed = true;
		}
	}

	//Getters
	public String getId() {
		return id;
	}

	/**
	 * The texture's id, followed by '#' and this rect's id when it has one, e.g. "a.png#crop".
	 */
	public String getPath() {
		return (id != null ? texture.getId() + "#" + id : texture.getId());
	}

	public GLTexture getTexture() {
		return texture;
	}

	public Rectangle getRect() {
		return rect;
	}

	/** The stored object itself, so callers may resize it. */
	public Dimension getOrigSize() {
		return origSize;
	}

	public int getWidth() {
		return rect.width;
	}

	public int getHeight() {
		return rect.height;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Bytes of the rect's pixels in the texture. */
	public int getMemoryUsage() {
		return (rect.width * rect.height) << 2;
	}

}
