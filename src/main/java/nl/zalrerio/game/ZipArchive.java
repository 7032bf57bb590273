/*
 * Reads a ZIP archive's central directory once when opened into a map from entry name to record,
 * then serves entries as streams read straight from the one random-access file. findCentralDir
 * scans backward for the end-of-central-directory signature. readHeaders reads the entry count and
 * directory offset after it, then for each entry reads the local header to find where the data
 * really starts. Only stored and deflated entries are accepted. getInputStream hands out streams
 * over the same file handle, so the archive must stay open while they are read.
 */
package nl.zalrerio.game;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.jnlp.JNLPRandomAccessFile;

import nl.zalrerio.common.io.LittleEndianInputStream;
import nl.zalrerio.common.jnlp.JnlpRandomAccessWrapper;

public class ZipArchive {

    private JNLPRandomAccessFile file;
    private Map<String, ZipRecord> records;

    public ZipArchive() {
    }

    public void open(File f) throws IOException {
        open(new JnlpRandomAccessWrapper(f, "r"));
    }

    /**
     * If the headers cannot be read, the file is closed before the exception is rethrown, so a
     * failed open leaves no handle open.
     */
    public void open(JNLPRandomAccessFile f) throws IOException {
        file = f;

        try {
            readHeaders(f);
        } catch (IOException ioe) {
            close();
            throw ioe;
        }
    }

    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ioe) {
            //Ignore
        }
        file = null;
    }

    protected void readHeaders(final JNLPRandomAccessFile file) throws IOException {
        long centralDirPos = findCentralDir(file);
        if (centralDirPos < 0) {
            throw new IOException("ZIP central directory not found");
        }

        //Read # of files in the central directory
        final ByteBuffer cdBuf = ByteBuffer.allocate(10);
        cdBuf.order(ByteOrder.LITTLE_ENDIAN);
        file.seek(centralDirPos+6);
        while (cdBuf.remaining() > 0) {
            int r = file.read(cdBuf.array(), cdBuf.arrayOffset()+cdBuf.position(), cdBuf.remaining());
            if (r < 0) {
                throw new EOFException();
            }
            cdBuf.position(cdBuf.position() + r);
        }
        cdBuf.rewind();
        // The masks read the fields as unsigned: at most 65535 entries and offsets up to 4 GiB.
        int fileCount = cdBuf.getShort() & 0xFFFF;
        cdBuf.getInt(); //Central directory size (unused)
        long centralDirOffset = cdBuf.getInt() & 0xFFFFFFFFL;

        //Read individual file records
        records = new HashMap<String, ZipRecord>();
        file.seek(centralDirOffset);
        for (int n = 0; n < fileCount; n++) {
            // Skips the record signature, both version fields and the flags to reach the
            // compression method.
            file.seek(file.getFilePointer() + 10L);
            final int compressionMethod = (int)LittleEndianInputStream.readLE(file, 2);
            if (compressionMethod != ZipEntry.STORED && compressionMethod != ZipEntry.DEFLATED) {
                throw new IOException(String.format("Unsupported compression method (%d)", compressionMethod));
            }
            // Skips modification time, modification date and CRC-32.
            file.seek(file.getFilePointer() + 8L);
            final long compressedLength = LittleEndianInputStream.readLE(file, 4) & 0xFFFFFFFFL;
            final long uncompressedLength = LittleEndianInputStream.readLE(file, 4) & 0xFFFFFFFFL;
            final int filenameLength = (int)(LittleEndianInputStream.readLE(file, 2) & 0xFFFFL);
            final int extraFieldLength = (int)(LittleEndianInputStream.readLE(file, 2) & 0xFFFFL);
            final int commentLength = (int)(LittleEndianInputStream.readLE(file, 2) & 0xFFFFL);
            // Skips disk number and internal and external attributes to reach the local header
            // offset.
            file.seek(file.getFilePointer() + 8L);
            long fileOffset = LittleEndianInputStream.readLE(file, 4) & 0xFFFFFFFFL;

            byte[] nameBytes = new byte[filenameLength];
            for (int nameOffset = 0; nameOffset < nameBytes.length; ) {
                int r = file.read(nameBytes, nameOffset, nameBytes.length - nameOffset);
                if (r < 0) {
                    throw new EOFException();
                }
                nameOffset += r;
            }
            String filename = new String(nameBytes, "UTF-8");
            // Computed before seeking away, because reading the local header moves the file
            // pointer.
            final long nextRecord = file.getFilePointer() + extraFieldLength + commentLength;
            //Skip the local file header (30 fixed bytes + its own name and extra field lengths,
            //which may differ from the central ones) to reach the data
            file.seek(fileOffset + 26);
            // The name and extra lengths sit at local header offsets 26 and 28. A header at 100
            // with a 9-byte name and no extra field puts the data at 100 + 30 + 9 = 139.
            fileOffset += 30 + LittleEndianInputStream.readLE(file, 2) + LittleEndianInputStream.readLE(file, 2);
            file.seek(nextRecord);

            ZipRecord zr = new ZipRecord(fileOffset, compressedLength, uncompressedLength, (byte)compressionMethod);
            // A repeated name replaces the earlier record.
            records.put(filename, zr);
        }
    }
    /**
     * Scans backward in 4096-byte windows that step by 4093, so a signature that straddles two
     * windows is still whole in one of them. Each 4-byte read is followed by a step back of 3,
     * which advances one byte at a time. Within a window the last match wins, and the scan stops
     * after the first window with a match. It returns -1 if none is found.
     */
    protected long findCentralDir(final JNLPRandomAccessFile file) throws IOException {
        final long startPos = file.length();
        long pos = startPos;

        ByteBuffer buf = ByteBuffer.allocate(4096);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int centralDirMagic = 0x06054B50;
        long centralDirPos = -1;

        while (pos >= 0 && centralDirPos < 0) {
            // For a 1000-byte file pos becomes -3093: the read starts at 0, stops at end of file
            // with the limit set to 1000, and the outer loop ends after this window.
            pos -= (buf.capacity()-3);
            file.seek(Math.max(0, pos));
            buf.clear();
            while (buf.remaining() > 0) {
                int r = file.read(buf.array(), buf.arrayOffset()+buf.position(), buf.remaining());
                if (r < 0) {
                    buf.limit(buf.position());
                    break;
                }
                buf.position(buf.position() + r);
            }
            buf.rewind();

            while (buf.limit() - buf.position() >= 4) {
                int read = buf.getInt();
                if (read == centralDirMagic) {
                    // buf.position() is already past the matched int, so the result is the offset
                    // of the byte after the signature, which readHeaders relies on.
                    centralDirPos = Math.max(0, pos) + buf.position();
                }
                buf.position(buf.position()-3);
            }
        }

        return centralDirPos;
    }

    public boolean contains(String filename) {
        return records.containsKey(filename);
    }

    public InputStream getInputStream(String filename) throws IOException {
        ZipRecord zr = records.get(filename);
        if (zr == null) {
            throw new FileNotFoundException(filename);
        }

        // The record offset already points at the entry data, past the local header.
        if (zr.compression == ZipEntry.DEFLATED) {
            return new CompressedZipRecordInputStream(file, zr.offset, zr.compressedLength);
        } else {
            return new ZipRecordInputStream(file, zr.offset, zr.compressedLength);
        }
    }

    public long getFileSize(String filename) throws FileNotFoundException {
        ZipRecord zr = records.get(filename);
        if (zr == null) {
            throw new FileNotFoundException(filename);
        }

        return zr.uncompressedLength;
    }

    /** Returns a collection of all file entries in the zip. */
    public Collection<String> getEntries() {
    	return getEntries("");
    }

    /** Returns all entries that start with <code>prefix</code>. */
    public Collection<String> getEntries(String prefix) {
    	// An empty prefix returns every file; names ending in "/" are directory entries and are
    	// left out.
    	List<String> list = new ArrayList<String>();
    	for (String filename : records.keySet()) {
    		if (filename.startsWith(prefix)) {
    			if (!filename.endsWith("/")) { //Folders always end with a slash
    				list.add(filename);
    			}
    		}
    	}
    	return list;
    }

    private static class ZipRecord {
        public final long offset, compressedLength, uncompressedLength;
        public final byte compression; //0 = no compression, 8 = DEFLATE

        public ZipRecord(long o, long cl, long ul, byte c) {
            offset = o;
            compressedLength = cl;
            uncompressedLength = ul;
            compression = c;
        }
    }

}
