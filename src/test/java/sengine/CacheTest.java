package sengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reference counts of the named cache and its context hooks.
 */
public class CacheTest {

	@Test
	public void lastReleaseRemovesTheEntry() {
		Cache<String> cache = new Cache<String>(String.class);
		assertTrue(cache.remember("tex", "a.png"));
		// A taken name keeps the first object.
		assertFalse(cache.remember("other", "a.png"));
		assertSame("tex", cache.get("a.png"));

		// Created with one reference, and get added one.
		assertFalse(cache.release("a.png"));
		assertTrue(cache.release("a.png"));
		assertNull(cache.get("a.png"));
		// Unknown names, null among them, never report a last release.
		assertFalse(cache.release("a.png"));
		assertFalse(cache.release(null));

		cache.remember("x", "x");
		cache.get("x");
		cache.forget("x");
		assertFalse(cache.release("x"));
		assertNull(cache.get("x"));
	}

	@Test
	public void listIsATypedCopy() {
		Cache<String> cache = new Cache<String>(String.class);
		cache.remember("a", "a");
		cache.remember("b", "b");
		String[] list = cache.list();
		for (String name : list)
			cache.forget(name);
		assertArrayEquals(new String[] { "a", "b" }, list);
		assertEquals(0, cache.list().length);
	}
}
