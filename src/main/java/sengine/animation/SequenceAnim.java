/*
 * Plays a list of animations back to back as one animation whose length is the sum of theirs. The
 * constructor stores each child's share of that total, and apply turns overall progress into one
 * child plus its local progress. Only the child array is serialized, so the length and shares are
 * rebuilt on read.
 */
package sengine.animation;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.File;
import sengine.graphics2d.Animatable2D;

public class SequenceAnim extends Animation {
	
	final Animation[] anims;
	/**
	 * Each child's length as a fraction of the total length, in the same order as anims.
	 */
	final float[] milestones;
	
	static float calculateLength(Animation[] anims) {
		float sum = 0;
		for (Animation anim : anims) 
			sum += anim.length;
		return sum;
	}

	public SequenceAnim(Animation[] anims) {
		super(calculateLength(anims));
		this.anims = anims;
		milestones = new float[anims.length];
		for (int i = 0; i < anims.length; i++) 
			milestones[i] = anims[i].length / length;
	}
	
	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		// Example with lengths 1 and 3, giving shares 0.25 and 0.75. Progress 0.2 stays in child 0
		// and becomes 0.2/0.25 = 0.8. Progress 0.6 is mirrored to 0.4, stays in child 1, and
		// becomes 1 - 0.4/0.75 ≈ 0.467.
		int i=0;
		if (progress < 0.5f) { // Search from the beginning
			while (progress > milestones[i])
				progress -= milestones[i++];
			progress /= milestones[i];
		}
		else { // Search from the end
			i = milestones.length-1;
			progress = 1 - progress;
			while (progress > milestones[i])
				progress -= milestones[i--];
			progress = 1 - progress / milestones[i];
		}
		anims[i].apply(renderTime, progress, target);
	}
	
	public static class KryoSerializer extends Serializer<SequenceAnim> {

		@Override
		public SequenceAnim read(Kryo kryo, Input input, Class<SequenceAnim> type) {
			// The id is reserved before the nested array is read, and the finished object is
			// registered under it afterwards.
			int id = File.referenceObjectInCreation(kryo);
			Animation[] anims = (Animation[]) kryo.readClassAndObject(input);
			SequenceAnim sa = new SequenceAnim(anims);
			return File.finishObjectInCreation(kryo, id, sa);
		}

		@Override
		public void write(Kryo kryo, Output output, SequenceAnim object) {
			kryo.writeClassAndObject(output, object.anims);
		}
		
	}
	
}
