package sengine.calc;

/**
 * Picks one member of a set each time select() is called. The set is the array the caller
 * gave, not a copy.
 */
public abstract class SetSelector<T> {
	public final T[] set;

	protected SetSelector(T[] set) {
		this.set = set;
	}

	public abstract T select();
}
