package sengine;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Named store with reference counts. remember adds an object with the creator's reference, get
 * adds one more, and release drops one; the last release removes the entry. Every cache is
 * registered so that Sys can run its hooks when the GL context goes (cacheReleased) and comes
 * (cacheRecreated).
 */
public class Cache<T>
{
	static final ArrayList<Cache<?>> caches = new ArrayList<Cache<?>>();

	static void releaseAll()
	{
		for(Cache<?> cache : registered())
			cache.cacheReleased();
	}

	static void recreateAll()
	{
		for(Cache<?> cache : registered())
			cache.cacheRecreated();
	}

	static Cache<?>[] registered()
	{
		synchronized(caches)
		{
			return caches.toArray(new Cache<?>[caches.size()]);
		}
	}

	static class Entry<T>
	{
		final T obj;
		int references = 1;

		Entry(T obj)
		{
			this.obj = obj;
		}
	}

	final Class<T> type;
	final LinkedHashMap<String, Entry<T>> entries = new LinkedHashMap<String, Entry<T>>();

	public Cache(Class<T> type)
	{
		this.type = type;
		synchronized(caches)
		{
			caches.add(this);
		}
	}

	/**
	 * @return the cached object, with one more reference, or null
	 */
	public synchronized T get(String name)
	{
		Entry<T> e = entries.get(name);
		if(e == null)
			return null;
		e.references++;
		return e.obj;
	}

	/**
	 * Adds obj under name with one reference.
	 * @return false, leaving the cache unchanged, if the name is taken
	 */
	public synchronized boolean remember(T obj, String name)
	{
		if(entries.containsKey(name))
			return false;
		entries.put(name, new Entry<T>(obj));
		return true;
	}

	/**
	 * Drops one reference.
	 * @return true if it was the last one; the entry is then removed and the caller frees the
	 *         object. False while references remain, and for a name not cached.
	 */
	public synchronized boolean release(String name)
	{
		Entry<T> e = entries.get(name);
		if(e == null || --e.references > 0)
			return false;
		entries.remove(name);
		return true;
	}

	/**
	 * Removes the entry whatever its references.
	 */
	public synchronized void forget(String name)
	{
		entries.remove(name);
	}

	/**
	 * @return a copy of the cached objects, so the cache may change while it is walked
	 */
	@SuppressWarnings("unchecked")
	public synchronized T[] list()
	{
		T[] list = (T[]) Array.newInstance(type, entries.size());
		int c = 0;
		for(Entry<T> e : entries.values())
			list[c++] = e.obj;
		return list;
	}

	public synchronized void clear()
	{
		entries.clear();
	}

	/**
	 * The GL context is going: release everything.
	 */
	protected void cacheReleased() { }

	/**
	 * A new GL context has come: drop what belonged to the old one.
	 */
	protected void cacheRecreated() { }
}
