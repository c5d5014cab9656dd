/*
 * Wraps a libGDX sound loaded from a file path and keeps loaded instances in a cache keyed by
 * path, so load returns an existing instance where one exists. The constructor opens the file,
 * applies audio hints, and registers the instance. release only disposes the native sound once the
 * cache's release call for its path returns true, unless the release is forced. Serialization
 * stores just the path and reloads through load.
 */
package sengine.audio;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.Cache;
import sengine.File;
import sengine.Providers;

public class Sound extends Audio.Sound {
	static final String TAG = "Sound";
	static final Cache<Sound> cache = new Cache<Sound>(Sound.class) {
		@Override
		protected void cacheRecreated() {
			// Recreating the cache force-releases every cached sound and empties the cache.
			cacheReleased();
		}
		
		@Override
		protected void cacheReleased() {
			Sound[] sounds = list();
			for (Sound s : sounds)
				s.release(true);
			clear();
		}
		
	};
	final String path;
	final com.badlogic.gdx.audio.Sound sound;
	
	final Audio.Hints hints;
	
	protected Sound(String path) {
		this.path = path;
		FileHandle f = File.open(path);
		sound = Gdx.audio.newSound(f);
		
		hints = Audio.getHints(path);
		// The hint only raises exclusiveTime; hints at or below the default leave the inherited
		// value unchanged.
		if (hints.exclusiveTime > Audio.defaultExclusiveTime)
			exclusiveTime = hints.exclusiveTime;
		
		cache.remember(this, path);
	}

	@Override
	protected Stream createStream(boolean loop, float volume, float pitch, float pan) {
		return Stream.create(sound, loop, volume, pitch, pan);
	}
	
	public void release(boolean forced) {
		// If the cache's release returns false, a normal release stops here and the sound stays
		// loaded. A forced release drops the path from the cache and disposes anyway.
		if (!cache.release(path)) {
			if (forced)
				cache.forget(path);
			else return;
		}
		
		sound.dispose();
		
		super.release();
	}
	
	@Override
	public void release() {
		release(false);
	}
	
	public static Sound load(Providers.Path path) {
		return load(path.getPath());
	}

	public static Sound load(String path) {
		// On iOS, ogg files are loaded from their mp3 counterparts
		if (Gdx.app.getType() == Application.ApplicationType.iOS 
				&& File.getExtension(path).compareToIgnoreCase("ogg") == 0) 
			path = File.changeExtension(path, ".mp3");
		
		Sound s = cache.get(path);
		return s == null ? new Sound(path) : s;
	}
	
	public static class KryoSerializer extends Serializer<Sound> {
		
		@Override
		public Sound read(Kryo kryo, Input input, Class<Sound> type) {
			String path = input.readString();
			// Reading goes through load, so a deserialized sound reuses any cached instance for
			// the same path.
			return Sound.load(path);
		}

		@Override
		public void write(Kryo kryo, Output output, Sound object) {
			output.writeString(object.path);
		}
		
	}
}
