/*
 * Exposes the byte range from offset to offset+length of a shared random-access file as an
 * InputStream. The stream keeps its own count of bytes consumed and, while locked on the file
 * object, re-seeks the file before each access if another reader has moved the pointer, so several
 * streams can take turns on one handle.
 */
package nl.zalrerio.game;

import java.io.IOException;
import java.io.InputStream;

import javax.jnlp.JNLPRandomAccessFile;

public class ZipRecordInputStream extends InputStream {

	protected final JNLPRandomAccessFile file;
    protected final long offset, length;
    protected long read;

	protected ZipRecordInputStream(JNLPRandomAccessFile file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

	@Override
    public long skip(long s) throws IOException {
        if (read >= length) {
            return 0;
        }

        long skipped = 0;
        synchronized (file) {
        	// Clamps to the bytes left, so with length 10 and 7 already read, skip(5) moves 3; a
        	// negative request skips nothing.
        	final long maxSkip = length - read;
            if (s >= 0 && maxSkip >= 0) {
                skipped = Math.min(s, maxSkip);
                if (file.getFilePointer() != offset + read + skipped) {
                    file.seek(offset + read + skipped);
                }
            }
        }

        read += skipped;
        return skipped;
    }

    @Override
    public int read() throws IOException {
        if (read >= length) {
            return -1;
        }

        int b = -1;
        synchronized (file) {
            if (file.getFilePointer() != offset+read) {
                file.seek(offset+read);
            }
            b = file.read();
        }
        read++;
        return b;
    }

    @Override
    public int read(byte[] out, int off, int len) throws IOException {
        if (read >= length) {
            return -1;
        }

        int r = -1;
        synchronized (file) {
            if (file.getFilePointer() != offset+read) {
                file.seek(offset+read);
            }
            // The read may run past the end of the record. The count is clamped afterwards: with
            // length 10, 8 read and 5 returned, it reports 2.
            r = file.read(out, off, len);
        }

        if (r > 0) {
            if (read + r > length) {
                r = (int)(length - read);
            }
            read += r;
        }
        return r;
    }
}
