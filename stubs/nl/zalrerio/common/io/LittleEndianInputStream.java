// Stand-in for the maker's utility library class nl.zalrerio.common.io.LittleEndianInputStream (not
// served by any registry): reading little-endian numbers.
package nl.zalrerio.common.io;

import java.io.IOException;

import javax.jnlp.JNLPRandomAccessFile;

public class LittleEndianInputStream {

	/** Reads a little-endian unsigned number of byteCount bytes (at most 8). */
	public static long readLE(JNLPRandomAccessFile in, int byteCount) throws IOException {
		long result = 0;
		for (int n = 0; n < byteCount; n++) {
			result |= (long)in.readUnsignedByte() << (8 * n);
		}
		return result;
	}

}
