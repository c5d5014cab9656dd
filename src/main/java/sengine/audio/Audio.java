package sengine.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import sengine.File;
import sengine.Sys;

/**
 * Sound effects and the music track. Effects play through libGDX sounds; the music is one
 * streamed track at a time.
 */
public class Audio {
	static final String TAG = "Audio";

	/**
	 * Seconds during which a sound played again does not stack. Hints raise it per sound, never
	 * lower it.
	 */
	public static float defaultExclusiveTime = 0.1f;
	/**
	 * Volume of the music, read when the music starts.
	 */
	public static float musicVolume = 1f;

	static Music music = null;

	public static class Hints {
		public float exclusiveTime;
	}

	/**
	 * Stored hints of the sound at path, or default hints when none are stored.
	 */
	public static Hints getHints(String path) {
		Hints hints = File.getHints(path, Hints.class, false);
		if (hints == null) {
			hints = new Hints();
			hints.exclusiveTime = defaultExclusiveTime;
		}
		return hints;
	}

	/**
	 * Replaces the current music with the track at path, at musicVolume.
	 */
	public static void playMusic(String path, boolean loop) {
		if (music != null) {
			music.stop();
			music.dispose();
		}
		music = Gdx.audio.newMusic(File.open(path));
		music.setLooping(loop);
		music.setVolume(musicVolume);
		music.play();
	}

	public static void pauseMusic() {
		if (music != null)
			music.pause();
	}

	public static void resumeMusic() {
		if (music != null)
			music.play();
	}

	public static abstract class Sound {
		/**
		 * A played stream of a libGDX sound.
		 */
		public static class Stream {
			final com.badlogic.gdx.audio.Sound sound;
			final long id;

			Stream(com.badlogic.gdx.audio.Sound sound, long id) {
				this.sound = sound;
				this.id = id;
			}

			public static Stream create(com.badlogic.gdx.audio.Sound sound, boolean loop, float volume, float pitch, float pan) {
				long id = loop ? sound.loop(volume, pitch, pan) : sound.play(volume, pitch, pan);
				return new Stream(sound, id);
			}

			public void stop() {
				sound.stop(id);
			}
		}

		protected float exclusiveTime = defaultExclusiveTime;
		float tLastPlayed = -Float.MAX_VALUE;
		Stream lastStream = null;

		protected abstract Stream createStream(boolean loop, float volume, float pitch, float pan);

		public Stream play() {
			return play(1f, 1f);
		}

		/**
		 * Starts a stream unless the last one started less than exclusiveTime ago, in which case
		 * nothing plays and null is returned.
		 */
		public Stream play(float volume, float pitch) {
			float time = Sys.getTime();
			if (time - tLastPlayed < exclusiveTime)
				return null;
			tLastPlayed = time;
			lastStream = createStream(false, volume, pitch, 0f);
			return lastStream;
		}

		/**
		 * Stops the last stream this sound started.
		 */
		public void release() {
			if (lastStream != null)
				lastStream.stop();
			lastStream = null;
		}
	}
}
