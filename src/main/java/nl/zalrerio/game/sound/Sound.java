/*
 * Plays one audio stream through a line of a shared recording mixer, converted to 16-bit signed
 * little-endian PCM and fed by a loop on a pool thread or the caller's thread. Each pass reads
 * into a buffer of about 200 ms, writes what the line will take, applies fade and mute, rewinds a
 * marked stream to loop, and sleeps for a quarter of the queued audio. Other threads steer the
 * loop through state guarded by this object's monitor, a stop flag and a one-permit semaphore that
 * pause holds; listeners hear of volume and mute changes and of the end of playback.
 */
package nl.zalrerio.game.sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import nl.zalrerio.game.Log;

public class Sound {

	private final static float READ_AHEAD = .2f; //200ms 
	/**
	 * Shared by all sounds and made on first play; as a RecordingMixer it records what each sound
	 * plays.
	 */
	private static Mixer mixer;
	

	private List<SoundListener> listeners;
	
	private float startVolume = 0f;
	private float volume = startVolume;
	/**
	 * A fade runs from startVolume to targetVolume between fadeStart and fadeEnd; volume is the
	 * last applied value.
	 */
	private float targetVolume = 1f;
	
	//System volume (for muting all sounds at once)
	private float sysVolume = 1f;
	private boolean muted;
	
	/**
	 * 1 plays once; a higher count is counted down at each end of stream; 0 or less repeats until
	 * stop.
	 */
	private int loops;
	private boolean baseInMarked;
	private InputStream baseIn;
	private AudioFormat dstAudioFormat;
	private AudioInputStream audioIn;
	private SourceDataLine line;
	
	//Timekeeping
	private long startTime;
	private long fadeStart;
	private long fadeEnd;
	private boolean isPlaying;
	
	//State
	private volatile Semaphore lock;
	private volatile boolean stop;
	private volatile boolean paused;
	
	//Functions
	protected Sound() {
		listeners = new CopyOnWriteArrayList<SoundListener>();
		
		// One permit: pause holds it and the play loop takes and returns it each pass, so the loop
		// blocks while paused.
		lock = new Semaphore(1);
	}
	
	protected void play(ExecutorService threadPool, InputStream in, int length,
			int loops) throws IOException, UnsupportedAudioFileException
	{	
		synchronized (this) {
			this.loops = loops;
			this.baseIn = in;
			if (this.loops != 1) {
				if (length <= 0) {
					//Can't loop an audio stream of unknown length
					throw new IllegalArgumentException("Cannot create "
							+ "looping sound of unknown length. loops="
							+ loops + ", length=" + length);
				}
				
				// One byte past the length keeps the mark valid once the whole stream has been
				// read, so reset still returns to the start.
				int readLimit = Math.max(length, 0) + 1;
				baseIn = new BufferedInputStream(baseIn, readLimit);
				baseIn.mark(readLimit);
				baseInMarked = true;
			} else {
				baseInMarked = false;
			}
			
			//Decode audio
			AudioInputStream ain;
			if (baseIn instanceof AudioInputStream) {
				ain = (AudioInputStream)baseIn;
			} else {
				ain = AudioSystem.getAudioInputStream(baseIn);
			}
			
			//Create output format (16-bit signed PCM)
			AudioFormat baseFormat = ain.getFormat();
			// Same rate and channel count as the source; a frame is two bytes per channel, so
			// stereo frames are 4 bytes.
			dstAudioFormat = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED,
					baseFormat.getSampleRate(), 16, baseFormat.getChannels(),
					baseFormat.getChannels()*2, baseFormat.getSampleRate(),
					false);
			audioIn = AudioSystem.getAudioInputStream(dstAudioFormat, ain);
		}
		
		Runnable playThread = new Runnable() {
			@Override
            public void run() {
				try {
	                rawplay();
                } catch (IOException e) {
                	// The error is logged only while playback was meant to go on, not once stop is
                	// set or cleanup has cleared audioIn.
                	if (!stop && audioIn != null) {
                		Log.warning(e);
                	}
                } catch (LineUnavailableException e) {
                	Log.warning(e);
                } finally {
                	stop = true;
                	isPlaying = false;
                }
				
				fireSoundStopped();
			}
		};
		
		if (threadPool != null) threadPool.execute(playThread);
		else playThread.run();		
	}
	
	protected void rawplay() throws IOException, LineUnavailableException {
		int frameSize, readOffset;
		float bytesPerSecond;
		long readPos, writePos;
		byte[] data;
		synchronized (this) {
			frameSize = dstAudioFormat.getFrameSize();
			bytesPerSecond = frameSize * dstAudioFormat.getFrameRate();
			// About 200 ms of audio: for 44100 Hz stereo at 4 bytes a frame that is 176400 bytes a
			// second, giving a 35280-byte buffer.
			data = new byte[Math.round(READ_AHEAD * bytesPerSecond)];
		
			// The mixer is shared by all sounds, so it is made and opened under the class lock.
			synchronized (Sound.class) {
				if (mixer == null) {
					mixer = new RecordingMixer(AudioSystem.getMixer(null));
					mixer.open();
				}
			}
			
			DataLine.Info info = new DataLine.Info(
					SourceDataLine.class, dstAudioFormat);
			line = (SourceDataLine)mixer.getLine(info);
			if (line == null) {
				//No suitable audio device was found
				return;
			}
			
			line.open(dstAudioFormat);
			updateMuted(); //Just in case 
			updateVolume(true); //in case it was set before open() was called
			line.start();
			
			writePos = readPos = 0;
			readOffset = 0;
		}
		
		while (true) {
			int readResult = 0, writeResult = 0;
			
			synchronized (this) {
				//Read
				if (audioIn != null) {
					int bytesToRead = data.length - readOffset;
					if (bytesToRead > 0) {
						//Only read a portion of the buffer if possible
						readResult = audioIn.read(data, readOffset, bytesToRead);
					}
				}
				// Stop takes effect only once any fade has come within .001 of its target (closer than
				// updateVolume moves), so a fade-out set before stop() still plays out.
				if (stop && Math.abs(volume - targetVolume) < .001f) {
					//Stop playback immediately
					break;					
				}
				
				if (readResult > 0) {
					readOffset += readResult;
				}
				
				//Write
				if (readOffset > 0) {
					updateMuted();
					updateVolume(false);
					// Writing no more than available keeps the write from blocking while this
					// monitor is held.
					int bytesToWrite = Math.min(line.available(), readOffset);
					writeResult = line.write(data, 0, bytesToWrite);
				}
				
				// The first pass marks the start and moves any fade set earlier to begin now, so a
				// 500 ms fade still lasts 500 ms from here.
				if (startTime == 0) {
					startTime = System.nanoTime();
					//Shift fade times
					long fdt = (fadeEnd - fadeStart);
					fadeEnd = startTime + fdt;
					fadeStart = startTime;
					
					isPlaying = true;	
				}
				
				if (writeResult > 0) {
					writePos += writeResult;
					// Moves the unwritten rest to the front: with 35280 bytes held and 10000
					// written, bytes 10000 to 35279 move to 0 to 25279.
					for (int n = writeResult, m = 0; n < readOffset; n++, m++) {
						data[m] = data[n];
					}
					
					readOffset -= writeResult;
				}
				
				if (readResult < 0) {
					//Either stream ended or an exception happened
					if (loops == 1) {
						if (readOffset > 0) {
							//Need to write out the remaining contents of the
							//buffer before calling cleanup()
						} else {
							// The line plays out what it holds and cleanup runs when it reports
							// STOP; this thread returns without waiting.
							line.addLineListener(new LineListener() {
								@Override
								public void update(LineEvent event) {
									if (event.getType() == LineEvent.Type.STOP) {
										try {
											cleanup();
										} catch (IOException e) {
											Log.warning(e);
										}
									}
								}
							});
							return;
						}
					} else {
						// With loops at 3 the first end leaves 2 and rewinds, the second leaves 1
						// and rewinds, and the third takes the branch above, so the stream plays
						// three times.
						if (loops > 0) {
							loops--;
							if (loops <= 0) stop = true;
						}
						
						if (baseInMarked) {
							rewind();
						}
					}				
				}
				
				//Calculate offset of next write operation, continue loop
				readPos = line.getLongFramePosition() * frameSize;
			}
			
			//Sleep a while
			try {
				lock.acquire();
				lock.release();
				
				// readPos is how far the line has played, so this is the queued audio, and a
				// quarter of it is slept: 35280 bytes at 176400 bytes a second is 0.2 s, giving 50
				// ms.
				float bytesReady = writePos - readPos;
				float secondsReady = bytesReady / bytesPerSecond;
				int sleepTime = Math.round(1000f/4f*secondsReady);
				if (sleepTime > 0) Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
		
		cleanup();
	}

	/**
	 * Polls each millisecond for the start time set by the loop's first pass, giving up after 1000
	 * tries, about a second.
	 */
	public void waitForStart() {
		final int POLL_LIMIT = 1000;
		for (int n = 0; n < POLL_LIMIT; n++) {
			synchronized (this) {
				if (getStartTimeNanos() != 0L) {
					return;
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				//Ignored
			}
		}
	}
	
	/**
	 * Both fields are nulled after closing, so a later call finds nothing left to close.
	 */
	protected synchronized void cleanup() throws IOException {
		if (line != null && line.isOpen()) {
			line.stop();
			line.flush();
			line.close();
		}		
		line = null;
		
		if (audioIn != null) {
			audioIn.close();
		}
		audioIn = null;		
	}
	
	public void stop() {
		stop = true;
		// A paused play thread waits on the lock, so it is let go to end
		unpause();
	}
	
	/**
	 * Closes line and stream here rather than waiting for the loop, and zeroes volumes and fade
	 * times so nothing plays on.
	 */
	public synchronized void kill() {
		stop();
		try {
	        cleanup();
        } catch (IOException e) {
	        // Let's catch our own mess
        }
        
        //Disable fading and settings
		muted = true;
		targetVolume = 0f;
		startVolume = 0f;
		sysVolume = 0f;
		volume = 0f;
		fadeStart = fadeEnd = 0;
		
		return;		
	}
	
	/**
	 * Replays the stream from its start at volume vol with no fade, reusing the open line and
	 * clearing stop; it returns false without change unless the line is open and the stream
	 * marked.
	 */
	public synchronized boolean restart(float vol, int loops) {
		if (audioIn != null && line != null && line.isOpen() && baseInMarked) {
			this.loops = loops;
			
			fadeStart = fadeEnd = 0;
			targetVolume = vol;
			updateVolume(true);
			stop = false;
			
			try {
				rewind();
			} catch (IOException e) {
				Log.warning(e);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Resets the buffer to its mark and decodes it anew into the play format; if that format is
	 * unsupported the error is logged and audioIn stays as it was.
	 */
	protected synchronized void rewind() throws IOException {
		baseIn.reset();
		try {
			audioIn = AudioSystem.getAudioInputStream(
					dstAudioFormat, AudioSystem.getAudioInputStream(baseIn));
		} catch (UnsupportedAudioFileException e) {
			Log.warning(e);
		}		
	}
		
	private synchronized void updateMuted() {
		if (line != null && line.isOpen()) {
            try {
    			BooleanControl muteControl = (BooleanControl)line.getControl(
    					BooleanControl.Type.MUTE);
    			muteControl.setValue(muted);
            } catch (IllegalArgumentException e) {
            	//No BooleanControl available?
            }
		}
	}
	
	/**
	 * Computes the fade value and, if force is set or it moved by .001 or more, applies it times
	 * the system volume to the line's gain and tells listeners.
	 */
	protected synchronized void updateVolume(boolean force) {
		long nanotime = System.nanoTime();
		float oldVolume, newVolume;
		if (nanotime < fadeEnd && fadeEnd > fadeStart) {
			// Linear in time: a fade from 0 to 1 over 1000 ms gives 0.25 after 250 ms; the result
			// is clamped to 0..1.
			newVolume = startVolume + (targetVolume - startVolume)
				* (nanotime - fadeStart)
				/ (fadeEnd - fadeStart);
			newVolume = Math.max(0f, Math.min(1f, newVolume));
		} else {
			newVolume = targetVolume;
		}
		
		if (force || Math.abs(volume - newVolume) >= .001f) {
			oldVolume = volume;
			volume = newVolume;
			
			newVolume = volume*sysVolume;
			
			if (line != null && line.isOpen()) {
	            try {
		        	FloatControl volCtrl = (FloatControl)line.getControl(
		        			FloatControl.Type.MASTER_GAIN);
		        	if (muted) {
		        		volCtrl.setValue(volCtrl.getMinimum());
		        		return;
		        	}
		        	 
		        	double min = volCtrl.getMinimum();
		        	double max = volCtrl.getMaximum();
		
		        	//Nonlinear fade (so if you drag a volume slider down it
		        	//appears to fade out nicely)
		        	min = Math.pow(10, (min+(max-min)/5)/10); 
		        	max = Math.pow(10, max/10);

		        	double dB = 10*Math.log10(min + newVolume*newVolume*(max-min));
		        	volCtrl.setValue((float)dB);
	            } catch (IllegalArgumentException e) {
	            	//No FloatControl available?
	            }
			}

			fireVolumeChanged(oldVolume, volume);
		}
	}

	public void addSoundListener(SoundListener sl) {
		listeners.add(sl);
	}

	public void removeSoundListener(SoundListener sl) {
		listeners.remove(sl);
	}
	
	protected void fireSoundStopped() {
		for (SoundListener sl : listeners) {
			sl.onSoundStopped(this);
		}
	}
	
	protected void fireVolumeChanged(float oldVolume, float newVolume) {
		for (SoundListener sl : listeners) {
			sl.onVolumeChanged(oldVolume, newVolume);
		}
	}
	
	protected void fireMutedChanged(boolean oldMuted, boolean muted) {
		for (SoundListener sl : listeners) {
			sl.onMutedChanged(oldMuted, muted);
		}		
	}
	
	/**
	 * Takes the permit so the loop blocks at its next pass, then waits for the line to play out
	 * what it holds; pauseFast skips that wait.
	 */
	public synchronized void pause() {
		if (paused) return;
		
		try {
			lock.acquire();
			if (line != null) line.drain();
			paused = true;
		} catch (InterruptedException e) {
		}
	}
	
	public synchronized void pauseFast() {
		if (paused) return;
		
		try {
			lock.acquire();
			paused = true;
		} catch (InterruptedException e) {
		}
	}
	
	public synchronized void unpause() {
		if (!paused) return;
		
		paused = false;
		lock.release();
	}
	
	public boolean isFinished() {
		if (stop && !isPlaying) return true;
		return false;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	public float getVolume() {
		return volume;
	}
	
	public boolean isMuted() {
		return muted;
	}
	
	public int getLoopsLeft() {
		return loops;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public synchronized float getTime() {
		if (line != null && line.isOpen()) {
			return line.getFramePosition() / dstAudioFormat.getFrameRate();
		}
		return -1f;
	}
	
	public long getStartTimeNanos() {
		return startTime;
	}
	
	public void setVolume(float volume) {
		setVolume(volume, -1);
	}
	
	/**
	 * A new target starts a fade from the current volume: 2000 ms sets fadeEnd 2e9 ns after
	 * fadeStart, and a negative time applies it at the next update. Targets within .001 of the
	 * current target are ignored.
	 */
	public synchronized void setVolume(float volume, int fadeTimeMillis) {
		if (stop) return; //Sound fade neigh op zn laatste benen
		
		if (Math.abs(targetVolume - volume) >= .001f) {
			startVolume = this.volume;
			targetVolume = volume;
			if (fadeTimeMillis >= 0) {
				fadeStart = System.nanoTime();
				fadeEnd = fadeStart + (long)fadeTimeMillis * 1000000L;
			} else {
				fadeStart = fadeEnd = System.nanoTime();
			}
		}
	}
	
	public synchronized void setMuted(boolean muted) {
		if (stop) return; //Sound fade neigh op zn laatste benen
		
		if (this.muted != muted) {
			this.muted = muted;
			updateMuted();			
			// The gain was held at its minimum while muted
			if (!muted) updateVolume(true);
			fireMutedChanged(!muted, muted);
		}
	}
	
	/**
	 * Scales every gain applied to the line, but not the volume reported to listeners.
	 */
	public synchronized void setSystemVolume(float sysvol) {
		if (Math.abs(sysVolume - sysvol) >= .001f) {
			sysVolume = sysvol;
			updateVolume(true);
		}
	}

}
