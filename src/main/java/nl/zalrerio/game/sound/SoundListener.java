/*
 * Callbacks a Sound fires on volume and mute changes and when playback ends.
 */
package nl.zalrerio.game.sound;

public interface SoundListener {

	public void onVolumeChanged(float oldVolume, float newVolume);
	public void onMutedChanged(boolean oldMuted, boolean muted);
	public void onSoundStopped(Sound snd);
	
}
