package sengine;

import java.util.ArrayList;

import com.badlogic.gdx.graphics.Camera;

/**
 * Root of a live entity tree. It runs its frames through a LoopIterator at a fixed process
 * interval, queues messages and dispatches touches to its touchables by depth.
 */
public abstract class Universe extends Entity<Universe>
{
	/**
	 * Runs one frame of a universe.
	 */
	public static interface LoopIterator
	{
		void iterate(Universe u, float delta);
	}

	static final int TOUCH_DOWN = 0, TOUCH_MOVE = 1, TOUCH_UP = 2, BACK_PRESSED = 3;

	public final float fixedProcessInterval;
	public LoopIterator loopIterator = new FastLoopIterator();

	/** One list per depth, in registration order. */
	final ArrayList<Touchable<?>>[] touchables;
	final ArrayList<Runnable> messages = new ArrayList<Runnable>();
	/** Entities detached while live, released by processMessages. */
	final ArrayList<Entity<?>> detached = new ArrayList<Entity<?>>();

	/**
	 * @param touchableLayers the number of touch depths, 0 to touchableLayers-1
	 */
	@SuppressWarnings("unchecked")
	public Universe(float fixedProcessInterval, int touchableLayers)
	{
		this.fixedProcessInterval = fixedProcessInterval;
		touchables = new ArrayList[touchableLayers];
		for(int c = 0; c < touchableLayers; c++)
			touchables[c] = new ArrayList<Touchable<?>>();
		// The root is always live.
		universe = this;
	}

	public abstract void pause();

	/**
	 * Sets up the view for a surface of this size.
	 * @return the world height; touches are given in world units relative to the camera
	 */
	public abstract float resize(int width, int height);

	public abstract void resume();

	/**
	 * Called when this universe stops receiving frames.
	 */
	public abstract void stopped();

	public Camera getCamera()
	{
		return null;
	}

	/**
	 * The runnable runs on the next processMessages.
	 */
	public void postMessage(Runnable r)
	{
		messages.add(r);
	}

	/**
	 * Releases the entities detached since the last call, then runs the queued messages, until
	 * neither is left.
	 */
	void processMessages()
	{
		releaseDetached();
		while(messages.size() > 0)
		{
			Runnable[] list = messages.toArray(new Runnable[messages.size()]);
			messages.clear();
			for(int c = 0; c < list.length; c++)
				list[c].run();
			releaseDetached();
		}
	}

	void releaseDetached()
	{
		// Releases may detach more entities, which join the end of the list.
		for(int c = 0; c < detached.size(); c++)
		{
			Entity<?> e = detached.get(c);
			// Skips entities already released with an ancestor, and those attached again to the
			// live tree.
			if(e.universe == this && !e.isConnected())
				e.releaseTree(this);
		}
		detached.clear();
	}

	/**
	 * One frame: the loop iterator, then the releases and messages it left.
	 */
	void iterate(float delta)
	{
		loopIterator.iterate(this, delta);
		processMessages();
	}

	/**
	 * Registers t at depth, or moves it there if it is registered already.
	 */
	public void attachTouchable(Touchable<?> t, int depth)
	{
		detachTouchable(t);
		touchables[depth].add(t);
	}

	public void detachTouchable(Touchable<?> t)
	{
		for(int c = 0; c < touchables.length; c++)
			touchables[c].remove(t);
	}

	boolean touchDown(float x, float y, int pointer)
	{
		return dispatch(TOUCH_DOWN, x, y, pointer);
	}

	boolean touchMove(float x, float y, int pointer)
	{
		return dispatch(TOUCH_MOVE, x, y, pointer);
	}

	boolean touchUp(float x, float y, int pointer)
	{
		return dispatch(TOUCH_UP, x, y, pointer);
	}

	boolean backPressed()
	{
		return dispatch(BACK_PRESSED, 0, 0, 0);
	}

	/**
	 * From the highest depth down, and within a depth from the latest registered, until one
	 * touchable takes the event. A copy of each depth is walked, since handlers may register and
	 * unregister touchables.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	boolean dispatch(int event, float x, float y, int pointer)
	{
		for(int d = touchables.length - 1; d >= 0; d--)
		{
			Touchable[] list = touchables[d].toArray(new Touchable[touchables[d].size()]);
			for(int c = list.length - 1; c >= 0; c--)
			{
				Touchable t = list[c];
				boolean taken;
				switch(event)
				{
				case TOUCH_DOWN:
					taken = t.touchDown(x, y, pointer, this);
					break;
				case TOUCH_MOVE:
					taken = t.touchMove(x, y, pointer, this);
					break;
				case TOUCH_UP:
					taken = t.touchUp(x, y, pointer, this);
					break;
				default:
					taken = t.onBackPressed(this);
				}
				if(taken)
					return true;
			}
		}
		return false;
	}
}
