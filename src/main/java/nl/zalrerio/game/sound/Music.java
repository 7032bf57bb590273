/*
 * Plays a stream once when its length is negative, and loops it until stopped when a length is
 * given, through the loop count passed to Sound.
 */
package nl.zalrerio.game.sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import javax.sound.sampled.UnsupportedAudioFileException;

public class Music extends Sound {

	public Music() {
	}
	
	public void play(ExecutorService threadPool, InputStream in, int length)
			throws IOException, UnsupportedAudioFileException
	{	
		super.play(threadPool, in, length, (length < 0 ? 1 : 0));
	}
	
}
