/*
 * Holds one image file's pixels in a texture, keeping them through a soft reference so the JVM can
 * drop them under memory pressure; a later use or pixel read then reloads them through the image
 * store. The constructor builds a base rect under the null id, sized to the smaller of the texture
 * and the image, plus one derived rect per crop rect in the description. setRGB installs pixels
 * and marks the texture DIRTY. Each updateRGB call uploads a horizontal slice of at most 1 MiB,
 * and the texture becomes ACTIVE once the base height is covered.
 */
package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.ref.SoftReference;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;

import nl.zalrerio.game.ResourceManager;
import nl.zalrerio.game.image.ImageDesc;

public class GLImageTexture extends GLTexture implements GLCached {

	private ResourceManager resourceManager;
	/**
	 * Null until setRGB runs and again after dispose.
	 */
	private SoftReference<IntBuffer> argb;
	private Map<String, GLTexRect> texRects;
	private long lastUsedTime;
	/**
	 * Rows already sent to GL; it goes back to 0 on setRGB and on any state change other than to
	 * ACTIVE.
	 */
	private int uploadedHeight;
	
	//Functions
	public GLImageTexture(ResourceManager rm, String id, int tw, int th, ImageDesc desc) {
		super(id, tw, th);
		
		resourceManager = rm;
		
		int ow = desc.getWidth();
		int oh = desc.getHeight();
		// A 5000x300 image in a 4096-wide texture gets a 4096x300 base rect whose original size
		// stays 5000x300.
		int nw = Math.min(tw, ow);
		int nh = Math.min(th, oh);
		
		texRects = new HashMap<String, GLTexRect>();		
		GLTexRect baseRect = new GLTexRect(null,this,
				new Rectangle(0,0,nw,nh), new Dimension(ow,oh), false);
		texRects.put(baseRect.getId(), baseRect);
		
		for (ImageDesc.CropRect cr : desc.getCropRects()) {
			Rectangle r = cr.getRect();			
			derive(cr.getId(), r.x, r.y, r.width, r.height);
		}
		
    	lastUsedTime = System.currentTimeMillis();
    }
	
	@Override
	public void dispose() {
		argb = null;
		
		super.dispose();
	}
	
    public GLTexRect derive(String id, int x, int y, int w, int h) {		
    	GLTexRect baseRect = texRects.get(null);    
		int ow = baseRect.getOrigSize().width;
		int oh = baseRect.getOrigSize().height;		
		int nw = Math.min(getTexWidth(), ow);
		int nh = Math.min(getTexHeight(), oh);
		// For that image sx = 4096/5000 = 0.8192.
		float sx = nw / (float)ow;
		float sy = nh / (float)oh;
		
		// An existing id returns its stored rect even when the new coordinates differ.
		if (texRects.containsKey(id)) {
			return texRects.get(id);
		}
    	
    	// Bounds are checked against the original image size, not the texture.
    	if (x < 0 || x >= ow || y < 0 || y >= oh ||
    		x+w < 0 || x+w > ow || y+h < 0 || y+h > oh)
    	{
    		throw new IllegalArgumentException(String.format(
    				"Subrect out of bounds, image=(%dx%d) subrect=(%d,%d,%d,%d)",
    				ow, oh, x, y, w, h));
    	}
    	
    	Rectangle rect = new Rectangle(x, y, w, h);
    	if (nw != ow || nh != oh) {
    		// texRect is rendered using nw,nh instead of w,h
    		// -> the subrect will also have to use different coords into the texture
			rect.x = Math.round((float)rect.x * sx);
			rect.y = Math.round((float)rect.y * sy);
			rect.width = Math.round((float)rect.width * sx);
			rect.height = Math.round((float)rect.height * sy);
    	}
    	
    	GLTexRect tr = new GLTexRect(id, this, rect, new Dimension(w,h), false);
    	texRects.put(tr.getId(), tr);
    	return tr;
	}
	
	@Override
	public void update(GL2ES1 gl) {
		IntBuffer buf = (argb != null ? argb.get() : null);
		// Pixels released by the soft reference while no load is pending mark the texture
		// UNLOADED, so the next use requests a reload.
		if (buf == null && getState() != TextureState.LOADING) {
			setState(TextureState.UNLOADED);
		}
		
		super.update(gl);
	}	
	@Override
	protected void updateRGB(GL2ES1 gl) {
		IntBuffer buf = getARGB();
		if (buf != null) {
			GLTexRect baseRect = getTexRect(null);
			int w = baseRect.getWidth();
			int h = baseRect.getHeight();
			
			// Caps each upload at 1 MiB; a base width of 512 gives 1048576 / 2048 = 512 rows, or
			// fewer if fewer rows remain.
			int sliceHeight = Math.min(h - uploadedHeight, (1024*1024) / (w << 2));
			
			int oldpos = buf.position();
			
			// The slice starts at row uploadedHeight with the texture width as stride.
			buf.position(getTexWidth() * uploadedHeight);
			
			if (gl.isGL2()) {
				GL2 gl2 = GLManager.getGL2(gl);
				gl2.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, uploadedHeight,
						getTexWidth(), sliceHeight,
						GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, buf);
			} else {
				// Without GL2, only this slice is swapped to ABGR for the RGBA upload and then
				// swapped back, so the kept buffer stays ARGB.
				int oldlimit = buf.limit();
				buf.limit(buf.position() + getTexWidth() * sliceHeight);
				GLTexUtil.ARGB2ABGR(buf);
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0,
						uploadedHeight, getTexWidth(), sliceHeight,
						GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buf);
				GLTexUtil.ABGR2ARGB(buf);
				buf.limit(oldlimit);
			}
			
			buf.position(oldpos);
			
			uploadedHeight += sliceHeight;
			if (uploadedHeight >= h) {
				//Done uploading this image
				setState(TextureState.ACTIVE);
			}
		}
	}	
	
	@Override
	protected boolean removeTexRect(String id) {
		//Returns false to indicate that the texRect couldn't be deleted.
		return false;
	}
		
	@Override
	public void use() {
		lastUsedTime = System.currentTimeMillis();
		
		//If the image is unloaded, request a reload
		if (getState() == TextureState.UNLOADED) {
			requestLoad();
		}
	}
	public void forceLoad() {
		// Loads synchronously through the store, which passes the pixels back to this texture
		// through setRGB.
		resourceManager.getImageStore().getTexture(getId(), true);
	}
	
	@Override
	public int getMemoryUsage() {
		IntBuffer buf = (argb != null ? argb.get() : null);
		// Four bytes per pixel, so 512x512 gives 1048576; dropped pixels count as 0.
		return buf != null ? buf.capacity() << 2 : 0;
    }

	@Override
	public IntBuffer getARGB() {
		IntBuffer buf = (argb != null ? argb.get() : null);
		// Missing pixels trigger a blocking reload, while present pixels only refresh the
		// last-used time.
		if (buf == null) {
			forceLoad();
			buf = (argb != null ? argb.get() : null);
		} else {
			use();
		}
		return buf;
	}
	
	@Override
	protected GLTexRect getTexRect(String id) {
		return texRects.get(id);
	}
	
	@Override
	public Collection<GLTexRect> getRects() {
		return Collections.unmodifiableCollection(texRects.values());
	}
   	
    @Override
    public long getLastUsedTime() {
		return lastUsedTime;
	}
    
    //Setters
    public void setRGB(IntBuffer pixels) {
    	argb = new SoftReference<IntBuffer>(pixels);
    	uploadedHeight = 0;
    	setState(TextureState.DIRTY);
    	use();
    }
    
    @Override
    public void setState(TextureState state) {
    	TextureState oldState = getState();
    	// Setting the same state again is ignored, so an upload in progress keeps its row count.
    	if (oldState != state) {
	    	super.setState(state);
	    	if (state != TextureState.ACTIVE) {
	    		uploadedHeight = 0;
	    	}
    	}
    }
	
}
