/*
 * Checks that Sys's input handler turns a screen touch into world coordinates for the active
 * world's touchable and turns the Escape and Back keys into back presses, with Probe recording
 * what arrives.
 */
package sengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Input;

/**
 * Screen input reaching the active universe, without GL.
 */
public class SysTest {

	/**
	 * Keeps the last touch-down position and counts back presses. touchDown and onBackPressed
	 * return true to accept the event, and the other two decline it.
	 */
	static class Probe implements Touchable<Universe> {
		float x, y;
		int backs = 0;
		public boolean onBackPressed(Universe u) { backs++; return true; }
		public boolean touchDown(float x, float y, int pointer, Universe u) { this.x = x; this.y = y; return true; }
		public boolean touchMove(float x, float y, int pointer, Universe u) { return false; }
		public boolean touchUp(float x, float y, int pointer, Universe u) { return false; }
	}

	@Test
	public void touchesArriveInWorldUnitsRelativeToTheCamera() {
		EntityTest.World world = new EntityTest.World();
		Probe probe = new Probe();
		world.attachTouchable(probe, 1);
		Sys sys = new Sys() { };
		sys.width = 200;
		sys.height = 100;
		// The world is 1 wide and, from resize, 2 high.
		sys.activate(world);

		// 150 of 200 is 0.25 right of the middle of a world 1 wide. 25 of 100 from the top is a
		// quarter of the height above the middle, which is 0.5 in a world 2 high.
		assertTrue(sys.input.touchDown(150, 25, 0, 0));
		assertEquals(0.25f, probe.x, 1e-6f);
		assertEquals(0.5f, probe.y, 1e-6f);

		// Each of these two keys counts once, so backs reaches 2. A has no back meaning, so it is
		// not handled and returns false.
		assertTrue(sys.input.keyDown(Input.Keys.ESCAPE));
		assertTrue(sys.input.keyDown(Input.Keys.BACK));
		assertEquals(2, probe.backs);
		assertFalse(sys.input.keyDown(Input.Keys.A));
	}
}
