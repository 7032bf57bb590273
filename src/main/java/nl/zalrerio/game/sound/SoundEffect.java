/*
 * Makes the protected play of Sound public so callers choose the loop count: 1 plays once, a
 * higher count repeats.
 */
package nl.zalrerio.game.sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundEffect extends Sound {

	public SoundEffect() {
	}

	@Override
	public void play(ExecutorService threadPool, InputStream in, int length, int loops)
			throws IOException, UnsupportedAudioFileException
	{
		super.play(threadPool, in, length, loops);
	}

}
