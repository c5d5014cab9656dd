package sengine.calc;

/**
 * A curve from start at x = 0 to end at x = length that is flat at one end. Easing out (flat at
 * the end) it moves fast first and settles: 0 to 1 gives 0.75 halfway. Easing in (flat at the
 * start) it starts slowly and speeds up: 0 to 1 gives 0.25 halfway.
 */
public class QuadraticGraph extends Graph {
	final float start;
	final float end;
	final float length;
	/**
	 * How much of a straight line is mixed into the curve: 0 is the pure curve, 1 a straight line.
	 */
	final float linearity;
	final boolean easeOut;

	public QuadraticGraph(float start, float end, float length, float linearity, boolean easeOut) {
		this.start = start;
		this.end = end;
		this.length = length;
		this.linearity = linearity;
		this.easeOut = easeOut;
	}

	@SuppressWarnings("unused")
	private QuadraticGraph() {
		this(0, 0, 1, 0, false);
	}

	@Override
	public float generate(float x) {
		float p = x / length;
		float curve;
		if (easeOut) {
			float r = 1 - p;
			curve = 1 - r * r;
		}
		else
			curve = p * p;
		curve += (p - curve) * linearity;
		return start + (end - start) * curve;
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
