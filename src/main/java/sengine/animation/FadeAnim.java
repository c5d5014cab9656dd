package sengine.animation;

import com.badlogic.gdx.graphics.Color;

import sengine.calc.Graph;
import sengine.graphics2d.Animatable2D;

/**
 * Multiplies the target's alpha by the graph's value at the progress: a graph from 0 to 1 fades
 * in, one from 1 to 0 fades out. Targets without a colour (color() is null) are left alone.
 */
public class FadeAnim extends Animation {
	final Graph alphaGraph;

	public FadeAnim(float length, Graph alphaGraph) {
		super(length);
		this.alphaGraph = alphaGraph;
	}

	@SuppressWarnings("unused")
	private FadeAnim() {
		super(0);
		alphaGraph = null;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		Color color = target.color();
		if (color != null)
			color.a *= alphaGraph.generate(progress);
	}
}
