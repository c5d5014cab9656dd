/*
 * Advances and draws an entity tree on each iterate call. A depth-first walk through process and
 * post scales each entity's render time by its ancestors' time multipliers and combines its enable
 * flags with theirs. It queues entities that are behind on fixed-interval processing, and builds a
 * render list in which null entries mark matrix pops. iterate then steps queued entities until
 * they pass their render time and replays that list.
 */
package sengine;

import sengine.graphics2d.Matrices;
import sengine.utils.ArrayStack;

public class FastLoopIterator extends Entity.Iterator<Universe> implements Universe.LoopIterator
{
	final ArrayStack.FloatStack multiplierStack          = new ArrayStack.FloatStack();
	final ArrayStack.BooleanStack processEnabledStack    = new ArrayStack.BooleanStack();
	final ArrayStack.BooleanStack renderingEnabledStack  = new ArrayStack.BooleanStack();
	final ArrayStack<Entity<Universe>> processingStack   = new ArrayStack<Entity<Universe>>((Class) Entity.class);
	final ArrayStack<Entity<Universe>> renderingStack    = new ArrayStack<Entity<Universe>>((Class) Entity.class);
	final ArrayStack.BooleanStack wrapEnabledStack       = new ArrayStack.BooleanStack();
	float delta = 0;

	/**
	 * Root values let the first entity read a parent entry.
	 */
	public FastLoopIterator()
	{
		multiplierStack.push(1);
		processEnabledStack.push(true);
		renderingEnabledStack.push(true);
	}

	@Override boolean process(Universe u, Entity<Universe> e)
	{
		// update rendertime
		e.effectiveTimeMultiplier = multiplierStack.get(multiplierStack.size()-1) * e.timeMultiplier;
		multiplierStack.push(e.effectiveTimeMultiplier);
		e.renderDeltaTime = delta * e.effectiveTimeMultiplier;
		e.renderTime += e.renderDeltaTime;

		// check processEnabled
		boolean cpe = processEnabledStack.get(processEnabledStack.size()-1) && e.processEnabled;
		processEnabledStack.push(cpe);
		// An entity already ahead gets r from its lead. For example, a lead of 0.25 with interval
		// 1 gives r 0.75.
		if(!cpe)
		{
			e.r               = 1;
			e.lastProcessTime = e.renderTime;
		}
		else if(e.lastProcessTime > e.renderTime)
			e.r = 1 - (e.lastProcessTime - e.renderTime) / u.fixedProcessInterval;
		else
			processingStack.push(e);

		// check renderingEnabled
		boolean cre = renderingEnabledStack.get(renderingEnabledStack.size()-1) && e.renderingEnabled;
		renderingEnabledStack.push(cre);

		if(!cre)
			return true;

		wrapEnabledStack.push(e.wrapEnabled);
		renderingStack.push(e);
		// Without wrap, the null pops this entity's matrix before its children render.
		if(!e.wrapEnabled)
			renderingStack.push(null);

		return true;
	}

	@Override  void post(Universe u, Entity<Universe> e)
	{
		multiplierStack.pop();
		processEnabledStack.pop();
		// Short-circuit pops wrapEnabledStack only when process pushed it.
		if(renderingEnabledStack.pop() && wrapEnabledStack.pop())
			renderingStack.push(null);
	}

	@Override public void iterate(Universe u, float delta)
	{
		this.delta = delta;
		u.processMessages();
		iterate(u, u);

		int idx0 = 0,
		    idx1 = 0,
		    desiredSize = processingStack.size();
		// run fixed-interval steps until every entity has caught up with its render time
		while(desiredSize > 0)
		{
			// Entities still behind are compacted to the front, so the list shrinks each pass.
			for(idx0 = 0, idx1 = 0; idx0 < desiredSize; ++idx0)
			{
				Entity<Universe> cur = processingStack.get(idx0);
				if(!cur.processEnabled)
				{
					cur.r               = 1;
					cur.lastProcessTime = cur.renderTime;
				}
				else
				{
					// The time advances by one interval before process receives it.
					cur.process(u, cur.lastProcessTime += u.fixedProcessInterval);
					if(cur.lastProcessTime > cur.renderTime)
						cur.r = 1 - (cur.lastProcessTime - cur.renderTime) / u.fixedProcessInterval;
					else
						processingStack.set(idx1++, cur);
				}
			}
			desiredSize = idx1;
		}
		processingStack.clear();
		// Each non-null entry pushes a matrix and each null pops one.
		for(idx0 = 0; idx0 < renderingStack.size(); ++idx0)
		{
			Entity<Universe> cur = renderingStack.get(idx0);
			if(cur != null)
			{
				Matrices.push();
				if(cur.renderingEnabled)
					cur.render(u, cur.r, cur.renderTime);
			}
			else
				Matrices.pop();
		}
		renderingStack.clear();
	}
}
