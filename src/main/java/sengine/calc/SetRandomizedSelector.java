package sengine.calc;

/**
 * Every pick is any member with equal chance, independent of the picks before.
 */
public class SetRandomizedSelector<T> extends SetSelector<T> {

	public SetRandomizedSelector(T... set) {
		super(set);
	}

	@Override
	public T select() {
		return set[(int) (Math.random() * set.length)];
	}
}
