package sengine.calc;

/**
 * Every pick is a random member, each with a chance in proportion to its weight: weights 1 and 3
 * pick the first a quarter of the time. weights[i] belongs to set[i].
 */
public class SetDistributedSelector<T> extends SetSelector<T> {
	final float[] weights;
	final float total;

	public SetDistributedSelector(T[] set, float[] weights) {
		super(set);
		this.weights = weights;
		float sum = 0;
		for (float weight : weights)
			sum += weight;
		total = sum;
	}

	@Override
	public T select() {
		float r = (float) Math.random() * total;
		int last = set.length - 1;
		int i = 0;
		while (i < last && r >= weights[i])
			r -= weights[i++];
		return set[i];
	}
}
