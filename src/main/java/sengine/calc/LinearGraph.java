package sengine.calc;

/**
 * A straight line from start at x = 0 to end at x = length.
 */
public class LinearGraph extends Graph {
	final float start;
	final float end;
	final float length;

	public LinearGraph(float start, float end, float length) {
		this.start = start;
		this.end = end;
		this.length = length;
	}

	@SuppressWarnings("unused")
	private LinearGraph() {
		this(0, 0, 1);
	}

	@Override
	public float generate(float x) {
		return start + (end - start) * x / length;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float getEnd() {
		return end;
	}
}
