package sengine.calc;

/**
 * The same value everywhere along its length.
 */
public class ConstantGraph extends Graph {
	final float value;
	final float length;

	public ConstantGraph(float value, float length) {
		this.value = value;
		this.length = length;
	}

	// For Kryo's FieldSerializer, which fills in the fields.
	@SuppressWarnings("unused")
	private ConstantGraph() {
		this(0, 1);
	}

	@Override
	public float generate(float x) {
		return value;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public float getEnd() {
		return value;
	}
}
