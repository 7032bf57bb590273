/*
 * A SoundManager is exercised over a temporary folder that gets generated WAV tones and snd.xml
 * descriptions, with a fresh manager opened before each test and disposed after it. The tests
 * start effects and music, then check their state by polling isFinished and by recording listener
 * callbacks. The manager's throttling, fades, mute and volume settings are covered, along with the
 * record format that RecordingMixer and AudioOutputMixer write.
 */
package nl.zalrerio.game.sound;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import nl.zalrerio.game.ResourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sound through the stand-in output device (stubs/standin/sound), with WAVs made here.
 */
public class SoundTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SoundManager sm;

	/** A mono 16-bit 22050 Hz tone. */
	private static void writeWav(File f, float seconds) throws IOException {
		AudioFormat fmt = new AudioFormat(22050, 16, 1, true, false);
		// At 22050 frames a second, 0.3 s gives 6615 frames, and each frame takes two bytes.
		int frames = Math.round(seconds * 22050);
		ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int n = 0; n < frames; n++) {
			// A step of 0.1 rad per frame gives about 351 Hz, with an amplitude of 8000 out of
			// 32767.
			pcm.putShort((short)(8000 * Math.sin(n * 0.1)));
		}
		f.getParentFile().mkdirs();
		// The stream is given its length in frames, so the WAV header carries the real length.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), fmt, frames),
				AudioFileFormat.Type.WAVE, f);
	}

	private static void writeText(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Before
	public void openResources() throws IOException {
		File root = tmp.getRoot();
		writeWav(new File(root, "snd/beep.wav"), .3f);
		writeWav(new File(root, "snd/tune.wav"), 1f);
		// The "!" in front of tune.wav keeps that entry out of the descriptions:
		// getSoundDesc("!tune.wav") is expected to return null.
		writeText(new File(root, "snd/snd.xml"), "<sounds><sound filename=\"beep.wav\" name=\"Beep\"/>"
				+ "<sound filename=\"!tune.wav\" name=\"Skipped\"/></sounds>");
		// A snd.xml in a subfolder names its sounds with the folder prefix, as voice/hi.wav. No
		// hi.wav file is written; only its description is read.
		writeText(new File(root, "snd/voice/snd.xml"), "<sounds><sound filename=\"hi.wav\" name=\"Hi\"/></sounds>");
		ResourceManager rm = new ResourceManager(root.toURI());
		rm.open("soundtest", null);
		sm = new SoundManager(rm);
		sm.init();
		// One update runs before any test plays a sound.
		sm.update();
	}

	@After
	public void dispose() {
		sm.dispose();
	}

	/**
	 * Polls every 10 ms until the sound finishes or the time is up, then fails if it has not
	 * finished.
	 */
	private static void waitUntilFinished(Sound s, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!s.isFinished() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue("sound did not finish", s.isFinished());
	}

	/** Records what a sound reports to its listeners. */
	private static class Recorder implements SoundListener {
		/**
		 * Copy-on-write lists let the test read them while callbacks append to them.
		 */
		final List<Float> volumes = new CopyOnWriteArrayList<Float>();
		final List<Boolean> muted = new CopyOnWriteArrayList<Boolean>();
		@Override public void onVolumeChanged(float oldVolume, float newVolume) { volumes.add(newVolume); }
		@Override public void onMutedChanged(boolean oldMuted, boolean m) { muted.add(m); }
		@Override public void onSoundStopped(Sound snd) { }
	}

	// === Jobs ===
	@Test
	public void effectsAreThrottledAndRestarted() throws Exception {
		SoundEffect a = sm.playSound("beep.wav", 0, 1f);
		assertNotNull(a);
		// A repeat before the next update is too soon: the same effect, untouched
		assertSame(a, sm.playSound("beep.wav", 0, 1f));
		a.waitForStart();
		assertTrue(a.isPlaying());

		// Waiting 20 ms and then updating moves past the "too soon" case and lands inside the
		// restart window.
		Thread.sleep(20);
		sm.update();
		// Within 100 ms of its start the effect restarts with the new loop count and volume
		assertSame(a, sm.playSound("beep.wav", 2, .3f));
		assertEquals(2, a.getLoopsLeft());
		assertEquals(.3f, a.getVolume(), .001f);

		// By now more than 100 ms have passed since a started, so the next request makes a new
		// effect.
		Thread.sleep(120);
		sm.update();
		SoundEffect b = sm.playSound("beep.wav", 1, 1f);
		assertNotSame(a, b);
		waitUntilFinished(b, 2000);
		// a still has its two loops of a 0.3 s tone to play, hence the longer wait.
		waitUntilFinished(a, 3000);
		assertEquals(.3f, a.getVolume(), .001f);
	}

	@Test
	public void backgroundMusicFadesOutAndIn() throws Exception {
		Music first = sm.playMusic("first", sm.getSoundInputStream("tune.wav"),
				(int)sm.getSoundFileSize("tune.wav"), .5f);
		first.waitForStart();
		assertTrue(first.isPlaying());
		Thread.sleep(100);
		assertEquals(.5f, first.getVolume(), .001f);

		Recorder oldRec = new Recorder(), newRec = new Recorder();
		first.addSoundListener(oldRec);
		// setBGM fades the old music out and the new one in over 600 ms.
		Music second = sm.setBGM("tune.wav", 600, 1f);
		second.addSoundListener(newRec);
		second.waitForStart();
		waitUntilFinished(first, 3000);
		Thread.sleep(900);
		assertTrue(second.isPlaying());
		assertFalse(second.isFinished());
		assertEquals(1f, second.getVolume(), .001f);

		// Both went through values between their ends
		assertEquals(0f, oldRec.volumes.get(oldRec.volumes.size() - 1), .001f);
		assertTrue(oldRec.volumes.toString(), hasBetween(oldRec.volumes, .05f, .45f));
		assertTrue(newRec.volumes.toString(), hasBetween(newRec.volumes, .05f, .95f));

		// A null name only fades out
		assertSame(second, sm.setBGM((String)null, 0, 1f));
		waitUntilFinished(second, 3000);

		// Even a fade that starts less than .001 from its target ends
		Music low = sm.playMusic("low", sm.getSoundInputStream("tune.wav"),
				(int)sm.getSoundFileSize("tune.wav"), .0005f);
		low.waitForStart();
		// This fade toward 1 would take ten minutes, yet the fade-out below must still end the
		// sound.
		low.setVolume(1f, 600000);
		sm.setBGM((String)null, 0, 1f);
		waitUntilFinished(low, 3000);
	}

	/** The gain that the stand-in's control of a sound's line holds. */
	private static float gain(Sound s) throws Exception {
		// The line sits in a private field, so reflection reads it.
		Field f = Sound.class.getDeclaredField("line");
		f.setAccessible(true);
		return ((FloatControl)((Line)f.get(s)).getControl(FloatControl.Type.MASTER_GAIN)).getValue();
	}

	private static boolean hasBetween(List<Float> values, float min, float max) {
		for (float v : values) {
			if (v >= min && v <= max) return true;
		}
		return false;
	}

	@Test
	public void volumesMuteAndDescriptionsReachTheSounds() throws Exception {
		assertEquals("Beep", sm.getSoundDesc("beep.wav").getName());
		assertEquals("Hi", sm.getSoundDesc("voice/hi.wav").getName());
		assertNull(sm.getSoundDesc("!tune.wav"));

		sm.setMuted(true);
		SoundEffect sfx = sm.playSound("beep.wav", 0, 1f);
		Music music = sm.playMusic("m", sm.getSoundInputStream("tune.wav"),
				(int)sm.getSoundFileSize("tune.wav"), 1f);
		assertTrue(sfx.isMuted());
		assertTrue(music.isMuted());
		sfx.waitForStart();
		music.waitForStart();
		Recorder sfxRec = new Recorder(), musicRec = new Recorder();
		sfx.addSoundListener(sfxRec);
		music.addSoundListener(musicRec);

		// These volumes are set while everything is muted.
		sm.setSFXVolume(.3f);
		sm.setBGMVolume(.6f);
		sm.update();
		sm.setMuted(false);
		sm.update();
		assertFalse(sfx.isMuted());
		assertFalse(music.isMuted());
		// The listener was added after muting, so it sees only the unmute.
		assertEquals(Arrays.asList(false), sfxRec.muted);
		// Unmuting makes each sound apply its volume again, with the system volume set while muted
		assertEquals(1, sfxRec.volumes.size());
		assertEquals(1.58f, gain(music), .01f);
		assertEquals(1, musicRec.volumes.size());
		sm.update();
		// A further update with nothing changed triggers no more volume callbacks.
		assertEquals(1, sfxRec.volumes.size());
	}

	@Test(timeout = 10000)
	public void oggAndMp3PlayToTheirEnd() throws Exception {
		for (String f : new String[] { "tone.ogg", "tone.mp3" }) {
			// tone.ogg and tone.mp3 are copied from the test's classpath into snd/.
			Files.copy(getClass().getResourceAsStream(f), new File(tmp.getRoot(), "snd/" + f).toPath());
			SoundEffect s = sm.playSound(f, 1, 1f);
			s.waitForStart();
			float t = 0;
			// getTime is polled every 5 ms until it turns negative, and the last value at or above
			// 0 is kept.
			for (float now; (now = s.getTime()) >= 0; Thread.sleep(5)) t = now;
			// Each is 0.5 s long; its line closes once all of it has played
			assertTrue(f + " played " + t, t > .45f);
		}
	}

	@Test
	public void recordingMixerCopiesWhatALinePlays() throws Exception {
		RecordingMixer mixer = new RecordingMixer(AudioSystem.getMixer(null));
		mixer.open();
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		mixer.setRecordingOutputStream(rec);
		AudioFormat fmt = new AudioFormat(44100, 16, 2, true, false);
		// In 16-bit stereo a frame is 4 bytes, so each 32768-byte write is 8192 frames.
		SourceDataLine line = (SourceDataLine)mixer.getLine(new DataLine.Info(SourceDataLine.class, fmt));
		line.open(fmt);
		line.start();
		byte[] pcm = new byte[4 * 32768];
		// A fixed seed makes the payload the same on every run.
		new Random(1).nextBytes(pcm);
		for (int off = 0; off < pcm.length; off += 32768) {
			assertEquals(32768, line.write(pcm, off, 32768));
		}
		assertTrue(line.getFramePosition() > 0);
		line.close();

		// The recording is deflated and left open, and holds all that the closed line played
		byte[] got = new byte[4 * (16 + 32768)];
		new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(rec.toByteArray()))).readFully(got);
		ByteBuffer records = ByteBuffer.wrap(got).order(ByteOrder.LITTLE_ENDIAN);
		long lastTime = Long.MIN_VALUE;
		for (int n = 0; n < 4; n++) {
			assertEquals(1, records.getInt());
			long time = records.getLong();
			// The time stamps of successive records strictly increase.
			assertTrue(time > lastTime);
			lastTime = time;
			assertEquals(32768, records.getInt());
			byte[] payload = new byte[32768];
			records.get(payload);
			assertArrayEquals(Arrays.copyOfRange(pcm, n * 32768, (n + 1) * 32768), payload);
		}
	}

	@Test
	public void pausedSoundsStopAndAreKilled() throws Exception {
		for (String f : new String[] { "tune.wav", "beep.wav" }) {
			SoundEffect s = sm.playSound(f, 0, 1f);
			s.waitForStart();
			s.pauseFast();
			Thread.sleep(100);
			// The longer tune is stopped and the short beep is killed, and both must then report
			// finished.
			if (f.equals("tune.wav")) s.stop(); else s.kill();
			waitUntilFinished(s, 2000);
		}
	}

	@Test
	public void recordingsEndWholeWhenReplacedOrStopped() throws Exception {
		AudioOutputMixer mix = new AudioOutputMixer();
		ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
		byte[] pcm = new byte[100];
		mix.setOutputStream(a);
		mix.write(1, 5, pcm, 0, 100);
		// Changing the stream ends the current recording, so a holds exactly one record.
		mix.setOutputStream(b);
		mix.write(2, 6, pcm, 0, 100);
		// With no stream set, the third write is recorded nowhere.
		mix.setOutputStream(null);
		mix.write(3, 7, pcm, 0, 100);
		for (ByteArrayOutputStream rec : Arrays.asList(a, b)) {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(rec.toByteArray()));
			new DataInputStream(in).readFully(new byte[16 + 100]);
			// Each recording inflates to one 116-byte record and then ends.
			assertEquals(-1, in.read());
		}
	}

	// === Rules ===
	@Test
	public void effectsOfUnknownLengthOrWithoutDataAreRefused() throws Exception {
		// Fetching the bytes also marks the sound as loaded.
		byte[] wav = sm.getSoundData("beep.wav");
		assertTrue(sm.isSoundLoaded("beep.wav"));
		try {
			// When the length is given as -1, a loop count of 0 is refused with an
			// IllegalArgumentException.
			sm.playSound("raw", wav, -1, 0, 1f);
			fail("looped a sound of unknown length");
		} catch (IllegalArgumentException e) {
			// Expected
		}
		// Null data yields null rather than an effect, and so does a file that does not exist.
		assertNull(sm.playSound("none", null, 0, 1, 1f));
		assertNull(sm.playSound("missing.wav", 1, 1f));
		// The same unknown-length data plays once it is given a loop count of 1.
		assertNotNull(sm.playSound("raw", wav, -1, 1, 1f));
	}

}
