package sengine.animation;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable2D;

/**
 * Scales the target by the graphs' values at the progress, about a point that stays in place:
 * its centre, or the middle of one of its edges. The target is taken as 1 wide and getLength()
 * tall, centred on its origin, so LEFT keeps x = -0.5 in place and BOTTOM keeps
 * y = -getLength() / 2.
 */
public class ScaleAnim extends Animation {

	public static enum Location {
		CENTER, LEFT, RIGHT, TOP, BOTTOM
	}

	final Location location;
	final Graph xGraph, yGraph;

	/**
	 * Scales both axes by the same graph, about the centre.
	 */
	public ScaleAnim(float length, Graph graph) {
		this(length, Location.CENTER, graph, graph);
	}

	public ScaleAnim(float length, Graph xGraph, Graph yGraph) {
		this(length, Location.CENTER, xGraph, yGraph);
	}

	public ScaleAnim(float length, Location location, Graph xGraph, Graph yGraph) {
		super(length);
		this.location = location;
		this.xGraph = xGraph;
		this.yGraph = yGraph;
	}

	@SuppressWarnings("unused")
	private ScaleAnim() {
		this(0, Location.CENTER, null, null);
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		float sx = xGraph.generate(progress);
		float sy = yGraph.generate(progress);
		float ax = 0, ay = 0;
		switch (location) {
		case LEFT:
			ax = -0.5f;
			break;
		case RIGHT:
			ax = 0.5f;
			break;
		case TOP:
			ay = target.getLength() / 2;
			break;
		case BOTTOM:
			ay = -target.getLength() / 2;
			break;
		default:
			break;
		}
		// Scaling about point a is moving by a, scaling, and moving back by -a; the two moves
		// fold into one of a * (1 - s).
		target.translate(ax * (1 - sx), ay * (1 - sy));
		target.scale(sx, sy);
	}
}
