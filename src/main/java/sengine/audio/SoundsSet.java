/*
 * Treats a group of sounds as one sound that plays a randomly selected member each time a stream
 * is created. Releasing the set releases every member, and the serializer stores only the member
 * array.
 */
package sengine.audio;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.File;
import sengine.calc.SetRandomizedSelector;

public class SoundsSet extends Audio.Sound {
	static final String TAG = "sengine.audio.SoundSet";
	final SetRandomizedSelector<Audio.Sound> sounds;

	public SoundsSet(Audio.Sound[] sounds) {
		this.sounds = new SetRandomizedSelector<Audio.Sound>(sounds);
	}

	@Override
	protected Stream createStream(boolean loop, float volume, float pitch,
			float pan) {
		Audio.Sound sound = sounds.select();
		// exclusiveTime is copied from the member chosen for this stream, so it always reflects
		// the most recent selection.
		exclusiveTime = sound.exclusiveTime;
		return sound.createStream(loop, volume, pitch, pan);
	}

	@Override
	public void release() {
		// Members are released before the set's own release runs.
		for (Audio.Sound sound : sounds.set)
			sound.release();
		super.release();
	}


	public static class KryoSerializer extends Serializer<SoundsSet> {

		@Override
		public SoundsSet read(Kryo kryo, Input input, Class<SoundsSet> type) {
			// The id is reserved before the nested member array is read, and the new set is
			// registered under it once built.
			int id = File.referenceObjectInCreation(kryo);
			
			Audio.Sound[] sounds = (Audio.Sound[]) kryo.readClassAndObject(input);
			SoundsSet set = new SoundsSet(sounds);
			
			return File.finishObjectInCreation(kryo, id, set);
		}

		@Override
		public void write(Kryo kryo, Output output, SoundsSet object) {
			kryo.writeClassAndObject(output, object.sounds.set);
		}

	}

}
