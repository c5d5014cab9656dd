package sengine.animation;

import sengine.graphics2d.Animatable2D;

/**
 * Changes nothing: a pause inside a sequence, or an idle animation that keeps the target still.
 */
public class NullAnim extends Animation {

	public NullAnim(float length) {
		super(length);
	}

	@SuppressWarnings("unused")
	private NullAnim() {
		super(0);
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
	}
}
