package sengine.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.badlogic.gdx.graphics.Color;

import sengine.calc.ConstantGraph;
import sengine.calc.Graph;
import sengine.calc.LinearGraph;
import sengine.graphics2d.Animatable2D;

public class AnimationTest {
	static final float E = 1e-4f;

	/** Records every call as "t x y", "r a", "s x y" or "a alpha". */
	static class Target implements Animatable2D {
		final List<String> calls = new ArrayList<String>();
		final Color color;
		final float length;

		Target(Color color, float length) {
			this.color = color;
			this.length = length;
		}

		Target() {
			this(new Color(1, 1, 1, 1), 1);
		}

		static String f(float v) {
			return String.format(Locale.ROOT, "%.3f", v + 0f);
		}

		public void translate(float dx, float dy) {
			calls.add("t " + f(dx) + " " + f(dy));
		}

		public void rotate(float a) {
			calls.add("r " + f(a));
		}

		public void scale(float sx, float sy) {
			calls.add("s " + f(sx) + " " + f(sy));
		}

		public Color color() {
			return color;
		}

		public float getLength() {
			return length;
		}

		String last() {
			return calls.get(calls.size() - 1);
		}
	}

	static Graph lin(float from, float to) {
		return new LinearGraph(from, to, 1);
	}

	static Animation moveX(float length, float from, float to) {
		return new MoveAnim(length, lin(from, to), new ConstantGraph(0, 1));
	}

	@Test
	public void instancePlaysOnceAndShowsItsEndOnTheLastFrame() {
		Animation.Instance i = moveX(1, 0, 10).start();
		Target t = new Target();
		assertFalse(i.isActive());
		assertFalse(i.update(0.1f));
		i.reset();
		assertTrue(i.updateAndApply(t, 0.25f));
		assertEquals(0.25f, i.getProgress(), E);
		assertEquals("t 2.500 0.000", t.last());
		assertTrue(i.updateAndApply(t, 0.5f));
		// The frame that passes the end returns false, after applying the end state.
		assertFalse(i.updateAndApply(t, 0.5f));
		assertFalse(i.isActive());
		assertEquals(1, i.getProgress(), E);
		assertEquals("t 10.000 0.000", t.last());
		// Finished, it holds its end state (a held button stays pressed in).
		assertFalse(i.updateAndApply(t, 0.5f));
		assertEquals("t 10.000 0.000", t.last());

		// stop() keeps the progress; apply() does not advance.
		i.reset();
		i.update(0.4f);
		i.stop();
		assertFalse(i.update(0.1f));
		i.apply(t);
		assertEquals("t 4.000 0.000", t.last());

		// A new length for this play only: 1 s stretched to 2 s.
		i.reset();
		i.setLength(i.anim.length * 2);
		assertTrue(i.update(1.5f));
		assertEquals(0.75f, i.getProgress(), E);
		assertFalse(i.update(0.5f));
		assertEquals(1, i.anim.length, E);
		// Each start() is a separate player.
		assertFalse(i.anim.start().isActive());
	}

	@Test
	public void loopWrapsAndNeverEnds() {
		Animation.Loop l = new RotateAnim(8, lin(0, 360)).loop();
		Target t = new Target();
		// It runs without reset().
		assertTrue(l.updateAndApply(t, 2));
		assertEquals("r 90.000", t.last());
		assertTrue(l.updateAndApply(t, 8));
		assertEquals(0.25f, l.getProgress(), E);
		l.reset();
		l.setProgress(0.5f);
		assertTrue(l.updateAndApply(t, 6));
		assertEquals(0.25f, l.getProgress(), E);
		assertEquals("r 90.000", t.last());
	}

	@Test
	public void sequenceHandsOverBetweenParts() {
		// Lengths 1 and 3: the first part owns progress 0..0.25.
		Animation seq = new SequenceAnim(new Animation[] {moveX(1, 0, 1), moveX(3, 10, 20)});
		assertEquals(4, seq.length, E);
		Target t = new Target();
		float[] progress = {0, 0.2f, 0.25f, 0.4f, 0.6f, 1};
		String[] x = {"0.000", "0.800", "1.000", "12.000", "14.667", "20.000"};
		for (int i = 0; i < progress.length; i++) {
			seq.apply(0, progress[i], t);
			assertEquals("at " + progress[i], "t " + x[i] + " 0.000", t.last());
		}
		// A zero-length hold first (an entry with no delay) still places the target at progress 0,
		// then the next part takes over.
		Animation entry = new SequenceAnim(new Animation[] {
				new MoveAnim(0, new ConstantGraph(0, 1), new ConstantGraph(-1, 1)),
				new MoveAnim(0.6f, new ConstantGraph(0, 1), lin(-1, 0))
			});
		Animation.Instance i = entry.start();
		i.reset();
		i.updateAndApply(t, 0);
		assertEquals("t 0.000 -1.000", t.last());
		i.updateAndApply(t, 0.3f);
		assertEquals("t 0.000 -0.500", t.last());
		assertFalse(i.updateAndApply(t, 0.3f));
		assertEquals("t 0.000 0.000", t.last());
	}

	@Test
	public void eachAnimationActsOnTheTarget() {
		Target t = new Target(new Color(1, 1, 1, 0.8f), 2);
		new ScaleAnim(1, lin(1, 0)).apply(0, 0.25f, t);
		assertEquals("[t 0.000 0.000, s 0.750 0.750]", t.calls.toString());
		t.calls.clear();
		// About the left edge (x = -0.5) and the bottom edge (y = -length / 2 = -1).
		new ScaleAnim(1, ScaleAnim.Location.LEFT, lin(0, 1), new ConstantGraph(1, 1)).apply(0, 0.5f, t);
		new ScaleAnim(1, ScaleAnim.Location.BOTTOM, new ConstantGraph(1, 1), lin(1, 2)).apply(0, 1, t);
		new ScaleAnim(1, ScaleAnim.Location.RIGHT, lin(1, 3), lin(1, 3)).apply(0, 1, t);
		assertEquals("[t -0.250 0.000, s 0.500 1.000, t 0.000 1.000, s 1.000 2.000, t -1.000 0.000, s 3.000 3.000]",
				t.calls.toString());
		t.calls.clear();

		// Fading multiplies the alpha the target has; no colour, no fade.
		new FadeAnim(1, lin(1, 0)).apply(0, 0.25f, t);
		assertEquals(0.6f, t.color.a, E);
		new FadeAnim(1, lin(1, 0)).apply(0, 0.5f, new Target(null, 1));
		new NullAnim(1).apply(0, 0.5f, t);
		assertTrue(t.calls.isEmpty());

		// Parts run side by side in order; the shorter holds its end.
		Animation both = new CompoundAnim(new Animation[] {
				new MoveAnim(0.5f, new ConstantGraph(0, 1), lin(0, 1)),
				new RotateAnim(1, lin(0, 90))
			}, new float[] {1, 1});
		assertEquals(1, both.length, E);
		both.apply(0, 0.25f, t);
		both.apply(0, 0.75f, t);
		assertEquals("[t 0.000 0.500, r 22.500, t 0.000 1.000, r 67.500]", t.calls.toString());
	}
}
