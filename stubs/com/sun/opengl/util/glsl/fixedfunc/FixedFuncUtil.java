// Stand-in for com.sun.opengl.util.glsl.fixedfunc.FixedFuncUtil, a class name of an older JOGL that
// JOGL 2.1.5 no longer has: hands on to com.jogamp.opengl.util.glsl.fixedfunc.FixedFuncUtil.
package com.sun.opengl.util.glsl.fixedfunc;

import javax.media.opengl.GL;
import javax.media.opengl.GL2ES1;

import com.jogamp.opengl.util.glsl.fixedfunc.ShaderSelectionMode;

public class FixedFuncUtil {

	/** The GL itself where it is a GL2ES1, else JOGL's fixed-function emulation over a GL2ES2. */
	public static GL2ES1 getFixedFuncImpl(GL gl) {
		return com.jogamp.opengl.util.glsl.fixedfunc.FixedFuncUtil.wrapFixedFuncEmul(gl,
				ShaderSelectionMode.AUTO, null);
	}

}
