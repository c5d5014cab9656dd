package sengine.calc;

/**
 * offset + amplitude * sin(2 pi (cycles * p + phase + phaseShift)), with p = x / length running
 * from 0 to 1. Cycles counts whole waves over the length and phase is in waves too, so phase 0.5
 * starts the wave going down. The amplitude, offset and phaseShift graphs are read across their
 * own lengths as p runs from 0 to 1; a null amplitude is 1, a null offset or phaseShift is 0.
 */
public class SineGraph extends Graph {
	final float length;
	final float cycles;
	final float phase;
	final Graph amplitude;
	final Graph offset;
	final Graph phaseShift;

	public SineGraph(float length, float cycles, float phase, Graph amplitude, Graph offset, Graph phaseShift) {
		this.length = length;
		this.cycles = cycles;
		this.phase = phase;
		this.amplitude = amplitude;
		this.offset = offset;
		this.phaseShift = phaseShift;
	}

	@SuppressWarnings("unused")
	private SineGraph() {
		this(1, 1, 0, null, null, null);
	}

	static float sample(Graph g, float p, float nullValue) {
		return g != null ? g.generate(p * g.getLength()) : nullValue;
	}

	@Override
	public float generate(float x) {
		float p = x / length;
		float wave = cycles * p + phase + sample(phaseShift, p, 0);
		float sin = (float) Math.sin(2 * Math.PI * wave);
		return sample(offset, p, 0) + sample(amplitude, p, 1) * sin;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float getEnd() {
		return generate(length);
	}
}
