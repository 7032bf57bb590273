// Stand-in for nl.zalrerio.common.jnlp.JnlpRandomAccessWrapper of the maker's utility library:
// a javax.jnlp.JNLPRandomAccessFile over a local file.
package nl.zalrerio.common.jnlp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.jnlp.JNLPRandomAccessFile;

/**
 * RandomAccessFile already has every member of JNLPRandomAccessFile.
 */
public class JnlpRandomAccessWrapper extends RandomAccessFile implements JNLPRandomAccessFile {

	public JnlpRandomAccessWrapper(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

}
