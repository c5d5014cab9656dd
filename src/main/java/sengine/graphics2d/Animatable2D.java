package sengine.graphics2d;

import com.badlogic.gdx.graphics.Color;

/**
 * Interface describing a 2D object 
 * that can be animated.
 */
public interface Animatable2D {
	/** move */
	public void translate (float dx, float dy);
	/** rotate */
	public void rotate (float dxAngle);
	/** resize */
	public void scale(float dxx, float dyy);
	/** recolor */
	public Color color();
	/** length of the object */
	public float getLength();
}
