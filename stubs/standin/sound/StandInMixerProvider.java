// Stand-in for a sound card's output device (a Java Sound mixer), which this machine lacks. Registered
// through META-INF/services; Java Sound asks the JDK's own devices first, so a real card wins where one exists.
// Its source data lines take PCM at the format's real rate (write blocks while the buffer is full), report
// their frame position and send STOP once what was written has played out. They offer a master gain (-80 to
// +6.0206 dB, a real device's range) and a mute control that keep the values set; nothing is heard. Members
// that no caller uses refuse.
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

	private static final Mixer.Info INFO = new Mixer.Info("Stand-in output device", "stubs",
			"Plays PCM lines silently at their real rate", "1") {};
	private static final Device DEVICE = new Device();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	/**
	 * Null asks for the default mixer.
	 */
	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(INFO)) return DEVICE;
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	static UnsupportedOperationException refuse() {
		return new UnsupportedOperationException("Not offered by the stand-in output device");
	}

	// === Mixer ===
	static class Device implements Mixer {

		/**
		 * Sends line events and checks for played-out lines, off the callers' threads.
		 */
		final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Stand-in output device");
				t.setDaemon(true);
				return t;
			}
		});
		private volatile boolean open;

		@Override
		public Line getLine(Line.Info info) {
			if (!SourceDataLine.class.isAssignableFrom(info.getLineClass())) {
				throw new IllegalArgumentException("Line not supported: " + info);
			}
			return new OutputLine(this);
		}

		@Override public void open() { open = true; }
		@Override public void close() { open = false; }
		@Override public boolean isOpen() { return open; }
		@Override public Mixer.Info getMixerInfo() { return INFO; }

		@Override public Control[] getControls() { return new Control[0]; }
		@Override public boolean isControlSupported(Control.Type control) { return false; }
		@Override public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("Unsupported control type: " + control);
		}

		@Override public Line.Info[] getSourceLineInfo() { throw refuse(); }
		@Override public Line.Info[] getTargetLineInfo() { throw refuse(); }
		@Override public Line.Info[] getSourceLineInfo(Line.Info info) { throw refuse(); }
		@Override public Line.Info[] getTargetLineInfo(Line.Info info) { throw refuse(); }
		@Override public boolean isLineSupported(Line.Info info) { throw refuse(); }
		@Override public int getMaxLines(Line.Info info) { throw refuse(); }
		@Override public Line[] getSourceLines() { throw refuse(); }
		@Override public Line[] getTargetLines() { throw refuse(); }
		@Override public void synchronize(Line[] lines, boolean maintainSync) { throw refuse(); }
		@Override public void unsynchronize(Line[] lines) { throw refuse(); }
		@Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { throw refuse(); }
		@Override public Line.Info getLineInfo() { throw refuse(); }
		@Override public void addLineListener(LineListener listener) { throw refuse(); }
		@Override public void removeLineListener(LineListener listener) { throw refuse(); }

	}

	// === Source data line ===
	/**
	 * The play position runs at the frame rate while the line is started and has data; it never
	 * passes what was written.
	 */
	static class OutputLine implements SourceDataLine {

		private final Device device;
		private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
		private final Control[] controls = {
				// A precision of 1/128 of the range, as a real device's gain has
				new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, .6721f, -1, 0f, "dB") {},
				new BooleanControl(BooleanControl.Type.MUTE, false) {} };
		private AudioFormat format;
		private int frameSize;
		private float frameRate;
		private long bufferFrames;
		private boolean open, started, active;
		private long written;      // frames
		private double played;     // frames
		private long clock;        // nanoTime up to which played is counted
		private int breaks;        // counts stop, flush and close, which end a blocked write

		OutputLine(Device device) {
			this.device = device;
		}

		@Override
		public void open(AudioFormat format) {
			// Half a second
			open(format, format.getFrameSize() * Math.max(1, Math.round(format.getFrameRate() / 2)));
		}

		@Override
		public synchronized void open(AudioFormat format, int bufferSize) {
			AudioFormat.Encoding enc = format.getEncoding();
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(enc) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(enc)
					|| format.getFrameSize() <= 0 || format.getFrameRate() <= 0) {
				throw new IllegalArgumentException("Only PCM with a known frame size and rate: " + format);
			}
			this.format = format;
			frameSize = format.getFrameSize();
			frameRate = format.getFrameRate();
			bufferFrames = Math.max(1, bufferSize / frameSize);
			written = 0;
			played = 0;
			open = true;
		}

		/**
		 * Brings the play position up to now; going dry while started sends STOP.
		 */
		private void advance() {
			long now = System.nanoTime();
			if (started && active) {
				played = Math.min(written, played + (now - clock) * (double)frameRate / 1e9);
				if (played >= written) {
					active = false;
					send(LineEvent.Type.STOP);
				}
			}
			clock = now;
		}

		private void send(final LineEvent.Type type) {
			final LineEvent event = new LineEvent(this, type, (long)played);
			device.events.execute(new Runnable() {
				@Override
				public void run() {
					for (LineListener l : listeners) {
						l.update(event);
					}
				}
			});
		}

		/**
		 * Checks for the end of the queued data once it should have played out.
		 */
		private void scheduleCheck() {
			long nanos = (long)((written - played) * 1e9 / frameRate) + 1000000L;
			device.events.schedule(new Runnable() {
				@Override
				public void run() {
					synchronized (OutputLine.this) {
						advance();
					}
				}
			}, nanos, TimeUnit.NANOSECONDS);
		}

		private void activate() {
			if (started && !active && written > played) {
				active = true;
				clock = System.nanoTime();
			}
			if (active) scheduleCheck();
		}

		@Override
		public synchronized int write(byte[] b, int off, int len) {
			if (len % frameSize != 0) {
				throw new IllegalArgumentException("Not a whole number of frames: " + len);
			}
			int done = 0;
			int breaksAtStart = breaks;
			while (open && done < len && breaks == breaksAtStart) {
				advance();
				long free = bufferFrames - (written - (long)played);
				if (free > 0) {
					long frames = Math.min(free, (len - done) / frameSize);
					written += frames;
					done += (int)frames * frameSize;
					activate();
					continue;
				}
				try {
					if (started) {
						// Until about one frame has played
						wait(Math.max(1, (long)Math.ceil(1000 / frameRate)));
					} else {
						wait();
					}
				} catch (InterruptedException e) {
					break;
				}
			}
			notifyAll();
			return done;
		}

		@Override
		public synchronized int available() {
			advance();
			return (int)(bufferFrames - (written - (long)played)) * frameSize;
		}

		@Override
		public synchronized void start() {
			advance();
			started = true;
			activate();
			notifyAll();
		}

		@Override
		public synchronized void stop() {
			advance();
			started = false;
			breaks++;
			if (active) {
				active = false;
				send(LineEvent.Type.STOP);
			}
			notifyAll();
		}

		@Override
		public synchronized void flush() {
			advance();
			written = (long)played;
			played = written;
			active = false;
			breaks++;
			notifyAll();
		}

		/**
		 * Waits until what was written has played out.
		 */
		@Override
		public synchronized void drain() {
			int breaksAtStart = breaks;
			advance();
			while (open && written > played && breaks == breaksAtStart) {
				try {
					wait(started ? Math.max(1, (long)Math.ceil((written - played) * 1000 / frameRate)) : 0);
				} catch (InterruptedException e) {
					return;
				}
				advance();
			}
		}

		@Override
		public synchronized void close() {
			if (started) stop();
			open = false;
			breaks++;
			notifyAll();
		}

		@Override public synchronized boolean isOpen() { return open; }
		@Override public synchronized AudioFormat getFormat() { return format; }
		@Override public synchronized int getBufferSize() { return (int)bufferFrames * frameSize; }

		@Override
		public synchronized int getFramePosition() {
			return (int)getLongFramePosition();
		}

		@Override
		public synchronized long getLongFramePosition() {
			advance();
			return (long)played;
		}

		@Override
		public void addLineListener(LineListener listener) {
			listeners.add(listener);
		}

		@Override public Control[] getControls() { return controls.clone(); }
		@Override public boolean isControlSupported(Control.Type control) {
			return control == FloatControl.Type.MASTER_GAIN || control == BooleanControl.Type.MUTE;
		}
		@Override public Control getControl(Control.Type control) {
			for (Control c : controls) {
				if (c.getType() == control) return c;
			}
			throw new IllegalArgumentException("Unsupported control type: " + control);
		}

		@Override public void open() { throw refuse(); }
		@Override public void removeLineListener(LineListener listener) { throw refuse(); }
		@Override public boolean isRunning() { throw refuse(); }
		@Override public boolean isActive() { throw refuse(); }
		@Override public long getMicrosecondPosition() { throw refuse(); }
		@Override public float getLevel() { throw refuse(); }
		@Override public DataLine.Info getLineInfo() { throw refuse(); }

	}

}
