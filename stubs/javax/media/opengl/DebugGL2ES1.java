// Stand-in for javax.media.opengl.DebugGL2ES1, which no served JOGL has: a debug pipeline for a
// GL2ES1, built on JOGL 2.1.5's DebugGLES1 the way JOGL's own DebugGL2 is built on DebugGL4bc.
package javax.media.opengl;

/**
 * Checks glGetError after every call. Like JOGL's DebugGL2, which hands its GL2 on as a GL4bc, it
 * hands its GL2ES1 on as a GLES1: GameFrameGLEventListener gives it only a GL2ES1 that is no GL2
 * (a GL2 goes to DebugGL2), and in JOGL 2.1.5 that is an OpenGL ES 1 implementation.
 */
public class DebugGL2ES1 extends DebugGLES1 {

	public DebugGL2ES1(GL2ES1 downstream) {
		super((GLES1)downstream);
	}

}
