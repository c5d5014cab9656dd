package sengine.calc;

/**
 * A random value from base up to base + variance: Range(1, 0.2) gives 1 to 1.2. A negative
 * variance reaches below base instead, and a variance of 0 always gives base. With randomSign
 * the value comes out negated half of the time, so Range(0.1, 0.06, true) gives 0.1 to 0.16 or
 * -0.16 to -0.1.
 */
public class Range {
	final float base;
	final float variance;
	final boolean randomSign;

	public Range(float base, float variance) {
		this(base, variance, false);
	}

	public Range(float base, float variance, boolean randomSign) {
		this.base = base;
		this.variance = variance;
		this.randomSign = randomSign;
	}

	public float generate() {
		float value = base + (float) Math.random() * variance;
		if (randomSign && Math.random() < 0.5)
			value = -value;
		return value;
	}

	/**
	 * The random value with its fraction dropped: Range(2, 2) gives 2 or 3.
	 */
	public int generateInt() {
		return (int) generate();
	}
}
