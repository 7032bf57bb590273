/*
 * Wraps a SourceDataLine so playback goes on as before while each block the line accepts is also
 * copied, with a timestamp, to an AudioOutputMixer. Opening the line takes a channel id from that
 * mixer and closing releases it; every other call is passed straight to the wrapped line.
 */
package nl.zalrerio.game.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class RecordingLine implements SourceDataLine {

	private SourceDataLine line;
	private AudioOutputMixer out;
	/**
	 * Channel id from the recorder, or -1 while none is held; write records only when it is 0 or
	 * more.
	 */
	private int channel;
	
	public RecordingLine(SourceDataLine line, AudioOutputMixer out) {
		this.line = line;
		this.out = out;
		
		channel = -1;
	}

	@Override
    public void start() {
		line.start();
    }

	@Override
    public void stop() {
		line.stop();
    }

	@Override
    public void open() throws LineUnavailableException {
		line.open();		
		// The channel is taken only after the line has opened, so getFormat gives the format the
		// line opened with.
		openChannel();
    }

	@Override
    public void open(AudioFormat format, int bufferSize)
            throws LineUnavailableException
    {
		line.open(format, bufferSize);		
		openChannel();
	}

	@Override
    public void open(AudioFormat format) throws LineUnavailableException {
		line.open(format);		
		openChannel();
    }

	@Override
    public void close() {
		line.close();		
		// Closing the line also releases its channel, so later writes are not recorded.
		closeChannel();
    }
	
	protected void openChannel() {
		try {
			channel = out.openChannel(getFormat());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void closeChannel() {
		try {
			out.closeChannel(channel);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Reset even when the recorder throws, so this line stops recording after any close.
			channel = -1;
		}
	}
	
	@Override
    public void drain() {
		line.drain();		
    }

	@Override
    public void flush() {
		line.flush();		
    }

	@Override
    public int available() {
		return line.available();
    }
	
	@Override
    public int write(byte[] b, int off, int len) {
	    // The time is taken before the write because the write can block until the line has room,
	    // so the stamp marks when the data was offered.
	    final long t = System.nanoTime();
		
		final int result = line.write(b, off, len);
		
		// Nothing is recorded when the line took no bytes.
		if (result <= 0) {
			return result;
		}
		
		try {
			if (channel >= 0) {
				// Only the bytes the line accepted are recorded, so a partial write is copied as
				// exactly that part; a recorder error is printed and playback still gets its
				// result.
				out.write(channel, t, b, off, result);
			}
		} catch (IOException e) {
	        e.printStackTrace();
        }
		
		return result;
	}

	@Override
    public void addLineListener(LineListener listener) {
		line.addLineListener(listener);		
    }
	
	@Override
    public void removeLineListener(LineListener listener) {
		line.removeLineListener(listener);		
    }
	
	@Override
    public boolean isOpen() {
	    return line.isOpen();
    }

	@Override
    public boolean isActive() {
	    return line.isActive();
    }

	@Override
    public boolean isRunning() {
	    return line.isRunning();
    }

	@Override
    public boolean isControlSupported(Control.Type control) {
	    return line.isControlSupported(control);
    }

	@Override
	public int getFramePosition() {
	    return line.getFramePosition();
	}
    
	@Override
    public long getLongFramePosition() {
	    return line.getLongFramePosition();
    }

	@Override
    public long getMicrosecondPosition() {
	    return line.getMicrosecondPosition();
    }
	
	@Override
    public float getLevel() {
	    return line.getLevel();
    }
	
	@Override
    public int getBufferSize() {
	    return line.getBufferSize();
    }
	
	@Override
    public AudioFormat getFormat() {
	    return line.getFormat();
    }
	
	@Override
	public Control getControl(Control.Type control) {
	    return line.getControl(control);
	}
    
	@Override
    public Control[] getControls() {
	    return line.getControls();
    }
	
	@Override
    public Line.Info getLineInfo() {
	    return line.getLineInfo();
    }
	
}
