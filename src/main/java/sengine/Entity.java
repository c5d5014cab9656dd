package sengine;

import java.util.ArrayList;

/**
 * Node of the entity tree. A tree whose root is a Universe is live: an entity joining it is
 * recreated (if destroyed) at once, parents before children. A detached entity stays live until
 * the end of the frame, since it is still processed and drawn in that frame; then it and its live
 * subtree are released, children before parents, and marked destroyed.
 */
public abstract class Entity<T extends Universe>
{
	/**
	 * Depth-first walk over the live entities of a tree, root included. process is called on
	 * entry, the children follow in attach order when it returns true, and post is called after
	 * them, once for every entity whose process was called.
	 */
	public static abstract class Iterator<T extends Universe>
	{
		abstract boolean process(T u, Entity<T> e);

		abstract void post(T u, Entity<T> e);

		@SuppressWarnings("unchecked")
		protected final void iterate(T u, Entity<T> e)
		{
			if(process(u, e))
			{
				for(int c = 0; c < e.children.size(); c++)
				{
					Entity<T> child = (Entity<T>) e.children.get(c);
					// Children whose recreate failed are attached but not live.
					if(child.universe != null)
						iterate(u, child);
				}
			}
			post(u, e);
		}
	}

	/**
	 * An empty node used to group children, such as the layers of a map.
	 */
	public static class Group extends Entity<Universe>
	{
		@Override
		protected boolean recreate(Universe u)
		{
			return true;
		}

		@Override
		protected void process(Universe u, float renderTime) { }

		@Override
		protected void render(Universe u, float r, float renderTime) { }
	}

	/** Own speed factor, multiplied down the tree. 0 freezes the subtree. */
	public float timeMultiplier = 1f;

	// Clocks, advanced by the LoopIterator.
	float effectiveTimeMultiplier = 1f;
	float renderDeltaTime = 0f;
	float renderTime = 0f;
	float lastProcessTime = 0f;
	float r = 0f;

	/** Gates process for this entity and its subtree. */
	protected boolean processEnabled = true;
	/** Gates render for this entity and its subtree. */
	protected boolean renderingEnabled = true;
	/** When set, the children render inside this entity's transform. */
	protected boolean wrapEnabled = false;
	/** True while the entity's resources are not created. Set false by a successful recreate, true by release. */
	protected boolean destroyed = false;

	Entity<?> parent = null;
	final ArrayList<Entity<?>> children = new ArrayList<Entity<?>>();
	/** The universe this entity is live in, null when not live. */
	Universe universe = null;

	protected abstract boolean recreate(T u);

	protected abstract void process(T u, float renderTime);

	protected abstract void render(T u, float r, float renderTime);

	protected void release(T u) { }

	/**
	 * Links this entity as the last child of parent. If parent is live, this entity and its subtree
	 * go live before this returns.
	 */
	public void attach(Entity<?> parent)
	{
		if(this.parent == parent)
			return;
		if(this.parent != null)
			unlink();
		this.parent = parent;
		parent.children.add(this);
		if(parent.universe != null)
			activate(parent.universe);
	}

	/**
	 * Unlinks this entity from its parent. A live entity is released after the current frame.
	 * Does nothing when not attached.
	 */
	public void detach()
	{
		if(parent != null)
			unlink();
	}

	void unlink()
	{
		parent.children.remove(this);
		parent = null;
		if(universe != null)
			universe.detached.add(this);
	}

	@SuppressWarnings("unchecked")
	void activate(Universe u)
	{
		if(universe == null)
		{
			if(destroyed)
			{
				// A failed recreate leaves the entity destroyed and its subtree not live.
				if(!((Entity<Universe>) this).recreate(u))
					return;
				destroyed = false;
			}
			universe = u;
		}
		// recreate may attach children, so the size is read on every step.
		for(int c = 0; c < children.size(); c++)
		{
			Entity<?> child = children.get(c);
			if(child.universe == null)
				child.activate(u);
		}
	}

	@SuppressWarnings("unchecked")
	void releaseTree(Universe u)
	{
		// release may detach children, so a copy is walked.
		Entity<?>[] list = children.toArray(new Entity<?>[children.size()]);
		for(int c = list.length - 1; c >= 0; c--)
		{
			if(list[c].universe == u)
				list[c].releaseTree(u);
		}
		universe = null;
		((Entity<Universe>) this).release(u);
		destroyed = true;
	}

	/** True while the attach chain reaches a universe. */
	boolean isConnected()
	{
		Entity<?> e = this;
		while(e.parent != null)
			e = e.parent;
		return e instanceof Universe;
	}

	public boolean isAttached()
	{
		return parent != null;
	}

	/**
	 * True while the entity is live in a universe: recreated and not yet released.
	 */
	public boolean isEffectivelyAttached()
	{
		return universe != null;
	}

	public float getRenderDeltaTime()
	{
		return renderDeltaTime;
	}

	public float getRenderTime()
	{
		return renderTime;
	}

	public float getRenderTimeR()
	{
		return r;
	}
}
