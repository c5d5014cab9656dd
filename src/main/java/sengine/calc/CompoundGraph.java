package sengine.calc;

/**
 * Graphs laid end to end: each part is read with x counted from where it starts, and its values
 * are used as they are. Parts of lengths 0.2 and 0.8 give a length of 1, and x = 0.5 reads the
 * second part at 0.3. With repeat, x past the end wraps back to the start, so the parts play over
 * and over; without it, x past the end reads on along the last part.
 */
public class CompoundGraph extends Graph {
	final Graph[] parts;
	final boolean repeat;
	final float length;

	public CompoundGraph(Graph[] parts, boolean repeat) {
		this.parts = parts;
		this.repeat = repeat;
		float sum = 0;
		for (Graph part : parts)
			sum += part.getLength();
		length = sum;
	}

	@SuppressWarnings("unused")
	private CompoundGraph() {
		parts = null;
		repeat = false;
		length = 0;
	}

	@Override
	public float generate(float x) {
		if (repeat && x > length)
			x %= length;
		int i = 0;
		int last = parts.length - 1;
		while (i < last && x > parts[i].getLength())
			x -= parts[i++].getLength();
		return parts[i].generate(x);
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float getEnd() {
		return parts[parts.length - 1].getEnd();
	}
}
