package sengine.graphics2d;

/**
 * An asset whose data can be loaded on demand.
 */
public interface Streamable{
	/**
	 * Loads the data; isLoaded() reports whether it is present.
	 */
	void load();
	boolean isLoaded();
	/**
	 * Makes sure the data of the asset is loaded.
	 */
	void ensureLoaded();
}
