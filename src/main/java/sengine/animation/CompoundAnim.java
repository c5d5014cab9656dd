package sengine.animation;

import sengine.graphics2d.Animatable2D;

/**
 * Plays its animations side by side on the same target, applied in array order. Each starts
 * with the compound and runs over its own length times its time scale; the compound lasts as
 * long as the longest, and the shorter ones hold their end state after they finish. Time scale 2
 * plays an animation at half speed.
 */
public class CompoundAnim extends Animation {
	final Animation[] anims;
	final float[] timeScales;

	static float calculateLength(Animation[] anims, float[] timeScales) {
		float max = 0;
		for (int i = 0; i < anims.length; i++)
			max = Math.max(max, anims[i].length * timeScales[i]);
		return max;
	}

	public CompoundAnim(Animation[] anims, float[] timeScales) {
		super(calculateLength(anims, timeScales));
		this.anims = anims;
		this.timeScales = timeScales;
	}

	@SuppressWarnings("unused")
	private CompoundAnim() {
		super(0);
		anims = null;
		timeScales = null;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		for (int i = 0; i < anims.length; i++) {
			float p = progress * length / (anims[i].length * timeScales[i]);
			anims[i].apply(renderTime, Math.min(p, 1), target);
		}
	}
}
