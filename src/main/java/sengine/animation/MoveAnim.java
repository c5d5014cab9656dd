package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable2D;

/**
 * Moves the target by the graphs' values at the progress, in the target's own units.
 */
public class MoveAnim extends Animation {
	final Graph xGraph, yGraph;

	public MoveAnim(float length, Graph xGraph, Graph yGraph) {
		super(length);
		this.xGraph = xGraph;
		this.yGraph = yGraph;
	}

	@SuppressWarnings("unused")
	private MoveAnim() {
		super(0);
		xGraph = null;
		yGraph = null;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		target.translate(xGraph.generate(progress), yGraph.generate(progress));
	}
}
