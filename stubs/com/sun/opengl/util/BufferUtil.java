// Stand-in for com.sun.opengl.util.BufferUtil, a class name of an older JOGL that JOGL 2.1.5 no
// longer has: hands on to JOGL 2.1.5's com.jogamp.common.nio.Buffers.
package com.sun.opengl.util;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import com.jogamp.common.nio.Buffers;

public class BufferUtil {

	/** A direct buffer in native byte order. */
	public static IntBuffer newIntBuffer(int size) {
		return Buffers.newDirectIntBuffer(size);
	}

	/** A direct buffer in native byte order. */
	public static FloatBuffer newFloatBuffer(int size) {
		return Buffers.newDirectFloatBuffer(size);
	}

}
