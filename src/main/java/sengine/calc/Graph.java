package sengine.calc;

/**
 * A value that varies along x, from 0 to getLength(). Graphs hold no state, so one graph can be
 * shared by any number of users.
 */
public abstract class Graph {

	/**
	 * The value at x, where x runs from 0 to getLength().
	 */
	public abstract float generate(float x);

	/**
	 * The value at x with its fraction dropped: 6.5 gives 6.
	 */
	public int generateInt(float x) {
		return (int) generate(x);
	}

	public abstract float getLength();

	/**
	 * The value at the end of the graph, at x = getLength().
	 */
	public abstract float getEnd();

	public int getEndInt() {
		return (int) getEnd();
	}
}
