// Stand-in for the maker's utility library class nl.zalrerio.common.FastMath (not served by any
// registry): float forms of java.lang.Math.
package nl.zalrerio.common;

public class FastMath {

	public static final float PI = (float)Math.PI;

	public static float sin(float a) {
		return (float)Math.sin(a);
	}

	public static float pow(float a, float b) {
		return (float)Math.pow(a, b);
	}

}
