/*
 * Packs many images into one texture and keeps a full ARGB copy of its pixels in memory. Free
 * space is tracked in a bit set of 8x8-pixel tiles. addImage reserves tiles with a one-pixel pad
 * around each image, copies the pixels into the buffer and records the region as dirty; removing a
 * rect blanks its pixels and frees its tiles. On update, updateRGB sends either the whole buffer
 * or only the dirty regions to GL, after which the texture is ACTIVE again. Once sealed, no images
 * can be added.
 */
package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;

/**
 * GL_TEXTURE_2D object that can contain multiple sub-rectangles.
 */
public class GLPackedTexture extends GLTexture {
		
	/**
	 * Blank border, in pixels, kept around each image inside its tile block.
	 */
	protected int pad = 1;
	protected IntBuffer argb;
	
	//State
	private Map<String, GLTexRect> texRects;
	private boolean sealed;
	/**
	 * Counter for generated rect ids; each addImage increments it before use, so the first id is
	 * !img0001.
	 */
	private int autoincrement;
	
	//Usage Buffer
	private BitSet usageMap;
	/**
	 * One bit per tile, row-major with usageMapW bits per row, where a set bit means the tile is
	 * taken; the sizes round down, so a 100-pixel side gives 12 tiles.
	 */
	private int usageMapW, usageMapH;
	private static final int tileSize = 8;
	
	//Image Buffer
	private List<Rectangle> dirtyRects = new ArrayList<Rectangle>();
		
	//Functions	
	public GLPackedTexture(String id, int tw, int th) {
		super(id, tw, th);		
		
		texRects = new HashMap<String, GLTexRect>();
		
		usageMap = new BitSet(tw*th);
		usageMapW = tw / tileSize;
		usageMapH = th / tileSize;
		
		setState(TextureState.ACTIVE);
	}
	
	/**
	 * Takes the other texture's pixels and clones its rects into this one; tile use, the seal flag
	 * and the id counter are copied only when the source is also packed. The state ends DIRTY so
	 * that the copied pixels get uploaded.
	 */
	public GLPackedTexture(String id, GLTexture tex) {
		this(id, tex.getTexWidth(), tex.getTexHeight());
		
		argb = allocateBuffer(getTexWidth()*getTexHeight());
		argb.put(tex.getARGB());
		argb.rewind();
			
		//Clone rectangles into the new texture
		for (GLTexRect rect : tex.getRects()) {
			GLTexRect tr = rect.clone(rect.getId(), this);
			texRects.put(rect.getId(), tr);
		}
		
		if (tex instanceof GLPackedTexture) {
			GLPackedTexture ptex = (GLPackedTexture)tex;
			usageMap.clear();
			usageMap.or(ptex.usageMap);
			usageMapW = ptex.usageMapW;
			usageMapH = ptex.usageMapH;
			sealed = ptex.isSealed();
			autoincrement = ptex.autoincrement;
		}
		
		setState(TextureState.DIRTY);
	}
	
	@Override
	public void dispose() {		
		argb = null;
		
		// Iterates over an array copy because removeTexRect removes entries from texRects during
		// the loop.
		for (GLTexRect tr : texRects.values().toArray(new GLTexRect[texRects.size()])) {
			removeTexRect(tr.getId());
			tr.dispose();
		}
		
		usageMap.clear();
		
		super.dispose();
	}
	
	@Override
	public void cleanup(GL2ES1 gl) {
		dirtyRects.clear();
		
		super.cleanup(gl);
	}
	
	protected IntBuffer allocateBuffer(int size) {
		return IntBuffer.allocate(size);
	}
	
	public GLTexRect addImage(IntBuffer pixels, int w, int h,
			boolean pixelsPrivateCopy)
	{
		// Returns null when sealed or when no free tile block fits; a zero-sized image gets an id
		// and an empty rect but takes no tiles and marks nothing dirty.
		if (sealed) return null;
		
		Rectangle r = new Rectangle(0, 0, 0, 0);
		if (w > 0 && h > 0) {
			r = takeRect(w, h);
			if (r == null) {
				return null;
			}
			
			if (pixels != null) {
				// A caller-owned buffer that covers the whole texture is adopted as is instead of
				// copied; otherwise the pixels are copied into the shared buffer at the reserved
				// spot. With null pixels the area is reserved but its contents are left unchanged.
				if (pixelsPrivateCopy && w == getTexWidth() && h == getTexHeight()) {
					argb = pixels;
				} else {
					if (argb == null) {
						argb = allocateBuffer(getTexWidth()*getTexHeight());
					}
					GLTexUtil.copyDataIntoImage(pixels, 0, argb, 0, getTexWidth(), r.x, r.y, w, h);	
				}
			}
			r.width = w;
			r.height = h;
		}
		
		String id = String.format("!img%04d", ++autoincrement);
		GLTexRect texRect = new GLTexRect(id, this, r, new Dimension(r.width, r.height), true);
		texRects.put(texRect.getId(), texRect);
		
		if (texRect.getWidth() > 0 && texRect.getHeight() > 0) {
			dirtyRects.add(texRect.getRect());
			setState(TextureState.DIRTY);
		}
	
		return texRect;	
	}
		
	@Override
	protected boolean removeTexRect(String id) {
		GLTexRect tr = texRects.remove(id);
		if (tr != null) {
			if (texRects.isEmpty() && isSealed()) {
				argb = null;
			}
			Rectangle r = tr.getRect();
			if (r.width > 0 && r.height > 0) {
				// Removing first keeps the region listed only once, even if it was still waiting
				// for upload from addImage.
				dirtyRects.remove(r); //Cancel the dirty rect if it exists
				dirtyRects.add(r);
				
				if (argb != null) {
					//Clear the freed area with blank pixels
					IntBuffer pixels = IntBuffer.allocate(r.width * r.height);
					// A newly allocated IntBuffer is all zeros, so this writes transparent black
					// over the freed area.
					GLTexUtil.copyDataIntoImage(pixels, 0, argb, 0, getTexWidth(), r.x, r.y,
							r.width, r.height);
				}
				
				if (getState() == TextureState.ACTIVE) {
					setState(TextureState.DIRTY);
				}
				// Frees the padded area that takeRect reserved: an image at (9, 9) of 30x20 frees
				// from pixel (8, 8) over 32x22 pixels, which is 4x3 tiles starting at tile (1, 1).
				freeRect(r.x - pad, r.y - pad, r.width + pad*2, r.height + pad*2);
			}
		}
		return (tr != null); //Return whether the given rect was actually removed
	}
		
	public void seal() {
		sealed = true;
	}
	
	@Override
	protected void updateRGB(GL2ES1 gl) {	
		//Decide whether to update the whole texture at once or to do so on a
		//per-dirtyrect basis
		int surface = 0;
		for (Rectangle r : dirtyRects) {
			surface += (r.width * r.height);
		}
		if (argb != null) {
			// Everything is uploaded when nothing is listed or when the dirty regions cover more
			// than half the texture; in a 256x256 texture (65536 pixels) the cutoff is 32768, so
			// two 128x128 regions still go rect by rect.
			if (surface == 0 || surface > (getTexWidth()*getTexHeight() >> 1)) {
				//Update the complete texture at once
				updateRGBRect(gl, new Rectangle(0, 0, getTexWidth(), getTexHeight()), argb);
			} else {
				//Update only the parts that changed
				{
					int maxSize = 0;
					for (Rectangle r : dirtyRects) {
						maxSize = Math.max(maxSize, r.width * r.height);
					}
					// One buffer sized for the largest region is reused, and its limit is set to
					// each region's pixel count before that region is filled and uploaded.
					IntBuffer pixels = IntBuffer.allocate(maxSize);
					for (Rectangle r : dirtyRects) {
						pixels.limit(r.width * r.height);
						GLTexUtil.copyImageIntoData(
								argb,            0, getTexWidth(),
								pixels,          0, r.width,
								r.x, r.y, r.width, r.height);
						updateRGBRect(gl, r, pixels);
					}
				}
			}
		}
		dirtyRects.clear();
		
		// The state becomes ACTIVE even when no buffer exists and nothing was uploaded.
		setState(TextureState.ACTIVE);
	}
	
	/**
	 * GL2 takes the ARGB ints directly as BGRA. Other profiles only get GL_RGBA, so the buffer is
	 * turned into ABGR in place for the upload and turned back afterwards, leaving argb as ARGB
	 * for later use.
	 */
	protected void updateRGBRect(GL2ES1 gl, Rectangle r, IntBuffer argb) {
		if (gl.isGL2()) {
			GL2 gl2 = GLManager.getGL2(gl);
			gl2.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, r.x, r.y, r.width, r.height,
					GL2.GL_BGRA, GL.GL_UNSIGNED_BYTE, argb);
		} else {
			GLTexUtil.ARGB2ABGR(argb);
			gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, r.x, r.y, r.width, r.height,
					GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, argb);
			GLTexUtil.ABGR2ARGB(argb);
		}
	}
		
	protected Rectangle takeRect(int w, int h) {	
		int px = pad, py = pad;
		
		// Sizes in tiles include the pad on both sides and are rounded up; 30x20 with pad 1 needs
		// (32+7)/8=4 by (22+7)/8=3 tiles.
		int ow = (w + px*2 + tileSize-1) / tileSize;
		int oh = (h + py*2 + tileSize-1) / tileSize;
		//Don't pad rectangles that exceed the texture dimensions
		if (ow > usageMapW && w <= getTexWidth()) {
			ow = usageMapW;
			px = 0;
		}
		if (oh > usageMapH && h <= getTexHeight()) {
			oh = usageMapH;
			py = 0;
		}
		
		int offset = 0;
		for (int y = 0; y <= usageMapH - oh; y++) {
			for (int x = 0; x <= usageMapW - ow; x++) { //Try to find a free rectangle of size ow x oh
				int subOffset = offset + x;
				boolean ok = true;
				// The scan stops at the first taken tile, and x jumps past that tile's column,
				// since no block starting before it in this row can fit.
				for (int dy = 0; ok && dy < oh; dy++) {
					for (int dx = 0; ok && dx < ow; dx++) {
						if (usageMap.get(subOffset + dx)) {
							ok = false;
							x += dx;
						}
					}
					subOffset += usageMapW;
				}
				if (ok) {
					setRect(x, y, ow, oh, true);
					// The returned position is the block's corner in pixels shifted by the pad,
					// while its size is the unpadded image size.
					return new Rectangle(
						x*tileSize + px, y*tileSize + py,
						w, h
					);
				}
			}
			offset += usageMapW;
		}
		return null;
	}
	/**
	 * Converts a pixel area to tiles; a negative start left by subtracting the pad clamps to 0,
	 * and setRect clips the width and height to the grid.
	 */
	protected void freeRect(int x, int y, int w, int h) {	
		int ox = Math.max(0, x / tileSize);
		int oy = Math.max(0, y / tileSize);			
		int ow = Math.min(getTexWidth(), (w + tileSize-1) / tileSize);
		int oh = Math.min(getTexHeight(), (h + tileSize-1) / tileSize);
			
		setRect(ox, oy, ow, oh, false);
	}
	/**
	 * Sets or clears a block of tiles row by row, clipped to the tile grid; BitSet.set excludes
	 * pos1.
	 */
	protected void setRect(int x, int y, int w, int h, boolean val) {
		int offset = y * usageMapW;
		for (int ty = y; ty < Math.min(usageMapH, y+h); ty++) {
			int pos0 = offset + x;
			int pos1 = offset + Math.min(usageMapW, x + w);
			usageMap.set(pos0, pos1, val);
			offset += usageMapW;
		}
	}
	
	//Getters
	@Override
	public Collection<GLTexRect> getRects() { return Collections.unmodifiableCollection(texRects.values()); }
	
	@Override
	protected GLTexRect getTexRect(String id) { return texRects.get(id); }
	
	/**
	 * Four bytes per int pixel; 0 while no buffer exists.
	 */
	@Override
	public int getMemoryUsage() { return (argb != null ? argb.capacity() << 2 : 0); }	
	
	/**
	 * Allocates the pixel buffer on first request, so the returned buffer is never null.
	 */
	@Override
	public IntBuffer getARGB() {
		if (argb == null) {
			argb = allocateBuffer(getTexWidth()*getTexHeight());
		}
		return argb;
	}
	public boolean isSealed() { return sealed; }
	
	//Setters	
	@Override
	public void setState(TextureState s) {
		// UNLOADED and LOADING become DIRTY, so this texture is never reported as unloaded and is
		// instead marked as needing an upload.
		super.setState(s != TextureState.UNLOADED && s != TextureState.LOADING
				? s : TextureState.DIRTY);
	}
	
}
