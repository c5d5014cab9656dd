/*
 * Keeps global projection and modelView matrices, with c pointing at whichever one stackMode
 * chose. push copies c onto a stack, and pop writes the top back into c and recycles that matrix
 * through the unused pool, so each push and pop pair must happen in the same mode.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

public class Matrices
{
	public static final Matrix4 projection = new Matrix4();
	public static final Matrix4 modelView = new Matrix4();
	public static Matrix4 c = modelView;
	
	static final Matrix4 result = new Matrix4();
	static final ArrayList<Matrix4> stack = new ArrayList<Matrix4>();
	static final ArrayList<Matrix4> unused = new ArrayList<Matrix4>();
	
	public static final Animatable2D model = new ModelView();
	
	public static void loadCamera (Camera camera)
	{
		projection.set (camera.projection);
		modelView.set (camera.view);
	}
	
	public static void reset()
	{
		projection.idt();
		modelView.idt();
		stack.clear();
		unused.clear();
	}
	
	public static Matrix4 combined()
	{
		// Returns the one shared result instance, which the next call overwrites.
		return result.set (projection).mul (modelView);
	}
	
	public static void stackMode (int mode)
	{
		if (mode == GL10.GL_PROJECTION)
		{
			c = projection;
		}
		else
		{
			c = modelView;
		}
	}
	
	public static void push()
	{
		Matrix4 m = null;
		int unusedSize = unused.size();
		
		if (unusedSize == 0)
		{
			m = new Matrix4();
		}
		else
		{
			// A matrix is reused from the pool when one is available, so a push after a pop
			// allocates nothing.
			m = unused.remove (unusedSize - 1);
		}
		
		m.set (c);
		
		stack.add (m);
	}
	
	public static void pop()
	{
		// Popping an empty stack throws IndexOutOfBoundsException.
		Matrix4 m = stack.remove (stack.size() - 1);
		
		c.set (m);
		
		unused.add (m);
	}
	
	/**
	 * Always changes modelView, whatever c points at. Rotation is about the -z axis, opposite in
	 * sense to a rotation about +z; it has no color, and its length is fixed at 1.
	 */
	private static class ModelView implements Animatable2D
	{
		@Override
		public void translate (float x, float y)
		{
			modelView.translate (x, y, 0);
		}
		
		@Override
		public void rotate (float rotate)
		{
			modelView.rotate (0, 0, -1, rotate);
		}
		
		@Override
		public void scale (float x, float y)
		{
			modelView.scale (x, y, 1);
		}
		
		@Override
		public Color color()
		{
			return null;
		}
		
		@Override
		public float getLength()
		{
			return 1;
		}
	}
}
