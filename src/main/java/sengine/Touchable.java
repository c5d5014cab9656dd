/*
 * Callback interface for back-press and pointer touch events, each given the universe and
 * returning a boolean.
 */
package sengine;

public interface Touchable<T extends Universe> {
	boolean onBackPressed(T u);

	boolean touchDown(float x, float y, int pointer, T u);

	boolean touchMove(float x, float y, int pointer, T u);

	boolean touchUp(float x, float y, int pointer, T u);
}
