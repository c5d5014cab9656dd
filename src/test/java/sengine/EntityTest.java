/*
 * These tests drive the Entity tree through a World universe that runs no work of its own. Each
 * Node records lifecycle events in one shared log, so the order across nodes can be checked:
 * recreate when a subtree joins the universe, process and render each frame, and release after a
 * detach. A clock test shows that World's first constructor argument acts as the 0.1 s process
 * step. A final test uses Pad touchables to check how touches are dispatched by depth.
 */
package sengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The entity tree, its life cycle and the fixed-step clocks, without GL.
 */
public class EntityTest {
	/**
	 * Tolerance for float times built up by repeated 0.1 s steps.
	 */
	static final float E = 1e-5f;

	static class World extends Universe {
		World() { super(0.1f, 3); }
		public void pause() { }
		public float resize(int width, int height) { return 2f; }
		public void resume() { }
		public void stopped() { }
		protected boolean recreate(Universe u) { return true; }
		protected void process(Universe u, float t) { }
		protected void render(Universe u, float r, float t) { }
	}

	/** Logs its life cycle. process and render log only when logFrames is set. */
	static class Node extends Entity<Universe> {
		final String name;
		final List<String> log;
		boolean logFrames = false;
		Runnable onProcess = null;
		final List<Float> steps = new ArrayList<Float>();

		Node(String name, List<String> log) {
			this.name = name;
			this.log = log;
			// Nodes start as destroyed, and the tests expect recreate when a node goes live and
			// destroyed to be false afterwards.
			destroyed = true;
		}

		protected boolean recreate(Universe u) { log.add("recreate " + name); return true; }
		protected void process(Universe u, float t) {
			// Each fixed step passes its time in, so the clock test can count steps and check when
			// they fall.
			steps.add(t);
			if (logFrames) log.add("process " + name);
			if (onProcess != null) onProcess.run();
		}
		protected void render(Universe u, float r, float t) { if (logFrames) log.add("render " + name); }
		protected void release(Universe u) { log.add("release " + name); }
	}

	final List<String> log = new ArrayList<String>();
	final World world = new World();

	@Test
	public void subtreeGoesLiveParentsFirstOnlyWhenJoiningTheUniverse() {
		Node menu = new Node("menu", log), panel = new Node("panel", log), button = new Node("button", log);
		panel.attach(menu);
		button.attach(panel);
		assertTrue(log.isEmpty());
		assertFalse(button.isEffectivelyAttached());

		menu.attach(world);
		// Parents are recreated before their children, in attach order.
		assertEquals(Arrays.asList("recreate menu", "recreate panel", "recreate button"), log);
		assertTrue(button.isEffectivelyAttached());
		assertFalse(button.destroyed);

		// A child joining a live parent is recreated before attach returns.
		Node late = new Node("late", log);
		late.attach(button);
		// Index 3 follows the three recreates already logged.
		assertEquals("recreate late", log.get(3));
	}

	@Test
	public void detachedSubtreeIsStillRunThatFrameThenReleasedChildrenFirst() {
		final Node menu = new Node("menu", log), a = new Node("a", log), b = new Node("b", log);
		a.attach(menu);
		b.attach(menu);
		menu.attach(world);
		log.clear();
		menu.logFrames = a.logFrames = b.logFrames = true;
		menu.onProcess = new Runnable() {
			public void run() {
				// The second detach in the same frame adds nothing: each node is released only
				// once in the expected log.
				menu.detach();
				menu.detach();
			}
		};

		world.iterate(0.05f);
		// Process and render still reach the whole subtree in that frame. The release comes
		// afterwards, in reverse: b, then a, then menu.
		assertEquals(Arrays.asList("process menu", "process a", "process b",
				"render menu", "render a", "render b",
				"release b", "release a", "release menu"), log);
		assertFalse(menu.isAttached());
		assertFalse(menu.isEffectivelyAttached());
		assertTrue(menu.destroyed && a.destroyed);
		// The children stay attached to their parent, so a new attach recreates them all.
		assertTrue(a.isAttached());

		log.clear();
		menu.logFrames = a.logFrames = b.logFrames = false;
		menu.onProcess = null;
		menu.attach(world);
		world.iterate(0.05f);
		assertEquals(Arrays.asList("recreate menu", "recreate a", "recreate b"), log);
	}

	@Test
	public void attachingAgainBeforeTheEndOfTheFrameKeepsTheEntityLive() {
		Node group = new Node("group", log), item = new Node("item", log);
		group.attach(world);
		item.attach(group);
		item.detach();
		item.attach(group);
		world.iterate(0.05f);
		// A detach followed by an attach in the same frame neither releases the item nor recreates
		// it again.
		assertEquals(Arrays.asList("recreate group", "recreate item"), log);
		assertTrue(item.isEffectivelyAttached());

		// Moved under a parent that is not live, it is released.
		item.attach(new Node("loose", log));
		world.iterate(0.05f);
		// Index 2 follows the two recreates logged earlier.
		assertEquals("release item", log.get(2));
	}

	@Test
	public void fixedStepsCatchUpWithTheRenderTime() {
		Node map = new Node("map", log), ball = new Node("ball", log);
		ball.attach(map);
		map.attach(world);

		// 0.35 s runs steps at 0.1, 0.2, 0.3 and 0.4, so the simulation ends ahead of the render
		// time.
		world.iterate(0.35f);
		assertEquals(4, ball.steps.size());
		assertEquals(0.4f, ball.steps.get(3), E);
		// 0.05 s short of the last step: halfway between the last two states.
		assertEquals(0.5f, ball.getRenderTimeR(), E);

		// A frame shorter than the remaining step runs no process.
		world.iterate(0.02f);
		assertEquals(4, ball.steps.size());
		// Render time 0.37 is still before the 0.4 step. The ratio is (0.37 - 0.3) / 0.1 = 0.7.
		assertEquals(0.7f, ball.getRenderTimeR(), E);

		// A frozen parent stops its subtree's clock; processing off keeps the clock but skips steps.
		map.timeMultiplier = 0f;
		world.iterate(1f);
		// With a multiplier of 0 the second is dropped, so the time stays at 0.37 and the delta is
		// 0.
		assertEquals(0.37f, ball.getRenderTime(), E);
		assertEquals(0f, ball.getRenderDeltaTime(), 0f);
		map.timeMultiplier = 1f;
		map.processEnabled = false;
		world.iterate(1f);
		assertEquals(4, ball.steps.size());
		// The time advances by 1 to 1.37 with no new steps, and the ratio is reported as a full 1.
		assertEquals(1.37f, ball.getRenderTime(), E);
		assertEquals(1f, ball.getRenderTimeR(), 0f);
	}

	static class Pad implements Touchable<Universe> {
		final String name;
		final List<String> log;
		final boolean takes;
		/**
		 * takes decides whether the pad consumes each event after logging it.
		 */
		Pad(String name, boolean takes, List<String> log) { this.name = name; this.takes = takes; this.log = log; }
		boolean take(String event) { log.add(event + " " + name); return takes; }
		public boolean onBackPressed(Universe u) { return take("back"); }
		public boolean touchDown(float x, float y, int pointer, Universe u) { return take("down"); }
		public boolean touchMove(float x, float y, int pointer, Universe u) { return take("move"); }
		public boolean touchUp(float x, float y, int pointer, Universe u) { return take("up"); }
	}

	@Test
	public void touchesGoFromTheHighestDepthToTheFirstThatTakesThem() {
		Pad map = new Pad("map", true, log), overlay = new Pad("overlay", false, log), button = new Pad("button", true, log);
		world.attachTouchable(map, 0);
		world.attachTouchable(overlay, 2);
		assertTrue(world.touchDown(0, 0, 0));
		// The overlay at depth 2 is asked first, declines, and the touch falls through to map.
		assertEquals(Arrays.asList("down overlay", "down map"), log);

		log.clear();
		world.attachTouchable(button, 1);
		assertTrue(world.backPressed());
		// Button at depth 1 takes back, so map is never asked.
		assertEquals(Arrays.asList("back overlay", "back button"), log);

		// Registering again moves the touchable; detached ones get nothing.
		log.clear();
		world.attachTouchable(button, 0);
		world.detachTouchable(overlay);
		world.touchUp(0, 0, 0);
		// With button and map both at depth 0, button, registered later, is asked first and takes
		// the touch. Map logs nothing.
		assertEquals(Arrays.asList("up button"), log);
		world.detachTouchable(button);
		world.detachTouchable(map);
		// With no touchables left, the move is unhandled.
		assertFalse(world.touchMove(0, 0, 0));
	}
}
