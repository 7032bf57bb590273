package nl.zalrerio.game.gl;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class GLInfo {

	/** OpenGL version string */
	public String glVersion;
	
	//Extensions
	/** GLSL version string */
	public String glslVersion;
	
	//Other
	/** The maximum supported texture size in pixels */
	public int maxTextureSize;

	/** Are non power of two textures supported? */
	public boolean texNPOTSupported;

	/** Is the pixel buffer object extension supported? */
	public boolean pboSupported;

	/** Is the frame buffer object extension supported? */
	public boolean fboSupported;
	
	public GLInfo() {
		// Calls the private reset0 rather than the public reset, so construction never runs a
		// subclass override.
		reset0();
	}
	
	private void reset0() {
		glVersion = "1.0";
		glslVersion = "0";
		maxTextureSize = 512;
		
		texNPOTSupported = false;
		pboSupported = false;
		fboSupported = false;
	}
	
	/**
	 * Resets this glinfo object so that it can be reinitialized with different
	 * driver settings.
	 */
	public void reset() {
		reset0();
	}
	
	public void init(GLManager glm) {
		reset();
		
		GL gl = glm.getGL();
		
		glVersion = gl.glGetString(GL.GL_VERSION);
		if (gl.isExtensionAvailable("GL_ARB_vertex_program")&& gl.isExtensionAvailable("GL_ARB_fragment_program")) {			
			// glslVersion stays "0" unless both program extensions exist and the version string
			// compares at or above "2.0" character by character.
			if (glVersion.compareTo("2.0") >= 0) {
				glslVersion = gl.glGetString(GL2.GL_SHADING_LANGUAGE_VERSION);
			}
		}
		
		texNPOTSupported = glm.isExtensionSupported("GL_ARB_texture_non_power_of_two");
		pboSupported = glm.isExtensionSupported("GL_ARB_pixel_buffer_object");
		fboSupported = glm.isExtensionSupported("GL_EXT_framebuffer_object");
		
		//Query parameters
		int[] temp = new int[1];
		gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, temp, 0);
		if (temp[0] > 0) {
			// Caps the driver value, e.g. 8192 becomes 2048; a zero or negative result keeps the
			// default of 512.
			maxTextureSize = Math.min(2048, temp[0]);			
		}
	}
	
}
