/*
 * Plays sound effects and background music read through the ResourceManager under the "snd/"
 * prefix, running playback on a small pool of daemon threads. init must run before anything is
 * played: it builds the pool and reads every snd.xml descriptor below the folder, and dispose
 * shuts the pool down again. Effects are kept per id in sounds, while musics holds the current
 * track under the null key and a fading-out track under "_oldbgm". update is meant to be called
 * regularly: it refreshes the clock used for repeat checks, pushes the mute flag and both volumes
 * to every active sound, and drops finished ones.
 */
package nl.zalrerio.game.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.UnsupportedAudioFileException;

import nl.zalrerio.common.collections.TimeoutCache;
import nl.zalrerio.common.io.FileUtil;
import nl.zalrerio.game.Log;
import nl.zalrerio.game.ResourceManager;

public class SoundManager {

	private ResourceManager resourceManager;
	private TimeoutCache<String, byte[]> cache;
	private Map<String, Music> musics; //Background music
	private Map<String, SoundEffect> sounds;
	private Map<String, SoundDesc> soundDescs;
	private ThreadPoolExecutor threadPool;
	private SoundThreadFactory threadFactory;

	private String filePrefix;

	/**
	 * Passed as system volume to every effect or music, next to the volume given per call; effects
	 * start at 0.8 and music at 0.2.
	 */
	private float sfxVolume, bgmVolume;
	/**
	 * Snapshot of System.nanoTime from the constructor or the last update; playSound measures
	 * repeat intervals against it, not against the current clock.
	 */
	private long time;
	private boolean muted;

	public SoundManager(ResourceManager rm) {
		resourceManager = rm;
		cache = new TimeoutCache<String, byte[]>(60*1000, 30*1000);
		filePrefix = "snd/";

		time = System.nanoTime();
		sfxVolume = .8f;
		bgmVolume = .2f;

		musics = new HashMap<String, Music>();
		sounds = new HashMap<String, SoundEffect>();
		soundDescs = new HashMap<String, SoundDesc>();
	}

	//Functions
	/**
	 * Cleans up this Object's resources. Any running threads are stopped.
	 */
	public void dispose() {
		stopAll();
		cache.clear();

		try {
			// Interrupts the pool's threads; a SecurityException from a restricted environment is
			// swallowed so the cache and thread group are still cleaned up.
			threadPool.shutdownNow();
		} catch (SecurityException e) {
			//Ignore
		}

		threadFactory.destroy();
	}

	public void init() {
		threadFactory = new SoundThreadFactory();
		if (threadPool == null || threadPool.isShutdown()) {
			// Two core and at most nine threads, idle ones ending after 10 seconds; the
			// SynchronousQueue hands tasks straight to a thread, so with nine busy threads a new
			// task is silently dropped by DiscardPolicy.
			threadPool = new ThreadPoolExecutor(2, 9, 10, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
					threadFactory, new ThreadPoolExecutor.DiscardPolicy());
			threadPool.prestartCoreThread();
		}

		for (String path : resourceManager.getFolderContents("snd")) {
			if (path.equals("snd.xml") || path.endsWith("/snd.xml")) {
				InputStream in = null;
				try {
					in = resourceManager.getInputStream(path);
					// Strips the leading "snd/" and the file name, so "snd/ui/snd.xml" gives the
					// prefix "ui/".
					String folderPrefix = path.substring(4, path.lastIndexOf('/')+1);
					Map<String, SoundDesc> map = SoundDesc.fromXML(folderPrefix, in);
					// Descriptors read later replace earlier ones with the same key.
					for (Map.Entry<String, SoundDesc> entry : map.entrySet()) {
						soundDescs.put(entry.getKey(), entry.getValue());
					}
				} catch (IOException ioe) {
					Log.error("Error loading sound descs file: " + ioe);
				} finally {
					try {
						if (in != null) in.close();
					} catch (IOException ioe) {
						//Ignore
					}
				}
			}
		}

		//Play bundled dummy sounds once, muted
		String[] dummyFilenames = new String[] {
			"dummy.mp3", "dummy.ogg"
		};

		for (final String filename : dummyFilenames) {
			Runnable r = new Runnable() {
				public void run() {
					InputStream in = SoundManager.class.getResourceAsStream(filename);
					if (in == null) return;
					try {
						byte data[] = FileUtil.readFully(in);
						in.close();
						in = null;
						SoundEffect sfx = new SoundEffect();
						sfx.setMuted(true);
						sfx.setSystemVolume(sfxVolume);
						try {
							sfx.play(null, new ByteArrayInputStream(data), data.length, 1);
						} catch (UnsupportedAudioFileException e) {
							//Ignore
						}
					} catch (IOException ioe) {
						Log.warning(ioe);
					} finally {
						try {
							if (in != null) in.close();
						} catch (IOException ioe) {
							//Ignore
						}
					}
				}
			};

			// Runs on the calling thread, not on the pool, so init returns only after both
			// attempts; a missing resource simply returns.
			r.run();
		}

	}

	public void stopAll() {
		for (SoundEffect sound : sounds.values()) {
			sound.stop();
		}
		sounds.clear();

		for (Music music : musics.values()) {
			music.stop();
		}
		musics.clear();
	}

	private long mton(long millis) {
		// Converts milliseconds to nanoseconds, e.g. 100 becomes 100,000,000.
		return millis*1000000L;
	}

	public void update() {
		time = System.nanoTime();

		{ //Update music
			Iterator<Entry<String, Music>> i = musics.entrySet().iterator();
			while (i.hasNext()) {
				Entry<String, Music> entry = i.next();
				Music m = entry.getValue();
				m.setMuted(muted);
				m.setSystemVolume(bgmVolume);

				if (m.isFinished()) {
					i.remove();
				}
			}
		}

		{ //Update sound effects
			Iterator<Entry<String, SoundEffect>> i = sounds.entrySet().iterator();
			while (i.hasNext()) {
				Entry<String, SoundEffect> entry = i.next();
				SoundEffect s = entry.getValue();
				s.setMuted(muted);
				s.setSystemVolume(sfxVolume);

				if (s.isFinished()) {
					long sfxTime = time - s.getStartTimeNanos();
					// A finished effect stays in the map until 100 ms after its start, so
					// playSound can still restart it instead of building a new one.
					if (sfxTime >= mton(100)) {
						i.remove();
					}
				}
			}
		}
	}

	public SoundEffect playSound(String filename, int loops, float volume) {
		return playSound(filename, null, -1, loops, volume);
	}

	public SoundEffect playSound(String id, byte[] soundData, int soundDataL, int loops, float volume) {
		SoundEffect sfx = sounds.get(id);
		if (sfx != null) {
			long sfxTime = sfx.getStartTimeNanos();
			// A zero start time counts as now, so the request falls into the under-10 ms case and
			// the existing effect is returned.
			if (sfxTime == 0) sfxTime = time;

			// With the effect started at t, a request at t+5 ms returns it untouched, one at t+50
			// ms restarts it, and one at t+150 ms builds a new effect.
			if (time - sfxTime < mton(10)) {
				//Sound is being played too often
				return sfx;
			}
			else if (time - sfxTime < mton(100)) {
				if (sfx.restart(volume, loops) == false) {
					//Failed to restart
					sfx = null;
				}
			} else {
				sfx = null;
			}
		}

		if (sfx == null) {
			// With no data given, the id is read as a file name below "snd/" and loaded through
			// the cache.
			if (soundData == null && soundDataL < 0) {
				soundData = getSoundData(id);
				if (soundData != null) soundDataL = soundData.length;
			}
			if (soundData != null) {
				sfx = new SoundEffect();
				sfx.setMuted(isMuted());
				sfx.setVolume(volume);
				sfx.setSystemVolume(sfxVolume);
				try {
					sfx.play(threadPool, new ByteArrayInputStream(soundData), soundDataL, loops);
					// Stored only after play succeeds, replacing any earlier effect with this id.
					sounds.put(id, sfx);
				} catch (UnsupportedAudioFileException e) {
					Log.error(e);
					sfx = null;
				} catch (IOException e) {
					Log.error(e);
					sfx = null;
				}
			}
		}
		return sfx;
	}

	public Music playMusic(String id, InputStream in, int filesize, float volume) {
		Music music = new Music();
		music.setMuted(isMuted());
		music.setVolume(volume);
		music.setSystemVolume(bgmVolume);

		try {
			music.play(threadPool, in, filesize);
		} catch (IOException e) {
			Log.error(e);
		} catch (UnsupportedAudioFileException e) {
			Log.error(e);
		}

		// Replaces the current track at once and stops the previous one without a fade.
		Music oldMusic = musics.put(null, music);
		if (oldMusic != null) oldMusic.stop();
		return music;
	}

	//Getters
	public boolean isMuted() { return muted; }

	public float getSFXVolume() { return sfxVolume; }

	public float getBGMVolume() { return bgmVolume; }

	public byte[] getSoundData(String filename) {
		// The prefixed path is also the cache key, which is what isSoundLoaded checks.
		filename = filePrefix + filename;
		try {
			byte[] data = cache.get(filename);
			if (data == null) {
				data = FileUtil.readFully(resourceManager.getInputStream(filename));
				if (data != null) cache.set(filename, data);
			}
			return data;
		} catch (IOException e) {
			// Read errors give null, which playSound treats as nothing to play.
			return null;
		}
	}

	public String getPathPrefix() {
		return filePrefix;
	}

	public boolean isSoundLoaded(String filename) {
		return cache.contains(filePrefix + filename);
	}

	public InputStream getSoundInputStream(String filename) throws IOException {
		return resourceManager.getInputStream(filePrefix + filename);
	}

	public long getSoundFileSize(String filename) throws IOException {
		return resourceManager.getFileSize(filePrefix + filename);
	}

	public SoundDesc getSoundDesc(String filename) {
		return soundDescs.get(filename);
	}

	//Setters
	public Music setBGM(String filename, int fadeTime, float volume) {
		// A null file name only fades out the current track.
		if (filename == null) return setBGM(null, 0, fadeTime, volume);

		try {
			return setBGM(getSoundInputStream(filename), getSoundFileSize(filename), fadeTime, volume);
		} catch (IOException ioe) {
			Log.warning(ioe);
			return null;
		}
	}

	/**
	 * When sin is null the return value is the previous track (now stored as "_oldbgm") or null; a
	 * failed play returns null while the failed Music stays in the map.
	 */
	public Music setBGM(InputStream sin, long filesize, int fadeTime, float volume) {
		//Fade out old bgm
		Music bgm = musics.remove(null);
		if (bgm != null) {
			bgm.setVolume(0, fadeTime);
			Music old = musics.put("_oldbgm", bgm);
			// Only one fading track is kept, so any older one is killed.
			if (old != null) old.kill();
			bgm.stop();
		}

		//Start new bgm
		if (sin != null) {
			musics.put(null, bgm = new Music());
			bgm.setMuted(isMuted());

			// The new track starts silent and rises to the requested volume over fadeTime.
			bgm.setVolume(0);
			bgm.setVolume(volume, fadeTime);

			bgm.setSystemVolume(bgmVolume);
			try {
				// Sizes above Integer.MAX_VALUE do not survive this cast.
				bgm.play(threadPool, sin, (int)filesize);
			} catch (IOException e) {
				Log.error(e);
				bgm = null;
			} catch (UnsupportedAudioFileException  e) {
				Log.error(e);
				bgm = null;
			}
		}

		return bgm;
	}

	public void setSFXVolume(float sfxVolume) {
		this.sfxVolume = sfxVolume;
	}

	public void setBGMVolume(float bgmVolume) {
		this.bgmVolume = bgmVolume;
	}

	public void setMuted(boolean b) { muted = b; }

	//Inner Classes
	private static class SoundThreadFactory implements ThreadFactory {

		private ThreadGroup group;

		public SoundThreadFactory() {
			group = new ThreadGroup("Sound Threads");
		}

		public void destroy() {
			try {
				// ThreadGroup.destroy throws when the group still has threads or was already
				// destroyed; that case is ignored.
				group.destroy();
			} catch (IllegalThreadStateException e) {
				//Ignore
			}
		}

		//Functions
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r, group.getName() + "-subthread");
			// Daemon threads do not keep the JVM alive after the game ends.
			t.setDaemon(true);
			return t;
		}

	}

}
