package nl.zalrerio.game.sound;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.AudioFormat;

import nl.zalrerio.game.Log;

public class AudioOutputMixer {

	private int channelIdGenerator;
	private DeflaterOutputStream out;
	private Map<Integer,AudioFormat> channels;
	private ByteBuffer headerBuffer;
	
	public AudioOutputMixer() {
		channels = new HashMap<Integer, AudioFormat>();
		// Each record header is 16 bytes, all little-endian: a 4-byte channel id, an 8-byte
		// timestamp and a 4-byte payload length.
		headerBuffer = ByteBuffer.allocate(16);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public synchronized int openChannel(AudioFormat fmt) throws IOException {
		// Ids start at 1 and only increase, so the -1 that RecordingLine uses for "no channel"
		// never collides with an issued id.
		return ++channelIdGenerator;
	}
	
	public synchronized void closeChannel(int ch) throws IOException {
		channels.remove(ch);
		// All that the line played is let out to the caller's stream
		if (out != null) out.flush();
	}
	
	public void write(int ch, long timestamp, byte[] b, int off, int len) throws IOException {
		// Header and payload are written under one lock, so records from different lines never
		// interleave.
		synchronized (this) {
			if (out == null) return;
			headerBuffer.rewind();
			headerBuffer.putInt(ch);
			headerBuffer.putLong(timestamp);
			headerBuffer.putInt(len);
			
			out.write(headerBuffer.array(), headerBuffer.arrayOffset(), headerBuffer.position());
			out.write(b, off, len);
		}
	}
	
	public synchronized void setOutputStream(OutputStream out) {
		// Everything written after this is deflate-compressed; a flush lets out all written so far.
		// The previous stream is finished, so its recording ends whole; null stops recording.
		if (this.out != null) {
			try {
				this.out.finish();
			} catch (IOException e) {
				Log.warning(e);
			}
		}
		this.out = (out == null ? null : new DeflaterOutputStream(out, true));
	}
	
}
