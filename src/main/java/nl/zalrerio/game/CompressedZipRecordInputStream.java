package nl.zalrerio.game;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.jnlp.JNLPRandomAccessFile;

/**
 * Inflates a deflated zip entry read through the record stream.
 */
public class CompressedZipRecordInputStream extends ZipRecordInputStream {

	private Inflater inf;
	private byte singleByteBuf[] = new byte[1];
	
	protected CompressedZipRecordInputStream(JNLPRandomAccessFile raf, long offset, long csize) {
		super(raf, offset, csize);
		
		// nowrap is true because zip entries hold raw deflate data without a zlib header.
		inf = new Inflater(true);
	}

	@Override
	public long skip(long s) throws IOException {
		// Compressed offsets do not map to uncompressed ones, so skipping has to inflate and
		// discard the data.
		byte temp[] = new byte[8192];
		long skipped = 0;
		
		while (skipped < s) {
			int r = read(temp, 0, (int)Math.min(temp.length, s - skipped));
			if (r <= 0) break;
			skipped += r;
		}
		
		return skipped;
	}

	@Override
	public int read() throws IOException {
		int r = read(singleByteBuf, 0, 1);
		return (r <= 0 ? -1 : singleByteBuf[0] & 0xFF);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int inflated = 0;
		while (inflated < len) {
			// Feeds up to 128 KiB of compressed input at a time. The loop ends once the entry's
			// compressed data is used up, or inflate yields nothing with input left.
			if (inf.needsInput()) {
				byte temp[] = new byte[0x20000];
				int r = super.read(temp, 0, temp.length);
				if (r <= 0) {
					break;
				}
				inf.setInput(temp, 0, r);
			}			
			
			try {
				int r = inf.inflate(b, off, len);
				
				if (r > 0) {
					inflated += r;
					off += r;
					len -= r;
					continue;
				}
			} catch (DataFormatException e) {
				throw new IOException(e);
			}

			// No output yet because the input ran out within a block: feed more.
			if (!inf.needsInput()) {
				break;
			}
		}
		// -1 once the entry's data is used up, as InputStream requires.
		return (inflated == 0 && len > 0 ? -1 : inflated);
	}

	@Override
	public void close() throws IOException {
		inf.end();
		super.close();
	}
	
}
