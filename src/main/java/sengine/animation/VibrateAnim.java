/*
 * Shakes a target by a random offset on each apply, scaled per axis by a graph evaluated at the
 * current progress. The serializer writes the length and both graphs, and reads them back in that
 * same order.
 */
package sengine.animation;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import sengine.File;
import sengine.calc.Graph;
import sengine.graphics2d.Animatable2D;

public class VibrateAnim extends Animation {
	final Graph vibrateXGraph, vibrateYGraph;

	public VibrateAnim(float length, Graph vibrateGraph) {
		super(length);
		// With one graph, the same instance drives both axes, so both amplitudes follow the same
		// curve.
		vibrateXGraph = vibrateGraph;
		vibrateYGraph = vibrateGraph;
	}
	
	public VibrateAnim(float length, Graph vibrateXGraph, Graph vibrateYGraph) {
		super(length);
		this.vibrateXGraph = vibrateXGraph;
		this.vibrateYGraph = vibrateYGraph;
	}

	@Override
	public void apply(float renderTime, float progress, Animatable2D target) {
		// Each factor lies in [-0.5, 0.5). For example, a random value of 0.8 with a graph value
		// of 10 gives an offset of 0.3 * 10 = 3.
		float x = (float) Math.random() - 0.5f;
		float y = (float) Math.random() - 0.5f;
		// The offset is added through translate on every call and is never stored, so the shake is
		// drawn fresh each frame.
		target.translate(x * vibrateXGraph.generate(progress),
				y * vibrateYGraph.generate(progress));
	}

	public static class KryoSerializer extends Serializer<VibrateAnim> {

		@Override
		public VibrateAnim read(Kryo kryo, Input input, Class<VibrateAnim> type) {
			int id = File.referenceObjectInCreation(kryo);
			
			float length = input.readFloat();
			// The graphs are read as separate objects, so a shared graph is handled by whatever
			// reference handling Kryo uses.
			Graph vibrateXGraph = (Graph) kryo.readClassAndObject(input);
			Graph vibrateYGraph = (Graph) kryo.readClassAndObject(input);
			VibrateAnim va = new VibrateAnim(length, vibrateXGraph, vibrateYGraph);
			
			return File.finishObjectInCreation(kryo, id, va);
		}

		@Override
		public void write(Kryo kryo, Output output, VibrateAnim object) {
			output.writeFloat(object.length);
			kryo.writeClassAndObject(output, object.vibrateXGraph);
			kryo.writeClassAndObject(output, object.vibrateYGraph);
		}
	}

}
