package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable2D;

/**
 * Turns the target by the graph's value at the progress, in degrees.
 */
public class RotateAnim extends Animation {
	final Graph angleGraph;

	public RotateAnim(float length, Graph angleGraph) {
		super(length);
		this.angleGraph = angleGraph;
	}

	@SuppressWarnings("unused")
	private RotateAnim() {
		super(0);
		angleGraph = null;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		target.rotate(angleGraph.generate(progress));
	}
}
