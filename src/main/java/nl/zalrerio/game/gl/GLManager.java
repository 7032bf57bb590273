/*
 * Wraps one OpenGL context for 2D drawing: it tracks the current color, bound texture and blend
 * mode so that repeated state changes can be skipped, and it draws textured or flat quads. init
 * must be called with the frame's GL object before any other drawing call, because every method
 * uses the fixed-function view it stores. When the GL object changes, init also reads the
 * extension list and then fills the shared GLInfo, which queries back through
 * isExtensionSupported. Colors live on a small float stack: push copies the current entry, set
 * overwrites it and mix multiplies it, and each change goes straight to glColor4f.
 */
package nl.zalrerio.game.gl;

import com.sun.opengl.util.BufferUtil;
import com.sun.opengl.util.glsl.fixedfunc.FixedFuncUtil;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.util.Stack;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;

import nl.zalrerio.game.Log;

public class GLManager {

	/**
	 * Texture coordinate range as {u0, u1, v0, v1}, covering the whole texture.
	 */
	private static final float defaultUV[] = {0, 1, 0, 1};
	
	/**
	 * Raw GL object from the last init, kept only to detect a new context.
	 */
	private GL g;
	/**
	 * Fixed-function view of g from FixedFuncUtil; all drawing goes through it.
	 */
	private GL2ES1 gl;
	private GLInfo info;
	private GLU glu;
	private int preferredTextureSize;
	private int fboTexturePtr;
	/**
	 * Space-separated GL_EXTENSIONS entries; null until the first init, which isExtensionAvailable
	 * treats as no support.
	 */
	private String extensions[];
	private GLTexture currentTexture;
	private BlendMode blendMode;
	/**
	 * RGBA floats, four per entry, so 256 floats hold 64 levels; colorStackIndex is the offset of
	 * the current entry's red value and moves in steps of 4.
	 */
	private float colorStack[];
	private int colorStackIndex;
	private Stack<BlendMode> blendModes;
	/**
	 * Reusable client arrays shared by fillRect and clearRect: two floats per corner for texcoords
	 * and vertices, and three per corner for colors.
	 */
	private FloatBuffer texcoordBuf = BufferUtil.newFloatBuffer(8);
	private FloatBuffer colorBuf = BufferUtil.newFloatBuffer(4*3);	
	private FloatBuffer vertexBuf = BufferUtil.newFloatBuffer(8);
	
	//--------------------------------------------------------------------------
	
	/**
	 * Class constructor.
	 */
	public GLManager(GLInfo i) {
		info = i;
		glu = new GLU();
		
		colorStack = new float[256];
		blendModes = new Stack<BlendMode>();
		preferredTextureSize = 256;
	}
	
	//--------------------------------------------------------------------------
	
	/**
	 * Sets the current frame's OpenGL object.
	 */
	public void init(GL g, int fbotex) {
		// Context data is reloaded only when a different GL object arrives; the extension list
		// must be filled before info.init, because GLInfo reads it through isExtensionSupported.
		if (this.g != g) {
			this.g = g;
			this.gl = FixedFuncUtil.getFixedFuncImpl(this.g);
			
			String extString = gl.glGetString(GL.GL_EXTENSIONS);
			extensions = (extString == null ? new String[0] : extString.split(" "));			
			
			info.init(this);			
		}
		
		// Per-frame reset: the color stack falls back to a single white entry, no texture is
		// bound, and the default blend function is applied.
		fboTexturePtr = fbotex;
		colorStackIndex = 0;
		setTexture(null);
		setColor(1, 1, 1, 1);
		
		blendMode = BlendMode.DEFAULT;
		gl.glBlendFunc(blendMode.sfactor, blendMode.dfactor);		
		gl.glEnable(GL.GL_BLEND);
	}
		
	/**
	 * Copies the current RGBA entry into the next slot and moves to it, so later set or mix calls
	 * change only the copy and popColor brings back the old color.
	 */
	public void pushColor() {
		for (int n = 0; n < 4; n++) {
			colorStack[colorStackIndex+4+n] = colorStack[colorStackIndex+n];
		}
		colorStackIndex += 4;
	}
	
	public void setColor(Color c) {
		setColorARGB(c.getRGB());
	}
	/**
	 * Unpacks 0xAARRGGBB into floats in 0..1; for example 0x80FF0000 gives r=1, g=0, b=0 and
	 * a=128/255, about 0.502.
	 */
	public void setColorARGB(int argb) {
		setColor(((argb>>16)&0xFF) / 255.0f,
				((argb>> 8)&0xFF) / 255.0f,
				((argb>> 0)&0xFF) / 255.0f,
				((argb>>24)&0xFF) / 255.0f);
	}
	/**
	 * Same as setColorARGB but for 0xRRGGBBAA, so alpha is the low byte.
	 */
	public void setColorRGBA(int rgba) {
		setColor(((rgba>>24)&0xFF) / 255.0f,
				((rgba>>16)&0xFF) / 255.0f,
				((rgba>> 8)&0xFF) / 255.0f,
				((rgba>> 0)&0xFF) / 255.0f);
	}
	public void setColor(float r, float g, float b, float a) {
		colorStack[colorStackIndex+0] = r;
		colorStack[colorStackIndex+1] = g;
		colorStack[colorStackIndex+2] = b;
		colorStack[colorStackIndex+3] = a;
		gl.glColor4f(colorStack[colorStackIndex],
		          colorStack[colorStackIndex+1],
		          colorStack[colorStackIndex+2],
	              colorStack[colorStackIndex+3]);
	}
	public void setColor(float rgba[]) {
		for (int n = 0; n < 4; n++) {
			colorStack[colorStackIndex+n] = rgba[n];
		}
		gl.glColor4f(colorStack[colorStackIndex],
		          colorStack[colorStackIndex+1],
		          colorStack[colorStackIndex+2],
	              colorStack[colorStackIndex+3]);
	}
			
	public void mixColor(Color c) {
		mixColorARGB(c.getRGB());
	}
	/**
	 * Multiplies the current color by the packed one. -1 has every bit set, which is white at full
	 * alpha and would change nothing, so it returns early; 0 would zero every channel, which
	 * setColor does directly.
	 */
	public void mixColorARGB(int argb) {		
		if (argb == -1) return;
		if (argb == 0) {
			setColor(0, 0, 0, 0);
		} else {
			mixColor(((argb>>16)&0xFF) / 255.0f,
					 ((argb>> 8)&0xFF) / 255.0f,
					 ((argb>> 0)&0xFF) / 255.0f,
					 ((argb>>24)&0xFF) / 255.0f);
		}
	}
	public void mixColorRGBA(int rgba) {
		if (rgba == -1) return;
		if (rgba == 0) {
			setColor(0, 0, 0, 0);
		} else {
			mixColor(((rgba>>24)&0xFF) / 255.0f,
					 ((rgba>>16)&0xFF) / 255.0f,
					 ((rgba>> 8)&0xFF) / 255.0f,
					 ((rgba>> 0)&0xFF) / 255.0f);
		}
	}
	/**
	 * Scales each channel of the current entry, so mixing alpha 0.5 into an entry with alpha 0.8
	 * leaves 0.4.
	 */
	public void mixColor(float r, float g, float b, float a) {
		colorStack[colorStackIndex+0] *= r;
		colorStack[colorStackIndex+1] *= g;
		colorStack[colorStackIndex+2] *= b;
		colorStack[colorStackIndex+3] *= a;
		gl.glColor4f(colorStack[colorStackIndex],
				  colorStack[colorStackIndex+1],
				  colorStack[colorStackIndex+2],
                  colorStack[colorStackIndex+3]);
	}
	public void mixColor(float rgba[]) {
		for (int n = 0; n < 4; n++) {
			colorStack[colorStackIndex+n] *= rgba[n];
		}
		gl.glColor4f(colorStack[colorStackIndex],
				  colorStack[colorStackIndex+1],
				  colorStack[colorStackIndex+2],
                  colorStack[colorStackIndex+3]);
	}
	
	/**
	 * An empty stack (index 0) is not lowered; the GL color is set to white, but the stored entry
	 * stays as it was.
	 */
	public void popColor() {
		if (colorStackIndex < 4) {
			Log.warning("GLManager.popColor() :: trying to pop a color from an empty stack");
			gl.glColor4f(1, 1, 1, 1);
		} else {
			colorStackIndex -= 4;
			gl.glColor4f(colorStack[colorStackIndex],
				  colorStack[colorStackIndex+1],
				  colorStack[colorStackIndex+2],
                  colorStack[colorStackIndex+3]);
		}
	}
	
	//Modifiers
	public void translate(float x, float y) {
		// getGL is null before the first init, and in that case the transform is skipped.
		if (getGL() != null) getGL().glTranslatef(x, y, 0);
	}
	public void scale(float x, float y) {
		if (getGL() != null) getGL().glScalef(x, y, 1);
	}
	
	/**
	 * @throws GLException If the current OpenGL version does not support the
	 *         fixed-form graphics pipeline.
	 */
	public static GL2 getGL2(GL gl) throws GLException {
		if (!gl.isGL2()) {
			throw new GLException("Unsupported OpenGL version, requires desktop OpenGL >= 2.0");
		}		
		return gl.getGL2();
	}
	
	public void fillRect(float x, float y, float w, float h) {
		fillRect(x, y, w, h, null);
	}
	
	/**
	 * Fills a rectangle with the current GL_TEXTURE_2D
	 */
	public void fillRect(float x, float y, float w, float h, float uv[]) {
		if (uv == null) {
			uv = defaultUV;
		}
		// Desktop GL2 draws an immediate-mode quad that goes round the corners; other profiles
		// fill the shared buffers in the 1-2-3-4 order of the sketch and draw a triangle strip,
		// which needs that zigzag order instead of the quad's loop.
		if (gl.isGL2()) {
			GL2 gl2 = getGL2(gl);
			gl2.glBegin(GL2.GL_QUADS);
				// uv[0..1] is the u range along x and uv[2..3] the v range along y, so corner (x,
				// y) gets (uv[0], uv[2]).
				gl2.glTexCoord2f(uv[0], uv[2]);
				gl2.glVertex2f(x, y);
		
				gl2.glTexCoord2f(uv[1], uv[2]);
				gl2.glVertex2f(x + w, y);
		
				gl2.glTexCoord2f(uv[1], uv[3]);
				gl2.glVertex2f(x + w, y + h);
		
				gl2.glTexCoord2f(uv[0], uv[3]);
				gl2.glVertex2f(x, y + h);
			gl2.glEnd();
		} else {
			// 1--2
			// |  |
			// 3--4
			texcoordBuf.put(uv[0]); texcoordBuf.put(uv[2]);
			texcoordBuf.put(uv[1]); texcoordBuf.put(uv[2]);
			texcoordBuf.put(uv[0]); texcoordBuf.put(uv[3]);
			texcoordBuf.put(uv[1]); texcoordBuf.put(uv[3]);
			// Rewinding after the eight puts sets the position back to 0, so the pointer calls
			// read from the start.
			texcoordBuf.rewind();
			vertexBuf.put(x); vertexBuf.put(y);
			vertexBuf.put(x+w); vertexBuf.put(y);
			vertexBuf.put(x); vertexBuf.put(y+h);			
			vertexBuf.put(x+w); vertexBuf.put(y+h);
			vertexBuf.rewind();
			gl.glEnableClientState(GL2ES1.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL2ES1.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL.GL_FLOAT, 0, texcoordBuf);
			gl.glVertexPointer(2, GL.GL_FLOAT, 0, vertexBuf);
			gl.glDrawArrays(GL.GL_TRIANGLE_STRIP, 0, 4);
			// Client arrays are disabled again so later draws do not keep reading these buffers.
			gl.glDisableClientState(GL2ES1.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL2ES1.GL_TEXTURE_COORD_ARRAY);
		}
	}
	
	public void clearRect(float x, float y, float w, float h, float r, float g, float b) {
		// Draws a solid quad in one RGB color; corners follow the same order rules as fillRect,
		// with the color given for each vertex.
		if (!gl.isGL2()) {
			// 1--2
			// |  |
			// 3--4
			for (int n = 0; n < 4; n++) {
				colorBuf.put(r);
				colorBuf.put(g);
				colorBuf.put(b);
			}
			colorBuf.rewind();
			vertexBuf.put(x); vertexBuf.put(y);
			vertexBuf.put(x+w); vertexBuf.put(y);
			vertexBuf.put(x); vertexBuf.put(y+h);			
			vertexBuf.put(x+w); vertexBuf.put(y+h);
			vertexBuf.rewind();
			gl.glEnableClientState(GL2ES1.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL2ES1.GL_COLOR_ARRAY);
			gl.glColorPointer(3, GL.GL_FLOAT, 0, colorBuf);
			gl.glVertexPointer(2, GL.GL_FLOAT, 0, vertexBuf);
			gl.glDrawArrays(GL.GL_TRIANGLE_STRIP, 0, 4);
			gl.glDisableClientState(GL2ES1.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL2ES1.GL_COLOR_ARRAY);
		} else {
			GL2 gl2 = getGL2(gl);		
			gl2.glBegin(GL2.GL_QUADS);
				gl2.glColor3f(r, g, b); gl2.glVertex2f(x, y);
				gl2.glColor3f(r, g, b); gl2.glVertex2f(x + w, y);
				gl2.glColor3f(r, g, b); gl2.glVertex2f(x + w, y + h);
				gl2.glColor3f(r, g, b); gl2.glVertex2f(x, y + h);
			gl2.glEnd();
		}
	}
	
	//Getters
	public GL2ES1 getGL() { return gl; }
	public GLU getGLU() { return glu; }
	public GLInfo getGLInfo() { return info; }
	
	public int getPreferredTextureSize() { return preferredTextureSize; }
	/**
	 * @return Returns the name of the GL_TEXTURE_2D that contains the
	 *         contents of the back buffer.
	 */
	public int getFBOTexturePtr() { return fboTexturePtr; }
	
	public boolean isExtensionSupported(String ext) {
		return isExtensionAvailable(extensions, ext);
	}
	/**
	 * Case-insensitive linear search; a null or empty list always gives false.
	 */
	protected static boolean isExtensionAvailable(String e[], String s) {
		if (e == null || e.length == 0) return false;
		
		for (String t : e) {
			if (t.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
	
	public GLTexture getTexture() { return currentTexture; }
	/**
	 * Packs the current entry back into 0xAARRGGBB, rounding each channel; 0.5 becomes
	 * round(127.5)=128, that is 0x80. The &0xFF keeps a value outside 0..1 from spilling into the
	 * neighbouring bytes.
	 */
	public int getColor() {
		float r = colorStack[colorStackIndex];
		float g = colorStack[colorStackIndex+1];
		float b = colorStack[colorStackIndex+2];
		float a = colorStack[colorStackIndex+3];

		int ri = (Math.round(r*255.0f)&0xFF)<<16;
		int gi = (Math.round(g*255.0f)&0xFF)<< 8;
		int bi = (Math.round(b*255.0f)&0xFF)<< 0;
		int ai = (Math.round(a*255.0f)&0xFF)<<24;
		return ai | ri | gi | bi;
	}
	
	//Setters
	public void setPreferredTextureSize(int s) { preferredTextureSize = s; }
	/**
	 * null always binds texture 0; a non-null texture is rebound only when it differs from the
	 * current one, and a GLCached texture gets use() called at that moment.
	 */
	public void setTexture(GLTexture tex) {
		if (tex == null) {
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		} else if (currentTexture != tex) {
			gl.glBindTexture(GL.GL_TEXTURE_2D, tex.getTexturePtr());
			if (tex instanceof GLCached) {
				((GLCached)tex).use();
			}
		}
		currentTexture = tex;
	}
	/**
	 * Blend modes nest: push applies the new top, and pop applies the one below it, or DEFAULT
	 * when none is left.
	 */
	public void pushBlendMode(BlendMode mode) {
		blendModes.push(mode);
		setBlendMode(blendModes.peek());
	}
	/**
	 * Popping when no mode was pushed throws EmptyStackException from Stack.
	 */
	public void popBlendMode() {
		blendModes.pop();
		setBlendMode(blendModes.isEmpty() ? null : blendModes.peek());
	}
	/**
	 * glBlendFunc is issued only when the mode object changes; null means DEFAULT.
	 */
	protected void setBlendMode(BlendMode mode) {
		if (mode == null) mode = BlendMode.DEFAULT;
		
		if (blendMode != mode) {
			blendMode = mode;			
			gl.glBlendFunc(mode.sfactor, mode.dfactor);
		}
	}
	
}
